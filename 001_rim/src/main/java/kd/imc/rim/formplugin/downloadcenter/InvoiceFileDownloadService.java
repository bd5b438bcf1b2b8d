/*
 * Turns queued invoice-file download tasks into zip archives of invoice files and records where
 * each archive was stored. deal drains pending tasks under a distributed lock and hands each task
 * to downloadByTaskId. That method gathers the task's unprocessed invoice ids, has download zip
 * their files up to a size cap, and saves the task with the archive URL and per-entry results.
 * getInvoiceList resolves invoice ids to one file URL and a unique file name each, while
 * downloadTemp zips a caller-supplied file list into the temporary file cache.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc 发票文件下载帮助类
 */
public class InvoiceFileDownloadService extends DownLoadService{

	private static Log LOGGER = LogFactory.getLog(InvoiceFileDownloadService.class);

	/**
	 * Suffix for the task-loop lock key, created once when the class loads and shared by every
	 * call to deal in that class loader.
	 */
	private static final String lockId = UUID.randomUUIDZero();

	/**
	 * Byte cap per archive, 52,428,800 bytes; download stops adding files once the running total
	 * exceeds it.
	 */
	private static final int zipSize = 50 * 1024 * 1024;

	/**
	 * Result code written to a detail entry once its invoice has been handled in an archive.
	 */
	private static final String success = "10";

	/**
	 * @desc 处理任务
	 */
	@Override
	public void deal() {
		// The lock and any per-task locks are released when the try block exits, even if a task
		// throws.
		try (DLock lock = DLock.create("downFile" + lockId);) {
			// 加锁，同一时间只有一个处理任务运行
			LOGGER.info("BatchDownloadHelper-start");
			// If the lock is already held, this call only logs and returns, leaving the work to
			// the current holder.
			if (lock.tryLock()) {
				int i = 0;
				while (true) {
					i++;
					QFilter filter = new QFilter("handlestate", "=", "1");
					QFilter filter2 = new QFilter("file_type", "=", "2");// 2 下载发票文件
					QFilter filter3 = new QFilter("appid", "=", "rim");
					// Fetches at most 100 pending task ids per pass; the loop repeats until a pass
					// finds none, and i counts passes.
					List<Object> s = QueryServiceHelper.queryPrimaryKeys("bdm_download_center", new QFilter[] { filter, filter2, filter3 }, "id", 100);
					if (s != null && !s.isEmpty()) {
						for (Object pk : s) {
							boolean sign = downloadByTaskId(pk);
							// A task returns false while it still has unarchived invoices, so it
							// is run again until every invoice has been handled or another holder
							// owns its lock.
							while (!sign) {
								sign = downloadByTaskId(pk);
							}
						}
					} else {
						break;
					}
				}
				LOGGER.info("BatchDownloadHelper-finish" + i);
			} else {
				LOGGER.info("BatchDownloadHelper-运行中");
			}
		}
	}


