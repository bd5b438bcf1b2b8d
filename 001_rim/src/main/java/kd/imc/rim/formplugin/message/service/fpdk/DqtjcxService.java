/*
 * Queries the current tax period for the request's taxNo and maps the remote reply's data, errcode
 * and description onto an ApiResult, failing only when the reply is null.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;

public class DqtjcxService extends AbstractFpdkService {

    @Override
    public ApiResult getResult(JSONObject reqObject, DeductService deductService) {
        ApiResult result = new ApiResult();
        String taxNo = reqObject.getString("taxNo");
        JSONObject resultData = deductService.queryTaxperiod(taxNo);
        if (resultData == null) {
            return ApiResult.fail("返回值为空");
        }
        // data is set with get, so its JSON type is kept rather than turned into a string.
        result.setData(resultData.get("data"));
        result.setErrorCode(resultData.getString("errcode"));
        result.setMessage(resultData.getString("description"));
        return result;
    }
}
