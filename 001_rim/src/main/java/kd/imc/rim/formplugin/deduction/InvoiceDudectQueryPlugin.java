/*
 * Embeds a bos_list in the "data_flex" container when the form is created, forwarding the caller's
 * custom parameters. The list is filtered by invoice type, current tenant, delete flag "1" and
 * check status "1" or "4". Closes this form when the embedded list returns "close".
 */
package kd.imc.rim.formplugin.deduction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票抵扣状态界面
 *
 */
public class InvoiceDudectQueryPlugin extends LicenseFormPlugin {

    private static final String KEY_DATA_FLEX = "data_flex";


    @Override
    public void afterCreateNewData(EventObject e) {
        // 列表界面
        ListShowParameter showParameter = new ListShowParameter();
        //构造过滤参数
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> parameter = getView().getFormShowParameter().getCustomParams();
        customParams.putAll(parameter);

        // 默认为发票查询
        String formId = "rim_invoice";
        // A non-blank "mainformid" parameter replaces the default "rim_invoice" bill form.
        Object mainFormId = parameter.get("mainformid");
        if (StringUtils.isNotBlank(mainFormId)) {
            formId = mainFormId.toString();
        }
        showParameter.setBillFormId(formId);

        Object queryType = parameter.get("querytype");
        Object invoiceType = parameter.get("invoicetype");
        // A missing "querytype" is still forwarded, as a null value.
        customParams.put("querytype", queryType);
        Long invoiceTypeLong = InputInvoiceTypeEnum.ALL_INVOICE.getCode();
        // "invoicetype" is parsed as a Long, so non-numeric text throws NumberFormatException;
        // blank means ALL_INVOICE.
        if (StringUtils.isNotBlank(invoiceType)) {
            invoiceTypeLong = Long.parseLong(String.valueOf(invoiceType));
        }
        customParams.put("invoicetype", invoiceTypeLong);

        List<QFilter> filters = new ArrayList<>(4);
        // ALL_INVOICE expands to an "in" filter over the VAT deduction types instead of an
        // equality match.
        if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(invoiceTypeLong)) {
            filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDeductionTypes()));
        } else {
            filters.add(new QFilter("invoice_type", "=", invoiceTypeLong));
        }

        filters.add(new QFilter("tenant_no", "=", TenantUtils.getTenantNo()));
        filters.add(new QFilter("delete", "=", "1"));
        filters.add(new QFilter("check_status", "in", new String[]{"1", "4"}));
        listFilterParameter.setQFilters(filters);
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        String caption = this.getView().getFormShowParameter().getCaption();

        Long orgId = RequestContext.get().getOrgId();
        String dkType = DeductionConstant.getDkType();

        DeductServiceFactory.newInstanceForDeduct(dkType, orgId, this).getTaxPeriod();
        showParameter.setCaption(caption);
        // 设置列表参数
        showParameter.setListFilterParameter(listFilterParameter);
        // Shown inside this form's data_flex container rather than as a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        // 关闭详情之后关闭主界面
        CloseCallBack closeCallBack = new CloseCallBack(this, "bos_list");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);


    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);

        String returnData = (String) closedCallBackEvent.getReturnData();
        // Only a "close" return closes this form; other return values leave it open.
        if("close".equals(returnData)){
            getView().close();
        }


    }

}
