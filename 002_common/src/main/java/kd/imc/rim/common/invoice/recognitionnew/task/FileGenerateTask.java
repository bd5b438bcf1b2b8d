/*
 * Builds and stores the file record for one invoice serial number when run as a pooled task,
 * rendering a PDF from stored invoice data when no snapshot exists. call() restores the caller's
 * request context, loads or creates the rim_invoice_file row for the tenant and serial, and caches
 * it under FileCache for a lifetime of 5 * 60. A FileType cache value of "1", or a snapshot
 * already on the row, ends the call early without saving. Otherwise generatePdf renders the PDF
 * under a distributed lock, and call() writes the resulting URLs into both invoiceJson and the
 * file row, saves the row and clears both cache keys.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @see 多线程执行任务
 *
 */
public class FileGenerateTask implements Callable<JSONObject> {
	private static final Log logger = LogFactory.getLog(FileGenerateTask.class);
	private String serialNo;
	/**
	 * Recognition result for the invoice. call() and generatePdf read it and also write generated
	 * URLs and a reformatted invoiceDate back into this same object.
	 */
	private JSONObject invoiceJson;
	private RequestContext ctx;
	
	public FileGenerateTask(RequestContext ctx, String serialNo, JSONObject invoiceJson) {
        this.serialNo = serialNo;
		this.invoiceJson = invoiceJson;
		this.ctx = ctx;
    }

