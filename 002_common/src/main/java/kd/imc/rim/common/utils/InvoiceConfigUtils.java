/*
 * Builds the buyer identity for invoice checks from the organisation's enterprise info; it returns
 * null when TenantUtils returns an empty map, which it does when the organisation has no tax
 * number.
 */
package kd.imc.rim.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 组织的收票配置：校验发票用的购方身份（buyer_tax_no、buyer_name），取组织的企业信息
 */
public class InvoiceConfigUtils {

    /**
     * @return {buyer_tax_no, buyer_name}；组织没有税号时为 null
     */
    public static JSONObject getInvoiceConfig(Long orgId) {
        Map<String, String> company = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        if (company.isEmpty()) {
            return null;
        }
        JSONObject config = new JSONObject();
        config.put("buyer_tax_no", company.get("taxNo"));
        config.put("buyer_name", company.get("name"));
        return config;
    }
}
