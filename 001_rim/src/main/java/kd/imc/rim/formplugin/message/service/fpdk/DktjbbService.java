/*
 * Handles the statistics-table request: operateType 2 queries the table, 1 creates it and 0
 * cancels it, and the remote reply's description, data and errcode are copied into the ApiResult.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;

public class DktjbbService extends AbstractFpdkService {
    @Override
    public ApiResult getResult(JSONObject reqObject, DeductService deductService) {
        ApiResult result = new ApiResult();
        String taxNo = reqObject.getString("taxNo");
        String operateType = reqObject.getString("operateType");
        JSONObject returnResult;
        if (StringUtils.isEmpty(taxNo)) {
            return ApiResult.fail("参数有误，税号不能为空");
        }
        if (StringUtils.isEmpty(operateType)) {
            return ApiResult.fail("参数有误，operateType不能为空");
        }
        // operateType is compared as a string, so only "0", "1" and "2" are accepted; any other
        // value, such as "3", reaches the failure branch.
        if ("2".equals(operateType)) {
            returnResult = deductService.getStatisticTable(reqObject);
        } else if ("1".equals(operateType)) {
            returnResult = deductService.createStatisticTable(reqObject);
        } else if ("0".equals(operateType)) {
            returnResult = deductService.cancelStatisticTable(reqObject);
            // Only a cancel whose errcode is 0000 resets the local flag to 1 through
            // updateDeduction; query and create leave local data untouched.
            if (returnResult != null && "0000".equals(returnResult.getString("errcode"))) {
                updateDeduction(taxNo, "1");
            }
        } else {
            return ApiResult.fail("参数有误，operateType的可选值为0,1,2");
        }
        if (returnResult != null) {
            result.setMessage(returnResult.getString("description"));
            // data is read with getString, so a nested JSON object is passed on in its string
            // form.
            result.setData(returnResult.getString("data"));
            result.setErrorCode(returnResult.getString("errcode"));
        } else {
            return ApiResult.fail("返回结果为空");
        }
        return result;
    }
}
