/*
 * Records a voucher (entry) for the invoices selected in a list view, in three steps tied together
 * by callbacks. operate() reads the selected invoices and caches two comma-joined serial lists in
 * the page cache. If any invoice has expense_status "65", it checks the existing voucher relations
 * and asks for confirmation before opening the rim_add_vouch modal form. closedCallBack() turns
 * the returned vouch_no and account_date into one rim_vouch row and one rim_vouch_relation row per
 * serial, all inside a single transaction. Before that save, it removes the old relations of the
 * re-entered invoices.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class VouchOperateService extends InvoiceOperateService {

    /**
     * The type string doubles as the callback id for both the confirm dialog and the modal close
     * callback, so it must stay stable between operate() and the callbacks.
     */
    public VouchOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        if (checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // Stops before any query when nothing is selected; the tip is shown for 2000 ms.
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification("请先选择发票", 2000);
                return;
            }
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                    "id,serial_no,expense_status,total_amount,billno", new QFilter[]{filte});
            StringBuilder serialNos = new StringBuilder();
            Set<String> vouchSerialNos = new HashSet<>(8);
            Map<String, String> invoiceMap = new HashMap<>(invoiceCollection.size());
            // Builds the serial lists and a serial-to-billno map that is used later to name
            // invoices in error messages.
            for (DynamicObject object : invoiceCollection) {
                String expense_status = object.getString("expense_status");
                String serial_no = object.getString("serial_no");
                // Only invoices whose expense_status is "65" go into vouchSerialNos; these are the
                // ones whose relations deleteVouch later removes.
                if (!StringUtils.isEmpty(expense_status) && "65".equals(expense_status)) {
                    vouchSerialNos.add(serial_no);
                }
                // Skips repeated serial numbers, so each serial appears once in serialNos even if
                // several selected rows share it.
                if (!invoiceMap.containsKey(serial_no)) {
                    serialNos.append(serial_no).append(',');
                    invoiceMap.put(serial_no, object.getString("billno"));
                }
            }
            // State must go through the page cache because closedCallBack runs in a later request;
            // add_vouch_serials keeps a trailing comma, e.g. serials A and B give "A,B,", while
            // is_vouch_serials has none, e.g. "A".
            plugin.getPageCache().put("add_vouch_serials", serialNos.toString());
            plugin.getPageCache().put("is_vouch_serials", String.join(",", vouchSerialNos));
            if (!CollectionUtils.isEmpty(vouchSerialNos)) {
                VoucherService voucherService = new VoucherService();
                DynamicObjectCollection collection = voucherService.queryVouchRelationBySerialNos(
                        JSONArray.parseArray(JSON.toJSONString(vouchSerialNos)));
                StringBuilder message = new StringBuilder();
                if (!CollectionUtils.isEmpty(collection)) {
                    for (DynamicObject dynamicObject : collection) {
                        String resource = dynamicObject.getString("resource");
                        // Relations whose resource is not "1" block the whole operation;
                        // closedCallBack writes resource "1" on every row it creates, so such rows
                        // came from elsewhere.
                        if (!"1".equals(resource)) {
                            message.append(String.format(
                                    ResManager.loadKDString("发票:%s 非全票池手工维护入账信息,不允许修改", "VouchOperateService_1",
                                            "imc-rim-formplugin", new Object[0]),
                                    invoiceMap.get(dynamicObject.getString("billid"))));
                            message.append(ViewUtil.LINE_SEPARATOR);
                        }
                    }
                }
                String messageText = message.toString();
                // When any invoice is blocked, the accumulated message lists every blocked billno,
                // one per line, and the form is not opened.
                if (StringUtils.isNotBlank(messageText)) {
                    ViewUtil.showMessage(plugin, message.toString());
                    return;
                }
                // The listener carries type as its callback id, which confirmCallBack compares
                // before opening the form.
                plugin.getView().showConfirm("存在部分发票已入账，请确认是否修改入账信息?", "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(type), null);
            } else {
                // With no invoice at status "65", no confirmation is needed and the form opens
                // directly.
                openInputVouchInfoView();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes, or a dialog from another operation, leaves the view
        // unchanged.
        if (type.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            openInputVouchInfoView();
        }
    }

    /**
     * Opens rim_add_vouch modally with empty custom parameters; the CloseCallBack tagged with type
     * routes the form's return data to closedCallBack.
     */
    private void openInputVouchInfoView() {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(4);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_add_vouch");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data, as when the modal is closed without returning values, skips all
        // saving.
        Map<String, Object> data = (Map) closedCallBackEvent.getReturnData();
        if (data != null) {
            String serials = plugin.getPageCache().get("add_vouch_serials");
            String isVouchSerialsStr = plugin.getPageCache().get("is_vouch_serials");
            // Stays null when no invoice was at status "65", which makes the deleteVouch step
            // skipped.
            String[] isVouchSerials = null;
            if (StringUtils.isNotEmpty(isVouchSerialsStr)) {
                isVouchSerials = isVouchSerialsStr.split(",");
            }
            String tenantNo = TenantUtils.getTenantNo();
            // Drops the trailing comma added in operate(), e.g. "A,B," becomes ["A","B"].
            String[] serialnos = serials.substring(0, serials.length() - 1).split(",");
            JSONArray serialList = new JSONArray();
            if (!ObjectUtils.isEmpty(serialnos)) {
                List<DynamicObject> relationList = new ArrayList<>(serialnos.length);
                String vouch_no = (String) data.get("vouch_no");
                // One vouchid is generated and shared by the rim_vouch row and every relation row,
                // linking them.
                String vouchid = UUID.randomUUIDZero();
                // The account date is normalised to the first day of its month, e.g. a chosen date
                // of the 15th is stored as the 1st of that month.
                Date accountDate = DateUtils.getFirstDateOfMonth((Date) data.get("account_date"));
                for (String serialNo : serialnos) {
                    DynamicObject relationDynamicObject = BusinessDataServiceHelper.newDynamicObject(
                            "rim_vouch_relation");
                    relationDynamicObject.set("vouch_no", vouch_no);
                    relationDynamicObject.set("vouchid", vouchid);
                    // Each relation stores the serial number as billid, which deleteVouch and
                    // queryVouchRelationBySerialNos match on.
                    relationDynamicObject.set("bill_type", "2");
                    relationDynamicObject.set("account_date", accountDate);
                    relationDynamicObject.set("account_time", new Date());
                    relationDynamicObject.set("billid", serialNo);
                    serialList.add(serialNo);
                    relationDynamicObject.set("resource", "1");
                    relationList.add(relationDynamicObject);
                }
                RequestContext requestContext = RequestContext.get();
                // The voucher header records the creating user, the tenant and the same normalised
                // account date as its relations.
                DynamicObject expenseDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_vouch");
                expenseDynamicObject.set("vouch_no", data.get("vouch_no"));
                expenseDynamicObject.set("vouchid", vouchid);
                expenseDynamicObject.set("vouch_date", new Date());
                expenseDynamicObject.set("account_date", accountDate);
                expenseDynamicObject.set("creater", requestContext.getUserId());
                expenseDynamicObject.set("tenant_no", tenantNo);
                expenseDynamicObject.set("create_time", new Date());
                expenseDynamicObject.set("update_time", new Date());
                expenseDynamicObject.set("resource", "1");
                // 事务保证数据一致性
                try (TXHandle h = TX.required()) {
                    // Deleting old relations, saving the new voucher and relations, updating
                    // invoices and writing the log either all commit or all roll back together.
                    try {
                        // Old relations of re-entered invoices are removed before the new ones are
                        // saved, so each such invoice ends with only the new relation.
                        if (!ObjectUtils.isEmpty(isVouchSerials)) {
                            // 修改手工入账信息，删除原有入账信息
                            deleteVouch(isVouchSerials);
                        }
                        SaveServiceHelper.save(new DynamicObject[]{expenseDynamicObject});
                        SaveServiceHelper.save(relationList.toArray(new DynamicObject[0]));
                        VoucherService voucherService = new VoucherService();
                        voucherService.updateInvoiceMain(serialList);
                        voucherService.saveInvoiceVouchEntry(serialList, relationList);
                        InvoiceLog.insert("voucher", serialList.toJavaList(String.class),
                                (String) data.get("vouch_no"));
                    } catch (Throwable e) {
                        // Any failure, checked or not, marks the transaction for rollback and is
                        // rethrown so the caller still sees it.
                        h.markRollback();
                        throw e;
                    }
                }
                // Clears the selection and refreshes the list only after the transaction has
                // committed, so the rows show their new voucher state.
                BillList billlist = this.plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
            }
        }
    }

    /**
     * Undoes earlier voucher entries for the given serials: it removes their relation rows and
     * resets the matching invoices to status "60" with blank voucher number and account dates.
     */
    private void deleteVouch(String[] isVouchSerials) {
        QFilter serialNoFilter = new QFilter("billid", "in", isVouchSerials);
        DynamicObjectCollection billList = QueryServiceHelper.query("rim_vouch_relation", "id",
                new QFilter[]{serialNoFilter});
        // Relations are looked up by billid first and then deleted by primary key.
        List<Object> pkIds = billList.stream().map(obj -> obj.get("id")).collect(Collectors.toList());
        QFilter deleteFlilter = new QFilter("id", "in", pkIds);
        DeleteServiceHelper.delete("rim_vouch_relation", deleteFlilter.toArray());
        QFilter mainSerialNoFilter = new QFilter("serial_no", "in", isVouchSerials);
        DynamicObject[] mainDynamicObjects = BusinessDataServiceHelper.load("rim_invoice",
                "id,expense_status,account_time,account_date,vouch_no", mainSerialNoFilter.toArray());
        // Every loaded invoice is reset before a single batch save.
        for (DynamicObject mainDynamicObject : mainDynamicObjects) {
            mainDynamicObject.set("expense_status", "60");
            mainDynamicObject.set("vouch_no", "");
            mainDynamicObject.set("account_time", null);
            mainDynamicObject.set("account_date", null);
        }
        SaveServiceHelper.save(mainDynamicObjects);
    }
}
