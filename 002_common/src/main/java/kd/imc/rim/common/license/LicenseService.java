/*
 * Checks at form-open time whether the current organisation is licensed, and cancels the opening
 * with a message when it is not. preOpenForm runs a chain of early exits: two named tenants, a
 * tenant key stored in configuration, ticket-pool queries, and some invoice-collection pages.
 * Otherwise it looks up the organisation's tax number and requires at least one matching
 * "bdm_invoice_permission" record with server group "1" and auth state "1".
 */
package kd.imc.rim.common.license;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;

public class LicenseService {
    private static Log LOGGER = LogFactory.getLog(LicenseService.class);

    public static void preOpenForm(PreOpenFormEventArgs e) {
        // The "isIgnoreLicense" flag is set before any check, so it is present even when the
        // opening is later cancelled.
        e.getFormShowParameter().setCustomParam("isIgnoreLicense",Boolean.TRUE);
    	RequestContext request = RequestContext.get();
		String tenantId = request.getTenantId();
		//不控制内部环境的授权文件
		if ("baseline_smoke".equals(request.getTenantId()) || "tenant_patchscm_smoke".equals(request.getTenantId())) {
			return;
		}
        //配置中存有本租户授权标识时不受限制
        String key = MD5.md5Hex(tenantId+"20180808");
        // The exemption key is the MD5 hex of the tenant id plus a fixed suffix, compared with the
        // configured "auth_type11" value. A missing config map or value means no exemption.
        Map<String, String> configMap = ImcConfigUtil.getValue("bdm_invoice_permission");
        if (configMap != null && key.equals(configMap.get("auth_type11"))) {
            return;
        }

        // For list views the bill form id is checked instead of the list's own form id, so list
        // and form openings of the same bill are treated alike.
        FormShowParameter parameter = e.getFormShowParameter();
        String formaId = parameter.getFormId();
        if (parameter instanceof ListShowParameter) {
            formaId = ((ListShowParameter) parameter).getBillFormId();
        }
        //票池不控制
        if ("rim_invoice".equals(formaId) || "rim_invoice_query_main".equals(formaId)) {
            // The casts to String throw ClassCastException if these custom parameters hold another
            // type.
            String querytype = (String) parameter.getCustomParam("querytype");
            if ("ticket_pool".equals(querytype)) {
                return;
            }
        }

        Long orgId = request.getOrgId();
        if ("rim_mobile_index".equals(formaId) || "rim_fpzs_main".equals(formaId)) {
            Map<String, Object> customParams = parameter.getCustomParams();
            //带fpzsPageId的页面不控制
            String fpzsPageId = (String) customParams.get("fpzsPageId");
            if (fpzsPageId != null) {
                return;
            }
            //优先使用传入的组织
            Long org = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            if (org > 0) {
                orgId = org;
            }
            //没有billId时不控制
            String billId = (String) customParams.get("billId");
            if (billId == null) {
                return;
            }
        }

        // An organisation with no tax number is refused with the same message as an unlicensed
        // one; only the log line tells the two cases apart.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isEmpty(taxNo)) {
            LOGGER.info("许可控制当前组织{}税号为空", orgId);
            e.setCancel(true);
            e.setCancelMessage("当前组织没有发票云收票特性分组许可，请联系管理员");
            return;
        }

        // All three conditions must hold on a single permission record. For example, a record for
        // the right tax number but with authstate "0" does not count.
        QFilter taxFilter = new QFilter("epinfo.number", "=", taxNo);
        QFilter groupFilter = new QFilter("servergroup", "=", "1");
        QFilter stateFilter = new QFilter("authstate", "=", "1");
        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission",
                "id,orginfo.id as org_id,authstate",
                new QFilter[]{taxFilter, groupFilter, stateFilter});
        if (collect == null || collect.isEmpty()) {
            LOGGER.info("许可控制当前组织{}税号{}未授权", orgId, taxNo);
            e.setCancel(true);
            e.setCancelMessage("当前组织没有发票云收票特性分组许可，请联系管理员");
        }
    }
}
