/*
 * Runs invoice sign and unsign from a list view. operate checks the permission for its type and
 * loads the selected invoices, or every row the list holds when none is selected. It keeps those
 * with a serial number whose original_state differs from the target state, and sums them per
 * invoice type into a count, a total and a list of serial numbers. The summaries go as JSON to the
 * rim_inv_collect_sign form, opened modally with the type as its close callback id. When that form
 * closes and returns serial numbers, closedCallBack reports success and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票签收/反签收操作
 * 
 *
 */
public class SignOperateService extends InvoiceOperateService {

    /**
     * plugin must be a list plugin, because operate casts it, and its form needs a BillList
     * control named billlistap for the callback; type decides sign versus unsign.
     */
    public SignOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * 签收/反签收
     */
    @Override
    public void operate() {
        if (checkPermission()) {
            JSONArray signArray = new JSONArray();
            JSONObject signJsons = new JSONObject();
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // With nothing selected, the operation falls back to every row the list currently
            // holds.
            if (CollectionUtils.isEmpty(selectCollection)) {
                selectCollection = ((IListView) listPlugin.getView()).getCurrentListAllRowCollection();
            }
            // Target original_state: "1" for sign, and "0" for any other type, which here means
            // unsign.
            String status = OPERATE_TYPE_INVOICE_SIGN.equals(type) ? "1" : "0";
            DynamicObject[] invoices = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType("rim_invoice"));
            // 判断是否能做签收，按发票类型汇总
            for (DynamicObject invoice : invoices) {
                String invoiceType = invoice.getString("invoice_type.id");
                String serialNo = invoice.getString("serial_no");
                // Invoices with no serial number, or already in the target state, are skipped, so
                // signing an already signed invoice adds nothing.
                if (StringUtils.isNotEmpty(serialNo) && !status.equals(invoice.getString("original_state"))) {
                    JSONObject sign = new JSONObject();
                    StringJoiner serialNos = new StringJoiner(",");
                    serialNos.add(serialNo);
                    // Each qualifying invoice starts as a summary of one; if its type already has
                    // a summary, the two are merged.
                    int invoiceCount = 1;
                    BigDecimal invoiceTotalAmount = BigDecimalUtil.transDecimal(invoice.getString("total_amount"))
                            .setScale(2);
                    sign.put("invoiceType", invoiceType);
                    sign.put("invoiceTypeName",
                            InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoice_type.id")).getName());
                    // For example, invoices S1 at 100.00 and S2 at 50.50 of the same type end,
                    // after S2, with count 2, total 150.50 and serialNos "S2,S1". The new number
                    // is joined before the stored list.
                    if (null != signJsons.get(invoiceType)) {
                        // The stored summary replaces the freshly built one; it already holds the
                        // type fields and is updated in place.
                        sign = (JSONObject) signJsons.get(invoiceType);
                        invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount"))
                                .setScale(2);
                        invoiceCount += sign.getInteger("invoiceCount");
                        serialNos.add(sign.getString("serialNos"));
                    }
                    sign.put("invoiceTotalAmount", invoiceTotalAmount);
                    sign.put("invoiceCount", invoiceCount);
                    sign.put("serialNos", serialNos.toString());
                    signJsons.put(invoiceType, sign);
                }
            }
            // Flattens the per-type map into the array the sign form receives, one element per
            // invoice type.
            Iterator<String> iterator = signJsons.keySet().iterator();
            while (iterator.hasNext()) {
                String invoiceType = iterator.next();
                JSONObject signJson = signJsons.getJSONObject(invoiceType);
                signArray.add(signJson);
            }

            // If nothing is left after filtering, no form opens; a tip shows for three seconds
            // instead.
            if (CollectionUtils.isEmpty(signArray)) {
                plugin.getView().showTipNotification("无发票可签收!", 3000);
                return;
            }
            // 传入多条签收信息给签收页面
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("signArray", signArray.toJSONString());
            // status tells the sign form which way to change the invoices.
            customParams.put("status", status);
            // 以模态窗口弹出签收页面
            FormShowParameter showParameter = newPage("rim_inv_collect_sign", customParams, type);
            // 不等于签收按钮的话就是反签收按钮
            if (!OPERATE_TYPE_INVOICE_SIGN.equals(this.type)) {
                showParameter.setCaption("发票反签收");
            }
            plugin.getView().showForm(showParameter);
        }
    }

    /**
     * Builds modal show parameters. A close callback is registered only for a non-empty
     * callBackId, so only then does the plugin hear when the form closes.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    /**
     * 签收/反签收回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Only a returned map carrying serialNos counts as completed; closing the form without it
        // leaves the list untouched.
        if (null != callBackData && null != callBackData.get("serialNos")) {
            if (OPERATE_TYPE_INVOICE_SIGN.equals(this.type)) {
                plugin.getView().showSuccessNotification("签收成功", 2000);
            } else {
                plugin.getView().showSuccessNotification("反签收成功", 2000);
            }
            // After the selection is cleared, a following run with no new selection falls back to
            // all rows of the list.
            BillList billlist = (BillList) plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }

}
