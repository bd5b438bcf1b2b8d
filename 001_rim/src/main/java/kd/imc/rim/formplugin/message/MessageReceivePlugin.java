/*
 * Web API entry that dispatches an incoming message to the service chosen by its messageType and
 * turns the outcome into an ApiResult. A known type returns the service's own result. A
 * MsgException yields its error code and message, any other exception yields the FAIL code with
 * the exception as data, and an unknown type yields PARAM_ERROR.
 */
package kd.imc.rim.formplugin.message;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

/**
 * 消息接收
 */
public class MessageReceivePlugin implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(MessageReceivePlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("0000");

        // Concatenation turns a missing value into the string "null" rather than a null reference.
        String msgType = params.get("messageType") + "";
        String msgId = params.get("messageId") + "";
        Object reqData = params.get("data");

        LOGGER.info("msgType:{}-{}", msgType, msgId);

        // A null service means no handler exists for this message type.
        AbstractMessageServie service = AbstractMessageServie.newInstance(msgType);
        if (service != null) {
            try {
                ApiResult busiResult = service.doBusiness(reqData);
                return busiResult;
            }catch (MsgException e) {
                // In the MsgException branch the result keeps success set to true and only its
                // error code and message change.
                LOGGER.info("msgType:{}-{},", msgType, msgId, e);
                result.setErrorCode(e.getErrorCode());
                result.setMessage(e.getMessage());
            }catch (Exception e) {
                LOGGER.error(msgId+"-error", e);
                result.setErrorCode(ErrorType.FAIL.getCode());
                result.setData(e);
            }
        }else{
            result.setErrorCode(ErrorType.PARAM_ERROR.getCode());
            result.setMessage("msgType参数错误");
        }

        return result;
    }


}
