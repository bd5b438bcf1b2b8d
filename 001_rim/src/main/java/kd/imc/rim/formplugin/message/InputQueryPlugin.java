/*
 * Web API entry for invoice queries: it sets "checkAuth" to "1" in the request parameters and
 * returns the result of InvoiceQueryService.doBusiness for those parameters.
 */
package kd.imc.rim.formplugin.message;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.formplugin.message.service.InvoiceQueryService;

/**
 * 发票查询
 */
public class InputQueryPlugin implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(InputQueryPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("0000");

        // The flag is added to the caller's map before it is handed on to the service.
        params.put("checkAuth","1");

        InvoiceQueryService service = new InvoiceQueryService();
        return service.doBusiness(params);
    }


}
