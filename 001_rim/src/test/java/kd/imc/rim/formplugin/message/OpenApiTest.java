/*
 * Runs the message-layer open services through Host and Store: invoice import into the pool, the
 * cover and attachment query for an expense bill, the deduction select, statistics-table, confirm
 * and period calls, and one action run from a script. Each test seeds rows with Host.seed and
 * calls a service's doCustomService with a parameter map. It then reads the ApiResult message,
 * error code or data, or the rows Store holds afterwards. Where a test reads seeded configuration,
 * it first drops the ImcConfigUtil cache for those types.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.message.fpdk.FpdkDktjbbPlugin;
import kd.imc.rim.formplugin.message.fpdk.FpdkDqtjcxPlugin;
import kd.imc.rim.formplugin.message.fpdk.FpdkGxConfirmPlugin;
import kd.imc.rim.formplugin.message.fpdk.FpdkGxInvoicesPlugin;
import kd.imc.rim.formplugin.message.service.InvoiceImportOpenService;
import kd.imc.rim.formplugin.message.service.QueryCoverOpenService;
import standin.Host;
import standin.Store;
import standin.cloud.CloudServer;
import standin.cloud.TaxSide;

/** J46 其他 web API：导入全票池（不需查验的票直接入库，需查验的查验通过后入库，缺必录项或查无此票的退回）、单据封面与附件查询、抵扣 API（参数校验；在税务端替代上勾选、生成并确认统计表）、HTTP 动作。 */
class OpenApiTest {

    @BeforeEach
    void context() {
        Host.reset();
        Host.context(JSON.parseObject("{'tenant': 't1', 'user': 1001, 'org': 1}"));
    }

    /** 组织 A01 下调用导入全票池，返回结果数据。 */
    private static JSONObject importInvoices(String invoices) {
        Host.seed(JSON.parseObject("{'bos_org': [{'id': 1, 'number': 'A01'}]}"));
        Map<String, Object> params = new HashMap<>();
        // The whole batch goes under the key invoice, and the service reports failures per entry
        // by the invoiceIndex each entry carries.
        params.put("invoice", JSON.parseArray(invoices));
        return (JSONObject) new InvoiceImportOpenService().doCustomService(params).getData();
    }

    @Test
    void importSavesValidInvoicesAndReportsTheRest() {
        // Both entries are type 8 with the same code, but only the first carries invoiceDate; the
        // second is the one reported in fail, so an entry missing its date is returned while the
        // other is saved with its expenseInfo.
        JSONObject data = importInvoices("[{'invoiceIndex': 1, 'invoiceType': '8', 'invoiceCode': '144031900110',"
            + " 'invoiceNo': '00345678', 'invoiceDate': '2023-05-06', 'totalAmount': '35.50', 'place': '深圳',"
            + " 'expenseInfo': [{'billNo': 'BX-001', 'status': '30'}]},"
            + "{'invoiceIndex': 2, 'invoiceType': '8', 'invoiceCode': '144031900110', 'invoiceNo': '00345679',"
            + " 'totalAmount': '20.00', 'place': '深圳'}]");
        assertEquals(1, data.getIntValue("failCount"));
        assertEquals(2, data.getJSONArray("fail").getJSONObject(0).getIntValue("invoiceIndex"));
        // The saved rim_inv_taxi billno holds the invoice number as its second dash-separated
        // part: splitting on '-' and taking index 1 gives 00345678.
        assertEquals("00345678", Store.records("rim_inv_taxi").get(0).getString("billno").split("-")[1]);
        // Status 30 and bill number BX-001 from expenseInfo land in two tables, on the rim_invoice
        // row and on a rim_expense_relation row.
        assertEquals("30", Store.records("rim_invoice").get(0).getString("expense_status"));
        assertEquals("BX-001", Store.records("rim_expense_relation").get(0).getString("expense_num"));
    }

    @Test
    void importRefusesAVoucherWithoutItsAccountDate() {
        // The voucherInfo entry has only vouchNo; the invoice is counted in failCount and no
        // rim_invoice row is written, so the rejected voucher stops the invoice itself from being
        // saved.
        JSONObject data = importInvoices("[{'invoiceIndex': 1, 'invoiceType': '8', 'invoiceCode': '144031900110',"
            + " 'invoiceNo': '00345678', 'invoiceDate': '2023-05-06', 'totalAmount': '35.50', 'place': '深圳',"
            + " 'voucherInfo': [{'vouchNo': 'V1'}]}]");
        assertEquals(1, data.getIntValue("failCount"));
        assertEquals(0, Store.records("rim_invoice").size());
    }

