/*
 * Turns an uploaded Excel file into a recognition result object for the caller. uploadExcelInvoice
 * checks the file name and picks the org: the current request's org, or org_id from businessParam
 * when present. It opens the stored attachment as a decoded stream and hands a file parameter
 * object to one of three helper routines, chosen by itemKey and resource. The helper's successData
 * and failData arrays go into a result with errcode 0000, and any exception becomes errcode 0001
 * whose only data entry holds the message. One shared instance is reached through getInstance.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InvoiceUploadErrorType;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class ExcelInvoiceUploadService {

    /**
     * Created lazily on the first getInstance call and reused by every later call.
     */
    private static ExcelInvoiceUploadService instance = null;
    private static Log logger = LogFactory.getLog(ExcelInvoiceUploadService.class);

    private ExcelInvoiceUploadService() {
    }

    public static ExcelInvoiceUploadService getInstance() {
        // Locking on the class object means concurrent first calls create only one instance; every
        // call takes the lock, not just the first.
        synchronized (ExcelInvoiceUploadService.class) {
            if (instance == null) {
                instance = new ExcelInvoiceUploadService();
            }
        }
        return instance;
    }

    /**
     *
     * @param fileUrl 文件地址
     * @param fileName 文件名
     * @param recognitionListener 识别监听器
     * @param businessParam json对象，用来作为默认的业务参数
     * @return
     *      返回格式为
     *      {
     *         "errcode": "",
     *         "description": "",
     *         "data": [
     *                     {
     *                         "desc": "",
     *                     }
     *                 ],
     *         "failData": []
     *     }
     *
     *
     */
    public JSONObject uploadExcelInvoice(String fileUrl, String fileName, IRecognitionListener recognitionListener, JSONObject businessParam) {
        // A null or empty name, or one that FileUtils does not accept as Excel, returns the
        // failure template before any file is read.
        if (StringUtils.isEmpty(fileName) || !FileUtils.isExcel(fileName)) {
            return InvoiceUploadErrorType.getFailResult();
        }
        // The request org is the default; for example, businessParam {"org_id":100} makes orgId
        // 100.
        Long orgId = RequestContext.get().getOrgId();
        // A null businessParam is replaced here so the getString and getBoolean calls below never
        // run on null.
        if (businessParam == null) {
            businessParam = new JSONObject();
        }
        if (businessParam != null && businessParam.getLong("org_id") != null) {
            orgId = businessParam.getLong("org_id");
        }

        // tips is handed to the two resolve helpers, which may fill it, and is returned unchanged
        // otherwise.
        JSONObject tips = new JSONObject();
        JSONObject result = new JSONObject();
        int excelType = 0;
        JSONArray recognitionResultData = null;
        // try-with-resources closes the stream on success and failure alike; an error while
        // opening the attachment is also caught below and reported as 0001.
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            JSONArray failResultData = null;
            Boolean isAdmin = Boolean.FALSE;
            if (businessParam != null && businessParam.getBoolean("isAdmin") != null) {
                isAdmin = businessParam.getBoolean("isAdmin");
            }

            JSONObject fileParam = new JSONObject();
            fileParam.put("fileName", fileName);
            fileParam.put("fileUrl", fileUrl);
            fileParam.put("isAdmin", isAdmin);
            fileParam.put("orgId", orgId);
            fileParam.put("resource",businessParam.getString("resource"));

            // The itemKey check comes first, so import_tax_excel wins even when resource also
            // matches the second branch; the third branch gets only fileParam, not the opened
            // stream.
            if ("import_tax_excel".equals(businessParam.getString("itemKey"))){
                JSONObject recognitionResult = ExcelInvoiceUploadHelper.getResolveTaxExcelResult(fileInputStream,fileParam,recognitionListener,tips);
                recognitionResultData = recognitionResult.getJSONArray("successData");
                // A fixed background-import note is appended, so data is never empty in the first
                // two branches; a helper result without successData makes this add throw, which
                // the catch turns into 0001.
                recognitionResultData.add(new JSONObject().fluentPut("desc", "数据导入正在后台执行"));
                failResultData = recognitionResult.getJSONArray("failData");
            }else if("收票管理".equals(businessParam.getString("resource"))) {
                JSONObject recognitionResult = ExcelInvoiceUploadHelper.getResolveResult(fileInputStream, fileParam, recognitionListener, tips);
                recognitionResultData = recognitionResult.getJSONArray("successData");
                recognitionResultData.add(new JSONObject().fluentPut("desc", "数据导入正在后台执行"));
                failResultData = recognitionResult.getJSONArray("failData");
            }else{
                JSONObject recognitionResult = ExcelInvoiceUploadHelper.recognitionFpzsExcel(fileParam,recognitionListener);
                recognitionResultData = recognitionResult.getJSONArray("successData");
                failResultData = recognitionResult.getJSONArray("failData");
            }
            result.put("errcode", "0000");
            result.put("description", "识别查验成功");
            result.put("data", recognitionResultData);
            // The failData key is present only when the helper returned at least one failure.
            if (!CollectionUtils.isEmpty(failResultData)) {
                result.put("failData", failResultData);
            }
            // excelType is never changed from 0 in this method.
            result.put("excelType", excelType);
            result.put("tips", tips);
        } catch (Exception e) {
            // The exception message is placed in both the description and the single data entry.
            logger.info("上传excel出错：",e);
            recognitionResultData = new JSONArray();
            recognitionResultData.add(new JSONObject().fluentPut("desc", e.getMessage()));
            result.put("errcode", "0001");
            result.put("description", "识别查验失败:" + e.getMessage());
            result.put("data", recognitionResultData);
        }
        return result;
    }
}