	/**
	 * @desc 根据文件任务处理
	 */
	public boolean downloadByTaskId(Object pk) {
		LOGGER.info("BatchDownloadHelper-" + pk);
		// Per-task lock so two workers never write archives for the same task at once; returning
		// true when it is busy makes deal move on.
		try (DLock lock = DLock.create("downFile" + pk)) {
			//锁定
			if (lock.tryLock()) {
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "bdm_download_center");
				String state = obj.getString("handlestate");
				// The state is checked again after locking, because another worker may have
				// finished the task between the query and the lock.
				if (!"1".equals(state)) {
					LOGGER.info("BatchDownloadHelper-" + pk + "已经处理2");
					return true;
				}
				boolean finish = false;//是否处理完成
				DynamicObjectCollection invoiceDetails = obj.getDynamicObjectCollection("invoice_detail");
				List<Long> pkList = new ArrayList<Long>(8);
				Map<Long, DynamicObject> fileMap = new HashMap<>(8);
				for (DynamicObject entry : invoiceDetails) {
					String dealresult = entry.getString("deal_result");
					// Only entries still at "0" are pending. Every pending entry is mapped by id
					// so results can be written back, but only positive ids are sent for download.
					if ("0".equals(dealresult)) {
						String serial = entry.getString("serial_no");
						Long pkId = BigDecimalUtil.transDecimal(serial).longValue();
						if (pkId > 0) {
							pkList.add(pkId);
						}
						fileMap.put(pkId, entry);
					}
				}
				if (pkList.isEmpty()) {
					obj.set("handlestate", "2");
					finish = true;
				} else {
					DynamicObjectCollection uploaddetail = obj.getDynamicObjectCollection("file_detail");
					// Archive names are numbered by the existing file rows, so with two rows
					// already present the next is filename + "3.zip".
					int index = uploaddetail.size() + 1;
					//设置文件名称
					String billno = obj.getString("filename") + index + ".zip";
					LOGGER.info("BatchDownloadHelper-" + pk + billno + "需要处理" + pkList.size());

					Map<String, Object> result = download(pkList.toArray(new Long[0]), billno);//生成发票小合集
					String url = (String) result.get("url");
					@SuppressWarnings("unchecked")
					List<Long> dealList = (List<Long>) result.get("ids");
					if (StringUtils.isNotEmpty(url)) {
						LOGGER.info("BatchDownloadHelper-" + pk + billno + "处理成功" + dealList.size());
						//生成下载详细
						for (Long id : dealList) {
							DynamicObject entry = fileMap.get(id);
							entry.set("deal_result", success);
						}
						DynamicObject upDetail = uploaddetail.addNew();
						upDetail.set("detail_url", url);
						upDetail.set("detail_file_name", billno);

						// Fewer handled ids than requested means the size cap cut the archive
						// short; the task stays at "1" and returns false so the rest go into the
						// next archive.
						if (dealList.size() == pkList.size()) {
							obj.set("handlestate", "2");
							finish = true;
						}
					} else {
						//下载文件为空，直接闭环
						obj.set("handlestate", "2");
						finish = true;
					}
				}
				SaveServiceHelper.save(new DynamicObject[] { obj });
				LOGGER.info("BatchDownloadHelper-" + pk + "已经处理1");
				return finish;
			} else {
				return true;
			}
		}
	}

    /**
     * @desc: 下载发票文件，限制50M，转换为zip文件，返回名称和id列表
     * @param pkList 需要下载的发票列表
     * @param zipName 导出压缩后的zip名称
     * @return  下载路由，已处理的主键列表
     */
	public Map<String, Object> download(Long[] pkList, String zipName) {
		List<Long> list = new ArrayList<>(4);//已经处理的id列表
		List<Map<String, String>> fileList = getInvoiceList(pkList);
		List<Long> existsId = new ArrayList<Long>(4);//存在发票文件的列表
		// Ids with no resolvable file are recorded as handled up front, since there is nothing to
		// add to the archive for them.
		fileList.stream().forEach(item -> existsId.add(Long.valueOf(item.get("id"))));

		for(Long id : pkList) {
			if (!existsId.contains(id)) {
				list.add(id);
			}
		}
		int total = 0;
		ByteArrayOutputStream out = null;
		ZipOutputStream zipOut = null;
		try {
			for (Map<String, String> map : fileList) {
				if (zipOut == null) {
					out = new ByteArrayOutputStream();
					zipOut = new ZipOutputStream(out);
				}
				String url = map.get("url");
				Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.get("url"));
				if (fileContent != null) {
					// The size is counted before zipping and checked after, so the file that
					// crosses the cap is still included; with files of 30 MB and 25 MB the total
					// passes 52,428,800 after the second and the loop stops there, leaving later
					// ids out of the result.
					total += fileContent.getRight().length;

					try {
						doZip(fileContent.getRight(), zipOut, "", getFileName(map.get("fileName"), fileContent.getLeft()));//生成文件
						list.add(Long.valueOf(map.get("id")));
					} catch (IOException e) {
						LOGGER.info("BatchDownloadHelper-" + url + "压缩失败" + e.getMessage());
						// A failed zip entry is still reported as handled so the task does not
						// retry it forever.
						list.add(Long.valueOf(map.get("id")));
					}
					if (total > zipSize) {
						break;
					}
				} else {
					LOGGER.info("BatchDownloadHelper-" + url + "下载内容为空");
					list.add(Long.valueOf(map.get("id")));
				}
			}
		} finally {
			if (zipOut != null) {
				try {
					// Closing the zip stream writes its final directory; the buffer must not be
					// read before this.
					zipOut.flush();
					zipOut.close();
				} catch (IOException e) {}
			}
		}
		Map<String, Object> downResult = new HashMap<>(8);
		String url = null;
		// An archive is uploaded only if at least one file row was iterated; otherwise the URL
		// stays null.
		if (zipOut != null && out != null) {
			url = upload(zipName + ".zip", out.toByteArray());//将文件保存
		}
		// Reported in whole kilobytes, rounded down by integer division.
		downResult.put("size", total / 1024);
		downResult.put("url", url);
		downResult.put("ids", list);
		return downResult;
	}
    /**
     * @desc: 临时下载文件方法
     * @param fileList 文件列表
     * @param zipName 导出压缩后的zip名称
     * @return 压缩后的zip名称的文件URL
     */
	public String downloadTemp(List<Map<String, String>> fileList, String zipName) {
		ByteArrayOutputStream out = null;
		ZipOutputStream zipOut = null;
		// Unlike download, there is no size cap and no id tracking; files that fail to fetch or
		// zip are skipped silently.
		for (Map<String, String> map : fileList) {
			if (zipOut == null) {
				out = new ByteArrayOutputStream();
				zipOut = new ZipOutputStream(out);
			}
			Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.get("url"));
			if (fileContent != null && fileContent.getRight() != null) {
				try {
					doZip(fileContent.getRight(), zipOut, "", getFileName(map.get("fileName"), fileContent.getLeft()));
				} catch (IOException e) {}
			}
		}
		if (zipOut != null) {
			try {
				zipOut.flush();
				zipOut.close();
			} catch (IOException e) {}
			if (out != null) {
				//将内容转换为流，并且保存
				try (InputStream bytein = new ByteArrayInputStream(out.toByteArray())) {
					// The finished zip is stored in the temporary file cache and its access URL is
					// returned; a read error yields null.
					return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + ".zip", bytein, 50 * 1000);
				} catch (IOException e1) {
					return null;
				}
			}
		}
		return null;
	}
    /**
     * @desc: 得到发票文件列表
     * @param pkList 发票id数组
     * @return map 
			map中
			id:发票主键
			serialNo:发票流水号
			url:文件路径
			fileName：文件名
     */
	public static List<Map<String, String>> getInvoiceList(Object[] pkList) {
		QFilter filter = new QFilter("id", "in", pkList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_code,invoice_no,billno", new QFilter[] { filter });
        List<String> serialNoList = new ArrayList<>(collect.size());
        Map<String, Map<String, String>> invoiceMap = new HashMap<>(pkList.length);
        List<String> repetKey = new ArrayList<>();
        for (DynamicObject invoice : collect) {
			Map<String, String> map = new HashMap<>();
			map.put("id", invoice.get("id").toString());
			map.put("serialNo", invoice.getString("serial_no"));

			String serialNo = invoice.getString("serial_no");
			String invoice_code = invoice.getString("invoice_code");
			String invocie_no = invoice.getString("invoice_no");
			// Files are named by invoice code and number, or by serial number when both are empty.
			String key = invoice_code + "_" + invocie_no;
			if (StringUtils.isEmpty(invoice_code) && StringUtils.isEmpty(invocie_no)) {
				key = serialNo;
			}
			int i = 0;
			// Repeated names get a counter of earlier uses, so three invoices keyed a_1 become
			// a_1, a_1(1) and a_1(2).
			if (repetKey.contains(key)) {
				for (String s : repetKey) {
					if (key.equals(s)) {
						i++;
					}
				}
			}
			repetKey.add(key);
			//重复的文件名加序号
			if (i > 0) {
				key = key + "(" + i + ")";
			}
			map.put("fileName", key);
			// Keyed by serial number because the file table is joined on serial_no, not on id.
			invoiceMap.put(serialNo, map);

			serialNoList.add(invoice.getString("serial_no"));
		}
		//查询发票URL列表
        QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
        DynamicObjectCollection fileCollect = QueryServiceHelper.query("rim_invoice_file", "pdf_url,ofd_url,image_url,snapshot_url,serial_no", new QFilter[] { serialFilter });
		List<Map<String, String>> fileList = new ArrayList<Map<String, String>>(pkList.length);
        Set<String> urlSet = new HashSet<String>(8);
        for (DynamicObject invoice : fileCollect) {
			String serialNo = invoice.getString("serial_no");
			Map<String, String> map = invoiceMap.get(serialNo);
			Pair<String, String> urlFile = getDownUrl(invoice);
			if (urlFile != null) {
				String url = urlFile.getLeft();
				// The first invoice to claim a URL keeps it; a later row with the same URL is
				// dropped, and its invoice then counts as fileless in download.
				if (urlSet.add(url)) {
					// The extension here is the URL's type label, which getFileName may later
					// replace with the type returned with the fetched content.
					map.put("fileName", map.get("fileName") + '.' + urlFile.getRight());
					map.put("url", url);
					fileList.add(map);
				}
			}
		}
		return fileList;
	}
    /**
     * @desc: 根据发票文件得到，下载地址
     * @param fileObject
     * @return 文件路由，原始后缀
     */
	private static Pair<String, String> getDownUrl(DynamicObject fileObject) {
		// URLs are tried in order OFD, PDF, image, then snapshot, and the first non-empty one
		// wins; both image kinds are labelled jpg.
		String ofdUrl = fileObject.getString("ofd_url");
		if (StringUtils.isNotEmpty(ofdUrl)) {
			return Pair.of(ofdUrl, "ofd");
		}
		String pdf_url = fileObject.getString("pdf_url");
		if (StringUtils.isNotEmpty(pdf_url)) {
			return Pair.of(pdf_url, "pdf");
		}
		String image_url = fileObject.getString("image_url");
		if (StringUtils.isNotEmpty(image_url)) {
			return Pair.of(image_url, "jpg");
		}
		String snapshot_url = fileObject.getString("snapshot_url");
		if (StringUtils.isNotEmpty(snapshot_url)) {
			return Pair.of(snapshot_url, "jpg");
		}

		return null;
	}

	/**
	 * Replaces the text after the last dot with fileType, so a_1.ofd with pdf gives a_1.pdf; names
	 * without a dot, or an empty type, come back unchanged.
	 */
	private static String getFileName(String defaultFile, String fileType) {
		if (StringUtils.isEmpty(fileType) || StringUtils.isEmpty(defaultFile)) {
			return defaultFile;
		}

		int index = defaultFile.lastIndexOf('.');
		if (index < 0) {
			return defaultFile;
		}
		return defaultFile.substring(0, index + 1) + fileType;
	}
}
