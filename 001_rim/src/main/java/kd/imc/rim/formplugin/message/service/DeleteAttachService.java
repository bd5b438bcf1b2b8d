/*
 * Passes an attachment-delete request, as JSON, to FpzsService.deleteAttach and copies that call's
 * errcode and description into the returned result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.fpzs.FpzsService;

public class DeleteAttachService extends AbstractMessageServie {

    private static Log logger = LogFactory.getLog(DeleteAttachService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        logger.info("DeleteAttach:{}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        FpzsService service = new FpzsService();
        Map<String, Object> fpzsResult = service.deleteAttach(jsonObj);
        ApiResult result = new ApiResult();
        // Success is always set to true, so the outcome is carried only by the error code. A
        // missing errcode or description becomes the string "null" through String.valueOf.
        result.setSuccess(true);
        result.setErrorCode(String.valueOf(fpzsResult.get("errcode")));
        result.setMessage(String.valueOf(fpzsResult.get("description")));
        return result;
    }

}
