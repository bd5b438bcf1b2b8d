/*
 * Runs the scheduled download task chain against a seeded download setting. Every test uses the
 * fixture from downloadSetting: an enabled config starting at MONTH, an item-detail row, and two
 * registry invoices dated inside MONTH. outputDownload chooses which download kind the config
 * enables: ",1,", ",2," or ",3,". Tasks are invoked by class name in sequence, and each later task
 * works on the records earlier ones wrote.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.imc.rim.common.utils.CacheHelper;

/**
 * J37 定时下载：按启用的下载配置申请进项下载（自起始月起按月），下载任务取回发票入下载台账，处理任务查验入池，
 * 成功统计把全部入池的记录置为完成；表头下载取增量表头并回执。
 */
class ScheduledDownloadTest {
    /**
     * Package prefix joined to a simple task class name when each task is run.
     */
    private static final String TASK = "kd.imc.rim.schedule.invoicedownload.task.";

    /** 两个月前的第一天：下载配置的起始月，发票库的票开在这个月 */
    private static final LocalDate MONTH = LocalDate.now().withDayOfMonth(1).minusMonths(2);

    /**
     * outputDownload is stored as given in output_download, so callers pass it with surrounding
     * commas.
     */
    private static TaxSideRun downloadSetting(String taxNo, String dkType, String outputDownload) {
        return new TaxSideRun(taxNo, dkType)
            .add("rim_down_init", "{\"id\": 401, \"usestate\": true, \"org\": 1, \"tax_no\": \"" + taxNo + "\", \"begin\": \"" + MONTH
                + "\", \"invoice_type\": \",4,\", \"output_download\": \"" + outputDownload + "\", \"userorg\": [{\"taxpayer_org\": 1,"
                + " \"taxpayer_tax_no\": \"" + taxNo + "\", \"taxpayer_name\": \"测试组织\"}]}")
            .add("rim_inv_special", "{\"id\": 200, \"serial_no\": \"S100\", \"tenant_no\": \"t1\", \"invoice_code\": \"4403191130\","
                + " \"invoice_no\": \"00110000\", \"items\": [{\"goods_name\": \"办公用品\", \"detail_amount\": 50}]}")
            .registry("00112233", MONTH.plusDays(5).toString(), 100, 13, null)
            .registry("00112299", MONTH.plusDays(7).toString(), 200, 26, null);
    }

    @ParameterizedTest
    @ValueSource(strings = {"2", "3", "4"})
    void applyDownloadDealAndCountForEachVendor(String dkType) {
        // run loads the fixture and starts the permit task; the loop then runs download, deal and
        // success count, in that order.
        downloadSetting("9144030000SCHEDU" + dkType + "X", dkType, ",1,").run("{\"task\": \"" + TASK + "SynchPermitTask\"}");
        for (String task : new String[]{"InputDownloadTask", "InputInvoiceDownDealTask", "SuccessStatusTask"}) {
            TaxSideRun.task(TASK + task);
        }

        // The start month's log is found by invoice_startdate with a midnight time appended.
        JSONObject month = TaxSideRun.record("rim_down_log", "invoice_startdate", MONTH + " 00:00:00");
        assertEquals("1", month.getString("gov_status"));
        // success_num 2 counts both registry invoices dealt into the pool.
        assertEquals(2, month.getIntValue("success_num"));
        assertEquals("1", TaxSideRun.record("rim_invoice", "invoice_no", "00112299").getString("check_status"));
    }

    @Test
    void headDownloadTakesUnreceiptedInvoicesOnce() {
        // Clears the head-download cache so state left by an earlier run cannot change the first
        // download.
        CacheHelper.remove("invoice_head_down_cache");
        // Apply, download, apply, download: the second round proves already receipted invoices are
        // not taken again.
        downloadSetting("9144030000SCHEDUHX", "2", ",3,").run("{\"task\": \"" + TASK + "TableHeadApplyTask\"}");
        TaxSideRun.task(TASK + "TableHeadDownloadTask");
        TaxSideRun.task(TASK + "TableHeadApplyTask");
        TaxSideRun.task(TASK + "TableHeadDownloadTask");

        // 第二次下载时两张票都已回执，不再生成下载记录
        assertEquals(1, TaxSideRun.records("rim_down_log").size());
        assertEquals("1", TaxSideRun.records("rim_down_log").get(0).getString("sync_type"));
        assertEquals(2, TaxSideRun.records("rim_down_account").size());
        // serial_no is the invoice code followed by the number: "4403191130" + "00112233".
        assertNotNull(TaxSideRun.record("rim_down_input", "serial_no", "440319113000112233"));
        assertTrue(TaxSideRun.records("rim_down_input").stream().allMatch(r -> "2".equals(r.getString("sync_status"))));
    }

    @Test
    void salesInvoicesWithoutTheSalesAppFailAndAreResetForRetry() {
        // This extra invoice has the configured tax number as seller, so it counts as a sales
        // invoice.
        TaxSideRun t = downloadSetting("9144030000SCHEDUOX", "2", ",2,")
            .registry("00220001", MONTH.plusDays(3).toString(), 500, 65, "{\"salerTaxNo\": \"9144030000SCHEDUOX\","
                + " \"buyerTaxNo\": \"91110000MA0CUST01X\"}");
        t.run("{\"task\": \"" + TASK + "SynchPermitTask\"}");
        TaxSideRun.task(TASK + "InputDownloadTask");
        TaxSideRun.task(TASK + "OutputInvoiceDownDealTask");
        // 销项发票交给销项应用(sim)保存，本工程没有该应用：重试三次后置为失败
        assertEquals("0", TaxSideRun.record("rim_down_input", "inout", "2").getString("sync_status"));

        TaxSideRun.task(TASK + "RetryInvoiceDealTask");
        // The retry task moves the failed sales row from "0" to "2".
        assertEquals("2", TaxSideRun.record("rim_down_input", "inout", "2").getString("sync_status"));
    }
}
