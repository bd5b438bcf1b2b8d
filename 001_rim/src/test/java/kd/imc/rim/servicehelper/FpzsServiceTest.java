/*
 * Calls FpzsService through DispatchServiceHelper.invokeBizService and checks the resulting
 * invoice and relation records in Store. Before each test the store is reset and seeded with two
 * invoices, each in both rim_invoice and rim_inv_ordinary. S001 is unclaimed and S002 is already
 * tied to bill BX-2 by a relation row, and one general-ledger voucher is also seeded. The tests
 * cover the save, query, voucher write-back and delete sequence on S001. They also cover refusing
 * S002 for a second bill, and a save without billId that leaves no expense record.
 */
package kd.imc.rim.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Host;
import standin.Store;

/** J3：其他应用经 DispatchServiceHelper.invokeBizService("imc", "rim", ...) 调用 FpzsService。 */
class FpzsServiceTest {
    /**
     * Invoice type reference shared by every seeded invoice, embedded as a JSON object that names
     * its entity.
     */
    private static final String TYPE = "{\"_entity\": \"bd_invoicetype\", \"id\": 961634333825754112, \"number\": \"1\"}";

    @BeforeEach
    void seed() {
        Host.reset();
        Host.context(JSON.parseObject("{\"tenant\": \"t1\", \"user\": 1001, \"org\": 1}"));
        Host.seed(JSON.parseObject("{"
            + "\"rim_invoice\": [" + invoice(501, "S001", "1", "") + "," + invoice(502, "S002", "30", "BX-2") + "],"
            + "\"rim_inv_ordinary\": [" + invoice(601, "S001", "1", "") + "," + invoice(602, "S002", "30", "BX-2") + "],"
            + "\"rim_expense_relation\": [{\"id\": 711, \"serial_no\": \"S002\", \"expense_id\": \"B2\", \"expense_num\": \"BX-2\","
            + " \"entityid\": \"er_dailyreimbursebill\", \"status\": \"30\", \"resource\": \"er\"}],"
            + "\"gl_voucher\": [{\"id\": 9001, \"billno\": \"记-001\", \"bookeddate\": \"2023-06-30\"}]}"));
    }

    /**
     * Builds one invoice row as JSON text; invoice_no is the id as text, and an empty expenseNum
     * marks an unclaimed invoice.
     */
    private static String invoice(long id, String serialNo, String status, String expenseNum) {
        return "{\"id\": " + id + ", \"serial_no\": \"" + serialNo + "\", \"tenant_no\": \"t1\", \"org\": 1, \"invoice_type\": "
            + TYPE + ", \"invoice_no\": \"" + id + "\", \"check_status\": \"1\", \"expense_status\": \"" + status
            + "\", \"expense_num\": \"" + expenseNum + "\", \"delete\": \"1\"}";
    }

    /**
     * The dispatched result is cast to a map, and the tests read its errcode and, on refusal, its
     * description.
     */
    private static Map<String, Object> call(String method, Object... args) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", method, args);
    }

    /**
     * Builds a save/delete payload with one invoice line of amount 100. billNo is "BX-" plus
     * billId, so B1 gives BX-B1, the value expected later in expense_num.
     */
    private static Map<String, Object> bill(String billId, String serialNo) {
        return JSON.parseObject("{\"billId\": \"" + billId + "\", \"billNo\": \"BX-" + billId + "\", \"entityId\": "
            + "\"er_dailyreimbursebill\", \"resource\": \"er\", \"status\": \"30\", \"orgId\": 1,"
            + " \"invoiceData\": [{\"serialNo\": \"" + serialNo + "\", \"amount\": 100}]}");
    }

    /**
     * Reads a field from the first rim_invoice record with this serial number; Optional.get throws
     * NoSuchElementException when none exists.
     */
    private static String invoiceField(String serialNo, String field) {
        return Store.records("rim_invoice").stream().filter(r -> serialNo.equals(r.getString("serial_no")))
            .findFirst().get().getString(field);
    }

    @Test
    void billLinksInvoicesAndVoucherBooksThem() {
        assertEquals("0000", call("save", bill("B1", "S001")).get("errcode"));
        assertEquals("30", invoiceField("S001", "expense_status"));
        assertEquals("BX-B1", invoiceField("S001", "expense_num"));

        Map<String, Object> query = call("queryInvoice", JSON.parseObject("{\"billId\": \"B1\", \"entityId\": \"er_dailyreimbursebill\"}"));
        List<?> data = (List<?>) query.get("data");
        assertEquals(1, data.size());
        assertEquals("S001", ((JSONObject) data.get(0)).getString("serialNo"));

        // 总账凭证 9001 记入发票 501（billPkMap 为 Map<Long, Long>）：发票已入账
        assertEquals("0000", call("dapVoucherWriteBack", JSON.parseObject("{\"voucherOpValue\": \"1\", \"billPkMap\": {\"501\": 9001}}"))
            .get("errcode"));
        // Booking moves S001 from status 30 to 65 and copies the voucher's billno into vouch_no.
        assertEquals("65", invoiceField("S001", "expense_status"));
        assertEquals("记-001", invoiceField("S001", "vouch_no"));

        // Deleting bill B1 removes its relation rows, yet expense_status stays 65: a booked
        // invoice keeps its booked state.
        assertEquals("0000", call("delete", bill("B1", "S001")).get("errcode"));
        assertTrue(Store.records("rim_expense_relation").stream().noneMatch(r -> "B1".equals(r.getString("expense_id"))));
        assertEquals("65", invoiceField("S001", "expense_status"));
    }

    @Test
    void invoiceOfAnotherReimbursedBillIsRefused() {
        Map<String, Object> r = call("save", bill("B1", "S002"));
        // S002 already carries status 30 and BX-2, so a second bill is refused with 3002 and the
        // invoice keeps BX-2.
        assertEquals("3002", r.get("errcode"));
        assertEquals("全部重复报销", r.get("description"));
        assertEquals("BX-2", invoiceField("S002", "expense_num"));
    }

    @Test
    void billWithoutIdIsRefusedAndLeavesNothing() {
        Map<String, Object> bill = bill("B1", "S001");
        bill.remove("billId");
        assertEquals("2001", call("save", bill).get("errcode"));
        // 报销单与关系已在事务中保存，随回滚撤销
        assertTrue(Store.records("rim_expense").isEmpty());
        // The one remaining relation is the seeded row 711 for bill B2, so nothing was kept for
        // B1.
        assertEquals(1, Store.records("rim_expense_relation").size());
    }
}
