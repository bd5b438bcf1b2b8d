/*
 * Captures the caller's request together with the current user, an openId derived from the tenant,
 * a third-party user record and the organization into one JSON object. It caches that object under
 * a freshly generated event code and returns the code.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang.StringUtils;

public class EventCodeService extends AbstractMessageServie {

    public ApiResult doBusiness(Object reqObject) {

        if (reqObject == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String jsonString = SerializationUtils.toJsonString(reqObject);
        JSONObject json = JSONObject.parseObject(jsonString);
        RequestContext context = RequestContext.get();
        json.put("UserName", context.getUserName());
        String extenduserId = json.getString("userId");
        String resource = json.getString("resource");
        // rim_user stays 0 when no userId is given; otherwise it is whatever
        // RimUserService.createRimUser returns for this user, source and openId.
        Long rimUser = 0L;
        // openId is an MD5 hex of the tenant id, resource and userId concatenated, and a missing
        // resource or userId enters the string as "null". The value put into the JSON below
        // repeats the same computation.
        String openId = MD5.md5Hex(context.getTenantId() + resource + extenduserId);
        if (!StringUtils.isEmpty(extenduserId)) {
            rimUser = RimUserService.createRimUser(extenduserId, resource, "third", openId, "");
        }
        json.put("rim_user", rimUser);
        json.put("openId", MD5.md5Hex(context.getTenantId() + resource + extenduserId));
        json.put("UserId", context.getUserId());
        json.put("orgId", getOrgIdByNumber(json.getString("orgNumber")));
        String eventCode = UUID.randomUUIDZero();
        // Stored under rim_event_code: plus the code, with a time-to-live argument of 7200 (2 * 60
        // * 60). The response carries only the code.
        CacheHelper.put("rim_event_code:" + eventCode, json.toJSONString(), 2 * 60 * 60);
        ApiResult result = successResult();
        Map<String, String> map = new HashMap<>(2);
        map.put("eventCode", eventCode);
        result.setData(map);
        return result;
    }

}
