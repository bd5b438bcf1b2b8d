/*
 * Confirms the statistics table for a tax number. It stamps a batch number onto the request and
 * calls confirmStatisticTable. On errcode 0000 it sets the local authentication flag to 2, then
 * returns the remote description, data and errcode.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.UUID;

public class GxConfirmService extends AbstractFpdkService {
    @Override
    public ApiResult getResult(JSONObject reqObject, DeductService deductService) {
        ApiResult result = new ApiResult();
        String taxNo = reqObject.getString("taxNo");
        if (StringUtils.isEmpty(taxNo)) {
            return ApiResult.fail("参数有误，税号不能为空");
        }
        // The batch number is derived from the tax number and written into reqObject before the
        // remote call, so the service receives it as part of the request.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        reqObject.put("batchNo", batchNo);
        JSONObject returnJson = deductService.confirmStatisticTable(reqObject);
        if (returnJson == null) {
            return ApiResult.fail("返回结果为空");
        }
        if ("0000".equals(returnJson.getString("errcode"))) {
            updateDeduction(taxNo, "2");
        }
        result.setMessage(returnJson.getString("description"));
        result.setData(returnJson.getString("data"));
        result.setErrorCode(returnJson.getString("errcode"));
        return result;
    }
}
