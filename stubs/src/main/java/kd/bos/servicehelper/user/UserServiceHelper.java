// 苍穹平台(Cosmic)的替身：用户服务，答自请求上下文与存储中的 bos_user。
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /** 用户的属性（id、number、name、email、phone ...），查无此人为空表。 */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        Map<String, Object> info = new LinkedHashMap<>();
        if (user != null) {
            info.putAll(user.values());
        }
        return info;
    }
}
