/*
 * Processes one pending rim_invoice_file_aws record under a distributed lock keyed by its id. call
 * loads the record and picks a handler from down_type: att saves it as an attachment, cov saves it
 * as a cover, gen runs FileGenerateTask, and any other value runs FileSaveTask to store an invoice
 * file. The handlers report success as a boolean, and exceptions from the gen and invoice branches
 * are caught in call. On success the record is deleted; on failure its attempt count and update
 * time are saved, and from the second failed attempt its status becomes 2.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.file.FileGenerateService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

public class AwsFileDownTask implements Callable<String> {

	private static final Log logger = LogFactory.getLog(FileGenerateService.class);

	/**
	 * Primary key of the rim_invoice_file_aws record; when it is null, call does nothing and
	 * returns fail.
	 */
	private Object awsFileId;

	/**
	 * Used only in log lines, to tell concurrent tasks apart.
	 */
	private String threadNo;

	public AwsFileDownTask(Object awsFileId, String threadNo) {
		this.awsFileId = awsFileId;
		this.threadNo = threadNo;
	}

	/**
	 * Returns none when the record cannot be loaded, success once a handler has run whatever its
	 * outcome, and fail when the id is null or tryLock reports false.
	 */
	@Override
	public String call() throws Exception {
		if (awsFileId != null) {
			// The lock key is downAwsFile plus the id, so tasks for different records do not block
			// each other; try-with-resources closes the lock on every exit path.
			try (DLock idlock = DLock.create("downAwsFile" + awsFileId)) {
				if (idlock.tryLock()) {
					DynamicObject object = getFileDynamicObject();
					if (object == null) {
						logger.info("下载发票文件:{}-{}不存在", threadNo, awsFileId);
						return "none";
					}
					String serialNo = object.getString("serial_no");
					logger.info("下载发票文件:{}-{}", threadNo, serialNo);
					// deal_times counts attempts and is incremented before handling so this
					// attempt is included; a stored 1 becomes 2.
					int deal_times = object.getBigDecimal("deal_times").intValue();
					deal_times++;
					// 文件处理结果
					boolean result = true;
					String down_type = object.getString("down_type");
					if ("att".equals(down_type)) {
						result = downAttach(object);
					} else if ("cov".equals(down_type)) {
						result = downCover(object);
					} else if ("gen".equals(down_type)) {
						// 生成文件
						try {
							JSONObject json = new JSONObject();
							// For gen records, attachment_name carries the invoice type that is
							// passed to the generator.
							json.put("invoiceType", object.getString("attachment_name"));
							// FileGenerateTask runs on this thread with the current request
							// context, and any exception it throws marks the attempt as failed.
							FileGenerateTask fileGenerateTask = new FileGenerateTask(RequestContext.get(), serialNo, json);
							fileGenerateTask.call();
						} catch (Exception e) {
							logger.error("生成底账图失败:" + awsFileId, e);
							result = false;
						}
					} else {
						// 下载发票文件
						try {
							result = downInvoice(object);
						} catch (Exception e) {
							logger.error("下载文件失败:" + awsFileId, e);
							result = false;
						}
					}
					// The update time and attempt count are set on both paths, but only the
					// failure path saves them, because success deletes the record.
					object.set("update_time", new Date());
					object.set("deal_times", deal_times);
					if (result) {// 下载成功，则删除记录
						logger.info("下载发票文件:{}-{}成功", threadNo, serialNo);
						DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_invoice_file_aws"), new Object[] { object.get("id") });
					} else {// 下载失败
						// With deal_times starting at 0, the first failure stores 1 and leaves
						// status unchanged, while the second stores 2 and sets status 2.
						if (deal_times >= 2) {
							object.set("status", "2");
						}
						SaveServiceHelper.save(new DynamicObject[] { object });
					}
					return "success";
				}
			} catch (Throwable e) {
				throw e;
			}
		}
		return "fail";
	}

	/**
	 * Any load failure is swallowed and returned as null, which call treats the same as a missing
	 * record.
	 */
	private DynamicObject getFileDynamicObject() {
		try {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(awsFileId, "rim_invoice_file_aws");
			return object;
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	/**
	 * Saves a cover linked to the expense id held in the record's ofd_url column. Returns true
	 * when both urls are empty, when the link already exists, or when both rows are saved; returns
	 * false when both transfers come back empty or anything throws.
	 */
	private static boolean downCover(DynamicObject object) {
		// 原始附件ID-记录需要匹配的数据
		String serialNo = object.getString("serial_no");
		try {
			// oss地址
			String localUrl = object.getString("download_url");
			// kdcloudurl地址
			String snapshotUrl = object.getString("snapshot_url");
			if (StringUtils.isEmpty(localUrl) && StringUtils.isEmpty(snapshotUrl)) {
				return true;
			}
			String expenseId = object.getString("ofd_url");
			QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
			// An existing rim_cover_relation row for this expense id means the cover was stored
			// earlier, so the record counts as done.
			DynamicObjectCollection coverRelationObjs = QueryServiceHelper.query("rim_cover_relation", "cover_id", coverFilter.toArray());
			if (coverRelationObjs != null && !coverRelationObjs.isEmpty()) {
				// 封面已存在
				return true;
			}

			// Each url goes through FileUtils.downLoadAndUpload with the MD5 hex of that url as
			// its second argument, and the result replaces the url.
			localUrl = FileUtils.downLoadAndUpload(localUrl, MD5.md5Hex(localUrl));
			snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl, MD5.md5Hex(snapshotUrl));
			if (!StringUtils.isEmpty(localUrl) || !StringUtils.isEmpty(snapshotUrl)) {
				DynamicObject needSaveCover = BusinessDataServiceHelper.newDynamicObject("rim_cover");
				needSaveCover.set("cover_no", object.getString("original_file_name"));
				needSaveCover.set("cover_type", object.getString("file_type"));
				// The transferred download_url is preferred, and the snapshot url is the fallback.
				needSaveCover.set("cover_url", StringUtils.isNotEmpty(localUrl) ? localUrl : snapshotUrl);
				needSaveCover.set("snapshot_url", snapshotUrl);
				needSaveCover.set("create_time", new Date());
				needSaveCover.set("update_time", new Date());
				needSaveCover.set("snapshot_url", snapshotUrl);
				needSaveCover.set("resource", "4");
				// The cover is saved first so that getPkValue yields the key the relation row
				// stores as cover_id.
				SaveServiceHelper.save(new DynamicObject[] { needSaveCover });
				DynamicObject needSaveCoverRelation = BusinessDataServiceHelper.newDynamicObject("rim_cover_relation");
				needSaveCoverRelation.set("cover_id", needSaveCover.getPkValue());
				needSaveCoverRelation.set("expense_id", expenseId);
				needSaveCoverRelation.set("resource", "4");
				needSaveCoverRelation.set("create_time", new Date());
				SaveServiceHelper.save(new DynamicObject[] { needSaveCoverRelation });
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("下载发票文件:" + serialNo, e);
			return false;
		}
	}

	/**
	 * Works like downCover, but saves a rim_attach row with serial_no as attach_no and adds a
	 * rim_attach_relation only when an expense id is present.
	 */
	private static boolean downAttach(DynamicObject object) {
		// 原始附件ID-记录需要匹配的数据
		String serialNo = object.getString("serial_no");
		try {
			// oss地址
			String localUrl = object.getString("download_url");
			// kdcloudurl地址
			String snapshotUrl = object.getString("snapshot_url");
			String expenseId = object.getString("ofd_url");
			// 如果报文URL和快照URL都为空
			if (StringUtils.isEmpty(localUrl) && StringUtils.isEmpty(snapshotUrl)) {
				// 原始解析的附件不存在需要下载的文件
				return true;
			}
			QFilter filter = new QFilter("attach_no", "=", serialNo);
			// At most 2 keys are fetched because only existence matters; any attachment already
			// saved with this serial number ends processing as success.
			List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_attach", new QFilter[] { filter }, "id", 2);
			if (pks != null && !pks.isEmpty()) {
				// 附件已存在
				return true;
			}
			// kd云文件转存 进行MD5
			localUrl = FileUtils.downLoadAndUpload(localUrl, MD5.md5Hex(localUrl));
			snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl, MD5.md5Hex(snapshotUrl));
			if (StringUtils.isEmpty(localUrl) && StringUtils.isEmpty(snapshotUrl)) {
				return false;
			}
			DynamicObject needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
			// 优先保存oss地址
			needSaveAttach.set("attach_url", StringUtils.isNotEmpty(localUrl) ? localUrl : snapshotUrl);
			needSaveAttach.set("snapshot_url", snapshotUrl);
			needSaveAttach.set("attach_name", object.getString("attachment_name"));
			needSaveAttach.set("original_name", object.getString("original_file_name"));
			needSaveAttach.set("attach_type", object.getString("file_type"));
			needSaveAttach.set("remark", object.getString("remark"));
			needSaveAttach.set("attach_no", serialNo);
			needSaveAttach.set("update_time", new Date());
			SaveServiceHelper.save(new DynamicObject[] { needSaveAttach });
			// Without an expense id, the attachment is saved unlinked and is still reported as
			// success.
			if (!StringUtils.isEmpty(expenseId)) {
				DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
				item.set("relation_type", 1);
				item.set("attach_id", String.valueOf(needSaveAttach.getPkValue()));
				item.set("expense_id", expenseId);
				SaveServiceHelper.save(new DynamicObject[] { item });
			}
			return true;
		} catch (Exception e) {
			logger.error("下载发票文件:" + serialNo, e);
			return false;
		}
	}

	/**
	 * Copies the record's columns into the JSON given to FileSaveTask and runs it on this thread.
	 * An errcode other than 0000 means failure, while a missing or empty errcode counts as
	 * success.
	 */
	private static boolean downInvoice(DynamicObject object) {
		// 原始附件ID-记录需要匹配的数据
		String serialNo = object.getString("serial_no");
		JSONObject json = new JSONObject();
		json.put("fileType", object.getString("file_type"));
		json.put("kdcloudUrl", object.getString("download_url"));
		json.put("region", object.getString("region"));
		json.put("pixel", object.getString("pixel"));
		json.put("rotationAngle", object.getString("rotation_angle"));
		json.put("snapshotUrl", object.getString("snapshot_url"));
		json.put("ofdUrl", object.getString("ofd_url"));
		json.put("serialNo", object.getString("serial_no"));
		FileSaveTask task = new FileSaveTask(RequestContext.get(), serialNo, json);
		JSONObject result = task.call();
		String errorCode = result.getString("errcode");
		if (StringUtils.isNotEmpty(errorCode) && !"0000".equals(errorCode)) {
			return false;
		}
		return true;
	}

	public Object getAwsFileId() {
		return awsFileId;
	}

	public void setAwsFileId(Object awsFileId) {
		this.awsFileId = awsFileId;
	}

}
