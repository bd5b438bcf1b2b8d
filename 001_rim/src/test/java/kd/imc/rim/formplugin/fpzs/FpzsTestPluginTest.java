/*
 * Drives the test page plugin through one scripted session with Desk.run and checks each outcome
 * in the returned record and in Store. The first text block seeds invoice, unchecked invoice,
 * attachment and attachment-relation rows. The second lists events that fire in order, so later
 * clicks depend on values set by earlier events: save uses the expense id and the serial number
 * from the callback, and each operate click reads whatever method and param were set just before
 * it. Replies are read by position from the messages array, so adding an event that posts a
 * message shifts the indexes asserted below.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.imc.rim.formplugin.collector.Desk;
import standin.Store;

/** J11 收票助手测试页：按钮项调业务服务（保存、查询）、按类名跑调度任务、读参数缓存、连发票云、打开附件删除页。 */
class FpzsTestPluginTest {

    @Test
    void itemKeysRunServicesTasksAndCacheOps() {
        // The operate button is clicked twice. Before the first click, method and param are set to
        // run a scheduled job named by its class. Before the second, they are set to read the
        // parameter cache for a config type. The closing child event opens the attachment delete
        // form and fires its own events: a delete click, a Yes answer to the delSingle
        // confirmation, then the submit click.
        JSONObject r = Desk.run("""
            "rim_invoice": [{"id": 1, "tenant_no": "t1", "serial_no": "S1", "invoice_type": {"id": 961634333825754112, "_entity": "bd_invoicetype"},
              "invoice_code": "044001900111", "invoice_no": "12345678", "invoice_date": "2023-05-06", "invoice_amount": 100.00,
              "total_amount": 106.00, "check_status": "1", "expense_status": "1", "delete": "1"}],
            "rim_invoice_uncheck": [{"id": 5, "serial_no": "U5", "invoice_type": {"id": 961640097369875456, "_entity": "bd_invoicetype"},
              "invoice_code": "4403191130", "invoice_no": "00112233", "invoice_date": "2023-05-06", "invoice_amount": 100.00,
              "check_status": "3", "check_times": 0, "delete": "1"}],
            "rim_attach": [{"id": 21, "attach_no": "A21", "attach_name": "酒店水单", "attach_type": 2}],
            "rim_attach_relation": [{"id": 31, "attach_id": "21", "expense_id": "EXP9"}]""", """
            {"form": "rim_fpzs_test", "plugin": "kd.imc.rim.formplugin.fpzs.FpzsTestPlugin",
             "entries": {"entryentity": ["serial_no", "invoice_code", "invoice_no"]}, "events": [
              {"event": "propertyChanged", "field": "expenseid", "value": "EXP9"},
              {"event": "closedCallBack", "actionId": "rim_fpzs_main", "returnData": {"invoiceData": [{"serialNo": "S1"}]}},
              {"event": "itemClick", "key": "save"},
              {"event": "itemClick", "key": "query"},
              {"event": "propertyChanged", "field": "method", "value": "schedule"},
              {"event": "propertyChanged", "field": "param", "value": "kd.imc.rim.schedule.invoicecheck.InvoiceCheckJob"},
              {"event": "itemClick", "key": "operate"},
              {"event": "propertyChanged", "field": "method", "value": "getCache"},
              {"event": "propertyChanged", "field": "param", "value": "dim_imc_config_fpy"},
              {"event": "itemClick", "key": "operate"},
              {"event": "itemClick", "key": "request_aws"},
              {"event": "itemClick", "key": "del_attach"},
              {"event": "child", "formId": "rim_fpzs_attach_delete", "plugin": "kd.imc.rim.formplugin.fpzs.AttachDelAttachPlugin",
               "events": [{"event": "itemClick", "key": "delete_attach", "operationKey": "delete_attach"},
                 {"event": "confirmCallBack", "callBackId": "delSingle", "result": "Yes"}, {"event": "click", "key": "submitbutton"}]}]}""",
            Path.of("."));

        // Index 1 holds the save reply, 2 the query reply as JSON text, 3 the cache read and 4 the
        // connection reply; message 0 is not checked.
        JSONArray messages = r.getJSONArray("messages");
        assertEquals("保存成功", messages.getJSONObject(1).getString("text"));
        // The relation row pairs the expense id set by the first event with the serial number
        // returned by the closed callback.
        assertEquals("EXP9", Store.records("rim_expense_relation").get(0).getString("expense_id"));
        assertEquals("S1", Store.records("rim_expense_relation").get(0).getString("serial_no"));
        assertEquals("12345678", JSONObject.parseObject(messages.getJSONObject(2).getString("text")).getJSONArray("data")
            .getJSONObject(0).getString("invoiceNo"));
        // 按类名跑的查验任务把未查验发票查验入库
        assertTrue(Store.records("rim_invoice_uncheck").isEmpty());
        // The same number now appearing in rim_invoice shows the record was saved there, not only
        // removed from the unchecked table.
        assertTrue(Store.records("rim_invoice").stream().anyMatch(i -> "00112233".equals(i.getString("invoice_no"))));
        assertEquals("c1", JSONObject.parseObject(messages.getJSONObject(3).getString("text")).getString("clientid"));
        assertTrue(messages.getJSONObject(4).getString("text").startsWith("连接成功"));
        // The delete confirmed in the child form removes relation 31, which links attachment 21 to
        // EXP9, and the deleted map reports its id as JSON list text.
        assertEquals("[31]", r.getJSONObject("deleted").getString("rim_attach_relation"));
    }
}
