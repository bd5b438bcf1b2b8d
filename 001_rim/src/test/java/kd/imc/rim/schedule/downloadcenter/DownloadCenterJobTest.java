/*
 * Runs the download-center scheduled job once over two seeded tasks, then reads both back from
 * Store. The tasks share the same export parameter and differ only in their detail's deal_result.
 * Task 8001, whose detail has deal_result "0", must end in handlestate "2". It must also gain a
 * file_detail row whose detail_url leads to a zip holding exactly one entry, 1.xlsx. Task 8002,
 * whose detail has deal_result "10", must end in handlestate "3".
 */
package kd.imc.rim.schedule.downloadcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.utils.FileUtils;
import standin.Host;
import standin.Store;

/** J27：下载中心的定时任务处理待导出的任务——按导出配置生成 Excel 打包上传；没有待处理发票的任务记为失败。 */
class DownloadCenterJobTest {

    @Test
    void exportTasksAreZippedAndEmptyOnesFail() throws IOException {
        // exp_param is a pipe-separated string of three parts. Both tasks carry the same value, so
        // their different outcomes come from deal_result alone.
        JSONObject script = JSON.parseObject("{\"context\": {\"tenant\": \"t1\", \"user\": 1001, \"org\": 1},"
            + "\"data\": {\"rim_invoice\": [{\"id\": 502, \"serial_no\": \"S002\", \"tenant_no\": \"t1\", \"invoice_no\": \"00112233\","
            + " \"invoice_type\": {\"_entity\": \"bd_invoicetype\", \"id\": 961640097369875456, \"name\": \"纸质专用发票\"}}],"
            + "\"bdm_download_center\": ["
            + "{\"id\": 8001, \"appid\": \"rim\", \"filename\": \"导出\", \"handlestate\": \"1\", \"file_type\": \"1\", \"applicant\": 1001,"
            + " \"exp_param\": \"ticket_pool|961640097369875456|export_head\", \"invoice_detail\": [{\"serial_no\": \"502\", \"deal_result\": \"0\"}]},"
            + "{\"id\": 8002, \"appid\": \"rim\", \"filename\": \"已处理\", \"handlestate\": \"1\", \"file_type\": \"1\", \"applicant\": 1001,"
            + " \"exp_param\": \"ticket_pool|961640097369875456|export_head\", \"invoice_detail\": [{\"serial_no\": \"502\", \"deal_result\": \"10\"}]}]},"
            + "\"run\": {\"task\": \"kd.imc.rim.schedule.downloadcenter.DownloadCenterJob\"}}");
        Host.run(script, Paths.get("."));

        DynamicObject done = Store.find("bdm_download_center", 8001L);
        assertEquals("2", done.getString("handlestate"));
        String url = done.getDynamicObjectCollection("file_detail").get(0).getString("detail_url");
        List<String> entries = new ArrayList<>();
        // getFileContent returns a pair whose right side is the file bytes. The zip is walked with
        // getNextEntry until it returns null, and try-with-resources closes the stream.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(FileUtils.getFileContent(url).getRight()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertEquals("[1.xlsx]", entries.toString());
        assertEquals("3", Store.find("bdm_download_center", 8002L).getString("handlestate"));
    }
}
