/*
 * Builds one JSON script per test with the user and org context, the org's tax number, the cloud
 * client config, deduction and recognition parameters and a registry of two invoices. It runs the
 * script through Host.run, then drops cached config so the seeded values are read. The Check tests
 * send special-paper parameters with a known and an unknown number through SimplyCheckService,
 * using the default service or the one named by HANGXIN. The Recognition tests pass a QR-code PNG
 * or plain text bytes to RecognitionFactory services and check errcode and recognized fields.
 */
package kd.imc.rim.common.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionFactory;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.QrcodeUtil;
import standin.Host;

/**
 * 发票云与税务端：查验（发票云 AwsCheckService、航信 HangxinCheckService）与识别（发票云、睿琪），
 * 外部服务由 standin.cloud 的本地替代承担，发票库里有两张票。
 */
class InvoiceCloudTest {
    /**
     * TAX_NO is the org's tax number in the seeded epinfo, the buyerTaxNo of the first registry
     * invoice, and the taxpayer passed to every check and recognition call.
     */
    private static final String TAX_NO = "91440300MA5TEST01X";
    /**
     * HANGXIN and RUIQI are fully qualified class names that pick an implementation; the
     * recognition factory takes null for its default, and checkInvoice has an overload without a
     * name.
     */
    private static final String HANGXIN = "kd.imc.rim.common.invoice.checknew.impl.HangxinCheckService";
    private static final String RUIQI = "kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService";
    private static final String QR = "01,10,044001900111,12345678,100.00,20230506,12345678901234567890,";

    /**
     * Returns one invsm_param_configuration row with a trailing comma, keyed as type, underscore,
     * field: conf("rim_recog_check", "rappkey", "rk") gives config_key rim_recog_check_rappkey
     * with value rk.
     */
    private static String conf(String type, String field, String value) {
        return "{\"config_type\": \"" + type + "\", \"config_key\": \"" + type + "_" + field + "\", \"config_value\": \"" + value + "\"},";
    }

    @BeforeEach
    void open() {
        // Org id 1 in the context matches bdm_org 1 and the org of the cloud config; the registry
        // holds one type-4 invoice with an item line and one type-1 invoice with a checkCode.
        String script = "{\"context\": {\"user\": 1001, \"org\": 1}, \"cloud\": true, \"data\": {"
            + "\"bdm_org\": [{\"id\": 1, \"epinfo\": {\"id\": 11, \"number\": \"" + TAX_NO + "\"}}],"
            + "\"er_bd_kdinvoicecloudcfg\": [{\"org\": {\"id\": 1}, \"enable\": true, \"client_id\": \"c1\", \"client_secret\": \"s1\"}],"
            + "\"invsm_param_configuration\": [" + conf("rim_deduction", "aisino_username", "u1")
            + conf("rim_deduction", "aisino_secret", "as1") + conf("rim_deduction", "aisino_encrypt_key", "ek1")
            + conf("rim_deduction", "aisino_3des_key", "0123456789abcdefghijklmn")
            + conf("rim_recog_check", "rappkey", "rk") + conf("rim_recog_check", "rappsecret", "rs") + "]},"
            + "\"registry\": [{\"invoiceType\": \"4\", \"invoiceCode\": \"4403191130\", \"invoiceNo\": \"00112233\","
            + "\"invoiceDate\": \"2023-05-06\", \"invoiceAmount\": 100.00, \"totalTaxAmount\": 13.00, \"totalAmount\": 113.00,"
            + "\"salerName\": \"深圳测试销售有限公司\", \"buyerTaxNo\": \"" + TAX_NO + "\", \"items\": [{\"goodsName\": \"软件服务\","
            + "\"goodsCode\": \"3040201\", \"detailAmount\": 100.00, \"taxRate\": 0.13, \"taxAmount\": 13.00}]},"
            + "{\"invoiceType\": \"1\", \"invoiceCode\": \"044001900111\", \"invoiceNo\": \"12345678\", \"invoiceDate\": \"2023-05-06\","
            + "\"invoiceAmount\": 100.00, \"totalTaxAmount\": 6.00, \"totalAmount\": 106.00, \"checkCode\": \"12345678901234567890\"}]}";
        Host.run(JSON.parseObject(script), Paths.get("."));
        // The caches are cleared after the script has written the new rows, so the next read of
        // any of the three types loads what this script seeded.
        for (String type : new String[]{"dim_imc_config_fpy", "rim_deduction", "rim_recog_check"}) {
            ImcConfigUtil.removeCache(type);
        }
    }

    /**
     * Every check uses the first registry invoice's code, date and invoiceAmount; only the number
     * varies, with 00112233 in the registry and 00112299 not.
     */
    private static CheckParam special(String invoiceNo) {
        return new CheckParam("4403191130", invoiceNo, InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2023-05-06",
            new BigDecimal("100.00"), null, null);
    }

