/*
 * Resolves tenant, organisation and tax-number data, issuing fresh queries on every call with no
 * caching. queryOrgInfo is the single bdm_org read behind the tax-number and company-name lookups.
 * getTaxOrgId climbs bos_org_structure parents in the tax view chosen by useNewTaxOrg until it
 * meets an organisation with a tax number. queryChildOrgList walks children level by level and,
 * when a tax organisation is given, runs getTaxOrgId for each organisation it found.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.util.StringUtils;

/**
 * 租户、组织与税号。
 * 组织的税号与企业名称取自 bdm_org 的企业信息 epinfo（bdm_enterprise_baseinfo：number 税号、name 名称，
 * 及抵扣平台设置 dktype、username、password）；组织的上下级取自 bos_org_structure（org、parent、view），
 * 税务组织视图为 "40"（新税务组织）或 "10_taxc"。
 */
public class TenantUtils {

    private static final String NEW_TAX_VIEW = "40";
    private static final String OLD_TAX_VIEW = "10_taxc";

    public static String getTenantNo() {
        return RequestContext.get().getTenantId();
    }

    /**
     * Null, zero and negative ids return null without a query, so callers treat them as having no
     * organisation.
     */
    private static DynamicObject queryOrgInfo(Long orgId) {
        if (orgId == null || orgId <= 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("bdm_org", "id,epinfo.number as tax_no,epinfo.name as company_name",
                new QFilter[]{new QFilter("id", "=", orgId)});
    }

    public static String getTaxNoByOrgId(Long orgId) {
        DynamicObject org = queryOrgInfo(orgId);
        return org == null ? null : org.getString("tax_no");
    }

    /**
     * Runs the same bdm_org lookup as getTaxNoByOrgId, with the id used as given.
     */
    public static String getTaxNoByTaxOrgId(Long taxOrgId) {
        return getTaxNoByOrgId(taxOrgId);
    }

    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
        Map<String, String> result = new HashMap<>(2);
        DynamicObject org = queryOrgInfo(orgId);
        // The company name is returned only together with a non-empty tax number; without one the
        // map is empty, which InvoiceConfigUtils turns into null.
        if (org != null && StringUtils.isNotEmpty(org.getString("tax_no"))) {
            result.put("name", org.getString("company_name"));
            result.put("taxNo", org.getString("tax_no"));
        }
        return result;
    }

    public static Map<String, String> getCompanyNameAndTaxNoByTaxOrgId(Long taxOrgId) {
        return getCompanyNameAndTaxNoByOrgId(taxOrgId);
    }

    /**
     * 按组织编码（优先）或税号找组织，找不到时为 0
     */
    public static Long getOrgByNumberOrTaxNo(String number, String taxNo) {
        DynamicObject org = null;
        if (StringUtils.isNotEmpty(number)) {
            org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", number)});
        }
        if (org == null && StringUtils.isNotEmpty(taxNo)) {
            org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter[]{new QFilter("epinfo.number", "=", taxNo)});
        }
        // Not found is reported as 0, not null, so callers compare against 0.
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * 组织所属的税务组织：在税务组织视图中自本组织向上，第一个有税号的组织；没有时为 0
     */
    public static Long getTaxOrgId(Long orgId) {
        // useNewTaxOrg adds one query to every call.
        String view = useNewTaxOrg() ? NEW_TAX_VIEW : OLD_TAX_VIEW;
        Set<Long> visited = new LinkedHashSet<>();
        Long current = orgId;
        // The visited set ends the climb if the parent chain loops, and null or non-positive ids
        // also end it. Example: if org 3 has no tax number and its parent 2 has one, the result is
        // 2; if 2 also lacked one and had no structure row, the result would be 0.
        while (current != null && current > 0L && visited.add(current)) {
            if (StringUtils.isNotEmpty(getTaxNoByOrgId(current))) {
                return current;
            }
            // Each level costs one bdm_org query and one structure query.
            DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent.id as parent",
                    new QFilter[]{new QFilter("org.id", "=", current), new QFilter("view.number", "=", view)});
            current = node == null ? null : node.getLong("parent");
        }
        return 0L;
    }

    /**
     * 有税号时取该税号的组织，否则取组织所属的税务组织
     */
    public static Long getTaxOrgId(Long orgId, String taxNo) {
        if (StringUtils.isNotEmpty(taxNo)) {
            // With a tax number, orgId is ignored; an unknown tax number gives 0 and does not fall
            // back to the hierarchy.
            return getOrgByNumberOrTaxNo(null, taxNo);
        }
        return getTaxOrgId(orgId);
    }

    /**
     * 抵扣平台设置：{dkType, userName, passWord}；税号没有企业信息时为 null
     */
    public static Map<String, String> getTaxInfo(String taxNo) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "dktype,username,password",
                new QFilter[]{new QFilter("number", "=", taxNo)});
        if (ep == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>(4);
        // The caller's taxNo is echoed back so the map carries all four keys.
        info.put("taxNo", taxNo);
        info.put("dkType", ep.getString("dktype"));
        info.put("userName", ep.getString("username"));
        info.put("passWord", ep.getString("password"));
        return info;
    }

    /**
     * 组织及其各级下级组织：[{orgId, taxNo}]
     */
    public static List<Map<String, String>> queryChildOrgList(Long orgId) {
        return queryChildOrgList(orgId, null);
    }

    /**
     * 组织及其各级下级组织；给出税务组织时只取属于该税务组织的
     */
    public static List<Map<String, String>> queryChildOrgList(Long orgId, Long taxOrgId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        // pending is used as a first-in, first-out queue, so ids come out level by level, starting
        // with orgId itself. orgIds keeps first-seen order and rejects repeats, so an organisation
        // reached through several parents, or through a cycle, is expanded only once.
        List<Long> pending = new ArrayList<>();
        pending.add(orgId);
        while (!pending.isEmpty()) {
            Long id = pending.remove(0);
            if (id == null || !orgIds.add(id)) {
                continue;
            }
            // The children query has no view filter, so children under every structure view are
            // included.
            DynamicObjectCollection children = QueryServiceHelper.query("bos_org_structure", "org.id as org",
                    new QFilter[]{new QFilter("parent.id", "=", id)});
            for (DynamicObject child : children) {
                pending.add(child.getLong("org"));
            }
        }
        List<Map<String, String>> result = new ArrayList<>(orgIds.size());
        for (Long id : orgIds) {
            // Each kept organisation costs a separate getTaxOrgId climb; a null or non-positive
            // taxOrgId keeps all organisations.
            if (taxOrgId != null && taxOrgId > 0L && !taxOrgId.equals(getTaxOrgId(id))) {
                continue;
            }
            Map<String, String> map = new HashMap<>(2);
            map.put("orgId", String.valueOf(id));
            // orgId is stored as text, and taxNo is null for an organisation without enterprise
            // info.
            map.put("taxNo", getTaxNoByOrgId(id));
            result.add(map);
        }
        return result;
    }

    /**
     * 是否启用了新税务组织（组织结构中有税务组织视图 "40"）
     */
    public static boolean useNewTaxOrg() {
        // Only checks whether any structure row uses view "40".
        return QueryServiceHelper.queryOne("bos_org_structure", "id",
                new QFilter[]{new QFilter("view.number", "=", NEW_TAX_VIEW)}) != null;
    }
}