    @Test
    void importChecksVatInvoicesAndSavesThemWithTheirExpense() {
        // Org 1 gets tax number T1 and an enabled cloud config, and CloudServer knows a single
        // invoice, 00112233, whose buyerTaxNo is that same T1.
        Host.seed(JSON.parseObject("{'bdm_org': [{'id': 1, 'epinfo': {'id': 11, 'number': 'T1'}}],"
            + "'er_bd_kdinvoicecloudcfg': [{'org': {'id': 1}, 'enable': true, 'client_id': 'c1', 'client_secret': 's1'}]}"));
        CloudServer.open(JSON.parseArray("[{'invoiceType': '4', 'invoiceCode': '4403191130', 'invoiceNo': '00112233',"
            + " 'invoiceDate': '2023-05-06', 'invoiceAmount': 100, 'totalTaxAmount': 13, 'totalAmount': 113, 'buyerTaxNo': 'T1'}]"));
        // Entry 2 matches the known invoice in every field but its number, 00112299, so its
        // failure comes from the lookup and not from a missing field.
        JSONObject data = importInvoices("[{'invoiceIndex': 1, 'invoiceType': '4', 'invoiceCode': '4403191130',"
            + " 'invoiceNo': '00112233', 'invoiceDate': '2023-05-06', 'invoiceAmount': '100.00',"
            + " 'totalTaxAmount': '13.00', 'totalAmount': '113.00', 'expenseInfo': [{'billNo': 'BX-002', 'status': '30'}]},"
            + "{'invoiceIndex': 2, 'invoiceType': '4', 'invoiceCode': '4403191130', 'invoiceNo': '00112299',"
            + " 'invoiceDate': '2023-05-06', 'invoiceAmount': '100.00', 'totalTaxAmount': '13.00', 'totalAmount': '113.00'}]");
        // 查无此票的退回，查验通过的连同报销单入库
        assertEquals(1, data.getIntValue("failCount"));
        assertEquals(2, data.getJSONArray("fail").getJSONObject(0).getIntValue("invoiceIndex"));
        assertEquals("30", Store.records("rim_invoice").get(0).getString("expense_status"));
        assertEquals("BX-002", Store.records("rim_expense_relation").get(0).getString("expense_num"));
    }

    @Test
    void coverQueryGathersCoverAttachmentsAndInvoices() {
        // Bill B1 is linked three ways: rim_cover_relation links it to cover 31,
        // rim_attach_relation links it to attachment 41 (attach_id is the string '41' while the
        // attachment id is numeric), and rim_expense_relation links it through serial_no S1 to the
        // invoice rows.
        Host.seed(JSON.parseObject("{'rim_cover': [{'id': 31, 'cover_no': 'FM-001', 'cover_url': '/c.pdf'}],"
            + "'rim_cover_relation': [{'id': 32, 'expense_id': 'B1', 'cover_id': 31}],"
            + "'rim_attach': [{'id': 41, 'attach_no': 'FJ', 'attach_name': '合同.pdf', 'attach_type': 'pdf'}],"
            + "'rim_attach_relation': [{'id': 42, 'expense_id': 'B1', 'attach_id': '41'}],"
            + "'rim_invoice': [{'id': 1, 'serial_no': 'S1', 'invoice_type': {'id': 961640097369875456}, 'tenant_no': 't1',"
            + " 'check_status': '1', 'total_amount': 113, 'total_tax_amount': 13}],"
            + "'rim_inv_special': [{'id': 1, 'serial_no': 'S1', 'tenant_no': 't1', 'total_amount': 113, 'total_tax_amount': 13}],"
            + "'rim_expense_relation': [{'id': 2, 'serial_no': 'S1', 'expense_id': 'B1', 'entityid': 'er_bill'}]}"));
        Map<String, Object> params = new HashMap<>();
        params.put("billId", "B1");
        // With billId set but no billType, the service answers with a message and no data; the
        // same map then gets billType er_bill, which is the entityid on the relation row.
        assertEquals("billType为空", new QueryCoverOpenService().doCustomService(params).getMessage());
        params.put("billType", "er_bill");
        ApiResult result = new QueryCoverOpenService().doCustomService(params);
        JSONObject data = (JSONObject) result.getData();
        assertEquals("FM-001", data.getJSONArray("cover").getJSONObject(0).getString("coverNo"));
        assertEquals("合同.pdf", data.getJSONArray("attachment").getJSONObject(0).getString("attachmentName"));
        // S1 is in both rim_invoice and rim_inv_special, yet invoiceCount is 1 and totalAmount is
        // 113, so the two rows count as one invoice.
        assertEquals(1, data.getIntValue("invoiceCount"));
        assertEquals(113, data.getIntValue("totalAmount"));
    }

