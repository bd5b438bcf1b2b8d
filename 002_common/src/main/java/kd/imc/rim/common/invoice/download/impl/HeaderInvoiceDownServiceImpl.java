/*
 * Downloads invoice header data for a tax number through the deduction service (synctype 06) under
 * a distributed lock, repeating while the reply's continueFlag is "Y". Each reply is written into
 * sync logs and sync-account rows. insertHeaderSyncLog puts type 15 invoices in a log of their own
 * and splits the rest into logs of at most 1000. For header syncs it then sends a receipt
 * (synctype 07) carrying the reply's taskNo.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ListUtils;

/**
 * 名	 称：	获取发票数据
 */
public class HeaderInvoiceDownServiceImpl extends InvoiceDownService {
    private static Log logger = LogFactory.getLog(HeaderInvoiceDownServiceImpl.class);
    /**
     * These values are passed to insertHeaderSyncLog, and only SYNC_TYPE_HEAD triggers the
     * receipt.
     */
    protected static final String SYNC_TYPE_HEAD = "1";
    protected static final String SYNC_TYPE_TAXPERIOD = "4";

    /**
     * If the lock is not acquired, nothing happens. An unsuccessful reply ends the loop without
     * logging. MsgException and any other exception are logged and swallowed, so the caller never
     * sees a failure. An orgId of 0 is replaced by the request context's org.
     */
    @Override
    public void invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        Date startDate = downInit.getDate("begin");
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        String key = getLockKey(taxNo);
        JSONObject postData = new JSONObject();
        postData.put("taxNo", taxNo);
        postData.put("synctype", "06");
        JSONObject resultJson = null;

        // The first round uses this batch number, and each continued round gets a fresh one.
        String batchNo = getDownBatchNo();
        //表头
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2", orgId);
        try (DLock lock = DLock.create(key, "下载发票")) {
            if (lock.tryLock()) {
                try {
                    //查询表头
                    do {
                        resultJson = deductService.queryInvoices(postData);
                        if (!ResultContant.isSuccess(resultJson)) {
                            return;
                        }
                        insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, SYNC_TYPE_HEAD, resultJson);
                        // postData is sent unchanged every round, so only a continueFlag of
                        // exactly "Y" keeps the loop going.
                        if (!"Y".equals(resultJson.getString("continueFlag"))) {
                            break;
                        }
                        batchNo = getDownBatchNo();
                    } while (true);

                } catch (MsgException msgException) {
                    resultJson = ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
                    logger.info("表头下载失败:{},{}", taxNo, resultJson);
                } catch (Exception exception) {
                    logger.error("表头下载失败:" + taxNo, exception);
                }
            }
        }
    }

    /**
     * Empty or missing data returns at once, and no receipt is sent.
     */
    protected void insertHeaderSyncLog(Long orgId, String taxNo, Date startDate, String batchNo, String syncType, JSONObject dataJson) {
        JSONArray dataArray = dataJson.getJSONArray("data");
        if (CollectionUtils.isEmpty(dataArray)) {
            //没有发票数据时直接返回
            return;
        }
        logger.info("表头下载入同步台账日志表:{},下载类型{},发票数量:{}", taxNo, syncType, dataArray.size());
        String taskNo = dataJson.getString("taskNo");

        //通行费发票单独分组
        JSONArray tollInvoices = new JSONArray();
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            String invoiceType = invoice.getString("invoiceType");
            if ("15".equals(invoiceType)) {
                tollInvoices.add(invoice);
            }
        }
        if (!CollectionUtils.isEmpty(tollInvoices)) {
            String tollBatchNo = getDownBatchNo();
            DynamicObject tollSyncLog = getDownLogDynamicObject(tollBatchNo, taskNo, orgId, taxNo, tollInvoices.size(), syncType);
            insertHeaderSyncAccount(tollSyncLog, startDate, tollInvoices);
            dataArray.removeAll(tollInvoices);
        }

        // A reply made up only of type 15 invoices still sends the receipt when this is a header
        // sync.
        if (CollectionUtils.isEmpty(dataArray)) {
            if (SYNC_TYPE_HEAD.equals(syncType)) {
                returnReceipt(taxNo, taskNo, orgId);
            }
            return;
        }

        // For example, 2500 invoices give page = 3, with chunks 0-1000, 1000-2000 and 2000-2500,
        // each under a new batch number, so the batchNo passed in goes unused. Exactly 1000
        // invoices take the single-log branch with the passed batchNo.
        Integer pageSize = 1000;
        Integer totalDownNum = dataArray.size();
        if (totalDownNum > pageSize) {
            int page = totalDownNum % pageSize == 0 ? totalDownNum / pageSize : totalDownNum / pageSize + 1;
            JSONArray subDataArray = null;
            for (int i = 0; i < page; i++) {
                if (i != page - 1) {
                    subDataArray = ListUtils.subJSONArray(dataArray, i * pageSize, (i + 1) * pageSize);
                } else {
                    subDataArray = ListUtils.subJSONArray(dataArray, i * pageSize, totalDownNum);
                }
                batchNo = getDownBatchNo();
                DynamicObject pageSyncLog = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, subDataArray.size(), syncType);
                insertHeaderSyncAccount(pageSyncLog, startDate, subDataArray);
            }
        } else {
            DynamicObject syncLog = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, dataArray.size(), syncType);
            insertHeaderSyncAccount(syncLog, startDate, dataArray);
        }
        // The receipt is sent only after every chunk has been inserted.
        if (SYNC_TYPE_HEAD.equals(syncType)) {
            returnReceipt(taxNo, taskNo, orgId);
        }
    }

    /**
     * The receipt reply is only logged, so its outcome never affects the caller. A new deduct
     * service instance is created for each receipt.
     */
    private void returnReceipt(String taxNo, String taskNo, Long orgId) {
        JSONObject postData = new JSONObject();
        postData.put("taxNo", taxNo);
        postData.put("synctype", "07");
        postData.put("synccondition", taskNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2", orgId);
        //回执
        JSONObject resultJson = deductService.queryInvoices(postData);
        logger.info("增量回执返回:{}", resultJson);
    }

}
