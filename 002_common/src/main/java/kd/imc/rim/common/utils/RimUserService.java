/*
 * Finds or creates the rim_user row for a third-party user, keyed by openId, and returns its
 * primary key for use as the collector of invoices and attachments.
 */
package kd.imc.rim.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收票用户（rim_user）：第三方系统的用户按 openId 登记为收票用户，发票与附件以其主键记录采集人
 */
public class RimUserService {

    private static final String ENTITY = "rim_user";

    /**
     * 按 openId 找收票用户，没有时新建
     *
     * @param extUserId 第三方系统的用户标识
     * @param resource  来源系统
     * @param type      用户类型（third：第三方）
     * @param openId    租户、来源与用户标识的摘要
     * @param name      用户名称
     * @return 收票用户的主键
     */
    public static Long createRimUser(String extUserId, String resource, String type, String openId, String name) {
        // The lookup uses open_id only, so a later call with the same openId but a different name
        // or type returns the existing row unchanged.
        DynamicObject user = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("open_id", "=", openId)});
        if (user != null) {
            return user.getLong("id");
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        obj.set("ext_user_id", extUserId);
        obj.set("resource", resource);
        obj.set("type", type);
        obj.set("open_id", openId);
        obj.set("name", name);
        // The tenant number comes from the current RequestContext, so this call needs a request
        // context on the thread.
        obj.set("tenant_no", TenantUtils.getTenantNo());
        obj.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // The primary key is read from the object after SaveServiceHelper.save and converted to
        // Long by DynamicObjectUtil.
        return DynamicObjectUtil.getDynamicObjectLongValue(obj.getPkValue());
    }
}
