/*
 * Tests four configuration forms: the parameter editor, the tax-number initialisation, a
 * multi-select combo and the organisation F7 filter. Scripts run directly through Host.run, so
 * none of the Desk fixture is seeded. Each test seeds only the tables its form reads, then checks
 * the returned model, the store or the shown forms.
 */
package kd.imc.rim.formplugin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** J47 配置：参数配置页保存改过的项（加密项界面上打码、存原值）；组织税号初始化为选中的组织建企业与组织；组织 F7 按权限过滤。 */
class ConfigTest {

    /**
     * fastjson accepts the single-quoted JSON. data and run are spliced in as whole values, so
     * each must be a complete JSON value.
     */
    private static JSONObject run(String data, String run) {
        return Host.run(JSON.parseObject("{'context': {'tenant': 't1', 'user': 1001, 'org': 1}, 'data': " + data
            + ", 'run': " + run + "}"), Paths.get("."));
    }

    @Test
    void editedConfigIsSavedWithTheSecretInClear() {
        // Edit unlocks the form, dktype goes from 2 to 3, and the secret is replaced before save.
        JSONObject out = run("{'invsm_param_configuration': ["
            + "{'id': 1, 'config_type': 'rim_deduction', 'config_key': 'rim_deduction_dktype', 'config_value': '2'},"
            + "{'id': 2, 'config_type': 'rim_deduction', 'config_key': 'rim_deduction_aisino_secret', 'config_value': 'old-secret'}]}",
            "{'form': 'rim_deduction_edit', 'plugin': 'kd.imc.rim.formplugin.config.RimConfigEditPlugin',"
            + " 'params': {'config_type': 'rim_deduction'}, 'events': [{'event': 'itemClick', 'key': 'edit'},"
            + " {'event': 'propertyChanged', 'field': 'dktype', 'value': '3'},"
            + " {'event': 'propertyChanged', 'field': 'aisino_secret', 'value': 'new-secret-2'}, {'event': 'itemClick', 'key': 'save'}]}");
        // The twelve-character secret is shown with its first and last four characters around four
        // asterisks, while the store keeps it unmasked.
        assertEquals("new-****et-2", out.getJSONObject("model").getString("aisino_secret"));
        Map<String, String> saved = new HashMap<>();
        Store.records("invsm_param_configuration").forEach(c -> saved.put(c.getString("config_key"), c.getString("config_value")));
        assertEquals("3", saved.get("rim_deduction_dktype"));
        assertEquals("new-secret-2", saved.get("rim_deduction_aisino_secret"));
    }

    @Test
    void taxNoInitCreatesMissingControlOrgs() {
        // Org 1 already has a bdm_org row; org 2 exists only as a base organisation with cloud tax
        // number T2.
        run("{'bos_org': [{'id': 1, 'number': 'A01', 'name': '总部'}, {'id': 2, 'number': 'B02', 'name': '分公司'}],"
            + "'bdm_org': [{'id': 1, 'number': 'A01', 'epinfo': {'id': 11, 'number': 'T1'}}],"
            + "'er_bd_kdinvoicecloudcfg': [{'id': 21, 'org': {'id': 1}, 'taxregnum': 'T1', 'firmname': '总部'},"
            + " {'id': 22, 'org': {'id': 2}, 'taxregnum': 'T2', 'firmname': '分公司'}]}",
            "{'form': 'rim_org_taxno_init', 'plugin': 'kd.imc.rim.formplugin.org.OrgTaxNoInitPlugin',"
            + " 'events': [{'event': 'selectRows', 'key': 'entryentity', 'rows': [0, 1]}, {'event': 'itemClick', 'key': 'save'}]}");
        // Saving both selected rows adds the missing row for org 2 without duplicating org 1,
        // giving two.
        assertEquals(2, Store.records("bdm_org").size());
        Object ep = Store.find("bdm_org", 2L).get("epinfo");
        // The new org's epinfo refers to an enterprise record numbered T2.
        assertEquals("T2", Store.find("bdm_enterprise_baseinfo", ep).getString("number"));
    }

    @Test
    void popComboPreselectsWholeValuesOnly() {
        // Preselection matches whole keys: value 12 selects item 12 but not items 1 or 2, even
        // though both are contained in it.
        JSONObject out = run("{}", "{'form': 'rim_pop_combo', 'plugin': 'kd.imc.rim.formplugin.config.PopComboPlugin',"
            + " 'params': {'items': \"{'1': '电子普通发票', '2': '电子专用发票', '12': '机动车发票'}\", 'values': '12'},"
            + " 'events': [{'event': 'click', 'key': 'btnok'}]}");
        assertEquals("[\"12\"]", out.getJSONArray("returnData").toJSONString());
    }

    @Test
    void orgF7IsLimitedToPermittedOrgs() {
        // The org structure view numbered 40 supplies the function id, and both seeded orgs pass
        // the permission filter.
        JSONObject out = run("{'bos_org': [{'id': 1}, {'id': 2}], 'bos_org_structure': [{'id': 5, 'view': {'number': '40'}}]}",
            "{'form': 'rim_invoice_query_detail', 'plugin': 'kd.imc.rim.common.plugin.OrgBeforeF7SelectPlugin',"
            + " 'events': [{'event': 'beforeF7Select', 'key': 'tax_org'}]}");
        JSONObject f7 = out.getJSONArray("formsShown").getJSONObject(0);
        assertEquals("40", f7.getJSONObject("params").getString("orgFuncId"));
        assertEquals("[1,2]", f7.getJSONArray("filters").getJSONObject(0).getJSONArray("value").toJSONString());
    }
}
