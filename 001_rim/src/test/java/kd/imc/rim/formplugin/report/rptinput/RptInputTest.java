/*
 * Tests the input statistics report. It groups by the dimension check boxes that are ticked and
 * drills from a count cell into the detail main form. That form feeds a detail report listing item
 * rows per invoice type. INVOICES is shared by both tests. It holds three checked, undeleted
 * invoices for organisation 1: two from 甲公司 with one type id and item rows in rim_inv_special, and
 * one from 乙公司 with another type id and no items.
 */
package kd.imc.rim.formplugin.report.rptinput;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import standin.Host;

/** J43 进项统计报表（许可表单，越过许可检查直接打开）：按所选维度汇总；点份数打开发票详情，详情报表按票种列出明细行。 */
class RptInputTest {
    /**
     * Written with single quotes, which fastjson parses leniently; seller totals are 113 + 226 =
     * 339 for 甲公司 and 106 for 乙公司.
     */
    private static final String INVOICES = "{'bos_org': [{'id': 1, 'number': 'A01', 'name': '测试组织'}], 'rim_invoice': ["
        + "{'id': 1, 'serial_no': 'S1', 'org': 1, 'invoice_type': 961640097369875456, 'delete': '1', 'check_status': '1',"
        + " 'createtime': {'date': 'today'}, 'saler_name': '甲公司', 'total_amount': 113, 'invoice_amount': 100, 'total_tax_amount': 13},"
        + "{'id': 2, 'serial_no': 'S2', 'org': 1, 'invoice_type': 961640097369875456, 'delete': '1', 'check_status': '1',"
        + " 'createtime': {'date': 'today'}, 'saler_name': '甲公司', 'total_amount': 226, 'invoice_amount': 200, 'total_tax_amount': 26},"
        + "{'id': 3, 'serial_no': 'S3', 'org': 1, 'invoice_type': 961634333825754112, 'delete': '1', 'check_status': '1',"
        + " 'createtime': {'date': 'today'}, 'saler_name': '乙公司', 'total_amount': 106, 'invoice_amount': 100, 'total_tax_amount': 6}],"
        + "'rim_inv_special': [{'id': 1, 'serial_no': 'S1', 'items': [{'goods_name': '软件', 'unit_price': 100, 'tax_rate': 0.13}]},"
        + " {'id': 2, 'serial_no': 'S2', 'items': [{'goods_name': '硬件', 'unit_price': 200, 'tax_rate': 0.13}]}]}";

    @Test
    void reportSumsBySalerAndDrillsIntoTheInvoices() {
        Host.reset();
        Host.context(JSON.parseObject("{'tenant': 't1', 'user': 1001, 'org': 1}"));
        Host.seed(JSON.parseObject(INVOICES));
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId("rim_rpt_input");
        ReportView report = (ReportView) Host.createView(p, RptInputPlugin.class.getName());
        Host.openForm(report);
        // Ticking saler_check makes seller the grouping dimension, so the query returns one row
        // per seller, two in all.
        Host.fire(report, JSON.parseObject("{'event': 'propertyChanged', 'field': 'saler_check', 'value': true}"), null);
        Host.query(report, RptInputListPlugin.class.getName());
        List<?> rows = (List<?>) report.controlStates().get("reportlistap").get("rows");
        assertEquals(2, rows.size());
        assertEquals("甲公司", report.row(1).getString("saler_name"));
        // 339 is the sum of S1's 113 and S2's 226, and count 2 counts those two invoices.
        assertEquals(339, report.row(1).getBigDecimal("total_amount").intValue());
        assertEquals(2, report.row(1).getInt("count"));
        // The column count is taken after the first query; the second query must leave it
        // unchanged, so repeated queries do not add columns again.
        int columns = ((List<?>) report.controlStates().get("reportlistap").get("columns")).size();
        Host.query(report, RptInputListPlugin.class.getName());
        assertEquals(columns, ((List<?>) report.controlStates().get("reportlistap").get("columns")).size());

        // Clicking the count cell of the 甲公司 row opens rim_rpt_detail_main with the ticked
        // dimensions, the seller name and invoice_type_id 0, because invoice type is not ticked in
        // this case.
        Host.hyperLinkClick(report, "count", 1);
        FormShowParameter detail = report.shownForms().get(0);
        assertEquals("rim_rpt_detail_main", detail.getFormId());
        Map<String, Object> params = detail.getCustomParams();
        assertEquals("[\"saler_check\"]", params.get("checkSeqList").toString());
        assertEquals("甲公司", params.get("saler_name"));
        assertEquals(0L, params.get("invoice_type_id"));

        // 再按票种汇总：行的 invoice_type 是所引用的票种（invoice_type_id 为其主键），发票详情与明细报表按它取数
        Host.fire(report, JSON.parseObject("{'event': 'propertyChanged', 'field': 'invoicetype_check', 'value': true}"), null);
        Host.query(report, RptInputListPlugin.class.getName());
        // After this second drill-down the detail main form is the second shown form, index 1.
        Host.hyperLinkClick(report, "count", 0);
        FormShowParameter m = report.shownForms().get(1);
        // The detail main form is opened on the drill-down parameters; the form it shows in turn
        // passes its custom parameters on to the rim_rpt_detail report built below.
        FormView main = Host.createView(m, RptDetailMainPlugin.class.getName());
        Host.openForm(main);
        ReportShowParameter d = new ReportShowParameter();
        d.setFormId("rim_rpt_detail");
        d.setCustomParams(main.shownForms().get(0).getCustomParams());
        ReportView items = (ReportView) Host.createView(d, RptDetailFormPlugin.class.getName());
        Host.openForm(items);
        Host.query(items, RptDetailListPlugin.class.getName());
        // The two rows are the items of S1 and S2; sorting the names makes the check independent
        // of row order.
        assertEquals("[硬件, 软件]", Stream.of(items.row(0), items.row(1)).map(r -> r.getString("goods_name")).sorted().toList().toString());
    }

    @Test
    void detailReportListsItemRowsOfTheNodeType() {
        // Runs the detail report directly through a script, with parameters shaped like the
        // drill-down ones plus isAdmin and nodeId, and fires one query with the detail list
        // plugin.
        JSONObject out = Host.run(JSON.parseObject("{'context': {'tenant': 't1', 'user': 1001, 'org': 1}, 'data': " + INVOICES
            + ", 'run': {'report': 'rim_rpt_detail', 'plugin': 'kd.imc.rim.formplugin.report.rptinput.RptDetailFormPlugin',"
            + " 'params': {'checkSeqList': ['saler_check'], 'saler_name': '甲公司', 'invoice_type_id': 0, 'isAdmin': true,"
            + " 'nodeId': 961634333825754112},"
            + " 'events': [{'event': 'query', 'plugin': 'kd.imc.rim.formplugin.report.rptinput.RptDetailListPlugin'}]}}"),
            Paths.get("."));
        JSONArray rows = out.getJSONObject("controls").getJSONObject("reportlistap").getJSONArray("rows");
        assertEquals("[硬件, 软件]", rows.stream().map(r -> ((JSONObject) r).getString("goods_name")).sorted().toList().toString());
        // The seed stores tax_rate as 0.13, and the report row yields 13 as an int, so the rate
        // comes back scaled by 100.
        assertEquals(13, rows.getJSONObject(0).getIntValue("tax_rate"));
    }
}
