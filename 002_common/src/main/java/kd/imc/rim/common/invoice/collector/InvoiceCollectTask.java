/*
 * Runs a batch of uploaded files through invoice recognition in a background thread and publishes
 * progress to the page cache under the task's pageId. The constructor records the file URLs and
 * starts progress at 1. doTask handles each file in list order, sending Excel files to
 * ExcelInvoiceUploadService and all others to RecognitionCheckService, and passes itself as the
 * listener. The services call handle for each recognised page; handle writes per-file and per-page
 * results into the same cache. Both doTask and handle mutate the shared RecognitionProgress, and
 * each change is serialised to the "progress" cache key.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.FileUtils;

/**
 * @Description 该类为多线程中的线程类，用于将第三方文件的发票信息封装好后可以读取
 */
public class InvoiceCollectTask implements Runnable, IRecognitionListener {

    private static Log logger = LogFactory.getLog(InvoiceCollectTask.class);

    private RequestContext rc;
    /**
     * Identifies the PageCache every progress and result entry is written to.
     */
    private String pageId;
    // 待识别的文件列表
    private List<Map<String, String>> fileUrls;
    // 暂存信息的类，比如进度，异常策略等
    private RecognitionProgress recognitionProgress;
    // 业务参数
    private JSONObject businessParam;

    public InvoiceCollectTask(RequestContext rc, String pageId, List<Map<String, String>> fileUrls,
                              JSONObject businessParam) {
        // 前台管理页面服务的上下文
        this.rc = rc;
        this.pageId = pageId;
        this.fileUrls = fileUrls;
        this.businessParam = businessParam;

        // 进度
        this.recognitionProgress = new RecognitionProgress();
        // Copies each map's "url" value into an array in file order, so progress reports list the
        // same order doTask processes.
        Object[] urls = new Object[fileUrls.size()];
        int i = 0;
        for (Map<String, String> map : fileUrls) {
            urls[i] = map.get("url");
            i++;
        }

        recognitionProgress.setUrls(urls);
        // Progress starts at 1 rather than 0, and every file is counted as unhandled until its
        // turn ends.
        recognitionProgress.setProgress(1);
        recognitionProgress.setUnHandleSize(fileUrls.size());
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(rc);
        doTask();
    }

    /**
     * 该方法为多线程的主体代码
     * 目的是将第三方文件的发票信息封装好后可以读取
     */
    private void doTask() {
        // 总耗时
        long taskStart = System.currentTimeMillis();
        // One cache handle serves the whole loop; each put replaces the earlier "progress" value.
        PageCache pageCache = new PageCache(pageId);
        // 遍历文件数量
        int size = fileUrls.size();
        for (int i = 0; i < size; i++) {
            Map<String, String> map = fileUrls.get(i);
            // 识别起始时间
            long start = System.currentTimeMillis();
            String url = map.get("url");
            String fileName = map.get("name");
            String seqStr = map.get("seq");
            try {
                if (StringUtils.isEmpty(fileName)) {
                    // Without a name, the part of the URL after the last slash is used, and that
                    // name also decides the Excel branch below.
                    fileName = url.substring(url.lastIndexOf('/') + 1);
                }

                // 当前正在识别的文件
                recognitionProgress.setHandleUrl(url);
                // Published before recognition starts, so the page can show which file is in
                // progress while it runs.
                pageCache.put("progress", JSONObject.toJSONString(recognitionProgress));

                // 识别开始时间
                long recognitionStart = System.currentTimeMillis();
                businessParam.put("pageId", pageId);
                // Start time plus loop index gives each file in this run a distinct uploadIndex.
                businessParam.put("uploadIndex", start + i);
                JSONObject invoiceResult;
                // Both services receive this object as the listener, so handle is invoked with
                // their per-page results.
                if (FileUtils.isExcel(fileName)) {
                    // 处理Excel文件
                    invoiceResult = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(url, fileName, this, businessParam);
                } else {
                    // 发票识别入口，invoiceResult是请求返回的Json
                    invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(url, fileName, this, businessParam);
                }
                logger.info(url + "RecognitionCheckService识别结果：" + invoiceResult);
                logger.info(String.format("文件%s中发票识别与查验完毕 共耗时%s", fileName, System.currentTimeMillis() - recognitionStart));

                // 记录错误信息
                if (null == recognitionProgress.getRecognitionProgressErrors()) { // 没有进度错误就创建一个新的
                    recognitionProgress.setRecognitionProgressErrors(new ArrayList<>());
                }

                // Any errcode other than "0000" records one error for the whole file, using the
                // service's description when present and a generic retry text otherwise.
                if (!"0000".equals(invoiceResult.getString("errcode"))) {
                    // 整个文件识别失败
                    String errdescription = "识别异常，请重试";
                    if (StringUtils.isNotEmpty(invoiceResult.getString("description"))) {
                        errdescription = invoiceResult.getString("description");
                    }
                    recognitionProgress.getRecognitionProgressErrors().add(new RecognitionProgressError(url, errdescription));
                } else {
                    JSONArray recognitionData = invoiceResult.getJSONArray("data");
                    if (recognitionData != null) {
                        for (int k = 0; k < recognitionData.size(); k++) {
                            JSONObject invoiceInfo = recognitionData.getJSONObject(k);
                            if (invoiceInfo != null) {
                                Object isFalse = invoiceInfo.get("isFalse");
                                // Any non-null isFalse, whatever its value, marks that page as
                                // failed, and the error points to the page snapshot URL.
                                if (isFalse != null) {
                                    String snapshotUrl = invoiceInfo.getString("pageUrl");
                                    String pageIndex = invoiceInfo.getString("pageIndex");
                                    StringBuilder description = new StringBuilder();
                                    description.append(fileName).append('第').append(pageIndex).append("页识别失败，请重试");
                                    recognitionProgress.getRecognitionProgressErrors().add(new RecognitionProgressError(snapshotUrl, description.toString()));
                                }
                            }
                        }
                    }
                    // 处理excel业务逻辑判断提示信息
                    JSONObject tips = invoiceResult.getJSONObject("tips");
                    // Tips are recorded only for Excel files; tips returned for other files are
                    // ignored.
                    if (!ObjectUtils.isEmpty(tips)) {
                        if (FileUtils.isExcel(fileName)) {
                            // excel文件不识别，记录提示信息
                            RecognitionProgressError recognitionProgressError = new RecognitionProgressError();
                            recognitionProgressError.setUrl(url);
                            recognitionProgressError.setTipDescription(tips.getString("tipDescription"));
                            recognitionProgress.getRecognitionProgressErrors().add(recognitionProgressError);
                        }
                    }
                }

                // 更新识别进度
                BigDecimal current = new BigDecimal(i + 1);
                BigDecimal total = new BigDecimal(size);
                // Rounds the ratio to two decimals, half up, before scaling. With 3 files this
                // gives 1/3 → 0.33 → 33 and 2/3 → 0.67 → 67, while 3/3 → 100.
                int progress = current.divide(total, 2, 4).multiply(new BigDecimal("100")).intValue(); // 4即ROUND_HALF_UP，四舍五入
                // 100 is never set inside the loop, so it is reported only after every file has
                // been processed.
                if (progress != 100) {
                    recognitionProgress.setProgress(progress);
                }

            } catch (Throwable e) {
                // A thrown error is recorded against the URL for non-Excel files only; for Excel
                // files the loop just moves on.
                if (!FileUtils.isExcel(fileName)) {
                    if (null == recognitionProgress.getRecognitionProgressErrors()) {
                        recognitionProgress.setRecognitionProgressErrors(new ArrayList<>());
                    }
                    recognitionProgress.getRecognitionProgressErrors().add(new RecognitionProgressError(url, e.getMessage()));
                }
            } finally {
                // Runs whether the file succeeded or threw. With 3 files, the count drops to 2,
                // then 1, then 0.
                recognitionProgress.setUnHandleSize(size - i - 1);
                pageCache.put("progress", JSONObject.toJSONString(recognitionProgress));
                logger.info(String.format("文件%s第%s页，InvoiceCollectTask统计信息-共%s个，耗时%s", fileName, (i + 1), size, System.currentTimeMillis() - start));
            }
        }

        // Set after the loop so that the final cache entry always shows completion, even if some
        // files failed.
        recognitionProgress.setProgress(100); // 进度百分百

        PageCache pageCacheEnd = new PageCache(pageId);
        pageCacheEnd.put("progress", JSONObject.toJSONString(recognitionProgress));
        logger.info(String.format("%s任务统计信息总耗时%s", rc.getTraceId(), System.currentTimeMillis() - taskStart));
    }

