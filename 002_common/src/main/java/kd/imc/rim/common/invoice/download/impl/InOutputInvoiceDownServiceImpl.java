/*
 * Downloads incoming or outgoing invoices for one tax number as a chain of numbered steps,
 * tracking each step in a download-log record. invoiceDown builds a request from the record, holds
 * a distributed lock keyed on the tax number, and calls downLoadInvoices in a loop. Each
 * successful reply is mapped onto the record's gov_status, passed to insertInputOutDataSyncLog,
 * and, when the reply says to continue, followed by the next step. Each next step uses the new
 * batch number and a reused or newly created log record. Failures save the current record and end
 * the loop.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 进销项发票下载类
 *
 */
public class InOutputInvoiceDownServiceImpl extends InvoiceDownService {

    private static Log logger = LogFactory.getLog(InOutputInvoiceDownServiceImpl.class);

    @Override
    public void invoiceDown(DynamicObject pretreatmentDatum, RequestContext requestContext, Long orgId, final String taxNo) {
        logger.info("开始下载进销项发票{}", pretreatmentDatum.get("batch_no"));
        String govStatus = pretreatmentDatum.getString("gov_status");
        // Records whose gov_status is 1, 8 or 9 are left alone; 8 and 9 are the values this method
        // itself writes for apply statuses 3 and 4.
        if ("1".equals(govStatus) || "8".equals(govStatus) || "9".equals(govStatus)) {
            return;
        }
        String taskNo = pretreatmentDatum.getString("taskno");
        // A stored step of null or 0 means the download starts at step 1; otherwise it resumes at
        // the saved step.
        Integer step = pretreatmentDatum.getInt("apply_step");
        //步骤为空或为0时从第一步开始下载
        if (null == step || step == 0) {
            step = 1;
        }
        JSONObject requestMap = new JSONObject();
        requestMap.put("step", step);
        requestMap.put("taxNo", taxNo);
        requestMap.put("rwh", taskNo);

        int fpsl = 500;

        // The page size defaults to 500 invoices per request unless the hl_inout_down_pagesize
        // setting supplies another value.
        fpsl = InvoiceDownloadConstant.getPageSizeFromConfig(fpsl, "hl_inout_down_pagesize");
        requestMap.put("fpsl", fpsl);
        requestMap.put("pch", pretreatmentDatum.getString("tax_batch_no"));
        // An org id of 0 falls back to the org of the current request context.
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }
        String inout = pretreatmentDatum.getString("inout");
        // The dkxx flag is sent only when inout is "1".
        if ("1".equals(inout)) {
            requestMap.put("dkxx", "1");
        }
        // These values are captured once so they can be copied onto the log record created for
        // each later step.
        Long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(pretreatmentDatum.get("invoice_type"));
        Object apply_date = pretreatmentDatum.get("apply_date");
        Object requestid = pretreatmentDatum.get("requestid");
        Object invoice_startdate = pretreatmentDatum.get("invoice_startdate");
        Object invoice_enddate = pretreatmentDatum.get("invoice_enddate");
        Object sync_type = pretreatmentDatum.get("sync_type");

