/*
 * Background job that, under one cluster-wide DLock, loads up to 1000 rim_his_sync_log rows still
 * in STATUS_WAITING, ordered by id, and downloads each again through InvoiceHisDataSyncService.
 * For each row it resolves the account with getConfig, downloads with data_date as both the start
 * and the end of the range, and applies the result with setLogObject. Rows without an enabled
 * config are marked failed with 配置错误. When the lock is already held, the run does nothing.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 处理线程，需要有DLOCK的保护，防止多服务器并发处理
 */
public class InvoiceHisDataSyncThread extends Thread {
    
    private RequestContext rc;
    
    public InvoiceHisDataSyncThread(RequestContext rc) {
        this.rc = rc;
    }
    
    @Override
    public void run() {
        // Must come before any query, because the pool thread lacks the caller's context and
        // getData reads the tenant id from RequestContext.get().
        RequestContext.copyAndSet(rc);
        DLock lock = DLock.create("InvoiceHisDataSyncThread", "InvoiceHisDataSyncThread");
        if (lock.tryLock()) {
            try {
                QFilter filter = new QFilter("status", QCP.equals, InvoiceHisDataSyncService.STATUS_WAITING);
                List<Object> collection =
                        QueryServiceHelper.queryPrimaryKeys("rim_his_sync_log",
                                new QFilter[] {filter, filter}, "id", 1000);
                
                if (!CollectionUtils.isEmpty(collection)) {
                    MainEntityType mainEntityType =
                            EntityMetadataCache.getDataEntityType("rim_his_sync_log");
                    DynamicObject[] logList = BusinessDataServiceHelper.load(collection.toArray(),  mainEntityType);
                    
                    for (DynamicObject logObj : logList) {
                        String dataDateString = logObj.getString("data_date");
                      
                        Long orgId =  DynamicObjectUtil.getDynamicObjectLongValue(logObj.get("org"));
                        String clientId = logObj.getString("clientid");
                     
                        // 获取clientid信息
                        Map<String, Object> config = InvoiceHisDataSyncService.getConfig(orgId, clientId);
                        if (config != null) {
                            JSONObject getDataResult = InvoiceHisDataSyncService.getData(orgId, clientId, 
                                    (String)config.get("client_secret"), dataDateString, dataDateString);
                            InvoiceHisDataSyncService.setLogObject(getDataResult, logObj);
                        } else {
                            logObj.set("status", InvoiceHisDataSyncService.STATUS_FAIL);
                            logObj.set("msg", "配置错误");
                        }
                    }
                    // All rows are saved in one call after the loop, so no status change is stored
                    // until every row has been processed.
                    SaveServiceHelper.save(logList);
                }
            } finally {
                lock.unlock();
            }
        }
    }

}
