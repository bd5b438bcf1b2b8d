/*
 * Tests history sync from the invoice cloud account. It covers a day submitted on the sync page, a
 * log retried from the list, a per-expense-bill fetch, the daily job, and the file list's reset
 * and stop actions. Each fixture enables both sync switches and registers a cloud account by
 * client id and tax number. Registry invoices are seeded with different updateTime values or
 * expense links, so each action picks up only its own target. Every action that starts background
 * work is followed by ThreadPools.awaitAll before records are read.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/**
 * J38 历史数据同步：在同步页为发票云账号提交某日的同步任务，后台按 token 所属账号从发票云分页取该日更新的发票入池；
 * 失败的同步记录由同步记录列表重试。
 */
class HisSyncTest {

    @Test
    void submittedDayIsSyncedAndAFailedDayIsRetried() {
        // Log 701 starts with status "0" and one attempt, for a day other than the one submitted
        // below; the retry later sets it to "1".
        TaxSideRun t = new TaxSideRun("9144030000HISSYNCX", "2")
            .add("invsm_param_configuration", "{\"config_type\": \"rim_config\", \"config_key\": \"synchis_all\", \"config_value\": \"1\"}")
            .add("invsm_param_configuration", "{\"config_type\": \"rim_config\", \"config_key\": \"sync_his\", \"config_value\": \"1\"}")
            .add("er_bd_kdinvoicecloudcfg", "{\"id\": 601, \"org\": {\"id\": 1}, \"enable\": true, \"client_id\": \"his-client\","
                + " \"client_secret\": \"his-secret\", \"taxregnum\": \"9144030000HISSYNCX\", \"firmname\": \"测试组织\"}")
            .add("rim_inv_special", "{\"id\": 200, \"serial_no\": \"S100\", \"tenant_no\": \"t1\", \"invoice_code\": \"4403191130\","
                + " \"invoice_no\": \"00110000\", \"items\": [{\"goods_name\": \"办公用品\", \"detail_amount\": 50}]}")
            .add("rim_his_sync_log", "{\"id\": 701, \"org\": 1, \"clientid\": \"his-client\", \"appid\": \"rim\", \"data_date\": \"2024-05-21\","
                + " \"sync_type\": \"1\", \"status\": \"0\", \"deal_times\": 1}")
            .registry("00112233", "2024-05-06", 100, 13, "{\"updateTime\": \"2024-05-20 09:00:00\"}")
            .registry("00112299", "2024-05-08", 200, 26, "{\"updateTime\": \"2024-05-21 09:00:00\"}");
        FormView view = t.open("{\"form\": \"rim_his_sync\", \"plugin\": \"kd.imc.rim.formplugin.collector.InvoiceHisDataSyncPlugin\","
            + " \"basedata\": {\"org\": \"bos_org\"}, \"entries\": {\"entryentity\": [\"org\", \"tax_no\", \"clientid\", \"company_name\","
            + " \"data_start_time\"]}}");
        // The day goes on entry row 0, and that row is selected before submit.
        TaxSideRun.fire(view, "[{\"event\": \"propertyChanged\", \"field\": \"data_start_time\", \"row\": 0, \"value\": \"2024-05-20\"},"
            + " {\"event\": \"selectRows\", \"key\": \"entryentity\", \"rows\": [0]}, {\"event\": \"itemClick\", \"key\": \"submit\"}]");
        kd.bos.threads.ThreadPools.awaitAll();

        // Submitting creates a new log row keyed by the chosen data_date, found here with status
        // "1".
        assertEquals("1", TaxSideRun.record("rim_his_sync_log", "data_date", "2024-05-20").getString("status"));
        assertNotNull(TaxSideRun.record("rim_invoice", "invoice_no", "00112233"));
        // The later-updated invoice is not fetched yet, which shows the sync covers only the
        // submitted day.
        assertNull(TaxSideRun.record("rim_invoice", "invoice_no", "00112299"));

        FormView logs = TaxSideRun.view("{\"list\": \"rim_his_sync_log\", \"plugin\": \"kd.imc.rim.formplugin.collector.HisSyncLogListPlugin\"}");
        TaxSideRun.fire(logs, "[{\"event\": \"selectRows\", \"key\": \"billlistap\", \"rows\": [701]}, {\"event\": \"itemClick\", \"key\": \"retry\"}]");
        kd.bos.threads.ThreadPools.awaitAll();
        // Retry updates log 701 in place, so it is looked up by the same id.
        assertEquals("1", TaxSideRun.record("rim_his_sync_log", "id", 701).getString("status"));
        assertNotNull(TaxSideRun.record("rim_invoice", "invoice_no", "00112299"));
    }