        String key = getLockKey(taxNo);
        JSONObject resultJson = new JSONObject();
        // Only one download runs per tax number at a time; if the lock is already held, the method
        // returns without touching the record.
        try (DLock lock = DLock.create(key, "下载发票")) {
            if (lock.tryLock()) {
                while (true) {
                    // After a step change this checks the reused or newly built record, whose
                    // taskno is the original task number.
                    if (StringUtils.isEmpty(pretreatmentDatum.getString("taskno"))) {
                        pretreatmentDatum.set("gov_status", "7");
                        pretreatmentDatum.set("modifytime", new Date());
                        SaveServiceHelper.save(new DynamicObject[]{pretreatmentDatum});
                        return;
                    }
                    try {
                        resultJson = downLoadInvoices(requestMap, orgId);
                        if (ResultContant.isSuccess(resultJson)) {
                            JSONObject applyData = resultJson.getJSONObject("applyData");
                            logger.info("进销项下载结果:税号{},任务号{},结果{}", taxNo, taskNo, applyData);
                            // An empty applyData ends the download without saving the record.
                            if (CollectionUtils.isEmpty(applyData)) {
                                return;
                            }
                            String applyStatus = applyData.getString("applyStatus");
                            pretreatmentDatum.set("download_errcode", applyStatus);
                            // Apply statuses 1, 6, 8 and 9 end the task (gov_status 7), 3 maps to
                            // 8 and 4 maps to 9; status 7 ends it only once the application is
                            // over ten days old.
                            if ("1".equals(applyStatus) || "6".equals(applyStatus) || "8".equals(applyStatus) || "9".equals(applyStatus)) {
                                pretreatmentDatum.set("gov_status", "7");
                            } else if ("3".equals(applyStatus)) {
                                pretreatmentDatum.set("gov_status", "8");
                            } else if ("4".equals(applyStatus)) {
                                pretreatmentDatum.set("gov_status", "9");
                            } else if ("7".equals(applyStatus)) {
                                //申请日期超过10天则结束
                                Date applyDate = pretreatmentDatum.getDate("apply_date");
                                applyDate = DateUtils.addDay(applyDate, 10);
                                // Example: applied 12 days ago, so plus 10 days lands 2 days ago,
                                // which is before now, so gov_status becomes 7; applied 5 days ago
                                // keeps the status unchanged.
                                if (applyDate.compareTo(new Date()) < 0) {
                                    pretreatmentDatum.set("gov_status", "7");
                                }
                            }
                            insertInputOutDataSyncLog(pretreatmentDatum, resultJson, inout);
                            // Only a continueFlag of "Y" moves on to the next step; any other
                            // value stops after the sync log is written.
                            if (!"Y".equals(applyData.getString("continueFlag"))) {
                                return;
                            }
                                //继续下一步，使用最新批次号
                                step++;
                                // The next request carries the batch number returned by this step
                                // and the incremented step number.
                                requestMap.put("pch", applyData.getString("pch"));
                                requestMap.put("step", step);

                                QFilter tasknoFilter = new QFilter("taskno", "=", taskNo);
                                QFilter inoutFilter = new QFilter("inout", "=", inout);
                                QFilter stepFilter = new QFilter("apply_step", "=", step);

                                // An existing log record for the same task, step and direction is
                                // reused (the first of up to 10 keys), so repeated runs do not
                                // create duplicate step records.
                                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_down_log", new QFilter[]{tasknoFilter, stepFilter, inoutFilter}, null, 10);
                                if (!CollectionUtils.isEmpty(idList)) {
                                    //复用
                                    pretreatmentDatum = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_down_log");
                                } else {
                                    pretreatmentDatum = BusinessDataServiceHelper.newDynamicObject("rim_down_log");

                                    pretreatmentDatum.set("org", orgId);
                                    pretreatmentDatum.set("tax_batch_no", applyData.getString("pch"));
                                    pretreatmentDatum.set("batch_no", getDownBatchNo());
                                    pretreatmentDatum.set("apply_step", step);
                                    pretreatmentDatum.set("inout", inout);
                                    pretreatmentDatum.set("sync_type", sync_type);
                                    pretreatmentDatum.set("invoice_type", invoice_type);
                                    pretreatmentDatum.set("apply_date", apply_date);
                                    pretreatmentDatum.set("requestid", requestid);
                                    pretreatmentDatum.set("taskno", taskNo);
                                    pretreatmentDatum.set("invoice_startdate", invoice_startdate);
                                    pretreatmentDatum.set("invoice_enddate", invoice_enddate);
                                    pretreatmentDatum.set("tax_no", taxNo);
                                    pretreatmentDatum.set("createtime", new Date());
                                }
                                // Status 6 marks the next step as in progress; this record is not
                                // saved here, only by the next iteration's own handling.
                                pretreatmentDatum.set("gov_status", "6");
                            continue;
                        } else {
                            // A non-success reply saves the current record as it stands and logs
                            // the raw result.
                            SaveServiceHelper.save(new DynamicObject[]{pretreatmentDatum});
                            logger.info("进销项下载结果:税号{},任务号{},结果{}", taxNo, taskNo, resultJson);
                            return;
                        }
                    } catch (kd.imc.rim.common.message.exception.MsgException e) {
                        SaveServiceHelper.save(new DynamicObject[]{pretreatmentDatum});
                        // The business error is only turned into a result object for the log; the
                        // method still just saves and returns.
                        resultJson = ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
                        logger.info("进销项下载失败:{},{}", taskNo, resultJson);
                        return;
                    } catch (Exception e) {
                        SaveServiceHelper.save(new DynamicObject[]{pretreatmentDatum});
                        logger.error("进销项下载失败,rwh:" + taskNo, e);
                        return;
                    }
                }
            }
        }

    }
}
