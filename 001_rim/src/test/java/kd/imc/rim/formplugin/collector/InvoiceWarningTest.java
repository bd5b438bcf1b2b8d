/*
 * Tests the invoice warning task and pages on two seeded invoices of organisation 1. S1 comes from
 * a blacklisted seller and was collected long after its invoice date; S2 has check_status 2 and
 * invoice_status 3. The task writes figures per data type and period into rim_inv_warning_data,
 * plus detail rows naming an invoice and a warning type. The pages are then opened on those
 * results.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import standin.Host;

/** J40 发票预警：定时任务按原生 SQL 与发票池统计预警数据，预警页展示本组织的统计，预警明细列出所涉发票。 */
class InvoiceWarningTest {

    /**
     * Resets the store and context so each test starts from the same two invoices, one verify
     * setting and one blacklist entry.
     */
    private static void seed() {
        Host.reset();
        Host.context(JSON.parseObject("{'tenant': 't1', 'user': 1001, 'org': 1}"));
        Host.seed(JSON.parseObject("{'rim_invoice': ["
            + "{'id': 1, 'serial_no': 'S1', 'org': 1, 'invoice_type': 961640097369875456, 'delete': '1', 'invoice_status': '0',"
            + " 'check_status': '1', 'total_amount': 113, 'saler_name': '黑名单销售有限公司', 'invoice_no': '00000001',"
            + " 'invoice_date': '2023-01-05', 'createtime': '2023-04-20', 'expense_status': '1'},"
            + "{'id': 2, 'serial_no': 'S2', 'org': 1, 'invoice_type': 961639799666521088, 'delete': '1', 'invoice_status': '3',"
            + " 'check_status': '2', 'total_amount': 106, 'saler_name': '广州测试餐饮有限公司', 'invoice_no': '00000002',"
            + " 'invoice_date': '2023-04-01', 'createtime': '2023-04-20', 'expense_status': '1'}],"
            + "'rim_verify': [{'id': 9, 'status': '1', 'scope': '1', 'base_config': '{}'}],"
            + "'bdm_blacklist_config': [{'id': 1, 'name': '黑名单销售有限公司'}]}"));
    }

    /**
     * Collects data_type to data_value for one period; if a type repeats, the later row replaces
     * the earlier one.
     */
    private static Map<String, Object> warningData(String period) {
        Map<String, Object> values = new HashMap<>();
        for (DynamicObject d : QueryServiceHelper.query("rim_inv_warning_data", "data_type, data_value",
            new QFilter("data_period", "=", period).toArray())) {
            values.put(d.getString("data_type"), d.get("data_value"));
        }
        return values;
    }

    @Test
    void taskCountsRiskInvoicesPerOrg() {
        seed();
        // Runs the task in the current request context with an empty parameter map.
        new InvoiceWarningTask().execute(RequestContext.get(), new HashMap<>());
        Map<String, Object> all = warningData("1");
        assertEquals(1, ((Number) all.get("red_num")).intValue());
        // Only S2 failed its check, so the failed amount is its total, 106.
        assertEquals(0, new BigDecimal("106").compareTo((BigDecimal) all.get("check_fail_amount")));
        assertEquals(1, ((Number) all.get("black_list")).intValue());
        // 原生 SQL：开票到采集超过 60（及 90）天的只有 S1（其结果的列名由调用处按大写读取）
        assertEquals(1, ((Number) warningData("0").get("beyond_60days")).intValue());
        List<DynamicObject> details = QueryServiceHelper.query("rim_inv_warning_detail", "serial_no, warning_type", null);
        // The pairs are sorted as strings so the comparison does not depend on query order. S2
        // contributes no detail rows.
        assertEquals("[S1:1, S1:6, S1:7]", details.stream().map(d -> d.getString("serial_no") + ":" + d.getString("warning_type"))
            .sorted().toList().toString());
    }

    @Test
    void warningPagesShowCountsAndTheInvoices() {
        seed();
        new InvoiceWarningTask().execute(RequestContext.get(), new HashMap<>());
        // 预警页（许可表单，越过许可检查直接打开）切到“全部”页签
        FormView warning = Desk.form("rim_inv_warning", null, InvoiceWarningPlugin.class);
        ((InvoiceWarningPlugin) warning.getPlugins().get(0)).tabSelected(
            new kd.bos.form.control.events.TabSelectEvent(warning, "all"));
        // The last series holds the counts in the category order given below.
        JSONArray series = (JSONArray) JSON.toJSON(warning.controlStates().get("histogramchartap").get("series"));
        // 作废、红冲、异常、失控、查验失败、黑名单……
        assertEquals("[0,1,0,0,1,1,0,0,0,0]", series.getJSONObject(series.size() - 1).getJSONArray("data").toJSONString());
        // 点图表的“黑名单”柱打开预警明细（全部期间），明细列出 S1
        Desk.fire(warning, "{'event': 'chartClick', 'key': 'histogramchartap', 'name': '黑名单'}", null);
        // The list form is opened with the custom params of the form shown by the chart click, so
        // it opens on what that click asked for.
        FormView list = Desk.form("rim_inv_warning_list", warning.shownForms().get(0).getCustomParams(),
            InvoiceWarningListPlugin.class);
        assertEquals("00000001", list.getModel().getValue("invoice_no", 0));
        // Only S1 is listed.
        assertEquals(1, list.getModel().getEntryRowCount("entryentity"));
    }
}
