/*
 * Drives the invoice pool list and the deduction pages through scripted JSON events, then checks
 * the resulting records on the tax side and in the pool. Each test builds a TaxSideRun fixture
 * from pool invoices, tax-side registry entries and configuration rows, opens or runs a form with
 * an event script, and reads results back through TaxSideRun's static lookups. The parameterized
 * test repeats one selection flow for dkType 2, 3 and 4. For 3 it adds a config row and runs an
 * asynchronous task before asserting; for 4 it stores a wrong password, so a login callback is
 * scripted.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.mvc.form.FormView;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;

/**
 * J30 从发票池列表勾选：InvoiceListPlugin 的 deduction_select 打开 rim_deduct_edit，编辑页返回后按税号登录
 * （新电子税务局登录失败时打开 rim_shuipan_passwd），再按税局接口类型勾选；税务端记下勾选，发票池与勾选台账随结果更新。
 */
class DeductSelectTest {

    /**
     * Format template with three %s slots: the two invoice objects the edit page returns, then an
     * optional trailing event. That last slot sits directly after the closedCallBack object inside
     * the events array, so any fragment put there must start with a comma. The selected rows 101
     * and 102 match the ids passed to edited.
     */
    private static final String SELECT = "{\"list\": \"rim_invoice\", \"plugin\": \"kd.imc.rim.formplugin.query.InvoiceListPlugin\","
        + " \"params\": {\"querytype\": \"deduction\", \"invoicetype\": 961640097369875456}, \"events\": ["
        + "{\"event\": \"selectRows\", \"key\": \"billlistap\", \"rows\": [101, 102]}, {\"event\": \"itemClick\", \"key\": \"deduction_select\"},"
        + "{\"event\": \"closedCallBack\", \"actionId\": \"deduction_select\", \"returnData\": {\"deductibleMode\": \"1\","
        + " \"billType\": \"0\", \"selectOperationType\": \"1\", \"invoices\": [%s, %s]}}%s]}";

    /**
     * Builds one invoice as the edit page returns it. serialNo is "S" plus the id, so id 102 gives
     * "S102", which is how the select-account assertions find each row. totalTaxAmount and
     * effectiveTaxAmount both take tax.
     */
    private static String edited(long id, String no, int tax, String taxNo) {
        return "{\"id\": " + id + ", \"serialNo\": \"S" + id + "\", \"invoiceType\": \"4\", \"invoiceTypeLong\": 961640097369875456,"
            + " \"invoiceCode\": \"4403191130\", \"invoiceNo\": \"" + no + "\", \"invoiceDate\": \"2024-05-06\", \"totalTaxAmount\": "
            + tax + ", \"effectiveTaxAmount\": " + tax + ", \"buyerTaxNo\": \"" + taxNo + "\", \"orgId\": 1,"
            + " \"preAuthenticateFlag\": \"0\", \"deductionPurpose\": \"1\"}";
    }

    @ParameterizedTest
    @ValueSource(strings = {"2", "3", "4"})
    void selectedInvoiceIsSelectedOnTheTaxSideAndInThePool(String dkType) {
        // The tax number embeds dkType, so each parameter run has its own taxpayer; "3" gives
        // "9144030000DEDUCT3X". Only invoice 00112233 is put in the registry, so selecting 102 has
        // nothing to match on the tax side.
        TaxSideRun t = new TaxSideRun("9144030000DEDUCT" + dkType + "X", dkType)
            .invoice(101, "00112233", "2024-05-06", 100, 13, null)
            .invoice(102, "00112299", "2024-05-08", 200, 26, null)
            .registry("00112233", "2024-05-06", 100, 13, null)
            .taxSide("periods", "{\"" + "9144030000DEDUCT" + dkType + "X" + "\": \"202405\"}");
        if ("3".equals(dkType)) {
            t.config("rim_deduction", "dktype", "3");
        }
        // With the empty string the template ends right after the edit-page callback, so dkType 2
        // and 3 get no login event.
        String login = "";
        if ("4".equals(dkType)) {
            // 账号密码与税务端不符：先打开登录页，登录页返回成功后再勾选
            t.add("bdm_enterprise_baseinfo", "{\"id\": 11, \"number\": \"" + t.taxNo + "\", \"dktype\": \"4\","
                + " \"username\": \"etax-user\", \"password\": \"wrong\"}");
            // The leading comma is required because this fragment fills the last slot, directly
            // after the previous event object.
            login = ", {\"event\": \"closedCallBack\", \"actionId\": \"deduct_login\", \"returnData\": \"success\"}";
        }
        JSONObject out = t.run(String.format(SELECT, edited(101, "00112233", 13, t.taxNo), edited(102, "00112299", 26, t.taxNo), login));
        if ("3".equals(dkType)) {
            // 航信的勾选是申请，结果由异步查询（或定时任务）取回
            TaxSideRun.task("kd.imc.rim.schedule.deduction.AsyncDeductSelectTask");
        }

        JSONArray forms = out.getJSONArray("formsShown");
        assertEquals("rim_deduct_edit", forms.getJSONObject(0).getString("formId"));
        // The edit page is always the first form shown. A second form appears only for dkType 4,
        // so for the other types forms.size() is 1 and null is compared with null.
        assertEquals("4".equals(dkType) ? "rim_shuipan_passwd" : null,
            forms.size() > 1 ? forms.getJSONObject(1).getString("formId") : null);
        assertEquals("1", TaxSideRun.taxSideInvoice("00112233").getString("checkFlag"));
        JSONObject selected = TaxSideRun.record("rim_invoice", "id", 101);
        assertEquals("1", selected.getString("authenticate_flag"));
        // The tax-side period string becomes the first day of that month at midnight in the pool's
        // tax_period.
        assertEquals("2024-05-01 00:00:00", selected.getString("tax_period"));
        // 税务端没有的票勾选失败，发票回到未勾选
        assertEquals("0", TaxSideRun.record("rim_invoice", "id", 102).getString("authenticate_flag"));
        // Any select_result other than "1" passes, so the exact failure code is not fixed here.
        assertNotEquals("1", TaxSideRun.record("rim_select_account", "serial_no", "S102").getString("select_result"));
        assertEquals("1", TaxSideRun.record("rim_select_account", "serial_no", "S101").getString("select_result"));
    }

