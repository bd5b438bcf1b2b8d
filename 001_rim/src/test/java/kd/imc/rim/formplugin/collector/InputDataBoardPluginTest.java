/*
 * Checks the input-data board on four seeded invoices: three of organisation 1 and one of
 * organisation 2. On opening, only the context organisation's invoices are counted. Narrowing the
 * invoice-date range then updates the type bar chart and the expense-status pie chart.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import standin.Host;

/** J41 进项数据看板（许可表单，越过许可检查直接打开）：按组织与开票日期范围统计发票。 */
class InputDataBoardPluginTest {

    @Test
    void boardCountsInvoicesOfTheOrgInTheChosenRange() {
        // Clears the store and context left by other tests before seeding.
        Host.reset();
        Host.context(JSON.parseObject("{'tenant': 't1', 'user': 1001, 'org': 1}"));
        // Row 4 belongs to organisation 2 and must stay out of every figure. Row 3 falls outside
        // the date range set below.
        Host.seed(JSON.parseObject("{'rim_invoice': ["
            + "{'id': 1, 'serial_no': 'S1', 'org': 1, 'invoice_type': 961640097369875456, 'invoice_date': '2023-05-06',"
            + " 'delete': '1', 'check_status': '1', 'expense_status': '65', 'total_amount': 11300},"
            + "{'id': 2, 'serial_no': 'S2', 'org': 1, 'invoice_type': 961640926684439552, 'invoice_date': '2023-05-10',"
            + " 'delete': '1', 'check_status': '1', 'expense_status': '30', 'total_amount': 100},"
            + "{'id': 3, 'serial_no': 'S3', 'org': 1, 'invoice_type': 961640097369875456, 'invoice_date': '2023-07-01',"
            + " 'delete': '1', 'check_status': '1', 'expense_status': '1', 'total_amount': 500},"
            + "{'id': 4, 'serial_no': 'S4', 'org': 2, 'invoice_type': 961640097369875456, 'invoice_date': '2023-05-06',"
            + " 'delete': '1', 'check_status': '1', 'expense_status': '1', 'total_amount': 900}]}"));
        FormView view = Desk.form("rim_input_data_board", null, InputDataBoardPlugin.class);
        // 组织 1 的发票：三张，其中两张增值税票
        assertEquals(3, ((Number) view.getModel().getValue("total_inv_count")).intValue());
        assertEquals(2L, ((Number) view.getModel().getValue("total_vat_count")).longValue());
        // Setting both ends of the range leaves rows 1 and 2. No files are involved, so null is
        // passed as the directory.
        Host.fire(view, JSON.parseObject("{'event': 'propertyChanged', 'field': 'begin_date', 'value': {'date': '2023-05-01'}}"), null);
        Host.fire(view, JSON.parseObject("{'event': 'propertyChanged', 'field': 'end_date', 'value': {'date': '2023-05-31'}}"), null);
        // 五月开票的两张：按票种、按报销状态
        JSONArray byType = (JSONArray) JSON.toJSON(view.controlStates().get("barchartap").get("series"));
        // Rows 1 and 2 have different invoice types, so each bar holds one.
        assertEquals("[1,1]", byType.getJSONObject(0).getJSONArray("data").toJSONString());
        JSONArray byStatus = (JSONArray) JSON.toJSON(view.controlStates().get("piechartap").get("series"));
        // Each pie point is an object with a value. Mapping the points to ints gives one for each
        // of the statuses 65 and 30 and zero for the other two slices.
        assertEquals("[0,1,0,1]", JSON.toJSONString(byStatus.getJSONObject(0).getJSONArray("data").stream()
            .map(d -> ((com.alibaba.fastjson.JSONObject) d).getIntValue("value")).toArray()));
    }
}
