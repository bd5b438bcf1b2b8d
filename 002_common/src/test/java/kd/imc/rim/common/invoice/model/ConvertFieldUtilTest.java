/*
 * Feeds recognition and check output to ConvertFieldUtil and checks the resulting invoice
 * entities. convertRecognitionEntity picks an entity class by invoiceType, maps alias keys to
 * entity fields and fills items from the key it is given. convertCheckEntityByInvoiceType does the
 * same for check output, and checkNullValidate applies the required fields of the entity class
 * passed in. Each test starts from a reset host and builds its input as JSON text.
 */
package kd.imc.rim.common.invoice.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.type.AirInvoice;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.QuotaInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TrainInvoice;
import kd.imc.rim.common.invoice.model.type.items.AirItems;
import standin.Host;

/** 识别、查验结果按各类发票的键别名转为发票实体；必录字段按票种校验。 */
class ConvertFieldUtilTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static List<Object> recognise(String json) {
        // The list is filled in place; "items" names the key that holds line items in the
        // recognition JSON.
        List<Object> list = new ArrayList<>();
        ConvertFieldUtil.convertRecognitionEntity(list, JSON.parseArray(json), "items");
        return list;
    }

    @Test
    void recognitionAliasesFillSpecialInvoiceAndItems() {
        // The head uses the aliases code, number, date, total, pretax_amount, tax, buyer and
        // seller_tax_id; the item uses name, quantity, total and tax_rate.
        List<Object> list = recognise("[{\"invoiceType\": " + InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()
            + ", \"code\": \"4400191130\", \"number\": \"01234567\", \"date\": \"2023-05-06\", \"total\": \"113.00\","
            + " \"pretax_amount\": \"100.00\", \"tax\": \"13.00\", \"buyer\": \"甲公司\", \"seller_tax_id\": \"91440300X\","
            + " \"items\": [{\"name\": \"*运输服务*客运费\", \"quantity\": \"1\", \"total\": \"100\", \"tax_rate\": \"13%\"}]}]");
        // The SPECIAL_PAPER type is expected to yield a SpecialInvoice, as the cast requires.
        SpecialInvoice invoice = (SpecialInvoice) list.get(0);
        assertEquals("4400191130", invoice.getInvoiceCode());
        assertEquals("01234567", invoice.getInvoiceNo());
        // pretax_amount becomes invoiceAmount and total becomes totalAmount; compareTo ignores
        // scale, so "100.00" equals 100.
        assertEquals(0, new BigDecimal("100").compareTo(invoice.getInvoiceAmount()));
        assertEquals(0, new BigDecimal("113").compareTo(invoice.getTotalAmount()));
        assertEquals("甲公司", invoice.getBuyerName());
        assertEquals("91440300X", invoice.getSalerTaxNo());
        JSONObject item = invoice.getItems().getJSONObject(0);
        assertEquals("*运输服务*客运费", item.getString("goodsName"));
        // The rate text "13%" is expected as 0.13.
        assertEquals(0, new BigDecimal("0.13").compareTo(item.getBigDecimal("taxRate")));
    }

    @Test
    void airFlightsBecomeItemsAndInternationalFlagIsNormalised() {
        List<Object> list = recognise("[{\"invoiceType\": " + InputInvoiceTypeEnum.AIR_INVOICE.getCode()
            + ", \"international_flag\": \"国际(I)\", \"flights\": [{\"flight_number\": \"CA1234\", \"from\": \"北京\","
            + " \"to\": \"深圳\", \"class_name\": \"Y\"}]}]");
        AirInvoice invoice = (AirInvoice) list.get(0);
        // The flag text 国际(I) is expected as "2".
        assertEquals("2", invoice.getInternationalFlag());
        // Each flights element becomes an item, read back as AirItems: flight_number, from and to
        // map to the entry flight number, departure and destination.
        AirItems item = invoice.getItems().getJSONObject(0).toJavaObject(AirItems.class);
        assertEquals("CA1234", item.getEntryFlightNum());
        assertEquals("北京", item.getEntryDeparture());
        assertEquals("深圳", item.getEntryDestination());
    }

    @Test
    void trainIssueDateReplacesInvoiceDate() {
        // date_of_issue (2023-01-05) is expected to replace date (2023-01-01) as the invoice date.
        List<Object> list = recognise("[{\"invoiceType\": " + InputInvoiceTypeEnum.TRAIN_INVOICE.getCode()
            + ", \"date\": \"2023-01-01\", \"date_of_issue\": \"2023-01-05\", \"train_number\": \"G1\","
            + " \"station_geton\": \"广州南\", \"station_getoff\": \"长沙南\", \"printingSequenceNo\": \"A01\"}]");
        TrainInvoice invoice = (TrainInvoice) list.get(0);
        assertEquals("G1", invoice.getTrainNum());
        assertEquals("广州南", invoice.getStationGetOn());
        // Compared as yyyy-MM-dd text, so the time of day does not matter.
        assertEquals("2023-01-05", new java.text.SimpleDateFormat("yyyy-MM-dd").format(invoice.getInvoiceDate()));
    }

    @Test
    void checkAliasesAndItemsKey() {
        JSONObject check = JSON.parseObject("{\"invoiceCode\": \"4400191130\", \"invoiceNo\": \"01234567\","
            + " \"invoiceMoney\": \"-100\", \"totalAmount\": \"-113\", \"taxAmount\": \"-13\","
            + " \"buyerBanknameAccount\": \"开户行 123\", \"salerName\": \"国家税务总局深圳市税务局代开\","
            + " \"detailList\": [{\"goodsName\": \"服务费\", \"goodsCode\": \"3040000\", \"detailAmount\": \"-100\"}]}");
        // The check form uses other aliases: invoiceMoney for invoiceAmount, taxAmount for
        // totalTaxAmount and buyerBanknameAccount for buyerAccount, with detailList named as the
        // item key. SPECIAL_ELECTRON also maps to SpecialInvoice.
        SpecialInvoice invoice = (SpecialInvoice) ConvertFieldUtil.convertCheckEntityByInvoiceType(
            InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), check, "detailList");
        // Negative amounts are kept as they are.
        assertEquals(0, new BigDecimal("-100").compareTo(invoice.getInvoiceAmount()));
        assertEquals(0, new BigDecimal("-13").compareTo(invoice.getTotalTaxAmount()));
        assertEquals("开户行 123", invoice.getBuyerAccount());
        // The input has no proxyMark key, so the value is derived during conversion, here as "1".
        assertEquals("1", invoice.getProxyMark());
        JSONArray items = invoice.getItems();
        assertEquals("服务费", items.getJSONObject(0).getString("goodsName"));
    }

    @Test
    void nullValidatePerInvoiceType() {
        // Shared by the first two cases.
        long special = InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        // 增值税发票不校验超类（开票日期、价税合计）
        assertTrue(ConvertFieldUtil.checkNullValidate(JSON.parseObject("{\"invoiceType\": " + special
            + ", \"invoiceCode\": \"1\", \"invoiceNo\": \"2\", \"invoiceAmount\": 1}"), SpecialInvoice.class));
        assertFalse(ConvertFieldUtil.checkNullValidate(JSON.parseObject("{\"invoiceType\": " + special
            + ", \"invoiceNo\": \"2\", \"invoiceAmount\": 1}"), SpecialInvoice.class));
        // 全电发票可以没有发票代码
        assertTrue(ConvertFieldUtil.checkNullValidate(JSON.parseObject("{\"invoiceType\": "
            + InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode() + ", \"invoiceNo\": \"2\", \"invoiceDate\": \"2023-01-01\","
            + " \"totalAmount\": 1}"), ElectricInvoice.class));
        // 非增值税发票校验超类的开票日期；定额发票不校验
        String train = "{\"invoiceType\": " + InputInvoiceTypeEnum.TRAIN_INVOICE.getCode() + ", \"sequenceNo\": \"A\","
            + " \"trainNum\": \"G1\", \"stationGetOn\": \"a\", \"stationGetOff\": \"b\", \"totalAmount\": 1";
        // The train entry has every train-specific field but lacks invoiceDate, so it fails;
        // adding the date makes it pass.
        assertFalse(ConvertFieldUtil.checkNullValidate(JSON.parseObject(train + "}"), TrainInvoice.class));
        assertTrue(ConvertFieldUtil.checkNullValidate(JSON.parseObject(train + ", \"invoiceDate\": \"2023-01-01\"}"),
            TrainInvoice.class));
        // A QuotaInvoice passes with no invoiceDate.
        assertTrue(ConvertFieldUtil.checkNullValidate(JSON.parseObject("{\"invoiceType\": "
            + InputInvoiceTypeEnum.QUOTA_INVOICE.getCode() + ", \"invoiceCode\": \"1\", \"invoiceNo\": \"2\","
            + " \"totalAmount\": 1}"), QuotaInvoice.class));
    }
}
