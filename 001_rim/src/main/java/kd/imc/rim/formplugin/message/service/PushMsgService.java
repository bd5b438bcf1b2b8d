/*
 * Returns a success result whose data is the push result cached under "rim_push:" plus the
 * request's linkKey. The cached JSON string is parsed before it is returned. When linkKey is
 * absent or nothing is cached, data is left unset.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 从缓存中获取推送结果
 *
 */
public class PushMsgService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String linkKey = jsonObj.getString("linkKey");
        ApiResult result = successResult();
        if (linkKey != null) {
            String cache = CacheHelper.get("rim_push:" + linkKey);
            if (cache != null) {
                result.setData(JSONObject.parse(cache));
            }
        }
        return result;
    }
}
