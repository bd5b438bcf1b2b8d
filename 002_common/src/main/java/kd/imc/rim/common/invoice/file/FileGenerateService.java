/*
 * Queues invoice file download work as rows in rim_invoice_file_aws and drains that queue on a
 * background worker. Both public entry points save a row with status "0" and deal_times 0, then
 * start worker "0". Each worker is identified by a number and runs at most once at a time, guarded
 * by ThreadPools.executeOnce and a distributed lock. The worker repeatedly reads pending rows
 * oldest first and runs an AwsFileDownTask for each one inline. Rows with down_type "gen" are left
 * to worker "0" only.
 */
package kd.imc.rim.common.invoice.file;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.recognitionnew.task.AwsFileDownTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生成aws文件服务
 */
public class FileGenerateService {
    private static final Log logger = LogFactory.getLog(FileGenerateService.class);
    /**
     * Generated once when the class loads and appended to each lock key. Separately loaded copies
     * of this class therefore use different lock keys.
     */
    private static final String lockId = UUID.randomUUIDZero();

    /**
     * 同步创建，异步下载全部文件ofd、si等
     */
    public static void asyncCreateAndSaveFile(String serialNo, JSONObject invoiceObject) {
        insertCreateFile(serialNo,invoiceObject);
        startDownAwsFile();
    }

    /**
     * 仅存储文件信息，异步下载ofd、si文件
     */
    public static void asyncSaveFile(String serialNo, JSONObject invoiceObject) {
        insertAwsFile(serialNo,invoiceObject);
        startDownAwsFile();
    }

    /**
     * Inserts only when no row with this id exists. A repeated serialNo leaves the existing row,
     * its status and its deal_times unchanged. attachment_name holds the invoice type, and
     * down_type "gen" marks the row for worker "0".
     */
    private static void insertCreateFile(String serialNo, JSONObject invoiceObject) {
        QFilter filter = new QFilter("id","=",serialNo);
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice_file_aws", "id", new QFilter[]{filter});
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
            obj.set("id",serialNo);
            obj.set("serial_no",serialNo);
            obj.set("deal_times", 0);
            obj.set("update_time",new Date());
            obj.set("status","0");
            obj.set("create_time", new Date());
            obj.set("attachment_name", invoiceObject.getString("invoiceType"));
            obj.set("down_type", "gen");
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }

    /**
     * Deletes any row with the same id before inserting. A repeated serialNo therefore requeues
     * the file with the counters reset and the URLs replaced.
     */
    private static void insertAwsFile(String serialNo, JSONObject invoiceObject) {
        QFilter filter = new QFilter("id","=",serialNo);
        DeleteServiceHelper.delete("rim_invoice_file_aws",new QFilter[]{filter});
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("id",serialNo);
        obj.set("serial_no",serialNo);
        obj.set("deal_times", 0);
        obj.set("update_time",new Date());
        obj.set("status","0");
        obj.set("create_time", new Date());
        obj.set("ofd_url",invoiceObject.getString("ofdUrl"));
        obj.set("snapshot_url",invoiceObject.getString("snapshotUrl"));
        String kdcloudUrl = invoiceObject.getString("kdcloudUrl");
        // kdcloudUrl takes precedence. downloadUrl is used only when kdcloudUrl is null or empty.
        if (StringUtils.isEmpty(kdcloudUrl)) {
            kdcloudUrl = invoiceObject.getString("downloadUrl");
        }
        obj.set("download_url", kdcloudUrl);
        obj.set("file_type",invoiceObject.getString("fileType"));
        obj.set("rotation_angle",invoiceObject.getString("rotationAngle"));
        obj.set("region",invoiceObject.getString("region"));
        obj.set("pixel", invoiceObject.getString("pixel"));
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Worker "0" is the only one that also handles "gen" rows.
     */
    public static void startDownAwsFile() {
        startDownAwsFile("0");
    }

    public static void startDownAwsFile(String number) {
        // The task name and the lock key both include the number, so workers with different
        // numbers can run side by side.
        ThreadPools.executeOnce("FileGenerate_downAws" + number, () -> {
            try (DLock lock = DLock.create("downAws" + number + lockId);){
                if(lock.tryLock()) {
                    // Counts consecutive empty queries. The loop ends on the second empty query in
                    // a row.
                    int emptyTime = 0;
                    logger.info("下载发票文件开始{}",number);
                    int count = 0;
                    // Caps the worker at 5000 queries of up to 200 rows each. This bounds the run
                    // even if rows stay pending.
                    while(count < 5000) {
                        count++;
                        QFilter filter1 = new QFilter("status","=","0");
                        // A row is picked up only while deal_times is below 2, so after two
                        // counted attempts it is no longer picked up.
                        QFilter filter2 = new QFilter("deal_times","<",2);
                        QFilter filter3 = null;
                        if (!"0".equals(number)) {
                            filter3 = new QFilter("down_type", "!=", "gen");
                        }
                        DynamicObjectCollection pklist = QueryServiceHelper.query("rim_invoice_file_aws",
                                "id,serial_no,down_type", new QFilter[]{filter1, filter2, filter3}, "create_time", 200);
                        if (CollectionUtils.isEmpty(pklist)) {
                            // The first empty result only retries; a non-empty result resets the
                            // counter. For example, empty, rows, empty, empty stops on the fourth
                            // query.
                            if (emptyTime > 0) {
                                break;
                            }
                            emptyTime ++;
                            continue;
                        }
                        emptyTime = 0;
                        for (DynamicObject object : pklist) {
                            // The cache flag is checked before every row. Any non-empty value ends
                            // the worker at once, and the enclosing try still releases the lock.
                            String stopFlag = CacheHelper.get("stop-downAwsFile");
                            if (!StringUtils.isEmpty(stopFlag)) {
                                logger.info("下载发票文件停止{}",number);
                                return;
                            }
                            String down_type = object.getString("down_type");
                            // Non-zero workers skip "gen" rows here as well as through the query
                            // filter.
                            if ("gen".equals(down_type) && !"0".equals(number)) {
                                continue;
                            }
                            AwsFileDownTask task = new AwsFileDownTask(object.get("id"), number);
                            // A failing task is logged and the loop moves on to the next row.
                            try {
                                task.call();
                            } catch (Exception e) {
                                logger.info("下载发票文件失败",e);
                            }
                        }
                    }
                    logger.info("下载发票文件结束{}",number);

                }
                else {
                    // The lock is held elsewhere, so this call only logs and returns.
                    logger.info("下载发票文件运行中{}", number);
                }
            }
        });
    }
}
