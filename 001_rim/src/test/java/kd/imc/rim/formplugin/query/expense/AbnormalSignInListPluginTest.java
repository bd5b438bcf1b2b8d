/*
 * Covers the sign-in rule for reimbursement bills in two ways. The abnormal sign-in list shows
 * bills whose linked invoices are not all signed and lets the user ignore them. The audit
 * operation plugin passes only bills without unsigned linked invoices. In both tests a bill
 * reaches its invoices through rim_expense_relation, by expense_id and then serial_no. The
 * original_state on rim_invoice tells signed from unsigned.
 */
package kd.imc.rim.formplugin.query.expense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.formplugin.collector.Desk;
import standin.Host;

/** J29：报销单关联发票的签收——签收异常列表（许可之后）与未签收时审核不通过。 */
class AbnormalSignInListPluginTest {

    /**
     * Reset and seed run before each test, so the list test always starts from the same bills,
     * relations and invoices.
     */
    @BeforeEach
    void seed() {
        Host.reset();
        Host.context(JSON.parseObject("{\"tenant\": \"t1\", \"user\": 1001, \"org\": 1}"));
        // Bill 7001 links only S1, signed with state 1. Bill 7002 links S2 (state 1) and S3 (state
        // 0), so only 7002 has an unsigned invoice.
        Host.seed(JSON.parseObject("{\"bos_org\": [{\"id\": 1}], \"rim_expense\": ["
            + "{\"id\": 1, \"expense_id\": \"7001\", \"expense_num\": \"BX-1\", \"orgid\": 1},"
            + "{\"id\": 2, \"expense_id\": \"7002\", \"expense_num\": \"BX-2\", \"orgid\": 1}],"
            + "\"rim_expense_relation\": [{\"id\": 11, \"expense_id\": \"7001\", \"serial_no\": \"S1\", \"expense_amount\": 100},"
            + "{\"id\": 12, \"expense_id\": \"7002\", \"serial_no\": \"S2\", \"expense_amount\": 50},"
            + "{\"id\": 13, \"expense_id\": \"7002\", \"serial_no\": \"S3\", \"expense_amount\": 30}],"
            + "\"rim_invoice\": [{\"id\": 21, \"serial_no\": \"S1\", \"original_state\": \"1\"},"
            + "{\"id\": 22, \"serial_no\": \"S2\", \"original_state\": \"1\", \"original_time\": \"2023-06-01 10:00:00\"},"
            + "{\"id\": 23, \"serial_no\": \"S3\", \"original_state\": \"0\"}],"
            + "\"er_dailyreimbursebill\": [{\"id\": 7001}, {\"id\": 7002}]}"));
    }

    @Test
    void billsWithUnsignedInvoicesAreListedUntilIgnored() {
        FormView view = Desk.form("rim_abnormal_sign_in_list", null, AbnormalSignInListPlugin.class);
        Host.itemClick(view, "query", null);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(AbnormalSignInListPlugin.ENTRYENTITY);
        // Only BX-2 is listed: invoice_cnt counts its two relations, sign_in_cnt the one invoice
        // in state 1, and expense_amount adds the relation amounts 50 + 30 = 80.
        assertEquals(1, rows.size());
        assertEquals("BX-2", rows.get(0).getString("expense_num"));
        assertEquals(2, rows.get(0).getInt("invoice_cnt"));
        assertEquals(1, rows.get(0).getInt("sign_in_cnt"));
        assertEquals("80", rows.get(0).getBigDecimal("expense_amount").toPlainString());

        // Entry rows are selected by index, here row 0, not by primary key as in list controls.
        Host.selectRows(view, AbnormalSignInListPlugin.ENTRYENTITY, JSON.parseArray("[0]"));
        Host.itemClick(view, "ignore", null);
        // The ignore button asks for confirmation under key expense_ignore; after Yes the ignored
        // bill no longer appears and the entry becomes empty.
        Host.confirmCallBack(view, "expense_ignore", "Yes");
        assertTrue(view.getModel().getEntryEntity(AbnormalSignInListPlugin.ENTRYENTITY).isEmpty());
    }

    @Test
    void auditIsRefusedWhileLinkedInvoicesAreUnsigned() {
        // Here both S2 and S3 are in state 0, so 7002 has two unsigned invoices; 7003 has no
        // relations at all and is expected to pass like 7001.
        JSONObject script = JSON.parseObject("{\"context\": {\"tenant\": \"t1\", \"user\": 1001, \"org\": 1},"
            + "\"data\": {\"rim_expense_relation\": [{\"id\": 11, \"expense_id\": \"7001\", \"serial_no\": \"S1\"},"
            + "{\"id\": 12, \"expense_id\": \"7002\", \"serial_no\": \"S2\"}, {\"id\": 13, \"expense_id\": \"7002\", \"serial_no\": \"S3\"}],"
            + "\"rim_invoice\": [{\"id\": 21, \"serial_no\": \"S1\", \"original_state\": \"1\"},"
            + "{\"id\": 22, \"serial_no\": \"S2\", \"original_state\": \"0\"}, {\"id\": 23, \"serial_no\": \"S3\", \"original_state\": \"0\"}],"
            + "\"er_dailyreimbursebill\": [{\"id\": 7001}, {\"id\": 7002}, {\"id\": 7003}]},"
            + "\"run\": {\"operation\": \"audit\", \"plugin\": \"kd.imc.rim.opplugin.invoice.InvoiceSignAuditOpPlugin\","
            + " \"entity\": \"er_dailyreimbursebill\", \"ids\": [7001, 7002, 7003]}}");
        Map<?, ?> ret = Host.run(script, Paths.get(".")).getJSONObject("return");
        // 7002 is refused and 7001 and 7003 pass in id order; the single message reads "2 invoices
        // not signed", counting the two unsigned invoices of 7002.
        assertEquals(Arrays.asList(7001L, 7003L), ret.get("passed"));
        assertEquals("2个发票未签收", JSON.parseArray(JSON.toJSONString(ret.get("messages"))).getJSONObject(0).getString("message"));
    }
}
