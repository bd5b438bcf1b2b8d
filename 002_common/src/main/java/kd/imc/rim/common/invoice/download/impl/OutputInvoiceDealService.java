/*
 * Saves one downloaded output invoice record through the remote invoice add service and writes the
 * outcome back to that record. As a Callable, call copies the captured request context into the
 * worker thread, loads the rim_down_input record by id and passes it to dealSingle. dealSingle
 * counts the attempt, locks on the serial number, parses the stored invoice JSON, fills in the
 * amount and calls the service. It then sets sync_status, saves the record and reports the status
 * through updateDownAccount.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 销项发票保存处理
 */
public class OutputInvoiceDealService extends InvoiceDealService implements Callable<Boolean> {

    private static final Log LOGGER = LogFactory.getLog(OutputInvoiceDealService.class);

    /**
     * Captured at construction so that call can run on another thread under the submitting
     * request's context.
     */
    private RequestContext rc;

    //单据实体ID
    private Object id;

    public OutputInvoiceDealService(RequestContext rc, Object id) {
        this.rc = rc;
        this.id = id;
    }

    @Override
    public void dealSingle(RequestContext requestContext, DynamicObject data) {
        // The attempt count rises before locking, but if the lock is busy nothing is saved, so
        // that attempt is not persisted.
        Integer handleNum = data.getInt("handle_num");
        handleNum = handleNum + 1;
        data.set("handle_num", handleNum);
        String serialNo = data.getString("serial_no");
        // Locking per serial number stops two workers from saving the same invoice, and tryLock
        // skips the record if it is already held.
        String key = "rim.dealoutputinvoice-" + serialNo;
        try (DLock lock = DLock.create(key, "处理进项发票")){
            if (lock.tryLock()) {
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(data.get("org"));
                if (orgId == 0L) {
                    orgId = requestContext.getOrgId();
                }
                String invoiceJsonStr = data.getString("invoice_json_tag");
                JSONObject invoiceJson = JSONObject.parseObject(invoiceJsonStr);
                // A zero org on the record falls back to the request context's org before the id
                // is written into the invoice JSON.
                invoiceJson.put("orgid", orgId);
                // 金额字段兼容
                invoiceJson.put("invoiceAmount", CommonUtils.getJsonValue(invoiceJson, String.class,
                    new String[] {"amount", "invoiceMoney", "invoiceAmount"}));

                JSONObject rusultJson = saveOutputInvoice(invoiceJson);
                LOGGER.info("保存销项结果：{},{}", serialNo, rusultJson);
                // Only errorCode "0000" from the service marks the record synced with "1".
                if (rusultJson != null && "0000".equals(rusultJson.getString("errorCode"))) {
                    data.set("sync_status", "1");
                }

                // After more than three attempts without success the status becomes "0". A stored
                // count of 3 becomes 4 and gets "0", while 2 becomes 3 and is left for retry.
                if (!"1".equals(data.getString("sync_status")) && handleNum > 3) {
                    data.set("sync_status", "0");
                }
                data.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[] {data});
                updateDownAccount(data.getString("sync_status"), serialNo, serialNo, "2");
            }
        } catch (Throwable e) {
            // Any throwable gets the same retry cap and the record is still saved, so the
            // incremented count persists.
            if (!"1".equals(data.getString("sync_status")) && handleNum > 3) {
                data.set("sync_status", "0");
            }
            data.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {data});
            LOGGER.error("InputInvoiceDownDealTask-error:" + serialNo, e);
        }
    }

    /**
     * 调用发票保存服务
     *
     * @param param 发票json
     * @return 返回信息
     */
    private JSONObject saveOutputInvoice(JSONObject param) {
        Object result =
            DispatchServiceHelper.invokeBizService("imc", "sim", "InvoiceAddServiceImpl", "addInvoice",
                new Object[] {param});
        // A blank service result returns null, which dealSingle treats as not synced.
        if (StringUtils.isBlank(result)) {
            return null;
        }
        return JSONObject.parseObject((String)result);
    }

    /*
     * 复制请求上下文后加载单据并处理
     */
    @Override
    public Boolean call() throws Exception {
        // The context is set before loading because the load, the lock and the saves in dealSingle
        // all run on this worker thread.
        RequestContext.copyAndSet(rc);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_input");
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
        dealSingle(rc, data);
        return Boolean.TRUE;
    }
}
