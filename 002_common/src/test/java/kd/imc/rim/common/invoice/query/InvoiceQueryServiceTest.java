/*
 * Tests the invoice query service against an in-memory store that is rebuilt before each test. It
 * covers lookups by serial number with tenant filtering; serial lookups by expense relation, by
 * code plus number and by id; organization-scoped main data; and turning stored main, type and
 * file rows into invoice JSON. Every test starts from Host.reset, a context of tenant t1, user
 * 1001 and org 1, and the same seed, so each assertion depends on which seeded rows belong to t1
 * and which to t2.
 */
package kd.imc.rim.common.invoice.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.SpecialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxiConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TollConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainConvertService;
import standin.Host;

/** 按流水号从存储读发票（主表、类型表、文件表），再转成发票 JSON。 */
class InvoiceQueryServiceTest {
    /**
     * The same code is written as invoice_type into the seeded rim_invoice rows and is used to
     * choose the converter, so both sides agree on the type.
     */
    private static final long SPECIAL = InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();

    @BeforeEach
    void seed() {
        // Clearing earlier state first keeps rows and context from one test out of the next.
        Host.reset();
        // Tenant t1 and org 1 here scope the calls below that take no tenant argument, such as
        // querySerialByCondition.
        Host.context(JSON.parseObject("{\"tenant\": \"t1\", \"user\": 1001, \"org\": 1}"));
        // Two invoices are seeded. S1 belongs to tenant t1 and org 1, and S2 to t2 and org 2. Only
        // S1 has a file row and a full special row with date and items, and both are linked to
        // expense E1.
        Host.seed(JSON.parseObject("{"
            + "\"rim_invoice\": ["
            + " {\"id\": 1, \"serial_no\": \"S1\", \"tenant_no\": \"t1\", \"invoice_type\": " + SPECIAL + ", \"org\": 1,"
            + "  \"invoice_code\": \"4400191130\", \"invoice_no\": \"01234567\", \"deduction_flag\": \"1\"},"
            + " {\"id\": 2, \"serial_no\": \"S2\", \"tenant_no\": \"t2\", \"invoice_type\": " + SPECIAL + ", \"org\": 2,"
            + "  \"invoice_code\": \"4400191130\", \"invoice_no\": \"07654321\"}],"
            + "\"rim_inv_special\": ["
            + " {\"id\": 11, \"serial_no\": \"S1\", \"tenant_no\": \"t1\", \"invoice_code\": \"4400191130\","
            + "  \"invoice_no\": \"01234567\", \"invoice_date\": \"2023-05-06\", \"total_amount\": 113.00,"
                        + "  \"items\": [{\"goods_name\": \"服务费\", \"num\": 2, \"detail_amount\": 100.00}]},"
            + " {\"id\": 12, \"serial_no\": \"S2\", \"tenant_no\": \"t2\", \"invoice_no\": \"07654321\"}],"
            + "\"rim_invoice_file\": [{\"id\": 21, \"serial_no\": \"S1\", \"tenant_no\": \"t1\", \"original_type\": \"1\","
            + "  \"pdf_url\": \"files/S1.pdf\"}],"
            + "\"rim_expense_relation\": [{\"id\": 31, \"expense_id\": \"E1\", \"serial_no\": \"S1\"},"
            + " {\"id\": 32, \"expense_id\": \"E1\", \"serial_no\": \"S2\"}]}"));
    }

    @Test
    void loadsBySerialNoWithinTenant() {
        // S1 and S2 are both requested under t1, but S2 belongs to t2, so only S1's row returns.
        DynamicObject[] rows = InvoiceQueryService.loadBySerialNo("rim_inv_special", "t1", new String[]{"S1", "S2"});
        assertEquals(1, rows.length);
        assertEquals("01234567", rows[0].getString("invoice_no"));
        // 租户号为空白时不按租户过滤
        assertEquals(2, InvoiceQueryService.loadBySerialNo("rim_inv_special", " ", Arrays.asList("S1", "S2")).length);
        // A null tenant also skips the tenant filter, and a List of serials works the same as an
        // array.
        assertEquals(2, InvoiceQueryService.loadAllBySerialNo("rim_invoice", null, Arrays.asList("S1", "S2")).length);
        // S1 has exactly one file row, so its pdf_url is the seeded path.
        assertEquals("files/S1.pdf", InvoiceQueryService.queryInvoiceFile("t1", "S1").getString("pdf_url"));
    }

