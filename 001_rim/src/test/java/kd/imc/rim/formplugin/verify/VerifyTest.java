/*
 * Exercises the compliance-scheme feature end to end through Host. The first test replays form
 * events against scheme 900 in the rim_verify form and checks what the save wrote. It then seeds
 * three invoices and runs VerifyUtil.verifyBySerialNos over them. The second test resets Host,
 * seeds statistics rows and opens the statistics form through Desk.form to read its totals and
 * per-item counts. The third pins operator precedence in ScriptUtils.eval. The first test never
 * calls Host.reset, so its later check depends on the state its own run left behind.
 */
package kd.imc.rim.formplugin.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.ScriptUtils;
import kd.imc.rim.formplugin.collector.Desk;
import standin.Host;

/** J44 合规规则：方案的设置存为 base_config；按方案校验发票（VerifyService）；合规统计页按月汇总不合规项。 */
class VerifyTest {

    @Test
    void schemeSavedFromTheFormDrivesTheInvoiceCheck() {
        // The events are replayed in order against scheme 900: two field changes, a dialog close
        // that returns a word, then the save click. The save comes last, so what it writes must
        // include all three earlier edits.
        JSONObject out = Host.run(JSON.parseObject("{'context': {'tenant': 't1', 'user': 1001, 'org': 1},"
            + "'data': {'bos_org': [{'id': 1, 'number': 'A01'}], 'rim_verify': [{'id': 900, 'name': '默认方案', 'status': '1',"
            + " 'scope': '1', 'base_config': '{\"check_status\": \"1\"}'}]},"
            + "'run': {'form': 'rim_verify', 'plugin': 'kd.imc.rim.formplugin.verify.VerifyPlugin', 'params': {'configId': 900},"
            + " 'events': [{'event': 'propertyChanged', 'field': 'buyer_name', 'value': '1'},"
            + "  {'event': 'propertyChanged', 'field': 'black_list', 'value': '0'},"
            + "  {'event': 'closedCallBack', 'actionId': 'sensitive_word_entry', 'returnData': '烟花'}, {'event': 'itemClick', 'key': 'save'}]}}"),
            Paths.get("."));
        assertEquals("保存成功", out.getJSONArray("messages").getJSONObject(0).getString("text"));
        // base_config is stored as a JSON string, so it is parsed back here. Copying it into a
        // TreeMap sorts the keys, which keeps the string comparison independent of map order.
        JSONObject config = JSON.parseObject(out.getJSONObject("saved").getJSONArray("rim_verify").getJSONObject(0)
            .getString("base_config"));
        // The expected value shows the two edited fields merged into the seeded config:
        // check_status "1" is kept rather than replaced.
        assertEquals("{\"black_list\":\"0\",\"buyer_name\":\"1\",\"check_status\":\"1\"}",
            JSON.toJSONString(new java.util.TreeMap<>(config)));
        // The dialog's word is stored as a JSON array string in its own sensitive_word column, not
        // inside base_config.
        assertEquals("[\"烟花\"]", out.getJSONObject("saved").getJSONArray("rim_verify").getJSONObject(0).getString("sensitive_word"));

        // 方案留在存储中，按它校验两张票：销方在黑名单的为 0 级，抬头不符的为 1 级，合规的为 3 级
        Host.seed(JSON.parseObject("{'bdm_blacklist_config': [{'id': 1, 'name': '黑名单公司'}], 'rim_invoice': ["
            + "{'id': 1, 'serial_no': 'S1', 'invoice_type': {'id': 961640097369875456}, 'check_status': '1', 'saler_name': '黑名单公司',"
            + " 'buyer_name': '测试组织'},"
            + "{'id': 2, 'serial_no': 'S2', 'invoice_type': {'id': 961640097369875456}, 'check_status': '1', 'saler_name': '甲公司',"
            + " 'buyer_name': '别家公司'},"
            + "{'id': 3, 'serial_no': 'S3', 'invoice_type': {'id': 961640097369875456}, 'check_status': '1', 'saler_name': '甲公司',"
            + " 'buyer_name': '测试组织'}]}"));
        // orgId picks the organisation, and buyer_name is the title that each invoice's buyer_name
        // is compared with.
        Map<String, Object> param = new HashMap<>();
        param.put("orgId", 1);
        param.put("buyer_name", "测试组织");
        JSONArray result = VerifyUtil.verifyBySerialNos(param, Arrays.asList("S1", "S2", "S3"), false);
        Map<String, String> levels = new HashMap<>();
        // Each result row is reduced to serial_no -> errorLevel; the TreeMap below orders them S1,
        // S2, S3 so toString is stable.
        result.forEach(r -> levels.put(((JSONObject) r).getString("serial_no"), ((JSONObject) r).getString("errorLevel")));
        assertEquals("{S1=0, S2=1, S3=3}", new java.util.TreeMap<>(levels).toString());
    }

    @Test
    void statisticsPageSumsTheFailedItems() {
        Host.reset();
        Host.context(JSON.parseObject("{'tenant': 't1', 'user': 1001, 'org': 1}"));
        Host.seed(JSON.parseObject("{'bos_org': [{'id': 1, 'name': '测试组织'}], 'rim_verify_statistics': ["
            + "{'id': 1, 'org': 1, 'createtime': {'date': 'today'}, 'compliance': '1', 'total_amount': 100},"
            + "{'id': 2, 'org': 1, 'createtime': {'date': 'today'}, 'compliance': '0', 'total_amount': 200,"
            + " 'items': [{'verify_name': 'black_list', 'risk_grade': '3'}, {'verify_name': 'buyer_name', 'risk_grade': '2'}]},"
            + "{'id': 3, 'org': 1, 'createtime': {'date': 'today'}, 'compliance': '0', 'total_amount': 300,"
            + " 'items': [{'verify_name': 'black_list', 'risk_grade': '3'}]}]}"));
        FormView view = Desk.form("rim_verify_statistics", null, VerifyMainPlugin.class);
        // Rows 2 and 3 have compliance "0", so the count is 2; the compliant row 1 is not counted.
        assertEquals("2", view.controlStates().get("verify_fail_count").get("text"));
        // Only failed rows contribute: 200 + 300 = 500, expected as 0.05, that is 500 in units of
        // 10,000. Adding row 1's 100 would have given 0.06.
        assertEquals("0.05", view.getModel().getValue("verify_fail_amount").toString());
        Map<String, Object> failCount = new HashMap<>();
        // fail_count per verify_name counts the rows whose items include it. black_list is in rows
        // 2 and 3 (2) and buyer_name only in row 2 (1); risk_grade does not affect the count.
        view.getModel().getEntryEntity("entryentity").forEach(r -> failCount.put(r.getString("verify_name"), r.get("fail_count")));
        assertEquals("{black_list=2, buyer_name=1}", new java.util.TreeMap<>(failCount).toString());
    }

    @Test
    void customRuleConditionsCombineAsWritten() {
        // 自定义规则的多个条件拼成的表达式（VerifyService.compare）：&& 先于 ||，括号优先
        assertEquals(Boolean.TRUE, ScriptUtils.eval("true||false&&false"));
        // With && binding tighter, the first expression is true || (false && false) = true. The
        // parentheses here force (true) && false = false.
        assertEquals(Boolean.FALSE, ScriptUtils.eval("(true||false)&&false"));
    }
}
