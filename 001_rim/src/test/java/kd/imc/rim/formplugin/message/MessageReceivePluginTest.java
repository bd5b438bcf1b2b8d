/*
 * Exercises MessageReceivePlugin by calling doCustomService directly with a message type and JSON
 * data, then checks the reply and the rows held in Store. Each test starts from the seed written
 * before it: organisation A01, invoice S101 and its special-invoice row. The lifecycle test
 * depends on call order, because each message changes a status or link that the next message
 * reads.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.QrcodeUtil;
import standin.Host;
import standin.Store;
import standin.cloud.CloudServer;

/** J45 消息 API：按 messageType 派给各消息服务；单据保存、查询、凭证、删除作用于发票池与关联表；识别查验经发票云的本地替代。 */
class MessageReceivePluginTest {

    /**
     * Runs before every test so each one starts from the same single invoice, not from rows left
     * by another test.
     */
    @BeforeEach
    void seed() {
        Host.reset();
        Host.context(JSON.parseObject("{'tenant': 't1', 'user': 1001, 'org': 1}"));
        Host.seed(JSON.parseObject("{'bos_org': [{'id': 1, 'number': 'A01', 'name': '测试组织'}], 'rim_invoice': ["
            + "{'id': 101, 'serial_no': 'S101', 'org': 1, 'invoice_type': {'id': 961640097369875456}, 'invoice_code': '4403191130',"
            + " 'invoice_no': '00112233', 'expense_status': '1', 'delete': '1', 'check_status': '1', 'total_amount': 113,"
            + " 'total_tax_amount': 13, 'tenant_no': 't1'}],"
            + "'rim_inv_special': [{'id': 101, 'serial_no': 'S101', 'tenant_no': 't1', 'invoice_code': '4403191130',"
            + " 'invoice_no': '00112233', 'total_amount': 113}]}"));
    }

    /**
     * Wraps one request with messageId fixed at M1. Data text is parsed into a JSON value, while a
     * null stays null so that a request with no payload can be sent.
     */
    private static ApiResult send(String type, String data) {
        Map<String, Object> params = new HashMap<>();
        params.put("messageType", type);
        params.put("messageId", "M1");
        params.put("data", data == null ? null : JSON.parse(data));
        return new MessageReceivePlugin().doCustomService(params);
    }

    /**
     * Reads one column of invoice S101 straight from the query service, so assertions see what the
     * plugin stored, not what it returned.
     */
    private static String invoiceField(String field) {
        return QueryServiceHelper.queryOne("rim_invoice", field, new QFilter("serial_no", "=", "S101").toArray()).getString(field);
    }

    @Test
    void billLifecycleMovesTheInvoiceStatus() {
        // Saving bill B1 with status 30 stamps that status and the bill number onto S101.
        assertEquals("0000", send("billSave", "{'billId': 'B1', 'billNo': 'BX-001', 'resource': '3', 'status': '30',"
            + " 'orgNumber': 'A01', 'invoiceData': [{'serialNo': 'S101', 'deductionTaxAmount': 13, 'deductionFlag': '1'}]}")
            .getErrorCode());
        assertEquals("30", invoiceField("expense_status"));
        assertEquals("BX-001", invoiceField("expense_num"));

        // The query by expense id finds S101 through the relation created by the save.
        JSONArray found = (JSONArray) send("invoiceQuery", "{'expenseId': 'B1', 'resource': '3'}").getData();
        assertEquals("00112233", found.getJSONObject(0).getString("invoiceNo"));
        // 另一张单据验重：S101 已被 B1 占用
        JSONArray repeat = (JSONArray) send("checkRepeat", "{'serialNos': ['S101'], 'billId': 'B2', 'resource': '3'}").getData();
        assertEquals("BX-001", repeat.getJSONObject(0).getString("billNo"));

        // Worked status path for S101: '1' at seed, '30' after billSave, '65' once the voucher is
        // saved against the bill, and back to '1' after billDel.
        send("expenseVoucherSave", "{'billId': 'B1', 'resource': '3', 'voucherInfo': [{'vouchId': 'V1', 'vouchNo': '记-1',"
            + " 'accountDate': '2023-06-30', 'resource': '9'}]}");
        assertEquals("65", invoiceField("expense_status"));
        assertEquals("记-1", invoiceField("vouch_no"));
        // Deleting voucher V1 blanks the voucher number; as asserted, the column then reads as an
        // empty string.
        send("voucherDel", "{'vouchId': 'V1', 'resource': '9'}");
        assertEquals("", invoiceField("vouch_no"));

        send("billDel", "{'billId': 'B1', 'billNo': 'BX-001', 'resource': '3', 'serialNos': ['S101']}");
        assertEquals("1", invoiceField("expense_status"));
        // billDel removes the bill-invoice relation rows as well as resetting the status.
        assertTrue(Store.records("rim_expense_relation").isEmpty());
    }