	@Override
	public JSONObject call() {
		// Must run first, so the worker thread holds the caller's context before the tenant number
		// is read or any service is called.
		RequestContext.copyAndSet(ctx);
        logger.info("FileGenerateTask coming:{}",serialNo);
		
		// Returned only when the task reaches the final save; every early return builds its own
		// result.
		JSONObject result = ResultContant.createSuccessJSONObject();
       
		String tenantNo = TenantUtils.getTenantNo();
		
		// An empty serial number returns a parameter-null error before any query or cache use.
		if(StringUtils.isEmpty(serialNo)){
			logger.info("FileGenerateTask serialNo is empty:{}",serialNo);
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),"FileGenerateTask serialNo is empty");
	    }
		
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);// 租户
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);// 流水号
		//查询发票文件
		DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
							"id,original_state,pdf_url,image_url,snapshot_url", new QFilter[] { tenantFilter, serialFilter });
		
		String snapshotUrl = invoiceJson.getString("snapshotUrl");
		// No file row exists yet, so a new unsaved object is prepared with tenant, serial and
		// timestamps. It is persisted only if the flow reaches the save at the end.
		if (fileIdDynamicObject == null) {
			fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
			fileIdDynamicObject.set("tenant_no", tenantNo);
			fileIdDynamicObject.set("serial_no", serialNo);
			fileIdDynamicObject.set("create_time", new Date());
			fileIdDynamicObject.set("update_time", new Date());
		} else {
			// queryOne fetched only the listed fields, so the full record is loaded by id for the
			// later set and save calls.
			fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
		}
		
		CacheHelper.put("FileCache:"+serialNo,
				JSON.toJSONString(DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject)), 5 * 60);
		
		// FileType plus the serial is a flag shared with other tasks on the same serial. When it
		// holds "1", the file row is returned as is. Otherwise this task stores the incoming
		// originalState there, defaulting to "0", with a lifetime of 20.
		String cacheFileType = CacheHelper.get("FileType"+serialNo);
		String invoiceTypeStr = invoiceJson.getString("invoiceType");
		// The converted type drives both the convert service that shapes early-return file data
		// and the PDF support check in generatePdf.
		Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeStr);
		InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);
		if ("1".equals(cacheFileType)) {
			JSONObject data = new JSONObject();
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileIdDynamicObject);
			convertService.setFileField(data, fileMap);
			return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(), "文件表已经是源文件", data);
		}else{
			String fileOriginalState = StringUtils.isEmpty(invoiceJson.getString("originalState")) ? "0" : invoiceJson.getString("originalState");
			CacheHelper.put("FileType"+serialNo,fileOriginalState,20);
		}
		String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");
		// A PDF is generated only when neither the incoming JSON nor the stored row has a
		// snapshot. If the JSON already carries a snapshot URL, both branches are skipped and the
		// row is saved as loaded or newly created.
		if (StringUtils.isEmpty(snapshotUrl)) {
			if (!StringUtils.isEmpty(fileSnapshotUrl)) {
				Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileIdDynamicObject);
				JSONObject data = new JSONObject();
				convertService.setFileField(data, fileMap);
				return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(), "文件表已经存在快照", data);
			}else{
				try {
					FileConvertResult fileConvertResult = generatePdf(tenantNo, serialNo, invoiceType);
					// generatePdf returns null for an unsupported type, a lock held elsewhere,
					// missing usable data or no item lines; all of these end here without saving.
					if (fileConvertResult == null) {
				        logger.info("FileGenerateTask fileConvertResult is null:{}",serialNo);
						return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),"生成底账数据为空");
				    }
					logger.info("生成底账数据{},{},{}",serialNo,fileConvertResult.getPdfUrl(),fileConvertResult.getImageUrl());
					// The same PDF URL fills pdfUrl, localUrl, kdcloudUrl and downloadUrl.
					// originalState is set to "2" in both the JSON and the file row so the two
					// agree.
					invoiceJson.put("imageUrl", fileConvertResult.getImageUrl());
					invoiceJson.put("ofdUrl", fileConvertResult.getOfdUrl());
					invoiceJson.put("pdfUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("snapshotUrl", fileConvertResult.getSnapshotUrl());
					invoiceJson.put("localUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("kdcloudUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("downloadUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("originalState", "2");
					
					fileIdDynamicObject.set("original_type", "1");
					fileIdDynamicObject.set("pdf_url", fileConvertResult.getPdfUrl());
					fileIdDynamicObject.set("image_url", fileConvertResult.getImageUrl());
					fileIdDynamicObject.set("snapshot_url", fileConvertResult.getSnapshotUrl());
					fileIdDynamicObject.set("original_state", "2");
					// Only this path puts a data block into the result, and that block carries
					// fileType "1".
					JSONObject data = new JSONObject();
					data.put("snapshotUrl", fileConvertResult.getSnapshotUrl());
					data.put("localUrl", fileConvertResult.getPdfUrl());
					data.put("pdfUrl", fileConvertResult.getPdfUrl());
					data.put("kdcloudUrl", fileConvertResult.getPdfUrl());
					data.put("downloadUrl", fileConvertResult.getPdfUrl());
					data.put("fileType", "1");
					result.put("data", data);
				}catch(Exception e) {
					logger.error("生成底账数据失败{}",serialNo,e);
			        logger.info("FileGenerateTask fileConvertResult is fail:{}",serialNo);
					return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),"生成底账数据失败");
				}
			}
		}
		logger.info("保存底账图片：{},{},{},{}",serialNo,fileIdDynamicObject.getString("snapshot_url"),fileIdDynamicObject.getString("image_url"),fileIdDynamicObject.getString("pdf_url"));
		SaveServiceHelper.save(new DynamicObject[] { fileIdDynamicObject });
		// The cache keys are cleared only after the save, so other readers keep seeing them until
		// the row is stored.
		CacheHelper.remove("FileCache:"+serialNo);
		CacheHelper.remove("FileType"+serialNo);
		return result;
	}

	/**
	 * Renders a PDF for the serial and converts it into stored files, returning null in every case
	 * where no PDF is produced. Only types the enum marks as able to generate a PDF proceed.
	 * tryLock is taken on a lock keyed by the serial, so when another task holds it this call
	 * falls through to null instead of waiting.
	 */
	private FileConvertResult generatePdf(String tenantId, String serialNo, Long invoiceType) {
		// 可生成pdf类型
		if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType)) {
			
			// try-with-resources releases the lock when the block exits, including on an early
			// return or an exception.
			try(DLock lock = DLock.create("generatePdfLock"+serialNo, "generatePdfLock")){
				if(lock.tryLock()) {
					String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
					String tenantNo = TenantUtils.getTenantNo();
					// Stored detail for the serial is read from the type's entity, and the first
					// match is converted into the JSON shape passed to the PDF renderer.
					DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[]{serialNo});
					JSONObject result = null;
					if (detail != null && detail.length > 0) {
						Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(detail[0]);
						InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
						// 整理数据
						result = convertService.convert(mainMap);
						
					} else {
				        logger.info("FileGenerateTask detail length is null or 0:{},{}",serialNo,detail);
						// With no stored detail, the incoming JSON is used only when its
						// checkStatus is "1"; otherwise result stays null and no PDF is made.
						String checkStatus = invoiceJson.getString("checkStatus");
						if ("1".equals(checkStatus)) {
							Object invoiceDate = invoiceJson.get("invoiceDate");
							// A Long invoiceDate is treated as epoch milliseconds and rewritten as
							// yyyy-MM-dd in the default time zone. Dates of other types are left
							// unchanged.
							if (invoiceDate instanceof Long) {
								Date date = new Date((Long) invoiceDate);
						        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
						        String dateString = formatter.format(date);  
								invoiceJson.put("invoiceDate", dateString);
							}
							result = invoiceJson;
						}
					}
					
					if (result != null) {
						PdfHandleService pdfService = new PdfHandleService();
						JSONArray items = result.getJSONArray("items");
						// A result with no item lines produces no PDF and returns null, which
						// call() reports as empty data.
						if(items == null || items.size() == 0){
							logger.info("发票数据无明细，不生成底账数据:{},{}",serialNo);
				        	return null;
						}
				        byte[] pdfByte =  pdfService.generate(result);
			        	// Converts the rendered bytes into stored files. The returned object
			        	// supplies the pdf, image, ofd and snapshot URLs that call() writes back.
			        	FileConvertResult pdf =  FileConvertUtils.convert(pdfByte, "pdf");
				        logger.info("FileGenerateTask generatePdf is coming:{},{}",invoiceType,pdf);
						
						return pdf;
					}
				}
			}
		}
        logger.info("FileGenerateTask generatePdf is null:{}",invoiceType);
		return null;
	}
}
