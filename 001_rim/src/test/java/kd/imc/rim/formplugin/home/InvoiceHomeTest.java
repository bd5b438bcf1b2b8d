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
import standin.Database;
import standin.Host;

/** J42 首页：定时任务把本月发票按组织、票种汇总到 rim_invoice_sum，首页卡片与趋势图读汇总；页签菜单列出应用菜单。 */
class InvoiceHomeTest {

    @Test
    void monthlySummaryFeedsTheHomeCards() {
        Host.reset();
        Host.context(JSON.parseObject("{'tenant': 't1', 'user': 1001, 'org': 1}"));
        Database.execute("insert into t_rim_invoice (fid, forg_id, finvoice_type, fcreatetime, fdelete, foriginal_state,"
            + " fauthenticate_flag, finvoice_amount, ftotal_tax_amount, ftotal_amount) values"
            + " (1, 1, 961640097369875456, current_timestamp, '1', '1', '2', 100, 13, 113),"
            + " (2, 1, 961640097369875456, current_timestamp, '1', '0', '0', 200, 26, 226),"
            + " (3, 1, 961634333825754112, current_timestamp, '1', '1', '0', 100, 6, 106),"
            + " (4, 1, 961634333825754112, current_timestamp, '2', '0', '0', 50, 3, 53),"
            + " (5, 1, 961634333825754112, '2020-01-01', '1', '0', '0', 10, 1, 11)");
        new InvoiceHomeTask().execute(RequestContext.get(), new HashMap<>());

        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_home");
        FormView home = Host.createView(p, InvoiceHomePlugin.class.getName(), InvoiceCountAnalysisPlugin.class.getName());
        Host.openForm(home);
        // 电子普票 1 张已收原票；纸质专票 1 收 1 未收；专票 1 张已认证
        assertEquals(1, home.getModel().getValue("received_einvoice"));
        assertEquals(1, home.getModel().getValue("unreceived_paper_invoice"));
        assertEquals(1, home.getModel().getValue("authed_invoice"));
        assertEquals(1, home.getModel().getValue("unauthed_invoice"));
        JSONArray series = (JSONArray) JSON.toJSON(home.controlStates().get("customchartap").get("series"));
        assertEquals("[2,1]", series.getJSONObject(1).getJSONArray("data").toJSONString());
    }

    @Test
    void menuTabListsTheAppMenusOfTheGroup() {
        JSONObject out = Host.run(JSON.parseObject("{'context': {'tenant': 't1', 'user': 1001, 'org': 1},"
            + "'data': {'bos_menu': [{'id': 'M1', 'appId': 'rim', 'formId': 'rim_rpt_input', 'name': '进项税额统计表',"
            + " 'paramType': 'ReportShowParameter'}, {'id': 'M2', 'appId': 'rim', 'formId': 'rim_verify', 'name': '合规规则'}]},"
            + "'run': {'form': 'rim_menu_of_tab', 'plugin': 'kd.imc.rim.formplugin.home.InvoiceMenuOfTabPlugin',"
            + " 'params': {'menu': 'report'}, 'events': [{'event': 'click', 'key': 'iconap0'}]}}"), Paths.get("."));
        assertEquals(1, out.getJSONObject("controls").getJSONObject("flexpanelap").getJSONArray("items").size());
        JSONObject shown = out.getJSONArray("formsShown").getJSONObject(0);
        assertEquals("rim_rpt_input", shown.getString("formId"));
        assertEquals("进项税额统计表", shown.getString("caption"));
    }
}
