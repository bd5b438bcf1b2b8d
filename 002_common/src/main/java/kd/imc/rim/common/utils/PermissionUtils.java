/*
 * Resolves the organisations on which a user holds a permission item for an entity, and checks
 * single permissions, all through PermissionServiceHelper. The app id comes from an app number,
 * taken from the form show parameter or passed in, through AppMetadataCache; if that lookup
 * throws, the entity's own app id is used instead. The user id comes from RequestContext unless
 * one is given. For list views the entity is the list's bill form id, and one checkPermission
 * variant hides a control or throws KDBizException on denial.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 补录接口获取组织权限
 */
public class PermissionUtils {

    /**
     * 接口获取组织权限，使用默认权限项
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // Passes a fixed permission item code; the entity is taken from the view, including the
        // list view case, by the two-argument overload.
        return getAllPermOrgs(view, "47150e89000000ac");
    }

    /**
     * 公共方法，获取员工权限信息
     */
    public static HasPermOrgResult getAllPermOrgs(String appNumber, String entityid, String perm) {
        // Requires a numeric user id in the current request context, since Long.parseLong throws
        // otherwise.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return getAllPermOrgsByUserId(appNumber, entityid, perm, userId);
    }


    public static HasPermOrgResult getAllPermOrgsByUserId(String appNumber, String entityid, String perm, Long userId) {
        //获取应用Id
        String appid = null;
        // A blank app number leaves appid null, and null is passed on to the permission service.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                //查找实体类的当前所属AppId
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        // A null or zero user id falls back to the current request's user.
        userId = userId == null || userId == 0 ? Long.valueOf(RequestContext.get().getUserId()) : userId;
        return PermissionServiceHelper.getAllPermOrgs(userId, appid, entityid, perm);
    }


    public static HasPermOrgResult getAllPermOrgs(IFormView view, String perm) {
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        String entityid = view.getEntityId();
        // For a list view the bill form id is used instead of the list's own entity id.
        if (view instanceof ListView) {
            entityid = ((ListView) view).getBillFormId();
        }
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                //查找实体类的当前所属AppId
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.getAllPermOrgs(userId, appid, entityid, perm);
    }

    /**
     * 获取组织权限
     * @param entityId 单据类型编码
     * @param perm 权限项编码
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view,String entityId ,String perm) {
        // Unlike the two-argument overload, the entity id is taken as given even for list views.
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                //查找实体类的当前所属AppId
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                appid = mainEntityType.getAppId();
            }
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.getAllPermOrgs(userId, appid, entityId, perm);
    }

    public static Boolean checkPermission(String userId, Long orgId, IFormView view, String perm) {

        // The app is always "rim", whatever the view's app, and any positive result counts as
        // granted.
        int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(userId),orgId,"rim",view.getEntityId(),perm);
        return checkPerm > 0;
    }

    /***
     * 校验操作权限
     * 校验功能权限
     */
    public static void checkPermission(AbstractFormPlugin that, RimPermItemEnum permItemEnum, String metadataId) {
        // The app id comes from the entity's metadata, and action is null, so a denial here always
        // throws.
        String entityId = PermissionUtils.getEntityIdByView(that.getView());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String appId = mainEntityType.getAppId();
        checkPermission(appId, entityId, that, permItemEnum, null, metadataId);
    }

    /***
     * 校验控件权限
     * 校验功能权限
     */
    public static void checkPermission(String appId, String entityId, AbstractFormPlugin that, RimPermItemEnum permItemEnum, String action, String metadataId) {
        RequestContext requestContext = RequestContext.get();
        String caption = that.getView().getFormShowParameter().getCaption();
        // Checks against the current user and the current request organisation.
        int checkPermission = PermissionServiceHelper.checkPermission(Long.valueOf(requestContext.getUserId()), Long.valueOf(requestContext.getOrgId()), appId, entityId, permItemEnum.getPermId());
        // Only a result of exactly 1 counts as granted here, while the four-argument
        // checkPermission accepts any positive value.
        if (checkPermission != 1) {
            // When the action equals the ACTION_HIDE permission id, the control named by
            // metadataId is hidden instead of throwing.
            if (RimPermItemEnum.ACTION_HIDE.getPermId().equals(action)) {
                that.getView().setVisible(Boolean.FALSE, new String[]{metadataId});
            } else {
                // The message names the form by its caption, or by its form name when the caption
                // is blank.
                String message = String.format("您没有“%s”的“%s”操作的功能权限", StringUtils.isBlank(caption) ? that.getView().getFormShowParameter().getFormName() : caption, permItemEnum.getDescription());
                throw new KDBizException(message);
            }
        }

    }

    /**
     * 获取单据类型id
     */
    public static String getEntityIdByView(IFormView view) {
        String entityId = view.getEntityId();
        if (view instanceof ListView) {
            entityId = ((ListView) view).getBillFormId();
        }
        return entityId;
    }
}
