/*
 * Submits a batch of invoices for deduction selection, then records the outcome locally without
 * making the caller wait. getResult validates the request, adds a deductibleMode computed from
 * purpose and authentication flag, and calls gxInvoices. It then schedules
 * asyncUpdateInvoiceStatus on a thread pool that carries the request context and returns the
 * remote reply at once. The async step picks a DeductSelectService and either updates invoices
 * from the reply's success and fail lists or records the whole batch as failed. Both steps use the
 * same reqObject, which the async step also modifies.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.UUID;

public class GxInvoiceService extends AbstractFpdkService {

    private static Log LOGGER = LogFactory.getLog(GxInvoiceService.class);

    @Override
    public ApiResult getResult(JSONObject reqObject, DeductService deductService) {
        ApiResult result = new ApiResult();
        String taxNo = reqObject.getString("taxNo");
        String authenticateFlag = reqObject.getString("authenticateFlag");
        String deductionPurpose = reqObject.getString("deductionPurpose");
        JSONArray invoiceArray = reqObject.getJSONArray("invoices");
        // All three header fields must be non-empty before the invoice list is examined.
        if (StringUtils.isEmpty(taxNo) || StringUtils.isEmpty(authenticateFlag) || StringUtils.isEmpty(deductionPurpose)) {
            return ApiResult.fail("taxNo,authenticateFlag,deductionPurpose均不允许为空");
        }
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return ApiResult.fail("发票信息不能为空");
        }

        // The batch limit comes from config key holytax_select_size, with 100 as the fallback;
        // with that default, 101 invoices are rejected and 100 pass.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(100, "holytax_select_size");
        if (invoiceArray.size() > size) {
            return ApiResult.fail(String.format("单次勾选发票数量不能超过%s张", size));
        }

        // When deductionPurpose is 2, each non-null invoice must carry notDeductibleType; null
        // entries are skipped, and the first missing reason fails the whole request.
        if ("2".equals(deductionPurpose)) {
            for (int i = 0; i < invoiceArray.size(); i++) {
                JSONObject invoice = invoiceArray.getJSONObject(i);
                if (invoice != null) {
                    String notDeductibleType = invoice.getString("notDeductibleType");
                    if (StringUtils.isEmpty(notDeductibleType)) {
                        return ApiResult.fail("抵扣用途为不抵扣时，必须填不抵扣原因");
                    }
                }
            }
        }

        String deductibleMode = DeductionConstant.getDeductibleMode(deductionPurpose, authenticateFlag);
        reqObject.put("deductibleMode", deductibleMode);
        JSONObject jsonResult = deductService.gxInvoices(reqObject);
        if (jsonResult == null) {
            return ApiResult.fail("返回值为空");
        }
        //异步更新发票的状态信息
        ThreadPools.executeOnceIncludeRequestContext("SelectAuthService.invoiceSelect", () -> {
            asyncUpdateInvoiceStatus(reqObject, jsonResult);
        });
        result.setMessage(jsonResult.getString("description"));
        result.setErrorCode(jsonResult.getString("errcode"));
        result.setData(jsonResult.getJSONObject("data"));
        return result;
    }

    private void asyncUpdateInvoiceStatus(JSONObject reqObject, JSONObject jsonResult) {
        LOGGER.info("异步更新发票的状态信息{}" + jsonResult);
        String taxNo = reqObject.getString("taxNo");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        StringBuilder message = new StringBuilder();
        int successNum = 0;
        int failNum = 0;
        // selectOperationType 3 is set on the request before the selection service receives it.
        reqObject.put("selectOperationType", "3");
        String dkType = DeductionConstant.getDkType();
        DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        // If no selection implementation exists for the configured type, the method logs and
        // returns, so no local status is written.
        if (invoiceDeductService == null) {
            LOGGER.info("找不到勾选的实现类");
            return;
        }

        JSONObject resultData = jsonResult.getJSONObject("data");
        // Per-invoice updates happen only when data holds both success and fail; the logged counts
        // are the sizes of those two arrays.
        if (resultData != null && null != resultData.get("success") && null != resultData.get("fail")) {
            invoiceDeductService.updateInvoiceStatus(reqObject, resultData, batchNo, message, "1");
            successNum = resultData.getJSONArray("success").size();
            failNum = resultData.getJSONArray("fail").size();
        } else {
            //勾选失败，处理勾选失败状态
            if (Objects.equals("10006", jsonResult.getString("errcode"))) {
                invoiceDeductService.insertSelectAccount(reqObject, "10006", batchNo, "1", "2");
                failNum = reqObject.getJSONArray("invoices").size();
                invoiceDeductService.setFailMessage(reqObject, String.format("税号:%s 没有申请软证书。", taxNo), message);
            } else {
                invoiceDeductService.insertSelectAccount(reqObject, "0200", batchNo, "1", "2");
                failNum = reqObject.getJSONArray("invoices").size();
                invoiceDeductService.setFailMessage(reqObject, String.format("勾选失败:%s", jsonResult.getString("description")), message);
            }
        }
        LOGGER.info("SelectAuthService - 调用发票勾选接口，异步更新发票的状态信息，成功数量:{},失败数量:{}", successNum, failNum);
    }
}
