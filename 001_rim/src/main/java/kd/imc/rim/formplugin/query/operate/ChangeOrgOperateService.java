/*
 * Reassigns the org or tax org of the invoices selected in a list view. operate checks permission,
 * requires a selection and opens the bos_org picker, limited by org function and by the orgs the
 * user may access. closedCallBack takes the picked org and sets it on each selected rim_invoice
 * record. It sets the same org on the records with matching serial numbers in the entity mapped
 * from each invoice's type, then saves everything and writes a log in one transaction. After that
 * it clears and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections.CollectionUtils;

public class ChangeOrgOperateService extends InvoiceOperateService{

    /**
     * type picks the target field: "change_org" writes org, and any other value writes tax_org.
     */
    public ChangeOrgOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }


    @Override
    public void operate() {
        // When checkPermission fails, no picker is opened.
        if (checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification("请先选择发票", 2000);
                return;
            }
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", false);
            // The picker is filtered to function id "10" by default, and to "40" only for
            // "change_taxorg" when TenantUtils.useNewTaxOrg() is true.
            lsp.setCustomParam("orgFuncId", "10");
            if ("change_taxorg".equals(type) && TenantUtils.useNewTaxOrg()) {
                // 新财税组织
                lsp.setCustomParam("orgFuncId", "40");
            }
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", "47150e89000000ac");
            // Without all-org permission on rim_invoice, "range" limits the picker to the
            // permitted orgs; with it, no range is set.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                lsp.setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
            }

            // type is the callback's action id, so the closing picker can be told apart from other
            // forms.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            lsp.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(lsp);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection orgList = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // An empty or null return, such as closing the picker without choosing, changes nothing;
        // only the first returned row is used.
        if(!CollectionUtils.isEmpty(orgList)){
            Long orgId = (Long) orgList.get(0).getPrimaryKeyValue();
            // 更新所属组织
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again because the callback is a separate event; if it is now
            // empty, nothing is updated.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification("请先选择发票", 2000);
                return;
            }
            String userId = RequestContext.get().getUserId();
            // Full records are loaded, not query rows, so they can be modified and saved.
            DynamicObject[] objList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("rim_invoice"));
            // Groups serial numbers by related entity; for example, two invoices mapping to entity
            // A and one to B give {A:[s1,s2], B:[s3]}.
            Map<String, List<String>> typeSerialMap = new HashMap<>(8);
            for (DynamicObject obj : objList) {
                if ("change_org".equals(type)) {
                    obj.set("org", orgId);
                } else {
                    obj.set("tax_org", orgId);
                }
                obj.set("modifytime", new Date());
                obj.set("modifier", userId);
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                List<String> list = typeSerialMap.get(entity);
                if (list == null) {
                    list = new ArrayList<>(8);
                }
                list.add(obj.getString("serial_no"));
                typeSerialMap.put(entity, list);
            }
            // 更新关联单据
            try (TXHandle h = TX.required()) {
                // Both saves and the log insert share one transaction; any Throwable marks it for
                // rollback and is rethrown, so the related records and the invoices commit
                // together or not at all.
                try {
                    List<String> serialList = new ArrayList<>(selectCollection.size());
                    for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
                        QFilter filter = new QFilter("serial_no", "in", entry.getValue());
                        // At most as many keys as serials are fetched, so extra records sharing a
                        // serial number in that entity are not updated.
                        List<Object> list = QueryServiceHelper.queryPrimaryKeys(entry.getKey(), new QFilter[]{filter}, null, entry.getValue().size());
                        DynamicObject[] invoiceList = BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType(entry.getKey()));
                        for (DynamicObject obj : invoiceList) {
                            if ("change_org".equals(type)) {
                                obj.set("org", orgId);
                            } else {
                                obj.set("tax_org", orgId);
                            }
                            obj.set("modifytime", new Date());
                            obj.set("modifier", userId);
                        }
                        // serialList ends up holding the serials of every selected invoice across
                        // all groups, for the log.
                        serialList.addAll(entry.getValue());
                        // 保存关联单据
                        SaveServiceHelper.save(invoiceList);
                    }
                    // 新增操作日志
                    if ("change_org".equals(type)) {
                        // The log action name depends on type: "changeorg" for org, "changtaxorg"
                        // otherwise.
                        InvoiceLog.insert("changeorg", serialList, "");
                    } else {
                        // 新增日志
                        InvoiceLog.insert("changtaxorg", serialList, "");
                    }
                    // 保存所属组织
                    SaveServiceHelper.save(objList);
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
            // Runs only after a successful commit; an exception skips the refresh.
            BillList billlist = plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
