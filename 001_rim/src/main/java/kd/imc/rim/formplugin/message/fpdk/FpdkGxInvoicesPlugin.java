/*
 * Web API entry that delegates the request map to GxInvoiceService and returns its ApiResult,
 * catching failures into an error result.
 */
package kd.imc.rim.formplugin.message.fpdk;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.MessageReceivePlugin;
import kd.imc.rim.formplugin.message.service.fpdk.GxInvoiceService;

public class FpdkGxInvoicesPlugin implements IBillWebApiPlugin{
	
	private static Log LOGGER = LogFactory.getLog(MessageReceivePlugin.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		result.setErrorCode("0000");
		GxInvoiceService service = new GxInvoiceService();
		try {
			result = service.doBusiness(params);
		}catch(MsgException e) {
			// A MsgException supplies its own error code and message; any other exception gets
			// ErrorType.FAIL's code, with the exception stored as the result's data.
			result.setErrorCode(e.getErrorCode());
			result.setMessage(e.getMessage());
		}catch(Exception e) {
			result.setErrorCode(ErrorType.FAIL.getCode());
			result.setData(e);
		}
		return result;
	}
}
