/*
 * Validates the invoices selected in a list and then either applies or cancels transport deduction
 * on them, depending on the type given at construction. operate() checks every selected invoice,
 * and any problem stops the whole action. If all pass, it caches the distinct serial numbers in
 * the page cache. It then opens a modal tax-period form for "deduction_tax", or asks a yes/no
 * question for any other type. closedCallBack or confirmCallBack later calls deductInvoice, which
 * reads the cached serials back, submits them to DeductInvoiceOperateService and refreshes the
 * list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 抵扣/撤销
 */
public class DeductTaxOperateService extends InvoiceOperateService {

    /**
     * The type picks the branch in operate() and is also used as the callback id that
     * closedCallBack and confirmCallBack match against.
     */
    public DeductTaxOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        // Assumes the plugin is a list plugin whose view is an IListView.
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification("请先选择发票", 2000);
            return;
        }
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query(
                "rim_invoice", "id,serial_no,authenticate_flag,transport_deduction,invoice_code,invoice_no,deduction_flag",
                new QFilter[] { filte });
        StringBuilder serialNos = new StringBuilder();
		Map<String, String> invoiceMap = new HashMap<>(invoiceCollection.size());
		StringBuilder message = new StringBuilder();
		// All invoices are checked before anything is shown, so the user sees every rejected
		// invoice in a single message; one invoice can add two lines.
		for (DynamicObject object : invoiceCollection) {
            String transport_deduction = object.getString("transport_deduction");
            String deductionFlag = object.getString("deduction_flag");
            if (!"1".equals(deductionFlag)) {
                message.append(getFormat(object,
                        "发票：%s 不可抵扣，请选择“可抵扣”的发票。", "DeductOperateService_1"));
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // Which transport_deduction value is rejected depends on the direction: deducting
            // rejects "1" and undoing rejects "0"; any other value passes both checks.
            if("deduction_tax".equals(type) && "1".equals(transport_deduction)) {
				message.append(getFormat(object, "发票：%s  已抵扣，请选择“未抵扣”状态的发票。", "DeductTaxOperateService_1"));
                message.append(ViewUtil.LINE_SEPARATOR);
            }
			if("undeduction_tax".equals(type) && "0".equals(transport_deduction)) {
				message.append(getFormat(object, "发票：%s 未抵扣，请选择“已抵扣”状态的发票。", "DeductTaxOperateService_1"));
				message.append(ViewUtil.LINE_SEPARATOR);
			}
			String serial_no = object.getString("serial_no");
			// The map serves as a set, so serials A, B, A give "A,B,"; each serial is followed by
			// a comma.
			if (!invoiceMap.containsKey(serial_no)) {
				serialNos.append(serial_no).append(',');
				invoiceMap.put(serial_no, serial_no);
			}
        }
        // Any collected message cancels the operation before the serials are cached or any form
        // opens.
        if (StringUtils.isNotBlank(message.toString())) {
            ViewUtil.showMessage(plugin, message.toString());
            return;
        }
		// This cached string is the only state handed to deductInvoice across the form or confirm
		// round trip.
		plugin.getPageCache().put("select_taxperiod_serials", serialNos.toString());
        if("deduction_tax".equals(type)){
			FormShowParameter showParameter = new FormShowParameter();
			Map<String, Object> customParams = new HashMap<>(8);
			showParameter.setCustomParams(customParams);
			showParameter.setFormId("rim_select_tax_period");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The action id is set to type so closedCallBack can recognise "deduction_tax".
			CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
			showParameter.setCloseCallBack(closeCallBack);
			plugin.getView().showForm(showParameter);
        }else {
			// The listener id is type, which confirmCallBack accepts only when it equals
			// "undeduction_tax" and the answer is Yes.
			plugin.getView().showConfirm("确定撤销抵扣吗?", "", MessageBoxOptions.YesNo, ConfirmTypes.Delete,
					new ConfirmCallBackListener(this.type), null);
        }
    }

    /**
     * Loads the localized template by key from the imc-rim-formplugin resources and fills its
     * single %s with the combined invoice code and number.
     */
    private String getFormat(DynamicObject object, String template, String key) {
        String format = ResManager.loadKDString(template, key, "imc-rim-formplugin", new Object[0]);
        return String.format(format, CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"),object.getString("invoice_no")));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The tax-period form returns a Date; a null return leaves the invoices untouched.
        if("deduction_tax".equals(closedCallBackEvent.getActionId())){
            //属期里传来的属期数据
			Date taxPeriod = (Date) closedCallBackEvent.getReturnData();
            if (taxPeriod != null) {
                deductInvoice("1", taxPeriod);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("undeduction_tax".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			// Undoing passes "0" with the current date as the period.
			deductInvoice("0", new Date());
        }
    }

    private void deductInvoice(String transportDeduction, Date taxPeriod) {
		String serials = plugin.getPageCache().get("select_taxperiod_serials");
		// Drops the trailing comma before splitting, so "A,B," becomes ["A","B"].
		String[] serialnos = serials.substring(0, serials.length() - 1).split(",");
		List<String> serialNoList = Arrays.asList(serialnos);
        if (CollectionUtils.isNotEmpty(serialNoList)) {
            DeductInvoiceOperateService service = new DeductInvoiceOperateService();
            // The mode is "6" when deducting and "-6" when undoing.
            String deductibleMode = "-6";
            if ("1".equals(transportDeduction)) {
                deductibleMode = "6";
            }
            service.transportDeductBySerialNo(serialNoList, transportDeduction, taxPeriod, deductibleMode, "1");
			BillList billlist = (BillList) this.plugin.getControl("billlistap");
            // Clearing the selection before the refresh keeps the processed rows from staying
            // selected.
            billlist.clearSelection();
            billlist.refresh();
            plugin.getView().showSuccessNotification("操作成功");
        }
    }
}
