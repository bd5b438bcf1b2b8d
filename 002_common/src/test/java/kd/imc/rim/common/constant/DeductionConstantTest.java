/*
 * Checks DeductionConstant against data seeded before each test. It covers whether tax and
 * ordinary invoices are deductible, the two-way mapping between deductible mode and purpose, how
 * query types map to purposes, and where the dk type and the tax period come from. The seed links
 * org 1 to enterprise 11, whose number is ORG_TAX_NO with dktype 4. It also adds a second
 * enterprise with no dktype and sets rim_deduction_dktype to 3.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.imc.rim.common.utils.CacheHelper;
import standin.Host;

/** 抵扣：可抵扣判断、勾选方式与抵扣用途、税局接口类型、所属期缓存。 */
class DeductionConstantTest {
    private static final String ORG_TAX_NO = "91440300MA5DEDUCT1";

    @BeforeEach
    void seed() {
        // Reset and cache removal come before seeding, so neither rows nor a rim_deduction value
        // cached by an earlier test carry into the getDkType and tax period assertions.
        Host.reset();
        CacheHelper.remove("rim_deduction");
        Host.seed(JSON.parseObject("{\"bdm_org\": [{\"id\": 1, \"epinfo\": {\"_entity\": \"bdm_enterprise_baseinfo\","
            + " \"id\": 11, \"number\": \"" + ORG_TAX_NO + "\", \"name\": \"甲公司\", \"dktype\": \"4\"}}],"
            + "\"bdm_enterprise_baseinfo\": [{\"id\": 11, \"number\": \"" + ORG_TAX_NO + "\", \"dktype\": \"4\"},"
            + " {\"id\": 12, \"number\": \"91440300OTHER0001\"}],"
            + "\"invsm_param_configuration\": [{\"id\": 1, \"config_type\": \"rim_deduction\","
            + " \"config_key\": \"rim_deduction_dktype\", \"config_value\": \"3\"}]}"));
    }

    private static JSONObject invoice(String json) {
        return JSON.parseObject(json);
    }

    @Test
    void taxInvoiceNeedsNormalStatusTaxAndOpenPeriod() {
        assertEquals("1", DeductionConstant.canBeDeductionForTaxInvoice(
            invoice("{\"invoiceStatus\": \"0\", \"invoiceDate\": \"2023-05-06\", \"totalTaxAmount\": 13}")));
        // Expected to pass with no invoiceStatus, and with the tax given as the string taxAmount
        // instead of totalTaxAmount.
        assertEquals("1", DeductionConstant.canBeDeductionForTaxInvoice(
            invoice("{\"invoiceDate\": \"2017-01-01\", \"taxAmount\": \"1.30\"}")));
        // 作废、红冲
        assertEquals("0", DeductionConstant.canBeDeductionForTaxInvoice(
            invoice("{\"invoiceStatus\": \"2\", \"invoiceDate\": \"2023-05-06\", \"totalTaxAmount\": 13}")));
        // 没有税额
        assertEquals("0", DeductionConstant.canBeDeductionForTaxInvoice(
            invoice("{\"invoiceDate\": \"2023-05-06\", \"totalTaxAmount\": 0}")));
        // 2017 年以前开具且已过 360 日
        assertEquals("0", DeductionConstant.canBeDeductionForTaxInvoice(
            invoice("{\"invoiceDate\": \"2016-12-30\", \"totalTaxAmount\": 13}")));
    }