    @Test
    void voucherOfABillIsLinkedToTheBillAndItsInvoices() {
        send("billSave", "{'billId': 'B1', 'billNo': 'BX-001', 'resource': '3', 'status': '30', 'orgNumber': 'A01',"
            + " 'invoiceData': [{'serialNo': 'S101'}]}");
        // serialNoArray is empty, so invoices reach the voucher only through bill B1 listed in
        // expenseIdArray.
        send("voucherSave", "{'vouchId': 'V1', 'vouchNo': '记-1', 'accountDate': '2023-06-30', 'resource': '9',"
            + " 'expenseIdArray': ['B1'], 'serialNoArray': []}");

        // Two relation rows result, one with bill type 1 and one with bill type 2. Sorting makes
        // the check independent of insert order.
        assertEquals("[1, 2]", Store.records("rim_vouch_relation").stream().map(r -> r.getString("bill_type")).sorted()
            .collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void invoiceTakenOffTheBillLosesItsAttachmentLink() {
        // Relation 7 ties attachment 70 to S101 on bill B1. Saving B1 a second time with only S102
        // takes S101 off the bill, and the link is removed with it.
        Host.seed(JSON.parseObject("{'rim_invoice': [{'id': 102, 'serial_no': 'S102', 'org': 1, 'expense_status': '1', 'delete': '1',"
            + " 'invoice_type': {'id': 961640097369875456}, 'tenant_no': 't1'}],"
            + "'rim_attach_relation': [{'id': 7, 'attach_id': 70, 'relation_id': 'S101', 'expense_id': 'B1'}]}"));
        String bill = "{'billId': 'B1', 'billNo': 'BX-001', 'resource': '3', 'status': '30', 'orgNumber': 'A01',"
            + " 'invoiceData': [{'serialNo': '%s'}]}";
        send("billSave", String.format(bill, "S101"));
        send("billSave", String.format(bill, "S102"));

        assertTrue(Store.records("rim_attach_relation").isEmpty());
    }

    @Test
    void eventCodeCachesTheCallerForTheAssistant() {
        // The event code returned is the suffix of the cache key holding the caller's data. The
        // cached text carries id 1, the id of organisation A01 from the seed.
        String code = ((Map<?, ?>) send("getEventCode", "{'userId': 'u9', 'resource': '3', 'orgNumber': 'A01'}").getData())
            .get("eventCode").toString();
        String cached = kd.imc.rim.common.utils.CacheHelper.get("rim_event_code:" + code);
        assertEquals(1L, JSON.parseObject(cached).getLongValue("orgId"));
        assertEquals(1, Store.records("rim_user").size());
    }

    @Test
    void recognitionCheckSavesThePictureInvoiceAndVerifiesIt() {
        // Clearing the cached config makes the plugin read the client id and secret seeded just
        // below.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        Host.seed(JSON.parseObject("{'rim_expense_type': [{'id': 5, 'number': 'EX01'}],"
            + "'bdm_org': [{'id': 1, 'epinfo': {'id': 11, 'number': '91440300MA5TEST01X'}}],"
            + "'rim_verify': [{'id': 9, 'status': '1', 'scope': '1', 'base_config': '{\"buyer_name\": \"1\"}'}],"
            + "'invsm_param_configuration': ["
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientid', 'config_value': 'c1'},"
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientsecret', 'config_value': 's1'}]}"));
        // CloudServer answers checks only for the invoice registered here. Its code, number,
        // amount, date and check code match the text encoded into the picture.
        CloudServer.open(JSON.parseArray("[{'invoiceType': '1', 'invoiceCode': '044001900111', 'invoiceNo': '12345678',"
            + " 'invoiceDate': '2023-05-06', 'invoiceAmount': 100, 'totalTaxAmount': 6, 'totalAmount': 106,"
            + " 'checkCode': '12345678901234567890', 'salerName': '广州测试餐饮有限公司', 'buyerName': '测试组织'}]"));
        String picture = Base64.getEncoder().encodeToString(
            QrcodeUtil.encode("01,10,044001900111,12345678,100.00,20230506,12345678901234567890,", 200, 200));
        // The request names a company other than the invoice's buyer, and an active rim_verify
        // rule covers buyer_name. The result still has code 0000 and marks the invoice with
        // errorLevel 1.
        ApiResult result = send("recognitionCheck", "{'fileType': '2', 'verifyFlag': '1', 'billType': 'EX01', 'orgNumber': 'A01',"
            + " 'companyInfo': [{'name': '别家公司', 'taxNo': '91440300MA5OTHER1X'}], 'base64': '" + picture + "'}");
        // The reply message is passed as the failure text, so a wrong code shows the plugin's own
        // reason.
        assertEquals("0000", result.getErrorCode(), result.getMessage());
        JSONObject invoice = ((JSONArray) result.getData()).getJSONObject(0);
        assertEquals("12345678", invoice.getString("invoiceNo"));
        assertEquals("1", invoice.getString("errorLevel"));
        // The recognised invoice is saved once, in rim_inv_ordinary.
        assertEquals(1, Store.records("rim_inv_ordinary").size());
    }

    @Test
    void badRequestsAreRefusedWithTheirCodes() {
        // An unknown messageType is refused with a message naming the parameter.
        ApiResult unknown = send("noSuchType", "{}");
        assertEquals("msgType参数错误", unknown.getMessage());
        // invoiceCheck without invoiceNo is refused with code 2001 before any check is attempted.
        ApiResult noInvoiceNo = send("invoiceCheck", "{'invoiceCode': '4403191130', 'invoiceDate': '2023-05-06'}");
        assertEquals("2001", noInvoiceNo.getErrorCode());
        assertEquals("invoiceNo参数为空", noInvoiceNo.getMessage());
        // expenseVoucherSave without voucherInfo is refused with a message that names that field
        // first.
        ApiResult noVoucher = send("expenseVoucherSave", "{'billId': 'B1', 'resource': '3'}");
        assertTrue(noVoucher.getMessage().startsWith("voucherInfo"));
        // A queryPushMsg for a link key with nothing pushed answers with no data instead of an
        // error.
        assertNull(send("queryPushMsg", "{'linkKey': 'none'}").getData());
    }
}
