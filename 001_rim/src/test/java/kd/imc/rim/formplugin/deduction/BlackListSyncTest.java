/*
 * Runs the blacklist sync task through TaxSideRun, which seeds local blacklist rows, sets the
 * deduction platform type and sets what the tax side returns. The parameterised test covers both
 * platform types; the other test covers an empty tax-side answer.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * J39 黑名单同步：合力中税（及未设抵扣平台）时按页取回税局黑名单替换本地黑名单；航信时黑名单是实时查询入库的，
 * 任务只清除 15 天前入库的。
 */
class BlackListSyncTest {

    @ParameterizedTest
    @ValueSource(strings = {"2", "3"})
    void blacklistIsReplacedOrAgedByVendor(String dkType) {
        // Row 801 has an update_date long past and row 802 one far in the future, so ageing can
        // drop only 801.
        new TaxSideRun("9144030000BLACKLSX", dkType).config("rim_deduction", "dktype", dkType)
            .add("rim_black_list_data", "{\"id\": 801, \"company_name\": \"旧黑名单企业\", \"tax_payer_no\": \"91110000OLD000001X\","
                + " \"update_date\": \"2020-01-01 00:00:00\"}")
            .add("rim_black_list_data", "{\"id\": 802, \"company_name\": \"新查到的企业\", \"tax_payer_no\": \"91110000NEW000001X\","
                + " \"update_date\": \"2099-01-01 00:00:00\"}")
            .taxSide("blacklist", "[{\"nsrsbh\": \"91440300MA5BLACK1X\", \"qymc\": \"深圳虚开发票有限公司\", \"caseNature\": \"虚开增值税专用发票\"}]")
            .run("{\"task\": \"kd.imc.rim.formplugin.collector.InvoiceBlackListSynTask\"}");

        List<String> taxNos = TaxSideRun.records("rim_black_list_data").stream().map(r -> r.getString("tax_payer_no"))
            .sorted().collect(Collectors.toList());
        // Type 2 replaces every local row with the tax-side entry; type 3 keeps only row 802.
        assertEquals("2".equals(dkType) ? "[91440300MA5BLACK1X]" : "[91110000NEW000001X]", taxNos.toString());
    }

    /** 税局没有返回黑名单时，本地已有的黑名单保留。 */
    @Test
    void blacklistStaysWhenTaxSideReturnsNone() {
        // An empty tax-side list must not clear the table. This row carries create_date rather
        // than update_date.
        new TaxSideRun("9144030000BLACKLSX", "2").config("rim_deduction", "dktype", "2")
            .add("rim_black_list_data", "{\"id\": 801, \"company_name\": \"旧黑名单企业\", \"tax_payer_no\": \"91110000OLD000001X\","
                + " \"create_date\": \"2020-01-01 00:00:00\"}")
            .taxSide("blacklist", "[]")
            .run("{\"task\": \"kd.imc.rim.formplugin.collector.InvoiceBlackListSynTask\"}");

        assertEquals(1, TaxSideRun.records("rim_black_list_data").size());
    }
}