    @Test
    void ordinaryInvoiceOnlyForPassengerTransportToTheOrg() {
        String items = ", \"items\": [{\"goodsName\": \"*运输服务*客运服务费\"}]";
        String head = "{\"invoiceDate\": \"2023-05-06\", \"totalTaxAmount\": 3, \"buyerTaxNo\": ";
        // The second argument 1L is the seeded org id. The buyer tax number must equal that org's
        // enterprise number, and an item must be a passenger transport service; each of the next
        // three cases breaks one of these.
        assertEquals("1", DeductionConstant.canBeDeductionForOrdinary(invoice(head + "\"" + ORG_TAX_NO + "\"" + items + "}"), 1L));
        assertEquals("0", DeductionConstant.canBeDeductionForOrdinary(invoice(head + "\"91440300OTHER0001\"" + items + "}"), 1L));
        assertEquals("0", DeductionConstant.canBeDeductionForOrdinary(invoice(head + "\"" + ORG_TAX_NO
            + "\", \"items\": [{\"goodsName\": \"*餐饮服务*餐费\"}]}"), 1L));
        // Same buyer and item as the first case, so only the earlier invoice date turns the result
        // to "0".
        assertEquals("0", DeductionConstant.canBeDeductionForOrdinary(invoice("{\"invoiceDate\": \"2019-03-31\","
            + " \"totalTaxAmount\": 3, \"buyerTaxNo\": \"" + ORG_TAX_NO + "\"" + items + "}"), 1L));
        // 按票种分派：电子普票走普票规则，火车票看算出的税额，出租车票不可抵扣
        assertEquals("1", DeductionConstant.getDeductionFlag(invoice("{\"invoiceType\": "
            + InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode() + ", \"invoiceDate\": \"2023-05-06\", \"totalTaxAmount\": 3,"
            + " \"buyerTaxNo\": \"" + ORG_TAX_NO + "\"" + items + "}"), 1L));
        // With totalTaxAmount null, the train ticket is expected to be not deductible.
        assertEquals("0", DeductionConstant.getDeductionFlag(invoice("{\"invoiceType\": "
            + InputInvoiceTypeEnum.TRAIN_INVOICE.getCode() + ", \"totalTaxAmount\": null}"), 1L));
        assertEquals("0", DeductionConstant.getDeductionFlag(invoice("{\"invoiceType\": "
            + InputInvoiceTypeEnum.TAXI_INVOICE.getCode() + ", \"totalTaxAmount\": 3}"), 1L));
    }

    @Test
    void deductibleModeAndPurposeRoundTrip() {
        // A second argument of "0" flips the sign of the mode, and a first argument of "2" maps to
        // mode 4.
        assertEquals("1", DeductionConstant.getDeductibleMode("1", "1"));
        assertEquals("-1", DeductionConstant.getDeductibleMode("1", "0"));
        assertEquals("4", DeductionConstant.getDeductibleMode("2", "1"));
        assertEquals("-4", DeductionConstant.getDeductibleMode("2", "0"));
        // getDeductionPurpose reverses this: mode "4" gives ("1", "2"), whose right side is the
        // first argument that produced it, and mode "-4" gives ("0", "").
        assertEquals(Pair.of("1", "2"), DeductionConstant.getDeductionPurpose("4"));
        assertEquals(Pair.of("1", "1"), DeductionConstant.getDeductionPurpose("1"));
        assertEquals(Pair.of("0", ""), DeductionConstant.getDeductionPurpose("-4"));
        assertEquals("2", DeductionConstant.getDeductionPurposeByQueryType("readyselect_undeduction"));
        assertEquals("1", DeductionConstant.getDeductionPurposeByQueryType("deduction"));
        // An unselected undeduction query for the HGJKS type is expected to give mode -4 and
        // billType "1".
        JSONObject param = DeductionConstant.getSelectParamJson("undeduction", "deduction_unselect",
            InputInvoiceTypeEnum.HGJKS.getCode());
        assertEquals("-4", param.getString("deductibleMode"));
        assertEquals("1", param.getString("billType"));
    }

    @Test
    void dkTypeAndTaxPeriodCache() {
        // 企业信息设了抵扣平台的取之，否则取参数 rim_deduction 的 dktype
        assertEquals("4", DeductionConstant.getDkType(ORG_TAX_NO));
        // Enterprise 12 has no dktype, so the configured 3 applies; the no-argument overload is
        // also expected to give 3.
        assertEquals("3", DeductionConstant.getDkType("91440300OTHER0001"));
        assertEquals("3", DeductionConstant.getDkType());
        String taxNo = "91440300SKSSQ0001";
        // With nothing cached, updateSkssq reports true and getSkssq gives "".
        assertTrue(DeductionConstant.updateSkssq(taxNo));
        assertEquals("", DeductionConstant.getSkssq(taxNo));
        // Caching "202405;202404" makes getSkssq return only the part before ';' and makes
        // updateSkssq report false.
        DeductionConstant.cacheSkssq(taxNo, "202405;202404");
        assertFalse(DeductionConstant.updateSkssq(taxNo));
        assertEquals("202405", DeductionConstant.getSkssq(taxNo));
    }
}
