/*
 * Backs a list of rim_invoice_uncheck records with three toolbar actions: edit, check and delete.
 * Edit, and a click on a row's hyperlink, both build the invoice as JSON and open the modal
 * rim_inv_collect_edit form; when that form closes, closedCallBack reports its check status and
 * refreshes the list. Check loads the selected records and submits one UnCheckListCheckTask each
 * to a shared static pool, then blocks until every result is in. Delete first asks for
 * confirmation; only a Yes in confirmCallBack runs delete(), which removes or marks the uncheck
 * records and marks the matching rim_invoice rows in one transaction. setFilter then hides rows
 * marked "3".
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.check.UnCheckListCheckTask;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

public class InvoiceUncheckListPlugin extends LicenseListPlugin {
    private static Log logger = LogFactory.getLog(InvoiceUncheckListPlugin.class);

    /**
     * Static, so every instance of this plugin submits to the same pool, which is created with a
     * size of six.
     */
    private static ThreadPool checkThreadPool = ThreadPools.newFixedThreadPool("Invoice_check_thread", 6);

    private static final String BTN_EDIT = "btn_edit";

    private static final String BTN_CHECK = "btn_check";

    private static final String BTN_DELETE = "btn_del";

    private static final String BTN_EXIT = "baritemap3";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the toolbar item keyed by BTN_EXIT when the list's data is created.
        ViewUtil.hideToolbar(this, BTN_EXIT);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTN_EDIT.equals(key)) {
            ListSelectedRowCollection selectCollection = this.getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.getView().showTipNotification("请先选择需要编辑的发票", 2000);
                return;
            }
            // When several rows are selected, only the first primary key is opened for editing.
            openEditInvoicePage(selectCollection.getPrimaryKeyValues()[0]);
        } else if (BTN_CHECK.equals(key)) {
            // The permission check runs before the selection is looked at, so it applies even when
            // nothing is selected.
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BATCH_CHECK, BTN_CHECK);
            ListSelectedRowCollection selectCollection = this.getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.getView().showTipNotification("请先选择需要查验的发票", 2000);
                return;
            }
            // Loads the full records for the selected keys, because each check task receives a
            // whole DynamicObject rather than a key.
            DynamicObject[] objects = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
            List<Future<JSONObject>> futureList = new ArrayList<>(objects.length);
            for (DynamicObject obj : objects) {
                // The caller's RequestContext is passed into each task explicitly, because the
                // task runs on a pool thread rather than on this request's thread.
                UnCheckListCheckTask task = new UnCheckListCheckTask(RequestContext.get(), obj);
                Future<JSONObject> future = checkThreadPool.submit(task);
                futureList.add(future);
            }
            int total = objects.length;
            int success = 0;
            // Each get() blocks in submission order, so the click returns only after the slowest
            // check finishes. A task that throws is not counted as a success, and the loop moves
            // on to the next future.
            for (Future<JSONObject> future : futureList) {
                try {
                    JSONObject obj = future.get();
                    logger.info("查验结果:" + obj);
                    if (ResultContant.isSuccess(obj)) {
                        success++;
                    }
                } catch (Exception e) {
                }
            }
            // Success is shown only when every record passed. For example, with 5 selected and 5
            // passing, a success notice appears; with 4 passing, a tip reads "选择5个发票，查验成功4". The
            // success > 0 guard sends an empty load, where 0 == 0, to the tip branch. Both notices
            // stay up for 15000 ms.
            if (success > 0 && success == total) {
                this.getView().showSuccessNotification("选择" + total + "个发票，查验成功" + success, 15000);
            } else {
                this.getView().showTipNotification("选择" + total + "个发票，查验成功" + success, 15000);
            }
            // Refreshes the list so that check statuses updated by the tasks become visible.
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        } else if (BTN_DELETE.equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DELETE, BTN_DELETE);
            ListSelectedRowCollection selectCollection = this.getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.getView().showTipNotification("请先选择需要查验的发票", 2000);
                return;
            }
            // Only opens the confirmation, with BTN_DELETE as its callback id. The deletion itself
            // happens in confirmCallBack after the user answers.
            this.getView().showConfirm(String.format("删除选中的%s条记录后将无法恢复，\n确定要删除该记录吗？", selectCollection.size()),
                "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                new ConfirmCallBackListener(BTN_DELETE), null);

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the delete confirmation answered with Yes leads on to delete(); every other
        // callback stops after the super call.
        if (BTN_DELETE.equals(callBackId)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            delete();
        }
    }

    /**
     * 删除验证明细
     */
    private void delete() {
        // Reads the selection again at confirmation time, so it acts on whatever rows are selected
        // when the user answers.
        ListSelectedRowCollection selectCollection = this.getSelectedRows();
        Object[] pKs = selectCollection.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", pKs);
        DynamicObject[] uncheckObjects = BusinessDataServiceHelper.load("rim_invoice_uncheck",
            "id,serial_no,expense_status,delete,update_time", new QFilter[] {idFilter});
        List<String> serialNos = new ArrayList<>(8);
        List<Object> deleteIds = new ArrayList<>(8);
        List<DynamicObject> updateUncheckObjects = new ArrayList<>(8);
        // Splits the records by expense status. Records that ExpenseConstant.isUsed accepts are
        // kept, with delete set to "3" and a fresh update_time; all others are queued for physical
        // deletion by id. Serial numbers are collected from every record in both groups.
        for (DynamicObject uncheckObject : uncheckObjects) {
            serialNos.add(uncheckObject.getString("serial_no"));
            String expenseStatus = uncheckObject.getString("expense_status");
            if (ExpenseConstant.isUsed(expenseStatus)) {
                uncheckObject.set("delete", "3");
                uncheckObject.set("update_time", new Date());
                updateUncheckObjects.add(uncheckObject);
            } else {
                deleteIds.add(uncheckObject.get("id"));
            }
        }
        // Matches the main rim_invoice rows by serial number for every selected record, whichever
        // group that record fell into.
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos.toArray());
        DynamicObject[] mainObjects = BusinessDataServiceHelper.load("rim_invoice",
            "id,serial_no,expense_status,delete,modifytime,check_status", new QFilter[] {serialNoFilter});
        List<DynamicObject> updateMainObjects = new ArrayList<>(8);
        if (!ObjectUtils.isEmpty(mainObjects)) {
            for (DynamicObject mainObject : mainObjects) {
                String checkStatus = mainObject.getString("check_status");
                // Main rows whose check_status is "1" are left unchanged; every other match gets
                // delete "3" and a new modifytime. For example, two matches with statuses "1" and
                // "0" give one update.
                if (!"1".equals(checkStatus)) {
                    mainObject.set("delete", "3");
                    mainObject.set("modifytime", new Date());
                    updateMainObjects.add(mainObject);
                }
            }
        }
        // The delete and both saves share one required transaction. Any Throwable marks it for
        // rollback and is rethrown, so the three writes are not persisted one without another, and
        // the notice below is skipped.
        try (TXHandle h = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(deleteIds)) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"),
                        deleteIds.toArray());
                }
                if (CollectionUtils.isNotEmpty(updateUncheckObjects)) {
                    SaveServiceHelper.save(
                        updateUncheckObjects.toArray(new DynamicObject[updateUncheckObjects.size()]));
                }
                if (CollectionUtils.isNotEmpty(updateMainObjects)) {
                    SaveServiceHelper
                        .save(updateMainObjects.toArray(new DynamicObject[updateMainObjects.size()]));
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        BillList billlist = this.getControl("billlistap");
        // Clears the selection so that keys of removed rows are not left selected after the
        // refresh.
        billlist.clearSelection();
        billlist.refresh();
        this.getView().showSuccessNotification("删除成功");
    }

    /**
     * 过滤了删除的查验明细
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Appends to the list's existing filters; this is what hides rows that delete() marked
        // with "3".
        qFilters.add(new QFilter("delete", "!=", "3"));

        String showNotCheckConfig = RimConfigUtils.getConfig("show_notcheck");
        // Only when the show_notcheck config is exactly "0" are rows with check_status "3" hidden
        // as well.
        if ("0".equals(showNotCheckConfig)) {
            qFilters.add(new QFilter("check_status", "!=", "3"));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles only the edit form opened with action id BTN_EDIT; that form returns the edited
        // invoice under the key "invoice".
        if (BTN_EDIT.equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != callBackData) {
                JSONObject invoice = (JSONObject) callBackData.get("invoice");
                // A checkStatus of "1" counts as a successful check; any other value shows the
                // failure tip.
                if ("1".equals(invoice.getString("checkStatus"))) {
                    this.getView().showSuccessNotification("查验成功");
                } else {
                    this.getView().showTipNotification("查验失败");
                }
                BillList billlist = this.getControl("billlistap");
                billlist.refresh();
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the list's default hyperlink handling so the click opens the same edit page as
        // the toolbar.
        args.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        openEditInvoicePage(currentRow.getPrimaryKeyValue());
    }

    private void openEditInvoicePage(Object primaryKey) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKey, "rim_invoice_uncheck");
        // Collects the main invoice and its file record for this uncheck row through VerifyUtil.
        // When no file comes back, the file is looked up by tenant_no and serial_no, and its
        // fields are merged into the main map.
        Map<String, DynamicObject> map = VerifyUtil.getUncheckDetail(dynamicObject);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(map.get("main"));
        DynamicObject file = map.get("file");
        if (file == null) {
            file = InvoiceQueryService.queryInvoiceFile(dynamicObject.getString("tenant_no"),
                dynamicObject.getString("serial_no"));
        }
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(file);
        InvoiceConvertService.putAll(mainMap, fileMap);

        // invoice_type may come back as a referenced object, whose id is read, or as a plain value
        // read as a Long.
        Object typeObject = dynamicObject.get("invoice_type");
        Long invoiceType = null;
        if (typeObject instanceof DynamicObject) {
            invoiceType = ((DynamicObject) typeObject).getLong("id");
        }else {
            invoiceType = dynamicObject.getLong("invoice_type");
        }
        Object invoiceCodeObj = mainMap.get("invoice_code");
        Object invoiceNoObj = mainMap.get("invoice_no");
        String invoiceCodeStr = null;
        String invoicenoStr = null;
        // Code and number are kept only when both are present; otherwise both stay null for the
        // type detection below.
        if (invoiceCodeObj != null && invoiceNoObj != null) {
            invoiceCodeStr = String.valueOf(invoiceCodeObj);
            invoicenoStr = String.valueOf(invoiceNoObj);
        }
        // With no stored type, the type is derived from the invoice code and number and mapped
        // through InputInvoiceTypeEnum.
        if (ObjectUtils.isEmpty(invoiceType)) {
                String awsType = InvoiceConvertUtils.checkInvoiceType(invoiceCodeStr, invoicenoStr);
                invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        }

        // The converter is chosen by invoice type, so the detected type decides the shape of the
        // JSON the edit form receives.
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        JSONObject result = convertService.convert(mainMap);
        // Copies the uncheck record's own fields onto the converted invoice under camelCase keys.
        result.put("resource", dynamicObject.getString("resource"));
        result.put("collect_type", dynamicObject.getString("collect_type"));
        result.put("authenticateFlag", dynamicObject.get("authenticate_flag"));
        result.put("authenticateTime", dynamicObject.get("authenticate_time"));
        result.put("selectTime", dynamicObject.get("select_time"));
        result.put("taxPeriod", dynamicObject.get("tax_period"));
        result.put("deductionPurpose", dynamicObject.get("deduction_purpose"));
        result.put("effectiveTaxAmount", dynamicObject.get("effective_tax_amount"));
        result.put("manageStatus", dynamicObject.get("manage_status"));
        result.put("fileName", dynamicObject.get("file_name"));
        result.put("pageNo", dynamicObject.get("page_no"));

        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoiceId", primaryKey);
        customParams.put("invoice", result);
        // editAllow is always TRUE here. Registering BTN_EDIT as the close callback is what routes
        // the form's return data to closedCallBack.
        customParams.put("editAllow", Boolean.TRUE);

        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter.setCaption("发票编辑查验");
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_EDIT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

}
