/*
 * Downloads input-invoice header data from a tax-bureau interface for a chosen organization and
 * lists the returned invoices in an entry grid. The download button checks permission and
 * validates the date range. It then clears the grid, resolves the organization's tax number and
 * deduction type, and downloads with the filters from getPageParam only after the deduct service's
 * login returns true. A child form that closes with a "loginAfter" action and returns "success"
 * triggers the same download through closedCallBack. saveInvoice fills the grid through
 * showInvoice and hands the whole list to DeductInvoiceOperateService. The organization picker is
 * limited to organizations the user is permitted to use.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * Implements BeforeF7SelectListener so that the organization field's picker calls beforeF7Select
 * on this instance, which registerListener sets up.
 */
public class InvoiceDownPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {

    private static final String BTN_DOWN= "btn_down";
    private static final String BTN_RESET= "btn_reset";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Hidden once in afterCreateNewData.
     */
    private static final String toolBarExit = "baritemap2";//退出按钮
    /**
     * Keys of the filter fields; initCondition writes their defaults and getPageParam reads them
     * back.
     */
    private static final String     PARAM_INVOICE_START_DATE = "invoice_date_start";
    private static final String     PARAM_INVOICE_END_DATE   = "invoice_date_end";
    private static final String     PARAM_INVOICE_TYPE       = "invoice_type_group";
    private static final String     PARAM_DEDUCT_FLAG        = "deduct_flag_group";
    private static final String     PARAM_MANAGE_STATUS      = "manage_status_group";
    private static final String     PARAM_INVOICE_STATUS     = "invoice_status_group";
    /**
     * Basedata field whose value is a DynamicObject; getCurrentOrgId reads its id and falls back
     * to the request's organization when it is empty.
     */
    private static final String DOWN_ORG = "org";

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the toolbarap toolbar reach itemClick, which tells the download and reset
        // buttons apart by item key.
        addItemClickListeners(new String[]{"toolbarap"});
        BasedataEdit base=this.getView().getControl(DOWN_ORG);
        base.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Shows two usage notes: downloads are not limited in number and lag tax-bureau data by
        // one hour, and full invoice details come from verification, so syncing to the full
        // invoice pool may lag.
        Label label = this.getControl("label_remark");
        label.setText("1、下载进项发票表头信息，该功能不限制下载次数。下载结果与税局数据有1小时时差。\n"
                + "2、由于全票面信息需要通过查验获取，当下载的发票数据较多时，数据同步至全票池可能存在时差，请您耐心等候！");
        initCondition();
        // This call takes no tax number, unlike the per-organization lookup in itemClick, and only
        // decides which filter panels are shown: "2" hides dect_flex, "3" hides the manage and
        // status panels and radio_ydq, and any other value leaves everything visible.
        String dkType = DeductionConstant.getDkType();
        if ("2".equals(dkType)){
            this.getView().setVisible(false, "dect_flex");
        }else if("3".equals(dkType)){
            this.getView().setVisible(false, "manage_flex","status_flex","radio_ydq");
        }
        ViewUtil.hideToolbar(this, toolBarExit);
    }

    /**
     * Sets the default filters and is used both when the form is created and on reset. Opened on
     * the 15th of a month, the range runs from the 1st to that day. Type and deduct flag become
     * "-1", both statuses become "0", the organization becomes the request's organization id, and
     * the result grid is emptied.
     */
    private void initCondition() {
        this.getModel().setValue(PARAM_INVOICE_START_DATE, DateUtils.getFirstDateOfMonth(new Date()));
        this.getModel().setValue(PARAM_INVOICE_END_DATE, new Date());
        this.getModel().setValue(PARAM_INVOICE_TYPE, "-1");
        this.getModel().setValue(PARAM_DEDUCT_FLAG, "-1");
        this.getModel().setValue(PARAM_MANAGE_STATUS, "0");
        this.getModel().setValue(PARAM_INVOICE_STATUS, "0");
        this.getModel().setValue(DOWN_ORG, RequestContext.get().getOrgId());

        this.getModel().deleteEntryData(ENTRYENTITY);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BTN_DOWN.equals(itemKey)) {
            // 鉴权判断
            PermissionUtils.checkPermission(this, RimPermItemEnum.BTN_DOWNLOAD, BTN_DOWN);

            Date startDate = (Date) this.getModel().getValue(PARAM_INVOICE_START_DATE);
            Date endDate = (Date) this.getModel().getValue(PARAM_INVOICE_END_DATE);
            if (startDate == null || endDate == null) {
                this.getView().showErrorNotification("开票日期范围不能为空");
                return;
            }

            // Cleared before the download, so the grid holds only this run's rows even when the
            // download fails or the login does not complete.
            this.getModel().deleteEntryData(ENTRYENTITY);

            Long orgId = getCurrentOrgId();

            // The tax number of the selected organization selects the deduction type, and that
            // type picks both factory implementations below.
            final String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            String dkType = DeductionConstant.getDkType(taxNo);
            InvoiceMainInfoDownService downService = DeductServiceFactory.newInstanceForInvoiceMainInfoDown(dkType, orgId, this);
            // A null download service means the factory has no implementation for this deduction
            // type, so only a configuration error is shown.
            if (downService != null) {
                DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
                // When login returns false nothing is downloaded from this click; the download can
                // still happen later in closedCallBack.
                if (service.login(taxNo, BTN_DOWN, this)) {
                    JSONObject result = downService.downInvoice(getPageParam());
                    saveInvoice(result);
                }
            } else {
                this.getView().showErrorNotification("税局接口配置错误");
            }
        } else if (BTN_RESET.equals(itemKey)) {
            initCondition();
        }
    }

    /**
     * Packs the six filter values into a JSONObject with camelCase keys. Dates stay Date objects,
     * and the "-1" and "0" defaults pass through unchanged for the download service to interpret.
     */
    private JSONObject getPageParam() {
        Date startDate = (Date) this.getModel().getValue(PARAM_INVOICE_START_DATE);
        Date endDate = (Date) this.getModel().getValue(PARAM_INVOICE_END_DATE);
        String deductFlag = (String) getModel().getValue(PARAM_DEDUCT_FLAG);
        String invoiceType = (String) getModel().getValue(PARAM_INVOICE_TYPE);
        String manageStatus = (String) getModel().getValue(PARAM_MANAGE_STATUS);
        String invoiceStatus = (String) getModel().getValue(PARAM_INVOICE_STATUS);

        JSONObject param = new JSONObject();
        param.put("deductFlag", deductFlag);
        param.put("invoiceType", invoiceType);
        param.put("manageStatus",manageStatus);
        param.put("invoiceStatus",invoiceStatus);
        param.put("startDate", startDate);
        param.put("endDate", endDate);
        return param;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The actionId can be null for other callbacks; startsWith accepts any id that begins with
        // "loginAfter".
        if (actionId != null && actionId.startsWith("loginAfter")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if ("success".equals(returnData)) {
                // Uses the fixed deduction type "4" instead of the organization's own type, and
                // calls no login before downloading.
                InvoiceMainInfoDownService downService = DeductServiceFactory.newInstanceForInvoiceMainInfoDown("4",
                        getCurrentOrgId(), this);
                if (downService != null) {
                    JSONObject result = downService.downInvoice(getPageParam());
                    saveInvoice(result);
                }
            }
        }
    }


    /**
     * Success is judged by ResultContant.isSuccess. A missing or empty "data" array still shows
     * the success notice with nothing saved. On failure the message carries the result's
     * description, or just the failure text when the result is null.
     */
    private void saveInvoice(JSONObject result) {
        // Read at save time, so the organization now in the field is stored with the invoices, not
        // necessarily the one used for the download.
        Long orgId = getCurrentOrgId();
        String userId = RequestContext.get().getUserId();
        if (ResultContant.isSuccess(result)) {
            JSONArray invoiceArray = result.getJSONArray("data");
            if (!CollectionUtils.isEmpty(invoiceArray)) {
                DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                List<JSONObject> invoiceList = new ArrayList<>(invoiceArray.size());
                for (int i = 0; i < invoiceArray.size(); i++) {
                    JSONObject invoice = invoiceArray.getJSONObject(i);
                    invoiceList.add(invoice);
                    // Each invoice is added to the grid immediately, before the list is saved in a
                    // single saveDownInvoice call.
                    showInvoice(invoice);
                }
                deductInvoiceOperateService.saveDownInvoice(invoiceList, orgId, userId);
            }
            this.getView().showSuccessNotification("下载成功");
        } else {
            String description = "下载失败";
            if (result != null) {
                description = "下载失败:" + result.getString("description");
            }
            this.getView().showTipNotification(description, 2000);
        }
    }

    /**
     * Adds one grid row per invoice and copies most fields as strings. The invoice type is
     * converted from the download's type code through
     * InputInvoiceTypeEnum.getInvoiceTypeByAwsType.
     */
    private void showInvoice(JSONObject invoice) {
        int index = this.getModel().createNewEntryRow(ENTRYENTITY);

        // 发票类型
        String invoiceType = invoice.getString("invoiceType");
        this.getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), index);
        // 发票代码
        this.getModel().setValue("invoice_code", invoice.getString("invoiceCode"), index);
        // 发票号码
        this.getModel().setValue("invoice_no", invoice.getString("invoiceNo"), index);
        // 开票日期
        this.getModel().setValue("invoice_date", invoice.getString("invoiceDate"), index);
        // 销售方名称
        this.getModel().setValue("saler_name", invoice.getString("salerName"), index);
        // 发票金额
        this.getModel().setValue("invoice_amount", invoice.getString("invoiceAmount"), index);
        // 有效税额
        this.getModel().setValue("effective_tax_amount", invoice.getString("effectiveTaxAmount"), index);
        // 发票状态
        this.getModel().setValue("invoice_status", invoice.getString("invoiceStatus"), index);
        // 勾选时间
        this.getModel().setValue("select_time", invoice.getString("selectTime"), index);
        // 管理状态
        this.getModel().setValue("manage_status", invoice.getString("manageStatus"), index);
        // 税额
        this.getModel().setValue("tax_amount", invoice.getString("taxAmount"), index);
        this.getModel().setValue("tax_amount", invoice.getString("taxAmount"), index);
        // 认证标志
        String authenticateFlag = invoice.getString("authenticateFlag");
        // 认证时间
        String authenticateTime = null;
        // The authentication flag picks the source of the time: "2" reads selectAuthenticateTime,
        // "3" reads scanAuthenticateTime, and any other flag writes null.
        if ("2".equals(authenticateFlag)) {
            authenticateTime = invoice.getString("selectAuthenticateTime");
        } else if ("3".equals(authenticateFlag)) {
            authenticateTime = invoice.getString("scanAuthenticateTime");
        }
        this.getModel().setValue("authenticate_flag", authenticateFlag, index);
        this.getModel().setValue("authenticate_time", authenticateTime, index);
        // 抵扣类型
        String deductionPurpose = invoice.getString("deductionPurpose");
        this.getModel().setValue("deduction_purpose", deductionPurpose, index);
        // 不可抵扣类型
        if ("2".equals(deductionPurpose)) {
            this.getModel().setValue("not_deductible_type", invoice.getString("notDeductibleType"), index);
        }
    }



    /**
     * Returns the id of the selected organization, or the request's organization id when the field
     * is empty.
     */
    private Long getCurrentOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(DOWN_ORG);
        Long orgId = RequestContext.get().getOrgId();
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event){

        // Gets the organizations the user holds the given permission item on for
        // rim_invoice_down_shuipan. With permission on all organizations the picker list is left
        // unfiltered; otherwise an id "in" filter limits it to the permitted ones.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice_down_shuipan", "47150e89000000ac");
        if(!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            // The cast assumes the picker opens as a list form, whose filter list the QFilter is
            // appended to.
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

}
