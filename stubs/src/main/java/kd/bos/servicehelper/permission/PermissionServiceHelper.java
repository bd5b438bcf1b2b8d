// 苍穹平台(Cosmic)的替身：权限服务，按存储回答——本次运行的用户可代表 bos_org 中的各组织。
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;
import standin.Values;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Store.records("bos_org")) {
            orgs.add(Values.toLong(org.getPkValue()));
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** 组织在 bos_org 中时为 1，否则为 0。 */
    public static int checkPermission(long userId, long orgId, String appId, String entityId, String permItemId) {
        return Store.find("bos_org", orgId) != null ? 1 : 0;
    }
}
