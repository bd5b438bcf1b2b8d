/*
 * Loads stored download records by id from "rim_down_input" and passes each, one at a time, to the
 * per-record handler that a subclass supplies. deal is the entry point: it loads the whole id list
 * in one batch call and then loops over the results. updateDownAccount is a separate helper that
 * marks matching "rim_down_account" ledger rows as processed and records an external serial number
 * on them.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 基础下载数据处理类
 */
public abstract class InvoiceDealService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDealService.class);

    public InvoiceDealService() {
    }

    /**
     * 处理接口
     *
     * @param requestContext 上下文
     * @param idList         数据Id
     */
    public void deal(RequestContext requestContext, List<Object> idList) {
        // An empty id list loads nothing and only writes an info log.
        if (!CollectionUtils.isEmpty(idList)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_input");
            // All ids are loaded in one batch call against the "rim_down_input" metadata, so the
            // whole list is read before any record is handled.
            DynamicObject[] datalist = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
            for (DynamicObject data : datalist) {
                // An exception thrown by dealSingle ends the loop, so records after the failing
                // one are not handled in this call.
                dealSingle(requestContext, data);
            }
        } else {
            LOGGER.info("InputInvoiceDownDealTask-没有需要处理的数据");
        }
    }

    /**
     * 处理接口
     *
     * @param requestContext 上下文
     * @param data           数据字段
     */
    public abstract void dealSingle(RequestContext requestContext, DynamicObject data);

    /**
     * @param syncStatus  进销项下载数据处理状态
     * @param serialNo    发票唯一标识
     * @param fpySerialNo 外部流水号
     * @param dataType    数据类型
     */
    public void updateDownAccount(String syncStatus, String serialNo, String fpySerialNo, String dataType) {
        // Only a sync status of "1" triggers an update; any other value returns without touching
        // the ledger.
        if ("1".equals(syncStatus)) {
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            QFilter dataTypeFilter = new QFilter("data_type_tb", "=", dataType);
            // Only ids are queried first, matched on both serial number and data type; the full
            // objects are then loaded so they can be changed and saved.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_account", "id", new QFilter[]{serialNoFilter, dataTypeFilter});
            if (!CollectionUtils.isEmpty(collection)) {
                Object[] idList = collection.stream().map(s -> s.get("id")).toArray();
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList,EntityMetadataCache.getDataEntityType("rim_down_account"));
                for (DynamicObject object : dynamicObjects) {
                    object.set("status", "1");
                    object.set("fpy_serial_no", fpySerialNo);
                    object.set("modifytime", new Date());
                }
                // Every matched row gets status "1", the given external serial number and a fresh
                // modify time, and all of them are saved in one call.
                SaveServiceHelper.save(dynamicObjects);
            }
        }
    }
}
