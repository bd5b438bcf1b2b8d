/*
 * Recognizes the invoices in one scanned file and pre-selects each recognized invoice for
 * deduction, for use as a Callable on a worker thread. The constructor marks the page and URL as
 * waiting in the cache. call() then sends the URL to the recognition service and passes each
 * usable invoice to ReadyDeductSelectSerive. It stores one entry per invoice, or one error entry,
 * in the cache under the URL, and then moves the page and URL status to success or fail. The value
 * it returns is only the last entry built, not the whole array.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

public class RecognitionReadySelectTask implements Callable<JSONObject> {
    private static Log logger = LogFactory.getLog(RecognitionReadySelectTask.class);
    private RequestContext rc;
    private String url;
    private String name;
    private String pageId;
    private Long orgId;
    private Long taxOrgId;
    private Date taxPeriod;
    /**
     * Status values written through RecognitionCheckTask.saveCacheFile for the pageId and URL
     * pair, so a reader of that cache can follow the task's progress.
     */
    public static final String waiting = "waiting";
    public static final String success = "success";
    public static final String fail = "fail";

    public RecognitionReadySelectTask(RequestContext requestContext, String url, String name, String pageId, Long orgId, Long taxOrgId, Date taxPeriod) {
        // The waiting status is written at construction, before the task is submitted, so the
        // status already exists while the task sits in a queue.
        RecognitionCheckTask.saveCacheFile(pageId, url, waiting);
        this.rc = requestContext;
        this.url = url;
        this.name = name;
        this.pageId = pageId;
        this.orgId = orgId;
        this.taxOrgId = taxOrgId;
        this.taxPeriod = taxPeriod;
    }

    @Override
    public JSONObject call() {
        // Binds the submitter's request context to the current thread, so the recognition and
        // selection services below run under that context instead of the worker thread's own.
        RequestContext.copyAndSet(rc);
        if (StringUtils.isEmpty(url)) {
            // An empty URL returns null at once and writes no result and no new status, so the
            // entry stays at waiting.
            return null;
        }
        JSONArray resultArray = new JSONArray();
        JSONObject result = new JSONObject();
        JSONObject businessParam = new JSONObject();
        // 添加业务系统参数
        businessParam.put("resource", "扫描仪预勾选");
        businessParam.put("org_id", orgId);
        businessParam.put("tax_org", taxOrgId);
        ReadyDeductSelectSerive readyDeductSelectSerive = new ReadyDeductSelectSerive();
        JSONObject invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(url, name, null, businessParam);

        logger.info("扫描仪预勾选识别的发票信息： " + invoiceResult);
        if (ResultContant.isSuccess(invoiceResult)) {
            JSONArray invoiceArray = invoiceResult.getJSONArray("data");
            if (invoiceArray != null) {
                // The refresh marker for the page is set as soon as recognition returns a data
                // array, before any invoice is processed, so it is set even if the loop below
                // throws.
                CacheHelper.put(pageId + "refresh", "1", 90);
                try {
                    for (int i = 0; i < invoiceArray.size(); i++) {
                        JSONObject invoice = invoiceArray.getJSONObject(i);
                        // An invoice counts as recognized when its errcode is missing or empty, or
                        // equals "0000". Every other errcode is recorded with code "0011" and the
                        // recognizer's description instead of being selected.
                        if (StringUtils.isEmpty(invoice.getString("errcode")) || "0000".equals(invoice.getString("errcode"))) {
                            result = readyDeductSelectSerive.selectInvoiceArray(invoice, orgId, taxOrgId, taxPeriod);
                            result.put("org_id", orgId);
                            result.put("taxorg_id", taxOrgId);
                            // The tax period is stored as year and month only, so any day within a
                            // month gives the same "yyyy-MM" text.
                            result.put("tax_period", DateUtils.format(taxPeriod, "yyyy-MM"));
                            result.put("invoice_info", invoice);
                            resultArray.add(result);
                        } else {
                            result = new JSONObject();
                            result.put("errcode", "0011");
                            result.put("desc", invoice.getString("description"));
                            result.put("org_id", orgId);
                            result.put("taxorg_id", taxOrgId);
                            result.put("tax_period", DateUtils.format(taxPeriod, "yyyy-MM"));
                            result.put("invoice_info", invoice);
                            resultArray.add(result);
                        }
                    }
                    // Results are saved before the status moves to success, so a reader that sees
                    // success finds the full array already stored under the URL.
                    RecognitionCheckTask.saveCacheFileResult(url, resultArray);
                    logger.info("扫描仪预勾选缓存信息_pageId:" + pageId + " url:" + url);
                    RecognitionCheckTask.saveCacheFile(pageId, url, success);
                } catch (Exception e) {
                    logger.error("扫描仪预勾选异常：" + pageId, e);
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("errcode", "0010");
                    errorResult.put("desc", "程序异常");
                    errorResult.put("org_id", orgId);
                    errorResult.put("taxorg_id", taxOrgId);
                    errorResult.put("tax_period", DateUtils.format(taxPeriod, "yyyy-MM"));
                    resultArray.add(errorResult);
                    RecognitionCheckTask.saveCacheFileResult(url, resultArray);
                    RecognitionCheckTask.saveCacheFile(pageId, url, fail);
                }
            } else {
                // The recognition call reported success but returned no data array, so this is
                // handled the same way as a failed recognition.
                JSONObject errorResult = new JSONObject();
                errorResult.put("errcode", "0010");
                errorResult.put("desc", "该发票识别失败");
                errorResult.put("org_id", orgId);
                errorResult.put("taxorg_id", taxOrgId);
                errorResult.put("tax_period", DateUtils.format(taxPeriod, "yyyy-MM"));
                resultArray.add(errorResult);
                RecognitionCheckTask.saveCacheFileResult(url, resultArray);
                RecognitionCheckTask.saveCacheFile(pageId, url, fail);
            }
        } else {
            JSONObject errorResult = new JSONObject();
            errorResult.put("errcode", "0010");
            errorResult.put("desc", "该发票识别失败");
            errorResult.put("org_id", orgId);
            errorResult.put("taxorg_id", taxOrgId);
            errorResult.put("tax_period", DateUtils.format(taxPeriod, "yyyy-MM"));
            resultArray.add(errorResult);
            RecognitionCheckTask.saveCacheFileResult(url, resultArray);
            RecognitionCheckTask.saveCacheFile(pageId, url, fail);
        }
        // Holds the last invoice's entry when the loop ran. On every error path it is the empty
        // object created at the start, because error entries go only into the cached array.
        return result;
    }
}