    @Test
    void expenseBillDailyJobAndFileListFetchFromTheCloud() {
        // Today's date plus a morning time, so the daily job, which syncs today's updates, takes
        // invoice 00112299.
        String today = java.time.LocalDate.now() + " 08:00:00";
        TaxSideRun t = new TaxSideRun("9144030000HISBILLX", "2")
            .add("invsm_param_configuration", "{\"config_type\": \"rim_config\", \"config_key\": \"synchis_all\", \"config_value\": \"1\"}")
            .add("invsm_param_configuration", "{\"config_type\": \"rim_config\", \"config_key\": \"sync_his\", \"config_value\": \"1\"}")
            .add("er_bd_kdinvoicecloudcfg", "{\"id\": 601, \"org\": {\"id\": 1}, \"enable\": true, \"client_id\": \"bill-client\","
                + " \"client_secret\": \"bill-secret\", \"taxregnum\": \"9144030000HISBILLX\", \"firmname\": \"测试组织\"}")
            .add("rim_inv_special", "{\"id\": 200, \"serial_no\": \"S100\", \"tenant_no\": \"t1\", \"invoice_code\": \"4403191130\","
                + " \"invoice_no\": \"00110000\", \"items\": [{\"goods_name\": \"办公用品\", \"detail_amount\": 50}]}")
            .add("rim_invoice_file_aws", "{\"id\": 901, \"serial_no\": \"S100\", \"status\": \"2\", \"deal_times\": 2}")
            .registry("00112233", "2024-05-06", 100, 13, "{\"expenseArray\": [{\"expenseId\": \"EXP001\", \"expenseNum\": \"BX001\"}]}")
            .registry("00112299", "2024-05-08", 200, 26, "{\"updateTime\": \"" + today + "\"}");
        FormView bill = t.open("{\"form\": \"rim_his_sync_bill\", \"plugin\": \"kd.imc.rim.formplugin.collector.InvoiceHisDataSyncBillPlugin\","
            + " \"params\": {\"clientId\": \"bill-client\", \"org\": 1}}");
        TaxSideRun.fire(bill, "[{\"event\": \"propertyChanged\", \"field\": \"expenseid\", \"value\": \"EXP001\"},"
            + " {\"event\": \"click\", \"key\": \"btnok\"}]");
        kd.bos.threads.ThreadPools.awaitAll();
        // The message counts one invoice because only 00112233 is linked to EXP001.
        assertEquals("成功下载1个发票", bill.messages().get(0).get("text"));
        assertNotNull(TaxSideRun.record("rim_invoice", "invoice_no", "00112233"));

        // 每日任务同步当天更新的票
        TaxSideRun.task("kd.imc.rim.schedule.invoicehisdata.InvoiceHisDataJob");
        assertNotNull(TaxSideRun.record("rim_invoice", "invoice_no", "00112299"));

        FormView files = TaxSideRun.view("{\"list\": \"rim_invoice_file_aws\", \"plugin\": \"kd.imc.rim.formplugin.downloadcenter.InvoiceFileAwsListPlugin\"}");
        // reset and stop run in one script: reset writes status "0" to row 901, and stop puts
        // "stop" into the cache under "stop-downAwsFile".
        TaxSideRun.fire(files, "[{\"event\": \"selectRows\", \"key\": \"billlistap\", \"rows\": [901]}, {\"event\": \"itemClick\", \"key\": \"reset\"},"
            + " {\"event\": \"itemClick\", \"key\": \"stop\"}]");
        assertEquals("0", TaxSideRun.record("rim_invoice_file_aws", "id", 901).getString("status"));
        assertEquals("stop", kd.imc.rim.common.utils.CacheHelper.get("stop-downAwsFile"));
        // The stop flag is removed so it does not carry into other tests that share the cache.
        kd.imc.rim.common.utils.CacheHelper.remove("stop-downAwsFile");
    }
}
