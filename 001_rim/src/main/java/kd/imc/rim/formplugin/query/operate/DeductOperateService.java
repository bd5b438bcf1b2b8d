/*
 * Checks the invoices selected in a list before a deduction select or unselect and passes grouped
 * request data to the "deduct_login" operation. operate queries the selected rim_invoice rows and
 * collects a message for every failed rule; any message stops the operation. For
 * "deduction_select" it then opens the modal rim_deduct_edit form with the invoices in its custom
 * params. For other types it asks for confirmation and shows the count and totals. The edit form's
 * returned JSON (closedCallBack) and a confirmed "deduction_unselect" (confirmCallBack) both reach
 * selectInvoice. selectInvoice groups invoices by buyer tax number and stores them in the page
 * cache under "deduction_cache". Then it runs the login service.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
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
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

public class DeductOperateService extends InvoiceOperateService {

    /**
     * Keys shared by the edit form's custom params and the JSON that selectInvoice reads.
     */
    public static final String OPERATE_TYPE = "operatetype";
    public static final String INVOICES = "invoices";

    /**
     * currentOrgId is kept only to create the deduct_login service in selectInvoice.
     */
    public DeductOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
    }


    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        // Any earlier "selectResult" is dropped from the page cache at the start of each run.
        plugin.getPageCache().remove("selectResult");
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification("请先选择发票", 2000);
            return;
        }
        // The list's own custom params; "querytype" decides the deduction purpose and the confirm
        // wording.
        Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();
        // 查询类型
        Object queryType = parentCustomParams.get("querytype");
        // 从表中查询
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // Fetches the columns needed for the checks and the totals. It also fetches the row maps
        // handed to the edit form.
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no," +
                "invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status," +
                "deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no", new QFilter[]{filte});
        // 计算选中的发票数量和总金额
        int count = invoiceCollection.size();
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        // Collects every failed rule for every invoice, one per line, so the user sees all
        // problems at once.
        StringBuilder message = new StringBuilder();
        JSONArray invoices = new JSONArray();
        for (DynamicObject object : invoiceCollection) {
            String authenticate_flag = object.getString("authenticate_flag");
            String isVoucher = object.getString("isvoucher");
            String invoiceCode = object.getString("invoice_code");
            String invoiceNo = object.getString("invoice_no");
            String deductionFlag = object.getString("deduction_flag");

            // 是否可抵扣
            if (!"1".equals(deductionFlag)) {
                // deduction_flag must be "1" for every operation type.
                message.append(getDeductOperateService_1(invoiceCode, invoiceNo, "发票：%s 不可抵扣，请选择“可抵扣”的发票。", "DeductOperateService_1"));
                message.append(ViewUtil.LINE_SEPARATOR);
            }


            // 勾选时只允许未勾选或预勾选状态的发票
            if ("deduction_select".equals(type) && !StringUtils.isEmpty(authenticate_flag) && !"0".equals(authenticate_flag) && !"4".equals(authenticate_flag)) {
                // For select, authenticate_flag must be empty, "0" or "4"; any other value fails.
                message.append(getDeductOperateService_1(invoiceCode, invoiceNo, "发票：%s 勾选中、已勾选或者已认证，请选择“未勾选”或“预勾选”状态的发票。", "DeductOperateService_1"));
                message.append(ViewUtil.LINE_SEPARATOR);
            }

            // For unselect, authenticate_flag must be "1" and isvoucher must not be "1"; other
            // types skip both checks.
            if ("deduction_unselect".equals(type)) {
                if (!"1".equals(authenticate_flag)) {
                    message.append(getDeductOperateService_1(invoiceCode, invoiceNo, "发票：%s 未勾选、预勾选、勾选中或者已认证，请选择“已勾选”状态的发票。", "DeductOperateService_2"));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                if ("1".equals(isVoucher)) {
                    message.append(getDeductOperateService_1(invoiceCode, invoiceNo, "发票：%s 已生成凭证,请删除凭证后再操作。", "DeductOperateService_3"));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }

            String invoice_status = object.getString("invoice_status");
            // The invoice status must be empty or "0".
            if (!StringUtils.isEmpty(invoice_status) && !"0".equals(invoice_status)) {
                message.append(getDeductOperateService_1(invoiceCode, invoiceNo, "发票：%s 已红冲或者作废，请选择“正常”状态的发票。", "DeductOperateService_4"));
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // Totals are summed for every row but shown only when all checks pass. For example,
            // total_amount 100 and 50 with total_tax_amount 13 and 6.5 show 150 and 19.5.
            totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(object.get("total_amount")));
            totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(object.get("total_tax_amount")));

            // Each row becomes a map in invoices, which goes to the edit form under INVOICES.
            Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(object);
            invoices.add(invoiceMap);
        }

        String str = message.toString();
        // Any non-blank message shows all problems and stops here.
        if (StringUtils.isNotBlank(str)) {
            ViewUtil.showMessage(plugin, message.toString());
            return;
        }
        String totalInfo = String.format("发票数量：%s份，总价税合计：%s，总可抵扣税额：%s", count, BigDecimalUtil.decimalFormat(totalAmount),
                BigDecimalUtil.decimalFormat(totalTaxAmount));

        String deductName = "抵扣勾选";
        // deductName is used only in the confirm title on the non-select path.
        boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
        if (checkUndeduction) {
            deductName = "不抵扣勾选";
        }

        // querytype must be present: toString on a null value throws here.
        String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());

        if ("deduction_select".equals(type)) {
            // 打开选择抵扣页面
            FormShowParameter showParameter = new FormShowParameter();
            // The edit form receives deductionPurpose, the invoice maps and the operation type
            // through these params.
            parentCustomParams.put("deductionPurpose", deductionPurpose);
            parentCustomParams.put(INVOICES, invoices);
            parentCustomParams.put(OPERATE_TYPE, type);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_deduct_edit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            // Purpose "2" changes only the caption.
            if ("2".equals(deductionPurpose)) {
                showParameter.setCaption("不抵扣勾选数据编辑");
            }

            plugin.getView().showForm(showParameter);

        } else {
            // type is the callback id; confirmCallBack acts only on "deduction_unselect" with Yes,
            // so other types do nothing after confirming.
            plugin.getView().showConfirm(String.format("确定撤销%s吗？", deductName), totalInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);
        }
    }

    /**
     * Loads the localized template by key from "imc-rim-formplugin". It then fills its %s with the
     * combined invoice code and number.
     */
    private String getDeductOperateService_1(String invoiceCode, String invoiceNo, String resourceText, String resourceKey) {
        String format = ResManager.loadKDString(resourceText, resourceKey, "imc-rim-formplugin");
        return String.format(format, CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        closedCallBackEvent.getActionId();
        // 抵扣勾选计算选择的发票
        JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
        // Null when the edit form closes without returning data; then nothing is sent.
        if (returnData != null) {
            selectInvoice(returnData);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("deduction_unselect".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 从表中查询
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // The selection is queried again at confirm time, without re-running the checks from
            // operate.
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no," +
                    "invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status," +
                    "deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no", new QFilter[]{filte});
            Map<String, Object> parentCustomParams = plugin.getView().getFormShowParameter().getCustomParams();
            // 查询类型
            Object queryType = parentCustomParams.get("querytype");
            Object invoicetype = parentCustomParams.get("invoicetype");
            // invoicetype must be present and parse as a long; otherwise Long.valueOf throws.
            Long invoiceType = Long.valueOf(String.valueOf(invoicetype));
            JSONObject param = DeductionConstant.getSelectParamJson(queryType, type, invoiceType);
            JSONArray invoices = new JSONArray();
            String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
            // Adds "cancelSelectType" "1" to the request built for the unselect path.
            param.put("cancelSelectType", "1");
            for (DynamicObject object : invoiceCollection) {
                // Each row is converted by createSelectJson with the purpose derived from
                // querytype.
                invoices.add(DeductionConstant.createSelectJson(object, deductionPurpose));
            }
            param.put(INVOICES, invoices);
            selectInvoice(param);
        }

    }

    private void selectInvoice(JSONObject param) {
        // param must carry deductibleMode, billType, selectOperationType and INVOICES; each
        // invoice needs buyerTaxNo and orgId keys.
        String deductibleMode = param.getString("deductibleMode");
        String billType = param.getString("billType");
        String selectOperationType = param.getString("selectOperationType");
        JSONArray invoices = param.getJSONArray(INVOICES);
        // 按购方税号分组
        List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(), JSONObject.class);
        // Invoices with an empty buyerTaxNo are dropped and never sent. For example, A and B under
        // T1, C under T2 and D with none give {T1:[A,B], T2:[C]}.
        Map<String, List<JSONObject>> invoiceGroupMap = list.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("buyerTaxNo")))
                .collect(Collectors.groupingBy(s -> s.getString("buyerTaxNo")));
        Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
        JSONObject cacheJson = new JSONObject();
        for (Map.Entry<String, List<JSONObject>> entry : entrySet) {
            Long orgId = null;
            JSONObject paramJson = new JSONObject();
            paramJson.put("billType", billType);
            paramJson.put("taxNo", entry.getKey());
            List<JSONObject> invoiceList = entry.getValue();
            // Takes orgId from the first invoice in the group that has one. buyerTaxNo and orgId
            // are then removed from each invoice, since the group carries them.
            for (JSONObject invoice : invoiceList) {
                invoice.remove("buyerTaxNo");
                if (ObjectUtils.isEmpty(orgId)) {
                    orgId = invoice.getLong("orgId");
                }
                invoice.remove("orgId");
            }
            paramJson.put("orgId", orgId);
            paramJson.put("selectOperationType", selectOperationType);
            paramJson.put("deductibleMode", deductibleMode);
            paramJson.put(INVOICES, invoiceList);
            // One request per buyer tax number, keyed by that tax number.
            cacheJson.put(entry.getKey(), paramJson);
        }
        // Cached as a string before the login operation runs, under the key "deduction_cache".
        plugin.getPageCache().put("deduction_cache", cacheJson.toJSONString());
        // 登录
        InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login", currentOrgId, plugin);
        service.operate();
    }
}
