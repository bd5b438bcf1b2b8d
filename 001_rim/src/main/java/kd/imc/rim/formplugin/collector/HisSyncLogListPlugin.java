/*
 * Drives the list of history sync log records: it hides the add button with a tip when sync is
 * disabled, and runs a permission check for each handled toolbar item. retry reloads the selected
 * rim_his_sync_log rows, resets failed ones, saves them and starts the sync service; addnew opens
 * the rim_his_sync form modally and refreshes the list when it closes. delete and stop only run
 * their permission check here.
 */
package kd.imc.rim.formplugin.collector;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.utils.PermissionUtils;

public class HisSyncLogListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        if (!InvoiceHisDataSyncService.needSync()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"addnew"});
            this.getView().showTipNotification("当前系统未开启同步数据，请联系管理员确认！");
        }
    }

    @Override
    public void registerListener(EventObject e) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("retry".equals(evt.getItemKey())) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_FAIL_RETRY, "retry");
            ListSelectedRowCollection selectCollection = this.getSelectedRows();
            Object[] pks = selectCollection.getBillListSelectedRowCollection().getPrimaryKeyValues();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_his_sync_log");
            // Rows are reloaded from the entity by primary key, so the stored status decides what
            // is reset, not the values shown in the list.
            DynamicObject[] logList = BusinessDataServiceHelper.load(pks, mainEntityType);
            int count = 0;

            // Failed rows (status 0) are deduplicated on clientid concatenated with data_date:
            // only the first in load order is reset to status 2 with counters, times, page and
            // message cleared.
            Set<String> set = new HashSet<>(8);
            for (DynamicObject log : logList) {
                String status = log.getString("status");
                String clientid = log.getString("clientid");
                String dataDate = log.getString("data_date");

                if ("0".equals(status)) {
                    // 同一clientid同一个数据日期，只重置第一条记录去重试
                    if (set.add(clientid + dataDate)) {
                        log.set("status", "2");
                        log.set("deal_times", 0);
                        log.set("start_time", null);
                        log.set("end_time", null);
                        log.set("page_no", 0);
                        log.set("msg", "");
                    }
                    // count includes duplicates that were not reset; with three failed rows
                    // sharing a client and date, count is 3 but only one row changes.
                    count++;
                }
            }
            // When no selected row is failed, nothing is saved and sync is not started; otherwise
            // every loaded log is saved, changed or not, before start, so the service begins after
            // the reset rows are stored.
            if (count > 0) {
                SaveServiceHelper.save(logList);
                InvoiceHisDataSyncService.start();
                BillList billlist = this.getControl("billlistap");
                billlist.refresh();
            }
        } else if ("addnew".equals(evt.getItemKey())) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_MANUAL_SYNC, "addnew");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_his_sync");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback's action id matches the form id, which closedCallBack checks before
            // refreshing.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_his_sync");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if ("delete".equals(evt.getItemKey())) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DELETE, "delete");
        } else if ("stop".equals(evt.getItemKey())) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SYNC_STOP, "stop");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("rim_his_sync".equals(actionId)) {
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        }
    }
}
