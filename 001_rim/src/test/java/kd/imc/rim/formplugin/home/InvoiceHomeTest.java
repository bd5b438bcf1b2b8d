/*
 * Holds two home page tests. The first seeds invoices and runs InvoiceHomeTask directly under the
 * current request context. It then opens the home form with two plugins and reads the card values
 * and chart series, so the task must run before the form opens. The second runs the menu-of-tab
 * form through Host.run with two seeded menus and clicks the first icon.
 */
package kd.imc.rim.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.HashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;

/** J42 首页：定时任务把本月发票按组织、票种汇总到 rim_invoice_sum，首页卡片与趋势图读汇总；页签菜单列出应用菜单。 */
class InvoiceHomeTest {

    @Test
    void monthlySummaryFeedsTheHomeCards() {
        // Reset comes first so that rows and context from earlier tests do not leak into this
        // seed.
        Host.reset();
        Host.context(JSON.parseObject("{'tenant': 't1', 'user': 1001, 'org': 1}"));
        // Invoices 1 to 4 use the 'today' date marker while invoice 5 has a fixed 2020 date, so
        // only the first four fall in the current month. Invoice 4 also differs from the rest by
        // having delete '2'.
        Host.seed(JSON.parseObject("{'rim_invoice': ["
            + invoice(1, 961640097369875456L, "{'date': 'today'}", "1", "1", "2", 100, 13, 113) + ","
            + invoice(2, 961640097369875456L, "{'date': 'today'}", "1", "0", "0", 200, 26, 226) + ","
            + invoice(3, 961634333825754112L, "{'date': 'today'}", "1", "1", "0", 100, 6, 106) + ","
            + invoice(4, 961634333825754112L, "{'date': 'today'}", "2", "0", "0", 50, 3, 53) + ","
            + invoice(5, 961634333825754112L, "'2020-01-01'", "1", "0", "0", 10, 1, 11) + "]}"));
        new InvoiceHomeTask().execute(RequestContext.get(), new HashMap<>());

        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_home");
        // Both plugins are attached to one view, so the cards and the chart come from the same
        // open.
        FormView home = Host.createView(p, InvoiceHomePlugin.class.getName(), InvoiceCountAnalysisPlugin.class.getName());
        Host.openForm(home);
        // 电子普票 1 张已收原票；纸质专票 1 收 1 未收；专票 1 张已认证
        assertEquals(1, home.getModel().getValue("received_einvoice"));
        assertEquals(1, home.getModel().getValue("unreceived_paper_invoice"));
        assertEquals(1, home.getModel().getValue("authed_invoice"));
        assertEquals(1, home.getModel().getValue("unauthed_invoice"));
        // Converting the chart state with JSON.toJSON gives indexed access to the second series.
        JSONArray series = (JSONArray) JSON.toJSON(home.controlStates().get("customchartap").get("series"));
        assertEquals("[2,1]", series.getJSONObject(1).getJSONArray("data").toJSONString());
    }

    /**
     * Builds one seed row as single-quoted JSON text. createtime is inserted without quotes, so
     * callers can pass either an object marker or a date string that is already quoted.
     */
    private static String invoice(int id, long type, String createtime, String delete, String original, String auth,
                                  int amount, int tax, int total) {
        return "{'id': " + id + ", 'org': 1, 'invoice_type': " + type + ", 'createtime': " + createtime + ", 'delete': '" + delete
            + "', 'original_state': '" + original + "', 'authenticate_flag': '" + auth + "', 'invoice_amount': " + amount
            + ", 'total_tax_amount': " + tax + ", 'total_amount': " + total + "}";
    }

    @Test
    void menuTabListsTheAppMenusOfTheGroup() {
        JSONObject out = Host.run(JSON.parseObject("{'context': {'tenant': 't1', 'user': 1001, 'org': 1},"
            + "'data': {'bos_menu': [{'id': 'M1', 'appId': 'rim', 'formId': 'rim_rpt_input', 'name': '进项税额统计表',"
            + " 'paramType': 'ReportShowParameter'}, {'id': 'M2', 'appId': 'rim', 'formId': 'rim_verify', 'name': '合规规则'}]},"
            + "'run': {'form': 'rim_menu_of_tab', 'plugin': 'kd.imc.rim.formplugin.home.InvoiceMenuOfTabPlugin',"
            + " 'params': {'menu': 'report'}, 'events': [{'event': 'click', 'key': 'iconap0'}]}}"), Paths.get("."));
        // Only one of the two seeded menus ends up in the panel. The click on iconap0 then opens
        // that menu's form, with the menu name as its caption.
        assertEquals(1, out.getJSONObject("controls").getJSONObject("flexpanelap").getJSONArray("items").size());
        JSONObject shown = out.getJSONArray("formsShown").getJSONObject(0);
        assertEquals("rim_rpt_input", shown.getString("formId"));
        assertEquals("进项税额统计表", shown.getString("caption"));
    }
}