    @Test
    void serialsByConditionAndByCodeNo() {
        // 报销单关联了两张，本租户只有一张
        assertEquals(Collections.singletonList("S1"),
            InvoiceQueryService.querySerialByCondition(JSON.parseObject("{\"expenseId\": \"E1\"}")));
        // An empty condition returns an empty list, not every serial.
        assertTrue(InvoiceQueryService.querySerialByCondition(new JSONObject()).isEmpty());
        // The second entry has no invoiceCode and number 99, which matches nothing, so it is
        // dropped. The key joins code and number: 4400191130 + 01234567 = 440019113001234567.
        Map<String, String> map = InvoiceQueryService.querySerialByCodeAndNo(JSON.parseArray(
            "[{\"invoiceCode\": \"4400191130\", \"invoiceNo\": \"01234567\"}, {\"invoiceNo\": \"99\"}]"));
        assertEquals(Collections.singletonMap("440019113001234567", "S1"), map);
        // Id 2 resolves to S2 even though S2 belongs to t2 while the context is t1.
        assertEquals(Collections.singletonList("S2"), InvoiceQueryService.getSerialNoListByIds(Collections.singletonList(2L)));
    }

    @Test
    void orgScopedMainData() {
        InvoiceQueryService service = new InvoiceQueryService();
        // Id 1 with the special type and empty filters yields the single main row for S1.
        List<Map<String, Object>> list = service.queryBySerialNosAndFilter(Collections.singletonList(1L), SPECIAL, null,
            Collections.emptyList(), null);
        assertEquals(1, list.size());
        assertEquals("S1", list.get(0).get("serial_no"));
        // 没有流水号时不查
        assertTrue(service.queryBySerialNos(Collections.singletonList(1L), "t1", Collections.emptyList()).isEmpty());
        // S2 is found by type and serial although the context is tenant t1 and org 1 while S2 is
        // t2 and org 2.
        assertEquals("07654321", service.queryNoVatInvoiceData(SPECIAL, "S2").get("invoice_no"));
    }

    @Test
    void storedSpecialInvoiceConvertsToInvoiceJson() {
        // The converter combines three rows. The main row supplies deduction_flag, the special row
        // supplies the date and items, and the file row supplies pdf_url.
        DynamicObject main = InvoiceQueryService.loadBySerialNo("rim_invoice", "t1", new String[]{"S1"})[0];
        DynamicObject detail = InvoiceQueryService.loadBySerialNo("rim_inv_special", "t1", new String[]{"S1"})[0];
        DynamicObject file = InvoiceQueryService.queryInvoiceFile("t1", "S1");
        InvoiceConvertService service = InvoiceConvertService.newInstance(SPECIAL);
        JSONObject json = service.convert(main, detail, file);
        // Snake-case row keys come out camel-case. invoiceType is the mapped string "4", and the
        // numeric num 2 reads back as "2".
        assertEquals("4", json.getString("invoiceType"));
        assertEquals("01234567", json.getString("invoiceNo"));
        assertEquals("2023-05-06", json.getString("invoiceDate"));
        assertEquals("1", json.getString("deductionFlag"));
        assertEquals("files/S1.pdf", json.getString("downloadUrl"));
        assertEquals("服务费", json.getJSONArray("items").getJSONObject(0).getString("goodsName"));
        assertEquals("2", json.getJSONArray("items").getJSONObject(0).getString("num"));
    }

    @Test
    void everyInvoiceTypeHasAConvertService() {
        // ALL_INVOICE is skipped. Every other type must get a converter that accepts a bare map
        // with only invoice_type and serial_no, and must report the type through getAwsType.
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            if (type == InputInvoiceTypeEnum.ALL_INVOICE) {
                continue;
            }
            InvoiceConvertService service = InvoiceConvertService.newInstance(type.getCode(), "4");
            assertNotNull(service, type.name());
            // The cast selects the Map overload of convert, not the three-row form used in the
            // previous test.
            JSONObject json = service.convert((Map<String, Object>) new JSONObject()
                .fluentPut("invoice_type", type.getCode()).fluentPut("serial_no", "X"));
            assertEquals(InputInvoiceTypeEnum.getAwsType(type.getCode()), json.getString("invoiceType"), type.name());
            assertEquals("X", json.getString("serialNo"));
        }
        // Electronic variants get the same converter class as their family.
        assertTrue(InvoiceConvertService.newInstance(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()) instanceof SpecialConvertService);
        assertTrue(InvoiceConvertService.newInstance(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()) instanceof TollConvertService);
        assertTrue(InvoiceConvertService.newInstance(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode()) instanceof TrainConvertService);
        assertTrue(InvoiceConvertService.newInstance(InputInvoiceTypeEnum.TAXI_INVOICE.getCode()) instanceof TaxiConvertService);
    }
}
