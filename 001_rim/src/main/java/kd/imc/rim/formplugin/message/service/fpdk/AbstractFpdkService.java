/*
 * Template for the deduction-selection API services. doBusiness serializes the incoming request to
 * JSON and logs it, resolves a DeductService from the configured deduction type and the current
 * request's organization, then hands the parsed object to the subclass's getResult and logs what
 * comes back. updateDeduction is a shared helper that subclasses call after a remote operation
 * succeeds, writing an authentication flag for a tax number and the tax period derived from it.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.constant.ErrorType;
import kd.imc.rim.common.utils.DateUtils;

public abstract class AbstractFpdkService {
    private static Log LOGGER = LogFactory.getLog(AbstractFpdkService.class);

    public ApiResult doBusiness(Object reqObject) {
        ApiResult result = null;
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("抵扣勾选请求参数：" + json);
        // A null serialization ends the call with the EMPTY_PARAM error before any parsing or
        // service lookup happens.
        if (json == null) {
            return ApiResult.fail(ErrorType.EMPTY_PARAM.getName(), ErrorType.EMPTY_PARAM.getCode());
        }
        JSONObject jsonObj = JSONObject.parseObject(json);
        String dkType = DeductionConstant.getDkType();
        Long orgId = RequestContext.get().getOrgId();
        // The service depends on both the configured type and the caller's organization; when the
        // factory yields none, the request fails here without reaching getResult.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        if (deductService == null) {
            return ApiResult.fail("抵扣勾选的实例为空");
        }

        result = getResult(jsonObj, deductService);

        LOGGER.info("抵扣勾选请求结果：{}", result);
        return result;
    }

    /**
     * Implementations receive the already parsed request and a non-null service, and return the
     * response sent back to the caller.
     */
    public abstract ApiResult getResult(JSONObject reqObject, DeductService deductService);

    public void updateDeduction(String taxNo, String authenticateFlag) {
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        // The period string for the tax number is parsed with pattern yyyyMM, so 202403 becomes
        // March 2024, and that date scopes the flag update.
        deductInvoiceOperateService.updateAuthenticateFlag(authenticateFlag, taxNo, DateUtils.stringToDate(DeductionConstant.getSkssq(taxNo), "yyyyMM"));
    }
}