    @Test
    void deductionQueryPageListsDeductibleInvoicesAndFetchesTheTaxPeriod() {
        // No pool invoices are seeded; only the form the query page embeds and the period it
        // fetches are checked.
        TaxSideRun t = new TaxSideRun("9144030000DEDUCTQX", "2").taxSide("periods", "{\"9144030000DEDUCTQX\": \"202404\"}");
        t.config("rim_deduction", "dktype", "2");
        FormView view = t.open("{\"form\": \"rim_invoice_dudect\", \"plugin\": \"kd.imc.rim.formplugin.deduction.InvoiceDudectQueryPlugin\","
            + " \"params\": {\"querytype\": \"deduction\"}}");
        // Opening the page starts background work; waiting lets getSkssq read the period that work
        // stored for this tax number.
        ThreadPools.awaitAll();

        List<kd.bos.form.FormShowParameter> shown = view.shownForms();
        // The cast relies on the first shown form being a list parameter.
        assertEquals("rim_invoice", ((kd.bos.list.ListShowParameter) shown.get(0)).getBillFormId());
        assertEquals("202404", DeductionConstant.getSkssq(t.taxNo));
        assertTrue(shown.get(0).getCustomParams().containsKey("invoicetype"));
    }

    @Test
    void transportInvoiceIsDeductedForTheChosenPeriodAndUndone() {
        // The last argument overrides pool fields: invoice_type uses the same long value as the
        // list params, and transport_deduction starts at "0".
        TaxSideRun t = new TaxSideRun("9144030000DEDUCTTX", "2").invoice(111, "11223344", "2024-05-06", 100, 9,
            "{\"invoice_type\": 961634333825754112, \"transport_deduction\": \"0\"}");
        FormView list = t.open("{\"list\": \"rim_invoice\", \"plugin\": \"kd.imc.rim.formplugin.query.InvoiceListPlugin\","
            + " \"params\": {\"querytype\": \"taxdeduction\", \"invoicetype\": 961634333825754112}}");
        TaxSideRun.fire(list, "[{\"event\": \"selectRows\", \"key\": \"billlistap\", \"rows\": [111]},"
            + " {\"event\": \"itemClick\", \"key\": \"deduction_tax\"}]");
        // deduction_tax opens the period picker first; nothing is deducted until its callback
        // below.
        assertEquals("rim_select_tax_period", list.shownForms().get(0).getFormId());
        // 所属期选择页返回所属期
        standin.Host.closedCallBack(list, "deduction_tax", kd.imc.rim.common.utils.DateUtils.stringToDate("2024-05-01"));
        // The date returned by the picker sets both transport_deduction and tax_period.
        assertEquals("1", TaxSideRun.record("rim_invoice", "id", 111).getString("transport_deduction"));
        assertEquals("2024-05-01 00:00:00", TaxSideRun.record("rim_invoice", "id", 111).getString("tax_period"));

        // Undo asks for confirmation; the scripted Yes answer lets it reset the flag.
        TaxSideRun.fire(list, "[{\"event\": \"selectRows\", \"key\": \"billlistap\", \"rows\": [111]},"
            + " {\"event\": \"itemClick\", \"key\": \"undeduction_tax\"},"
            + " {\"event\": \"confirmCallBack\", \"callBackId\": \"undeduction_tax\", \"result\": \"Yes\"}]");
        assertEquals("0", TaxSideRun.record("rim_invoice", "id", 111).getString("transport_deduction"));
    }
}
