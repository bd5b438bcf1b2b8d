/*
 * Runs one uploaded invoice file through page splitting, recognition, optional verification,
 * merging of per-page upload and signature results, separation of sales-list pages, saving, and
 * listener notification, and returns a result JSON for the caller. The public entry writes the
 * delete and check flags into businessParam, and extracted_new then drives each stage in order.
 * Page upload tasks go to a shared static pool before recognition starts, so they run alongside
 * recognition and verification; putFileInfo later collects their results by page number. When
 * recognition, verification or saving fails, the listener gets an empty page-0 result and a
 * stage-specific error JSON is returned.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceUploadErrorType;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.invoice.recognitionnew.task.FileUploadAndSignTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 识别查验主入口
 */
public class RecognitionCheckService {

    /**
     * The single shared instance. Its helper and collect-service fields are used by every caller
     * of getInstance.
     */
    private static RecognitionCheckService instance = null;

    private RecognitionCheckService() {}

    /**
     * Creates the instance lazily while holding the class lock, so concurrent first calls still
     * create only one instance. Every call takes the lock, not just the first.
     */
    public static RecognitionCheckService getInstance() {
        synchronized (RecognitionCheckService.class) {
            if (instance == null) {
                instance = new RecognitionCheckService();
            }
        }
        return instance;
    }

    private static final Log logger = LogFactory.getLog(RecognitionCheckService.class);

    private RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    /**
     * Static, so all callers share this pool, sized at the processor count plus one.
     * syncUploadOneFile submits one task per page to it.
     */
    private static final ThreadPool uploadThreadPool = ThreadPools.newFixedThreadPool("recognitionUploadThread_2", Runtime.getRuntime().availableProcessors() + 1);

    /**
     * 识别 + 查验入口
     */
    public JSONObject recognitionCheckInvoice(String fileUrl, String fileName,
                                              IRecognitionListener recognitionListener, JSONObject businessParam) {
        logger.info("识别查验fileName:{},businessParam:{}",fileName, businessParam);

        // Both steps write into businessParam before any processing. saveInvoice later copies
        // businessParam onto every invoice with putAll, so the delete flag and the no-check status
        // fields reach each saved invoice.
        markDeleteByVerifySave(businessParam);

        // When businessParam is null, getCheckFlag returns true, so its writes to businessParam
        // are never reached with a null map.
        boolean isCheck = getCheckFlag(businessParam);

        return extracted_new(fileUrl, fileName, recognitionListener, businessParam, isCheck);
    }

    /**
     * 配置为不存库时，将业务参数标记为删除
     * @param businessParam
     */
    private void markDeleteByVerifySave(JSONObject businessParam){
        if(businessParam != null){
            String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
            // Only the config value "0" sets delete to "2". For the sign_by_expense plugin,
            // saveInvoice overwrites delete with the save service's value.
            if("0".equals(verifySaveFlag)){
                businessParam.put("delete","2");
            }
        }
    }

    private JSONObject extracted_new(String fileUrl, String fileName,
                                     IRecognitionListener recognitionListener, JSONObject businessParam, boolean isCheck ) {
        long startTime = System.currentTimeMillis();
        JSONObject result = null;

        // A failure notice for page 0 of 0 pages with no invoices. It is passed to handle in each
        // failure branch so the listener learns that processing stopped.
        RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, 0, 0, new JSONArray());
        JSONArray finalResult;
        JSONArray attachResult;
        int totalPage;
        try {
            // 1.文件转FormFileEntity，ofd/pdf需切分子页，异步调用图片上传、签章接口
            FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName);
            if (!fileEntity.getSuccess()) {
                // A failed split returns without calling the listener, unlike the later failure
                // branches.
                return InvoiceUploadErrorType.getSplitErrorResult();
            }
            // A file that was not split counts as one page. A PDF split into 3 sub-files gives
            // totalPage 3, which is also the highest key in the future map.
            totalPage = CollectionUtils.isEmpty(fileEntity.getSubFileList()) ? 1 : fileEntity.getSubFileList().size();
            Map<String, Object> extMap = recognitionCheckHelper.getRecognitionCheckExtMap(businessParam);
            String fileType = fileEntity.getFileType();
            // Submitted before recognition so upload and signature work overlaps with recognition
            // and verification. The map is keyed by 1-based page number, matching the pageNo on
            // recognition results.
            Map<Integer, Future<JSONObject>> subFileFutureMap = syncUploadSubFile(fileEntity);