    @Test
    void deductionApisRefuseIncompleteRequests() {
        // JSON.parseObject gives a JSONObject, which is a Map, so one object is passed and then
        // filled in step by step: first without deductionPurpose, then with purpose 2 and invoices
        // but no reason for not deducting.
        Map<String, Object> gx = JSON.parseObject("{'taxNo': 'T1', 'authenticateFlag': '1'}");
        assertEquals("taxNo,authenticateFlag,deductionPurpose均不允许为空",
            new FpdkGxInvoicesPlugin().doCustomService(gx).getMessage());
        gx.put("deductionPurpose", "2");
        gx.put("invoices", JSON.parseArray("[{'invoiceCode': '4403191130', 'invoiceNo': '00112233'}]"));
        assertEquals("抵扣用途为不抵扣时，必须填不抵扣原因", new FpdkGxInvoicesPlugin().doCustomService(gx).getMessage());
        assertEquals("参数有误，operateType的可选值为0,1,2",
            new FpdkDktjbbPlugin().doCustomService(JSON.parseObject("{'taxNo': 'T1', 'operateType': '5'}")).getMessage());
        assertEquals("参数有误，税号不能为空", new FpdkGxConfirmPlugin().doCustomService(new HashMap<>()).getMessage());
    }

    @Test
    void deductionApisSelectSumAndConfirmOnTheTaxSide() {
        // Cached values for both config types are dropped first, so the client id, secret and
        // dktype seeded below are the ones read and not values left by an earlier test.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        ImcConfigUtil.removeCache("rim_deduction");
        Host.seed(JSON.parseObject("{'bdm_org': [{'id': 1, 'epinfo': {'id': 11, 'number': 'T1'}}], 'invsm_param_configuration': ["
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientid', 'config_value': 'c1'},"
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientsecret', 'config_value': 's1'},"
            + "{'config_type': 'rim_deduction', 'config_key': 'rim_deduction_dktype', 'config_value': '2'}]}"));
        CloudServer.open(JSON.parseArray("[{'invoiceType': '4', 'invoiceCode': '4403191130', 'invoiceNo': '00112233',"
            + " 'invoiceDate': '2023-05-06', 'invoiceAmount': 100, 'totalTaxAmount': 13, 'buyerTaxNo': 'T1'}]"));
        TaxSide.open(JSON.parseObject("{'periods': {'T1': '202305'}}"));
        // The order is required: select the invoice, see confirm refused because no statistics
        // table exists yet, generate the table with operateType 1, confirm again, then query the
        // period set for T1 in TaxSide.
        JSONObject gx = (JSONObject) new FpdkGxInvoicesPlugin().doCustomService(JSON.parseObject("{'taxNo': 'T1',"
            + " 'authenticateFlag': '1', 'deductionPurpose': '1', 'invoices': [{'invoiceCode': '4403191130',"
            + " 'invoiceNo': '00112233', 'effectiveTaxAmount': 13}]}")).getData();
        assertEquals("00112233", gx.getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
        ApiResult confirm = new FpdkGxConfirmPlugin().doCustomService(JSON.parseObject("{'taxNo': 'T1', 'confirmSecret': 'pw'}"));
        assertEquals("请先生成统计表", confirm.getMessage());
        // The statistics plugin returns its data as a JSON string, hence the parse; deductibleTax
        // in the first tjxx row equals the 13 passed as effectiveTaxAmount when the invoice was
        // selected.
        JSONObject table = JSON.parseObject((String) new FpdkDktjbbPlugin().doCustomService(
            JSON.parseObject("{'taxNo': 'T1', 'operateType': '1'}")).getData());
        assertEquals("02", table.getString("createTjbbStatus"));
        assertEquals(13, table.getJSONArray("tjxx").getJSONObject(0).getIntValue("deductibleTax"));
        assertEquals("0000", new FpdkGxConfirmPlugin().doCustomService(
            JSON.parseObject("{'taxNo': 'T1', 'confirmSecret': 'pw'}")).getErrorCode());
        assertEquals("202305", ((JSONObject) new FpdkDqtjcxPlugin().doCustomService(JSON.parseObject("{'taxNo': 'T1'}"))
            .getData()).getString("taxPeriod"));
    }

    @Test
    void expenseActionAnswersTheRequest() {
        // The script's run entry names the action class and its method del; the answer comes back
        // as a JSON string under return, which is parsed to read description.
        JSONObject out = Host.run(JSON.parseObject("{'run': {'action': 'kd.imc.rim.actions.ExpenseAction', 'method': 'del'}}"),
            Paths.get("."));
        assertEquals("删除单据成功", JSON.parseObject(out.getString("return")).getString("description"));
    }
}