    // 即IRecognitionListener接口的handle（）方法的实现
    @Override
    public void handle(RecognitionListenerResult recognitionListenerResult) {
        // Invoked by the recognition services per page; it writes to the same pageId cache as
        // doTask, so the two sets of entries meet there.
        PageCache pageCache = new PageCache(pageId);
        String fileUrl = recognitionListenerResult.getFileUrl();
        recognitionProgress.setHandleUrl(fileUrl);
        // 如果是失败/中断，直接走失败流程
        if (StringUtils.isNotEmpty(recognitionListenerResult.getErrDescription())) {
            // A non-empty error description takes this branch and marks the file with "0" under
            // task_<url>, so readers of the cache treat the file as ended with an error.
            logger.info(fileUrl + "识别失败/中断，" + recognitionListenerResult.getErrDescription());
            recognitionProgress.setHandleUrlIndex(recognitionListenerResult.getRecognitionIndex());
            recognitionProgress.setHandleUrlErrorDescription(recognitionListenerResult.getErrDescription());
            // 缓存中更新进度信息
            pageCache.put("progress", JSONObject.toJSONString(recognitionProgress));
            // 向监听者标识,异常退出队列
            pageCache.put("task_" + fileUrl, "0");
        } else {
            // On success task_<url> holds the total page count, and each page's invoice JSON is
            // stored under task_<url>_<index>.
            int index = recognitionListenerResult.getRecognitionIndex();
            logger.info(fileUrl + "第" + index + "页识别完成:" + recognitionListenerResult.getRecognitionInvoice().toJSONString());
            recognitionProgress.setHandleUrlIndex(index);
            recognitionProgress.setHandleUrlSize(recognitionListenerResult.getRecognitionSize());
            // 缓存中更新进度信息
            pageCache.put("progress", JSONObject.toJSONString(recognitionProgress));
            // 向监听者标识当前文件一共识别出的页数
            pageCache.put("task_" + fileUrl, recognitionListenerResult.getRecognitionSize() + "");
            // 按页序号记录每页的识别结果
            pageCache.put("task_" + fileUrl + "_" + index, recognitionListenerResult.getRecognitionInvoice().toJSONString());
            // 如果存在单据导入失败的信息，则额外记录下
            if (!CollectionUtils.isEmpty(recognitionListenerResult.getImportFailInvoice())) {
                // Import failures are kept under a separate failed_task_ key with the same url and
                // index, so they do not overwrite the page result.
                pageCache.put("failed_task_" + fileUrl + "_" + index, recognitionListenerResult.getImportFailInvoice().toJSONString());
            }
        }
    }
}
