/*
 * Submits invoices for selection through the Aisino deduct service and hands result polling to
 * AisinoAsyncDeductSelectService. selectedResult makes a batch number from the tax number, fetches
 * the current tax period and calls gxInvoices. Once the request is accepted, it records account
 * rows under that batch and marks each invoice as selecting. The whole batch is counted as one
 * success or one failure. The constructor caps the batch size taken from configuration.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.UUID;

/**
 * @Description 航信勾选服务实现
 */
public class AisinoDeductSelectService extends DeductSelectService {

    private static Log LOGGER = LogFactory.getLog(AisinoDeductSelectService.class);

    /**
     * 最大勾选数量
     */
    private static final int DEFAULT_SIZE = 500;

    public AisinoDeductSelectService() {
        // Reads "aisino_select_size" with 500 as default; values above 500 or at most 0 fall back
        // to 500, e.g. 800 or 0 become 500 while 300 is kept, and the result goes to the inherited
        // selectSize.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "aisino_select_size");
        if (size > DEFAULT_SIZE || size <= 0) {
            size = DEFAULT_SIZE;
        }
        this.selectSize = size;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new AisinoDeductService(orgId);
    }


    @Override
    public Map<String, Object> selectedResult(DeductService deductService, JSONObject paramJson) {
        Map<String, Object> resultMap = Maps.newHashMap();
        int successNum = 0;
        int failNum = 0;
        String taxNo = paramJson.getString("taxNo");
        // 生成批次号
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        paramJson.put("batchNo", batchNo);
        JSONArray invoiceArr = paramJson.getJSONArray("invoices");
        // Every submitted serial number maps to "5", the state passed to updateInvoiceSelecting
        // after acceptance; repeated serial numbers collapse into one entry.
        Map<String, String> serialNoStatusMap = new HashMap<>(8);
        for (int i = 0; i < invoiceArr.size(); i++) {
            serialNoStatusMap.put(invoiceArr.getJSONObject(i).getString("serialNo"), "5");
        }
        // The whole batch counts as one unit: all of it succeeds or all of it fails.
        int applyBatchNum = invoiceArr.size();
        StringBuilder queryMsg = new StringBuilder();
        String currentTaxPeriod = deductService.syncGetTaxperiod(taxNo);
        // Without a current tax period, gxInvoices is never called; the result carries errcode
        // "0202", every invoice as failed, and no batchNo.
        if (StringUtils.isEmpty(currentTaxPeriod)) {
            failNum = applyBatchNum;
            String message = "勾选失败:获取当前税期失败";
            setFailMessage(paramJson, message, queryMsg);
            resultMap.put("errcode", "0202");
            resultMap.put("successNum", successNum);
            resultMap.put("failNum", failNum);
            resultMap.put("message", queryMsg.toString());
            resultMap.put("sync", "0");
            return resultMap;
        }
        paramJson.put("taxPeriod", currentTaxPeriod);
        // 调用发票勾选接口
        JSONObject selectRtn = deductService.gxInvoices(paramJson);
        LOGGER.info("航信勾选返回结果:{}", selectRtn);
        // Success here only means the request was accepted; the final per-invoice outcome is read
        // later by the asynchronous result query.
        if (ResultContant.isSuccess(selectRtn)) {
            successNum = applyBatchNum;
            insertSelectAccount(paramJson, "0289", batchNo, "2", "3");
            //更新发票勾选中状态
            updateInvoiceSelecting(serialNoStatusMap);
        } else {
            failNum = applyBatchNum;
            String message = String.format("勾选失败:%s", selectRtn.getString("description"));
            setFailMessage(paramJson, message, queryMsg);
        }
        // errcode is copied from the remote response on both the accepted and rejected paths.
        resultMap.put("errcode", selectRtn.getString("errcode"));
        resultMap.put("successNum", successNum);
        resultMap.put("failNum", failNum);
        resultMap.put("message", queryMsg.toString());
        resultMap.put("sync", "0");
        resultMap.put("batchNo", batchNo);
        return resultMap;
    }


    @Override
    public void queryAsyncSelectResult(List<String> batchNoList) {
        // A null or empty list is a no-op; otherwise the query runs on a pool thread and this
        // returns at once.
        if (!CollectionUtils.isEmpty(batchNoList)) {
            AsyncDeductSelectService asyncDeductSelectService = new AisinoAsyncDeductSelectService();
            asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
        }
    }

    @Override
    public void updateInvoiceSelecting(Map<String, String> serialNoStatusMap) {
        // An empty map skips the update call entirely.
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            LOGGER.info("更新发票勾选状态:{}", serialNoStatusMap);
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            operateService.updateMainInvoiceSelecting(serialNoStatusMap);
        }
    }

}