    private static JSONObject data(CheckResult r) {
        return (JSONObject) r.getData();
    }

    @Nested
    class Check {
        @Test
        void awsCheckReturnsRegistryInvoiceOrNotFound() {
            CheckResult known = SimplyCheckService.checkInvoice(special("00112233"), 1L, TAX_NO);
            assertEquals("0000", known.getErrcode(), known.getDescription());
            // compareTo is used because BigDecimal equals also compares scale: 113 and 113.00
            // compare as 0 but are not equal.
            assertEquals(0, new BigDecimal("113.00").compareTo(data(known).getBigDecimal("totalAmount")));
            assertEquals("软件服务", data(known).getJSONArray("items").getJSONObject(0).getString("goodsName"));

            // An unknown number gives 0009 from both services, but the default one starts its
            // description with 查验失败 while the HANGXIN one returns a fixed sentence.
            CheckResult unknown = SimplyCheckService.checkInvoice(special("00112299"), 1L, TAX_NO);
            assertEquals("0009", unknown.getErrcode());
            assertTrue(unknown.getDescription().startsWith("查验失败"), unknown.getDescription());
        }

        @Test
        void hangxinCheckReturnsRegistryInvoiceOrNotFound() {
            CheckResult known = SimplyCheckService.checkInvoice(HANGXIN, special("00112233"), 1L, TAX_NO);
            assertEquals("0000", known.getErrcode(), known.getDescription());
            assertEquals("00112233", data(known).getString("invoiceNo"));
            assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), data(known).getLong("invoiceType"));

            CheckResult unknown = SimplyCheckService.checkInvoice(HANGXIN, special("00112299"), 1L, TAX_NO);
            assertEquals("0009", unknown.getErrcode());
            assertEquals("所查发票不存在，请联系开票方确认", unknown.getDescription());
        }

        @Test
        void recognizedInvoiceWithoutCheckParamsIsKept() {
            // The date has only a year and month and there is no amount, yet
            // checkInvoiceByRecognitionInfo returns the invoice in a one-element list instead of
            // dropping it.
            JSONObject invoice = JSON.parseObject("{'invoiceType': " + InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()
                + ", 'invoiceCode': '4403191130', 'invoiceNo': '00112233', 'invoiceDate': '2023年05月'}");
            Map<String, Object> ext = new HashMap<>();
            ext.put("orgId", 1L);
            ext.put("taxNo", TAX_NO);
            assertEquals(1, new RecognitionCheckHelper().checkInvoiceByRecognitionInfo(Collections.singletonList(invoice), ext).size());
        }
    }

    @Nested
    class Recognition {
        /**
         * orgId, taxNo and eid travel in the ext map beside the stream, and invoice.png is the
         * file name for every input, including the text bytes of the failure test.
         */
        private RecognitionResult recognize(String impl, byte[] file) throws Exception {
            Map<String, Object> ext = new HashMap<>();
            ext.put("orgId", 1L);
            ext.put("taxNo", TAX_NO);
            ext.put("eid", "1001");
            RecognitionParam p = new RecognitionParam(new ByteArrayInputStream(file), ext);
            p.setFileName("invoice.png");
            return RecognitionFactory.getRecognitionService(impl).recognitionInvoice(p);
        }

        @Test
        void qrCodeImageIsRecognized() throws Exception {
            byte[] png = QrcodeUtil.encode(QR, 300, 300);
            // Both the default service and RUIQI must read the same number, the ORDINARY_ELECTRON
            // type and amount 100.00 from the 300 by 300 QR image.
            for (String impl : new String[]{null, RUIQI}) {
                RecognitionResult r = recognize(impl, png);
                assertEquals("0000", r.getErrcode(), r.getDescription());
                // The first element of getData is converted with JSON.toJSON so its fields can be
                // read by name, whatever class the service returns.
                JSONObject inv = (JSONObject) JSON.toJSON(r.getData().get(0));
                assertEquals("12345678", inv.getString("invoiceNo"));
                assertEquals(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), inv.getLong("invoiceType"));
                assertEquals(0, new BigDecimal("100.00").compareTo(inv.getBigDecimal("invoiceAmount")));
            }
        }

        @Test
        void unreadableFileIsARecognitionFailure() throws Exception {
            // Plain text bytes are not an image; the default service answers 0305 and gives no
            // data, either null or an empty list.
            RecognitionResult r = recognize(null, "不是发票".getBytes(StandardCharsets.UTF_8));
            assertEquals("0305", r.getErrcode());
            assertTrue(r.getData() == null || r.getData().isEmpty());
        }
    }
}