            // 2.发票识别
            List<JSONObject> recognitionResultList;
            try {
                long recognitionStartTime = System.currentTimeMillis();
                recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity, extMap);
                logger.info("RecognitionCheckService 识别总耗时：{}", (System.currentTimeMillis() - recognitionStartTime));
                // The JSON round trip gives finalResult its own copies of the results, so later
                // changes to finalResult do not touch recognitionResultList, which verification
                // still reads.
                finalResult = JSONObject.parseArray(JSONObject.toJSONString(recognitionResultList));
            } catch (Throwable t) {
                handle(recognitionListener, listener);
                // MsgException直接按其内容返回
                if(t instanceof MsgException){
                    // The exception's string form is parsed as a JSON object and returned as the
                    // response, so a MsgException must render itself as JSON.
                    return JSON.parseObject(t.toString());
                }
                logger.info("识别程序错误：", t);
                return InvoiceUploadErrorType.getRecognitionErrorResult();
            }

            // 3.发票查验
            if (isCheck && recognitionResultList.size() > 0) {
                try {
                    long checkStartTime = System.currentTimeMillis();
                    List<JSONObject> checkResultList = recognitionCheckHelper.checkInvoiceByRecognitionInfo(recognitionResultList, extMap);
                    logger.info("RecognitionCheckService 查验总耗时：{}", (System.currentTimeMillis() - checkStartTime));
                    finalResult = JSONObject.parseArray(JSONObject.toJSONString(checkResultList));
                } catch (Throwable t) {
                    handle(recognitionListener, listener);
                    logger.info("查验程序错误：", t);
                    return InvoiceUploadErrorType.getCheckErrorResult();
                }
            }

            // 4.签章或PDF上传结果处理，处理格式转换结果
            Map<String, Object> fileBaseInfo = Maps.newHashMap();
            fileBaseInfo.put("fileType", fileType);
            fileBaseInfo.put("fileUrl", fileUrl);
            fileBaseInfo.put("fileName", fileName);
            fileBaseInfo.put("size", fileEntity.getFileSize());
            // Blocks on the page futures for up to 10 seconds per invoice. An ExecutionException
            // from a task reaches the outer Throwable catch and produces the base error result.
            putFileInfo(fileBaseInfo, finalResult, subFileFutureMap);

            // 5.处理销项清单
            attachResult = dealSaleList(finalResult, businessParam);
            // 只有清单、没有发票时，单独通知前端清单
            boolean isHandleAttach = attachResult.size() > 0 && finalResult.size() == 0;
            logger.info("isHandleAttach:{}", isHandleAttach);

            // When only lists were found, they are sent now. finallyHandleResult then skips them
            // because isHandleAttach is true.
            if (isHandleAttach) {
                // 通知前端清单
                handleAttach(attachResult, recognitionListener,fileUrl, fileName, totalPage);
            }

            // 6.发票保存
            try {
                // saveInvoice reads totalPage back from this map with an int cast, so it must be
                // set before that call.
                fileBaseInfo.put("totalPage", totalPage);
                saveInvoice(finalResult, attachResult, isHandleAttach, fileBaseInfo, businessParam, recognitionListener);
            } catch (Throwable t) {
                handle(recognitionListener, listener);
                logger.info("发票保存错误：", t);
                return InvoiceUploadErrorType.getSaveErrorResult();
            }
        } catch (IOException t) {
            logger.info("RecognitionCheckService IOException :{}", t);
            handle(recognitionListener, listener);
            return InvoiceUploadErrorType.getSplitErrorResult();
        } catch (Throwable t) {
            logger.info("RecognitionCheckService BaseErrorResult Throwable:{}", t);
            handle(recognitionListener, listener);
            return InvoiceUploadErrorType.getBaseErrorResult();
        }
        // 返回前端JSON数组为空，则表示无发票
        boolean resultFlag = (finalResult.size() != 0 || attachResult.size() != 0);
        result = resultFlag ? InvoiceUploadErrorType.getSuccessResult(finalResult, attachResult) : InvoiceUploadErrorType.getFailResult();
        logger.info("RecognitionCheckService 识别查验入库总耗时：{}", (System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * 附件通知前端
     *
     * @param attachResult
     * @param recognitionListener
     * @param fileUrl
     * @param fileName
     * @param totalPage
     */
    private void handleAttach(JSONArray attachResult, IRecognitionListener recognitionListener,
                              String fileUrl, String fileName, int totalPage) {
        // A null or empty list means nothing to notify.
        if (attachResult == null || attachResult.size() == 0) {
            return;
        }
        if (recognitionListener != null) {
            // Groups the list entries by page so the listener gets one call per page. Every entry
            // needs a pageNo, because groupingBy rejects a null key.
            Map<Integer, List<Object>> handleMap = attachResult.stream()
                    .collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
            logger.info("handleAttach handleMap:{}",handleMap);
            for (Map.Entry<Integer, List<Object>> entry : handleMap.entrySet()) {
                int pageNo = entry.getKey();
                logger.info("附件通知前端pageNo：{}", pageNo);
                JSONArray invoiceArray = JSONArray.parseArray(JSON.toJSONString(entry.getValue()));
                RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, pageNo, totalPage, invoiceArray);
                recognitionListener.handle(listener);
            }
        }
    }

    /**
     * 处理清单的情况：查询，整理关联关系，并从结果中剔除清单
     *
     * @param finalResult
     * @param businessParam
     * @return 返回给前端的所有清单
     */
    private JSONArray dealSaleList(JSONArray finalResult, JSONObject businessParam) {
        if (finalResult.size() == 0) {
            return new JSONArray();
        }
        // 清单集合
        JSONArray targetArray = recognitionCheckHelper.getTargetArray(finalResult);
        // 整理关联关系，查询销售清单页码
        JSONArray attachArray = recognitionCheckHelper.bindAttachInvoice(targetArray, businessParam);
        List<String> finishList = Lists.newArrayList();
        // 根据发票代码和号码，使相同发票的清单只计算一次清单页数
        if (attachArray.size() > 0) {
            // Only entries with isVat "1" get salelistSum and bindNum. The key is code_no, so with
            // two list pages of the invoice "A"/"B", the key "A_B" is computed once and only the
            // first page's entry is enriched.
            for (int i = 0; i < attachArray.size(); i++) {
                JSONObject attachInfo = attachArray.getJSONObject(i);
                String invoiceCode = attachInfo.getString("invoiceCode");
                String invoiceNo = attachInfo.getString("invoiceNo");
                String isVat = attachInfo.getString("isVat");
                if ("1".equals(isVat)) {
                    StringBuilder attachNo = new StringBuilder();
                    attachNo.append(invoiceCode).append('_').append(invoiceNo);
                    if (!finishList.contains(attachNo.toString())) {
                        JSONObject numObject = recognitionCheckHelper.calcSaleListComplete(invoiceCode, invoiceNo, attachNo.toString());
                        int salelistSum = numObject.getInteger("salelistSum");
                        // When the helper counts 0 list pages, the entry's own page_sum is used
                        // instead.
                        if (salelistSum == 0) {
                            salelistSum = attachInfo.getInteger("page_sum");
                        }
                        attachInfo.put("salelistSum", salelistSum);
                        attachInfo.put("bindNum", numObject.getInteger("bindNum"));
                        finishList.add(attachNo.toString());
                    }
                }
            }
        }
        // 清单剔除
        finalResult.removeAll(targetArray);
        return attachArray;
    }

    /**
     * Forwards the result to the listener, and does nothing when no listener was supplied.
     */
    public void handle(IRecognitionListener recognitionListener, RecognitionListenerResult listener) {
        if (recognitionListener != null) {
            recognitionListener.handle(listener);
        }
    }

    /**
     * 设置发票序列，用于结果集合排序
     *
     * @param invoiceInfo   发票信息
     * @param businessParam 业务参数
     * @param pageNo        页码
     * @param invoiceIndex  发票序号
     */
    public static void setInvoiceSeq(JSONObject invoiceInfo, JSONObject businessParam, int pageNo, int invoiceIndex) {
        if (invoiceInfo == null) {
            return;
        }
        // The upload index is stored back into businessParam, so all invoices of one request share
        // the same prefix. With a null businessParam, each call gets its own timestamp prefix.
        String uploadIndex;
        if (businessParam == null) {
            uploadIndex = String.valueOf(System.currentTimeMillis());
        } else {
            uploadIndex = businessParam.getString("uploadIndex");
            if (StringUtils.isEmpty(uploadIndex)) {
                uploadIndex = String.valueOf(System.currentTimeMillis());
                businessParam.put("uploadIndex", uploadIndex);
            }
        }
        invoiceInfo.put("uploadSeq", getInvoiceSeq(uploadIndex, pageNo, invoiceIndex));
    }

    public static Long getInvoiceSeq(String uploadIndex, int pageNo, int invoiceIndex) {
        // Appends page and index as three digits each: uploadIndex "42", page 2, invoice 5 gives
        // "42" + "002" + "005" = 42002005. Values of 1000 or more print more than three digits.
        // uploadIndex must be numeric for Long.valueOf, and a 13-digit millisecond prefix makes a
        // 19-digit value.
        DecimalFormat decimalFormat = new DecimalFormat("000");
        return Long.valueOf(uploadIndex + decimalFormat.format(pageNo) + decimalFormat.format(invoiceIndex));
    }

    /**
     * 将各页文件的上传、签章处理结果补充到发票信息中
     *
     * @param fileBaseInfo       文件的基础信息
     * @param finalResult        发票对象集合
     * @param subFileFutureMap   各页文件处理结果
     */
    private void putFileInfo(Map<String, Object> fileBaseInfo, JSONArray finalResult, Map<Integer, Future<JSONObject>> subFileFutureMap) throws ExecutionException, InterruptedException {
        String updateFileType = String.valueOf(fileBaseInfo.get("fileType"));
        String updateFileUrl = String.valueOf(fileBaseInfo.get("fileUrl"));
        int size = finalResult.size();

        // With more than one invoice in a PDF, each invoice's pdfUrl is set to the whole uploaded
        // file rather than its page result.
        boolean pdfSplit = false;
        if (size > 1 && "pdf".equals(updateFileType)) {
            pdfSplit = true;
        }


        for (int i = 0; i < finalResult.size(); i++) {
            JSONObject invoiceInfo = (JSONObject) finalResult.get(i);
            // pageNo must be stored as an Integer, because the cast fails on other number types or
            // null.
            int pageNo = (int) invoiceInfo.get("pageNo");
            // The map is non-null here because extracted_new already returned for unsuccessful
            // entities. A value can still be null when reading an ofd/pdf stream failed, and then
            // only a log line is written.
            Future<JSONObject> feature = subFileFutureMap.get(pageNo);
            if(feature != null){
                long start = System.currentTimeMillis();
                JSONObject fileReuslt = null;
                long timeOut = 10L;
                try{
                    // Invoices on the same page share one future, so after the first wait, later
                    // invoices on that page get the result at once. On timeout the file fields are
                    // left unset and processing continues.
                    fileReuslt = feature.get(timeOut, TimeUnit.SECONDS);
                }catch(TimeoutException e){
                    logger.info("获取文件处理结果等待超时{}",timeOut);
                }
                if(fileReuslt != null){
                    // 是否是原票
                    String isOriginal = fileReuslt.getString("isOriginal");
                    if ("true".equals(isOriginal)) {
                        invoiceInfo.put("originalState", "1");
                    } else {
                        invoiceInfo.put("originalState", "0");
                    }
                    invoiceInfo.put("snapshotUrl", fileReuslt.getString("snapshotUrl"));
                    invoiceInfo.put("imageUrl", fileReuslt.getString("imageUrl"));
                    invoiceInfo.put("ofdUrl", fileReuslt.getString("ofdUrl"));
                    invoiceInfo.put("pdfUrl", fileReuslt.getString("pdfUrl"));
                    if (pdfSplit) {
                        invoiceInfo.put("pdfUrl", updateFileUrl);
                    }
                    // The local and cloud URLs are cleared for every invoice that received a page
                    // result.
                    invoiceInfo.put("localUrl", "");
                    invoiceInfo.put("kdcloudUrl", "");
                    invoiceInfo.put("fileType", fileReuslt.getString("fileType"));
                }
                logger.info("获取文件处理结果等待时长{},{}",System.currentTimeMillis()-start,fileReuslt);
            }else{
                logger.info("获取文件处理结果第{}页结果为空",pageNo);
            }
        }
    }


    /**
     * 按页提交到线程池执行上传签章
     */
    private Map<Integer, Future<JSONObject>> syncUploadSubFile(FormFileEntity fileFile) {
        if (fileFile == null || !fileFile.getSuccess()) {
            return null;
        }
        Map<Integer, Future<JSONObject>> result = Maps.newHashMap();
        // Page numbers count from 1 in sub-file order, so they line up with the recognition pageNo
        // values used in putFileInfo.
        int pageNo = 0;
        if (CollectionUtils.isEmpty(fileFile.getSubFileList())) {
            result.put(1, syncUploadOneFile(fileFile, 1));
        } else {
            int totalPage = fileFile.getSubFileList().size();
            for (FormFileEntity subFile : fileFile.getSubFileList()) {
                pageNo++;
                result.put(pageNo, syncUploadOneFile(subFile, totalPage));
            }
        }
        return result;
    }

    /**
     * @param fileFile  单页文件实体
     * @param totalPage 总页数
     * @return 上传签章任务结果
     */
    private Future<JSONObject> syncUploadOneFile(FormFileEntity fileFile , int totalPage) {
        Future<JSONObject> subUploadFuture = null;
        // Captures the caller's request context and hands it to the task, which runs on a pool
        // thread.
        RequestContext context = RequestContext.get();
        // Image files are passed by URL with the signature flag false and totalPage set. OFD and
        // PDF pages are read into bytes on the calling thread and carry the entity's own signature
        // flag, without totalPage.
        if( !"ofd".equalsIgnoreCase(fileFile.getFileType()) && !"pdf".equalsIgnoreCase(fileFile.getFileType())){
            FileUploadAndSignTask task = new FileUploadAndSignTask(fileFile.getFileUrl(), null, fileFile.getFileType(), false, context);
            task.setTotalPage(totalPage);
            subUploadFuture = uploadThreadPool.submit(task);
        }else{
            // 返回输入流并自动关闭
            try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileFile.getFileUrl()))){
                byte[] streamByte = FileUtils.getByte(fileInputStream);
                subUploadFuture = uploadThreadPool.submit(new FileUploadAndSignTask(fileFile.getFileUrl(), streamByte, fileFile.getFileType(), fileFile.getSignatureFlag(), context));
            } catch (IOException e) {
                // A read failure returns a null future, which putFileInfo logs as an empty page
                // result.
                logger.error("文件处理失败:"+fileFile.getFileUrl(),e);
            }
        }
        return subUploadFuture;
    }



    /**
     * 保存发票
     *
     * @param finalResult 发票查验信息
     * @param isHandleAttach 是否处理附件
     * @param attachResult 附件清单对象
     * @param fileBaseInfo 文件的基础信息
     */
    private void saveInvoice(JSONArray finalResult, JSONArray attachResult, boolean isHandleAttach,
                             Map<String, Object> fileBaseInfo, JSONObject businessParam,
                             IRecognitionListener recognitionListener) {

        String fileUrl = (String)fileBaseInfo.get("fileUrl");
        String fileName = (String)fileBaseInfo.get("fileName");
        int totalPage = (int)fileBaseInfo.get("totalPage");
        // 返回给前台JSON数组
        JSONArray handleResult = new JSONArray();
        // One invoice is processed at a time in result order. Its 1-based position feeds the
        // sequence number. An exception is rethrown, which stops the remaining invoices and
        // becomes the save error in extracted_new.
        for (int i = 0; i < finalResult.size(); i++) {
            try {
                JSONObject invoiceInfo = finalResult.getJSONObject(i);
                int pageNo = (int) invoiceInfo.get("pageNo");
                setInvoiceSeq(invoiceInfo, businessParam, pageNo, i + 1);
                Set<String> serialNosSet = new HashSet<>(8);
                String snapshotUrl = null;
                // 发票类型转换
                String awsInvoiceType = invoiceInfo.getString("invoiceType");
                // Converts the recognition type code to the internal numeric type. The numeric
                // value replaces the invoiceType field below.
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
                // 电票不按原票存库
                if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                    invoiceInfo.put("originalState", "0");
                }
                invoiceInfo.put("invoiceType", invoiceType);

                // 从businessParam中取出管控组织
                Long tax_org = null;
                String resourcePlugin = "";
                if (null != businessParam) {
                    // Copies every business parameter onto the invoice. Same-named recognition
                    // fields are overwritten, for example delete, errcode, checkStatus and
                    // uploadIndex.
                    invoiceInfo.putAll(businessParam);
                    tax_org = businessParam.getLong("tax_org");
                    resourcePlugin = businessParam.getString("resourcePlugin");
                }
                if (!ObjectUtils.isEmpty(tax_org)) {
                    invoiceInfo.put("tax_org", tax_org);
                }
                // 下载截图并重新上传
                if (StringUtils.isNotEmpty(invoiceInfo.getString("snapshotUrl"))) {
                    snapshotUrl = FileUtils.downLoadAndUpload(invoiceInfo.getString("snapshotUrl"));
                }
                if (StringUtils.isNotEmpty(snapshotUrl)) {
                    invoiceInfo.put("snapshotUrl", snapshotUrl);
                }
                logger.info("发票识别查验返回数据：" + invoiceInfo);

                ConvertFieldUtil.getStandardInvoice(invoiceInfo);

                if (StringUtils.isEmpty(invoiceInfo.getString("serialNo")) || serialNosSet.add(invoiceInfo.getString("serialNo"))) {
                    // For the expense-signing plugin, the type-specific save service computes the
                    // delete flag. This overrides the one copied from businessParam.
                    if ("sign_by_expense".equals(resourcePlugin)) {
                        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceInfo.getString("invoiceType"));
                        if (invoiceSaveService != null) {
                            // 设置一些保存条件字段
                            invoiceInfo.put("delete", invoiceSaveService.setInvoiceFiled(invoiceInfo));
                        }
                    }
                    String fileHash = invoiceInfo.getString("fileHash");
                    invoiceCollectService.saveInvoice(invoiceInfo, fileUrl, fileHash);
                    // 关联发票与清单的关系
                    String isSaleListInvoice = invoiceInfo.getString("isSaleListInvoice");
                    if ("1".equals(isSaleListInvoice)) {
                        // Only invoices flagged as having a sales list get their list relation
                        // recorded, after the invoice itself is saved.
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceInfo);
                    }
                    logger.info("发票助手本地上传保存发票后的数据：" + invoiceInfo);

                    Object invoiceDate = invoiceInfo.get("invoiceDate");
                    // After saving, a millisecond invoiceDate is turned into a yyyy-MM-dd string
                    // for the response. Dates already held as strings are left alone.
                    if (invoiceDate instanceof Long) {
                        Date date = new Date((long) invoiceDate);
                        // 创建SimpleDateFormat对象，并指定日期格式
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        String dateString = formatter.format(date);
                        invoiceInfo.put("invoiceDate", dateString);
                    }
                }
                handleResult.add(invoiceInfo);
            } catch (Throwable t) {
                logger.info("发票入库失败：", t);
                throw t;
            }

        }
        // The listener is called only after every invoice is saved, so a save failure sends just
        // the failure notice.
        if (recognitionListener != null) {
            finallyHandleResult(handleResult, isHandleAttach, attachResult, fileUrl, fileName, totalPage, recognitionListener);
        }
    }

    /**
     * 通知前端，把相同页码的附件加入结果集
     *
     * @param handleResult
     * @param attachResult
     * @param recognitionListener
     */
    private void finallyHandleResult(JSONArray handleResult, boolean isHandleAttach, JSONArray attachResult,
                                     String fileUrl, String fileName, int totalPage, IRecognitionListener recognitionListener) {
        // Groups the saved invoices by page so the listener gets one call per page.
        Map<Integer, List<Object>> handleMap = handleResult.stream()
                .collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));

        // 清单已单独通知过时不再处理
        Map<Integer, List<Object>> handleAttachMap = Maps.newLinkedHashMap();
        // When the lists were already sent by handleAttach, the empty map leaves them out of these
        // notifications.
        if (!isHandleAttach) {
            handleAttachMap = attachResult.stream()
                    .collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
        }

        JSONArray handleAttachArray = new JSONArray();
        for (Map.Entry<Integer, List<Object>> entry : handleMap.entrySet()) {
            int pageNo = entry.getKey();
            JSONArray invoiceArray = JSONArray.parseArray(JSON.toJSONString(entry.getValue()));
            logger.info("handleAttachMap:{}",handleAttachMap);
            // Lists on a page that also has invoices are added to that page's notification. Lists
            // on other pages are collected into handleAttachArray and sent after the loop.
            if (!handleAttachMap.isEmpty()) {
                logger.info("添加清单到发票结果集通知前端：{}", pageNo);
                for (Map.Entry<Integer, List<Object>> attachEntry : handleAttachMap.entrySet()) {
                    int attachPageNo = attachEntry.getKey();
                    if (pageNo == attachPageNo) {
                        invoiceArray.addAll(JSONArray.parseArray(JSON.toJSONString(attachEntry.getValue())));
                    } else {
                        handleAttachArray.addAll(JSONArray.parseArray(JSON.toJSONString(attachEntry.getValue())));
                    }
                }
            }

            RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, pageNo, totalPage, invoiceArray);
            recognitionListener.handle(listener);
        }

        // Sends the collected lists with one listener call per list page, reusing the same
        // fileUrl, fileName and totalPage.
        if (!handleAttachArray.isEmpty()) {
            Map<Integer, List<Object>> handleAttach = handleAttachArray.stream()
                .collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));

            for (Map.Entry<Integer, List<Object>> entry : handleAttach.entrySet()) {
                int pageNo = entry.getKey();
                JSONArray attachArray = JSONArray.parseArray(JSON.toJSONString(entry.getValue()));
                RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, pageNo, totalPage, attachArray);
                recognitionListener.handle(listener);
            }

        }
    }

    /**
     * 是否做查验动作
     * @param businessParam
     * @return 是否查验
     */
    private boolean getCheckFlag(JSONObject businessParam) {
        // Verification is on by default. A notCheck of "1" turns it off.
        boolean isCheck = true;
        if(businessParam != null){
            isCheck = !"1".equals(businessParam.getString("notCheck"));
        }
        if (!isCheck) {
            // Only reached with a non-null businessParam. It records code 4999, its description
            // and checkStatus "3", which saveInvoice then copies onto each invoice.
            businessParam.put("errcode", "4999");
            businessParam.put("description", CheckContant.getCheckResultDesc("4999"));
            businessParam.put("checkStatus", "3");
        }
        return isCheck;
    }
}
