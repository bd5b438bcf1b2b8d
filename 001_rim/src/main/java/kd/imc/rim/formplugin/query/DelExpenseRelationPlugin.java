/*
 * Backs a query form for unbinding invoices from expense documents and changing their expense
 * status. The user picks organizations and an invoice type. propertyChanged and showOrHideFileds
 * then show only the search fields that type uses and clear the others, and getqFilters turns each
 * non-empty search field into an equality QFilter. queryInvoiceList checks the inputs, gets rows
 * from getResultMaps and writes each map key with a "2" suffix into the entryentity2 grid. The
 * unbunding and updatestatus operations act on the selected grid rows through confirmCallBack or
 * closedCallBack, update log, relation and invoice or voucher data through the services, and then
 * run the query again.
 */
package kd.imc.rim.formplugin.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.ExpenseStatusLogService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Listens for grid row clicks, grid hyperlink clicks and F7 selection on the org field; toolbar
 * clicks reach itemClick through the listener added in registerListener.
 */
public class DelExpenseRelationPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener
{
	private static final Log LOGGER = LogFactory.getLog(DelExpenseRelationPlugin.class);

    /**
     * Keys of the search-condition fields on the form. getqFilters maps most of them to a column
     * of the same name, but INVOICE_DATE4_TXT and INVOICE_DATE3_TXT both filter the invoice_date
     * column, like INVOICE_DATE_TXT.
     */
    private static final String INVOICE_TYPE_TXT         = "invoice_type";
	private static final String EXPENSE_NUM_TXT        = "expense_num";
    private static final String INVOICE_CODE_TXT         = "invoice_code";
    private static final String INVOICE_NO_TXT           = "invoice_no";
    private static final String INVOICE_DATE_TXT         = "invoice_date";
    private static final String INVOICE_DATE4_TXT        = "invoice_date4";
    private static final String PRINTING_SEQUENCE_NO_TXT = "sequence_no";
    private static final String PASSENGER_NAME_TXT       = "passenger_name";
    private static final String TRAIN_NUM_TXT            = "train_num";
    private static final String ELECTRONIC_TICKET_NUM_TXT = "eticket_no";
    private static final String PRINT_NUM_TXT            = "print_num";
    private static final String INVOICE_DATE3_TXT        = "invoice_date3";
    /**
     * Exit field; only the road-and-bridge layout shows it, and queryInvoiceList requires it for
     * that type when no expense number is given.
     */
    private static final String DYNAMICTEXT_EXIT_TXT     = "exit";
    private static final String TAX_PAID_PROOF_NO_TXT    = "tax_paid_proof_no";
    private static final String CUSTOM_DECLARATION_NO_TXT    = "custom_declaration_no";
    private static final String NUMBER_TXT    = "number";

    /**
     * Result grid. Its column keys are the result-map keys plus a "2" suffix (serial_no becomes
     * serial_no2), as written by queryInvoiceList and read back by the unbind, status-change and
     * hyperlink handlers.
     */
    private static final String INVOICE_LIST_ENTRYENTITY    = "entryentity2";
    //修改状态弹窗
    private static final String KEY_POP_FORM     = "rim_confirm_status";
    /**
     * Invoice-type value handled as a separate case in showOrHideFileds. That check runs after the
     * per-type chain, so it overrides whatever that chain set and leaves every search field hidden
     * and empty.
     */
    private static final Long INVOICE_TYPE_ALL = 1L;
    /**
     * Message shown in the Yes/Cancel dialog that afterDoOperation opens before an unbind.
     */
    private static       String UNBUNDLING_CONFIRM_TIPS = "您好！发票解绑后将删除报销单与选中发票的对应关系，发票的报销状态将全部修改为“未用”状态。请确认修改";

	protected String type;

	/**
	 * Runs before the form is shown, so each handler below is attached before the user can trigger
	 * it.
	 */
	@Override
	public void registerListener(EventObject e) {
        // Toolbar clicks on toolbarap are routed to itemClick, where the query and reset buttons
        // are handled.
        this.addItemClickListeners("toolbarap");
        //发票列表
        EntryGrid entryGrid = getView().getControl(INVOICE_LIST_ENTRYENTITY);
        //超链接单击侦听器
        entryGrid.addHyperClickListener(this);
        // The org field is a multi-select; its F7 lookup is limited by beforeF7Select to the
        // organizations the user may access.
        MulBasedataEdit base = this.getView().getControl("org");
        //注册组织过滤
        base.addBeforeF7SelectListener(this);

	}

    /**
     * Applies the field layout for the invoice type the new form already holds and sets the org
     * selection to the current request's organization.
     */
    private void initFormStyle() {
        // An empty type becomes null. null matches no branch in showOrHideFileds, so field
        // visibility stays as it is.
        Long invoiceTypeCode = ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_TYPE_TXT)) ? null : Long.valueOf(this.getModel().getValue(INVOICE_TYPE_TXT).toString());
        //根据类型控制控件显示与隐藏
        this.showOrHideFileds(invoiceTypeCode);
        // The multi-basedata org field is set with an array of ids; here it is a single-element
        // array holding the current org id.
        Object[] list ={RequestContext.get().getOrgId()};
        this.getModel().setValue("org", list);
    }

    /**
     * Each branch shows the fields that identify one invoice type, hides the others and sets each
     * hidden one to null, so old values from an earlier type never reach getqFilters. For example,
     * switching to the train type shows date4, sequence number, passenger name and train number,
     * and an invoice code typed earlier is cleared, so no invoice_code filter is built. A code
     * that matches no branch changes nothing.
     */
    private void showOrHideFileds(Long invoiceTypeCode) {
        // Types searched by invoice code, invoice number and invoice date; all other condition
        // fields are hidden.
        if (Arrays.asList(//标准增值税发票
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()
                , InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()
                , InputInvoiceTypeEnum.ORDINARY_PAPER.getCode()
                , InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()
                , InputInvoiceTypeEnum.ORDINARY_ROLL.getCode()
                , InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()
                , InputInvoiceTypeEnum.MOTOR_INVOICE.getCode()
                , InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode()
                , InputInvoiceTypeEnum.BOAT_INVOICE.getCode()
                , InputInvoiceTypeEnum.GENERAL_PAPER.getCode()
                , InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode()
                , InputInvoiceTypeEnum.TAXI_INVOICE.getCode()
                , InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode()
                , InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode()

        ).contains(invoiceTypeCode)) {
            this.getView().setVisible(true,INVOICE_CODE_TXT,INVOICE_NO_TXT,INVOICE_DATE_TXT);
            this.getView().setVisible(false,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            // Clearing matters as much as hiding, because getqFilters reads each search field
            // whether it is visible or not.
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeCode)) {//火车票
            this.getView().setVisible(true,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,TRAIN_NUM_TXT);
            this.getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,INVOICE_DATE_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT,null);
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode)) {//航空运输电子客票
            // Air type: passenger name, e-ticket number, print number and date3; getqFilters
            // matches the passenger name against customer_name for this type.
            this.getView().setVisible(true,PASSENGER_NAME_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT);
            this.getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,TRAIN_NUM_TXT,DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT,null);
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceTypeCode)) {//定额发票
            this.getView().setVisible(true,INVOICE_CODE_TXT,INVOICE_NO_TXT);
            this.getView().setVisible(false,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceTypeCode)) {
            this.getView().setVisible(true,INVOICE_NO_TXT,INVOICE_DATE_TXT,DYNAMICTEXT_EXIT_TXT);
            this.getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceTypeCode)) {//完税凭证
            // Tax-proof type: the tax-paid proof number is the only condition field.
            this.getView().setVisible(true,TAX_PAID_PROOF_NO_TXT);
            this.getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,
                    TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT,null);
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeCode)) {//海关进口增值税缴款凭证
            // HGJKS type: the customs declaration number is the only condition field.
            this.getView().setVisible(true,CUSTOM_DECLARATION_NO_TXT);
            this.getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,
                    TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT,null);
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceTypeCode)) {//铁路补分退票支出证明（收据）
            // Train-refund type: the number field is the only condition field.
            this.getView().setVisible(true,NUMBER_TXT);
            this.getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,
                    TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT,null);
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
        } else if (Arrays.asList(//电子发票(普通发票)
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()
                , InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()).contains(invoiceTypeCode)) {//电子发票(专用发票)
            // ELECTRIC_ORDINARY and ELECTRIC_SPECIAL: invoice number and date without an invoice
            // code, matching the query check that needs only the invoice number for these types.
            this.getView().setVisible(true,INVOICE_NO_TXT,INVOICE_DATE_TXT);
            this.getView().setVisible(false,INVOICE_CODE_TXT,NUMBER_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,
                    TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
        }

        // Runs after the chain above whatever branch fired, so for INVOICE_TYPE_ALL all fourteen
        // condition fields end up hidden and null.
        if (INVOICE_TYPE_ALL.equals(invoiceTypeCode)) {
            this.getView().setVisible(false,INVOICE_CODE_TXT,INVOICE_NO_TXT,INVOICE_DATE_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT,PASSENGER_NAME_TXT,
                    TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT,null);
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
    }

    /**
     * Runs once the new data model exists, so the model values that initFormStyle reads and writes
     * are available.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化页
        initFormStyle();
    }

    /**
     * Only a change of invoice_type re-applies the layout; changes to other fields are ignored
     * here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Compared by property name, so a rename of the field key in the form would stop the
        // layout switch.
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(INVOICE_TYPE_TXT, fieldKey)) {
            ChangeData[] changeDatas = e.getChangeSet();
            // Only the first change entry is read. A cleared type (null) keeps the current layout,
            // and the old condition values stay in place.
            Object newData = changeDatas[0].getNewValue();
            if (newData != null) {
                //新的发票类型
                Long newInvoiceType = Long.valueOf(newData.toString());
                //根据类型控制控件显示与隐藏
                this.showOrHideFileds(newInvoiceType);
            }
        }
    }

    /**
     * F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Gets the organizations the user may access for rim_invoice_debinding under the given
        // permission item. With access to all organizations, no filter is added and the F7 list is
        // unrestricted.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice_debinding", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            // Limits the F7 list to the permitted organization ids with an "in" filter.
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            // The filter is added to the list's existing QFilters rather than replacing them, so
            // any filters the form already set still apply.
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

    /**
     * query runs the search. reset clears the expense number and the fourteen condition fields but
     * not org or invoice type, so the layout and the organization selection stay.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("query".equals(itemKey)) {
            queryInvoiceList();
        } else if ("reset".equals(itemKey)) {
            // Cleared through the model, so a later query finds no conditions and asks the user
            // for some.
            this.getModel().setValue(EXPENSE_NUM_TXT,null);
            this.getModel().setValue(INVOICE_CODE_TXT,null);
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
    }

    /**
     * Both branches need at least one selected grid row. unbunding opens a confirm whose answer
     * returns to confirmCallBack under the id bar_save. updatestatus opens the rim_confirm_status
     * modal, whose result returns to closedCallBack under the action id updatestatus. No data is
     * changed in this method.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if ("unbunding".equals(itemKey)) {
            EntryGrid qrEntry = this.getControl(INVOICE_LIST_ENTRYENTITY);
            int[] selectRows = qrEntry.getSelectRows();
            // With no selection, a two-second tip is shown and no dialog opens.
            if (selectRows.length < 1) {
                this.getView().showTipNotification("请选择需要解绑的发票",2000);
                return;
            }
            // Custom button captions, keyed by the MessageBoxResult values the dialog returns.
            Map<Integer, String> btnMap = new HashMap<>(2);
            btnMap.put(MessageBoxResult.Cancel.getValue(), "取消");
            btnMap.put(MessageBoxResult.Yes.getValue(), "确认");
            // The callback id must stay equal to the id checked in confirmCallBack, or the
            // confirmed unbind is never run.
            this.getView().showConfirm(UNBUNDLING_CONFIRM_TIPS, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("bar_save"), btnMap);
        } else if ("updatestatus".equals(itemKey)) {
            EntryGrid qrEntry = this.getControl(INVOICE_LIST_ENTRYENTITY);
            int[] selectRows = qrEntry.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification("请选择需要修改状态的发票",2000);
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(KEY_POP_FORM);
            showParameter.setShowTitle(false);
            // The action id ties the modal's close to the updatestatus branch of closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "updatestatus"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    /**
     * Applies the status chosen in the popup, read as "status" from the returned HashMap, to the
     * selected rows. Rows already at that status are skipped. The rest are split by
     * expense_status2: "65" rows go to recordedSerialNos and all others to serialNos. Both groups
     * get a log entry and a status update in the relation table; the first group then gets
     * updateInvoiceMain, the second has its voucher links removed by VoucherService. The list is
     * then queried again so the grid shows the new states.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data, as when the popup is closed without choosing, leaves everything
        // unchanged.
        if (StringUtils.equals("updatestatus", closedCallBackEvent.getActionId()) && null != closedCallBackEvent.getReturnData()) {
            HashMap<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            String currentStatus = (String)returnData.get("status");
            EntryGrid qrEntry = this.getControl(INVOICE_LIST_ENTRYENTITY);
            // The grid selection is read again here, so it is the selection at the time the popup
            // closes.
            int[] selectRows = qrEntry.getSelectRows();
            //校验修改状态是否满足
            if (!validateChangeStatus(currentStatus,selectRows)) {
                return;
            }
            List<String> serialNos = new ArrayList<>(2);
            List<String> recordedSerialNos = new ArrayList<>(2);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
                // Empty rows are skipped both here and in validateChangeStatus, so they neither
                // block nor join the change.
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                //序列号
                String serialNo = dynamicObject.getString("serial_no2");
                //报销状态
                String expenseStatus = dynamicObject.getString("expense_status2");
                //状态相同跳过
                if (currentStatus.equals(expenseStatus)) {
                    continue;
                }
                // Rows with expense_status2 "65" are kept apart because their later handling
                // removes voucher links instead of calling updateInvoiceMain.
                if ("65".equals(expenseStatus)) {
                    recordedSerialNos.add(serialNo);
                } else {
                    serialNos.add(serialNo);
                }
            }
            //没有选择需要修改的发票
            if (CollectionUtils.isEmpty(serialNos) && CollectionUtils.isEmpty(recordedSerialNos)) {
                return;
            }
            // Reached only if at least one row has a status different from the chosen one; if all
            // selected rows already match, the method returns before any service call.
            ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            ExpenseService expenseService = new ExpenseService();
            // For this group the order is: log entry with action "update", then the relation-table
            // status update, then updateInvoiceMain with the same serial numbers.
            if (CollectionUtils.isNotEmpty(serialNos)) {
                //插入状态修改日志表，
                expenseStatusLogService.insertExpenseFormExpense(null, Collections.emptyList(), null, serialNos, "update", Integer.valueOf(currentStatus));
                //报销关系表中更新状态
                expenseRelationService.batchUpdateStatus(serialNos, Integer.valueOf(currentStatus));
                // The second argument is passed as null for this call.
                expenseService.updateInvoiceMain(serialNos, null);

            }
            // The "65" group gets the same log entry and relation update, then
            // deleteVouchAndInvoiceMain instead of updateInvoiceMain.
            if (CollectionUtils.isNotEmpty(recordedSerialNos)) {
                //插入状态修改日志表，
                expenseStatusLogService.insertExpenseFormExpense(null, Collections.emptyList(), null, recordedSerialNos, "update", Integer.valueOf(currentStatus));
                //报销关系表中更新状态
                expenseRelationService.batchUpdateStatus(recordedSerialNos, Integer.valueOf(currentStatus));
                // Created only when this group is non-empty.
                VoucherService voucherService = new VoucherService();
                //删除记账单和vouchInvoice的关系
                voucherService.deleteVouchAndInvoiceMain(recordedSerialNos, null);
            }
            //重新查询列表
            queryInvoiceList();
        }
    }

    /**
     * Returns false for a null or blank status. For a numeric status above 1, each selected row
     * must carry an expense number; the first row without one shows a tip with its invoice number
     * and rejects the whole change. Example: status "3" on a row with empty expense_num2 fails,
     * while status "1" passes for any row. A status that is not numeric makes Integer.parseInt
     * throw once a non-empty row is reached.
     */
    private boolean validateChangeStatus(String currentStatus,int[] selectRows) {
        // Besides blocking an empty choice, this rules out a null status before closedCallBack
        // calls currentStatus.equals.
        if (StringUtils.isBlank(currentStatus)) {
            return false;
        }
        // Checks all selected rows before anything is written, so one bad row stops the change for
        // every row.
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            //报销单据编号
            String expenseNum = dynamicObject.getString("expense_num2");
            //发票号码
            String invoiceNo = dynamicObject.getString("invoice_no2");
            // Status 1 or lower is allowed on invoices without an expense document; anything
            // higher needs a linked document.
            if (Integer.parseInt(currentStatus) > 1 && StringUtils.isBlank(expenseNum)) {
                //未关联报销单据的发票不能修改为大于1的状态
                this.getView().showTipNotification(String.format("修改状态失败，发票号码 %s 未关联单据，不能修改为其他状态！",invoiceNo),5000);
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the grid first, so a failed check leaves an empty list. Checks in order: at least one
     * organization, an invoice type, at least one condition or an expense number, then the fields
     * each type requires when no expense number is given. Rows are written between beginInit and
     * endInit, and updateView then refreshes the form.
     */
    private void queryInvoiceList() {
        // Clearing first also makes sure rows from an earlier search are never mixed with new
        // results.
        this.clearListData();
        // The multi-select org value is read as a collection of its selected entries.
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("org");
        //核算组织
        List<Long> orgIds = (List)orgs.stream().map((c) -> {
            // Each selected organization's id is read from fbasedataid_id.
            return c.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
        // With no organization chosen, the query stops at this point with a tip.
        if (CollectionUtils.isEmpty(orgIds)) {
            this.getView().showTipNotification("请选择核算组织！",2000);
            return;
        }
        //发票类型
        Long invoiceTypeCode = ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_TYPE_TXT)) ? null : Long.valueOf(this.getModel().getValue(INVOICE_TYPE_TXT).toString());
        // A type is required even when searching by expense number, because getResultMaps chooses
        // its query path by type.
        if (invoiceTypeCode == null) {
            this.getView().showTipNotification("请选择发票类型！",2000);
            return;
        }
        //报销单据编号
        String expenseNum = (String)this.getModel().getValue(EXPENSE_NUM_TXT);
        // Built from the current condition fields; since the layout clears hidden fields, this
        // holds only the visible ones the user filled in.
        List<QFilter> qFilters2 = getqFilters(invoiceTypeCode);

        // With no condition and no expense number, the query is refused instead of loading
        // everything.
        if (CollectionUtils.isEmpty(qFilters2) && ObjectUtils.isEmpty(expenseNum)) {
            this.getView().showTipNotification("请输入查询条件！",2000);
            return;
        }
        // Types missing from this list (the code-number-date layouts, such as quota) need both
        // invoice code and invoice number when no expense number is given. The list holds each
        // type the later branches check, so those branches are reached only for listed types, and
        // an expense number skips all the per-type checks.
        if (!Arrays.asList(InputInvoiceTypeEnum.ROAD_BRIDGE.getCode()
                ,InputInvoiceTypeEnum.TRAIN_INVOICE.getCode()
                ,InputInvoiceTypeEnum.AIR_INVOICE.getCode()
                ,InputInvoiceTypeEnum.TAX_PROOF.getCode()
                ,InputInvoiceTypeEnum.HGJKS.getCode()
                ,InputInvoiceTypeEnum.TRAIN_REFUND.getCode()
                ,InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()
                ,InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()).contains(invoiceTypeCode)
                && StringUtils.isBlank(expenseNum)) {
            // The code is checked before the number, so only the first missing field is reported.
            if (ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_CODE_TXT))) {
                this.getView().showTipNotification("请输入发票代码！",2000);
                return;
            } else if (ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_NO_TXT))) {
                this.getView().showTipNotification("请输入发票号码！",2000);
                return;
            }
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)) {//车次  印刷序号必填
            // Train type without an expense number: train number and printing sequence number are
            // both required.
            if (ObjectUtils.isEmpty(this.getModel().getValue(TRAIN_NUM_TXT))) {
                this.getView().showTipNotification("请输入车次！",2000);
                return;
            } else if (ObjectUtils.isEmpty(this.getModel().getValue(PRINTING_SEQUENCE_NO_TXT))) {
                this.getView().showTipNotification("请输入印刷序号！",2000);
                return;
            }
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)) {//电子客票号码  印刷序号必填
            // Air type without an expense number: e-ticket number and print number are both
            // required.
            if (ObjectUtils.isEmpty(this.getModel().getValue(ELECTRONIC_TICKET_NUM_TXT))) {
                this.getView().showTipNotification("请输入电子客票号码！",2000);
                return;
            } else if (ObjectUtils.isEmpty(this.getModel().getValue(PRINT_NUM_TXT))) {
                this.getView().showTipNotification("请输入印刷序号！",2000);
                return;
            }
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)) {
            // Road-and-bridge type without an expense number: invoice number and exit are both
            // required.
            if (ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_NO_TXT))) {
                this.getView().showTipNotification("请输入发票号码！",2000);
                return;
            } else if (ObjectUtils.isEmpty(this.getModel().getValue(DYNAMICTEXT_EXIT_TXT))) {
                this.getView().showTipNotification("请输入出口！",2000);
                return;
            }
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)) {
            // HGJKS type without an expense number: the customs declaration number is required.
            if (ObjectUtils.isEmpty(this.getModel().getValue(CUSTOM_DECLARATION_NO_TXT))) {
                this.getView().showTipNotification("请输入缴款书号码！",2000);
                return;
            }
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceTypeCode) && StringUtils.isBlank(expenseNum)) {
            // Train-refund type without an expense number: the number field is required.
            if (ObjectUtils.isEmpty(this.getModel().getValue(NUMBER_TXT))) {
                this.getView().showTipNotification("请输入收据号码！",2000);
                return;
            }
        } else if (Arrays.asList(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()
                , InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()
        ).contains(invoiceTypeCode) && StringUtils.isBlank(expenseNum) && ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_NO_TXT))) {
            // Electronic types need only the invoice number, matching their layout, which has no
            // invoice code.
            this.getView().showTipNotification("请输入发票号码！",2000);
            return;
        }
        // The tax-proof type has no branch above, so any one filled condition is enough for it.
        List<Map<String, Object>> resultList = getResultMaps(orgIds, invoiceTypeCode, qFilters2,expenseNum);
        // Rows are created and filled between beginInit and endInit, and only then is the view
        // updated once.
        this.getModel().beginInit();
        for (Map<String, Object> map : resultList) {
            // One new grid row for each result map, in the order getResultMaps returned them.
            int row = this.getModel().createNewEntryRow(INVOICE_LIST_ENTRYENTITY);
            for (Map.Entry<String, Object> modelEntry : map.entrySet()) {
                // Each key gets the "2" suffix to match the grid's column keys; for example, the
                // value under expense_num lands in expense_num2.
                this.getModel().setValue(modelEntry.getKey() + "2", modelEntry.getValue(), row);
            }
        }
        this.getModel().endInit();
        this.getView().updateView();
        // The tip comes after the view update, so the cleared grid is already shown when it
        // reports no results.
        if (CollectionUtils.isEmpty(resultList)) {
            this.getView().showTipNotification("查询结果为空！",2000);
            return;
        }
    }

    /**
     * Builds one result row for each pair of invoice and expense relation. Given an expense
     * number, its related serial numbers limit the search, and an empty set returns an empty list
     * at once. For the six types listed below, the filters first search the type's child data,
     * then the main data is loaded by the serial numbers found. All other types are searched in
     * the main data by organizations, type, tenant, serial numbers and filters together.
     */
    private List<Map<String, Object>> getResultMaps(List<Long> orgIds, Long invoiceTypeCode,List<QFilter> qFilters,String expenseNum) {
        // Both service objects are used for this one call only.
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        ExpenseRelationService expenseRelationService = new ExpenseRelationService();
        List<String> serialNos = Lists.newArrayList();
        // Without an expense number, serialNos stays empty and is passed on that way to the
        // queries below.
        if (StringUtils.isNotBlank(expenseNum)) {
            //通过单据编号查询serialno集合
            List<Map<String, Object>> expenseRelations = expenseRelationService.querySerialNoByExpenseNum(expenseNum);
            // Serial numbers come from the "serial_no" key of each relation map returned for the
            // expense number.
            serialNos = expenseRelations.stream().map(c -> MapUtils.getString(c, "serial_no")).collect(Collectors.toList());
            // An expense number with no relations ends the search here, instead of sending an
            // empty serial list on to the later queries.
            if (CollectionUtils.isEmpty(serialNos)) {
                return Collections.emptyList();
            }
        }

        // The tenant number is passed to both main-data queries.
        String tenantNo = TenantUtils.getTenantNo();
        List<Map<String, Object>> invoiceList;
        // For these six types the filters go to the child data, not the main data.
        if (Arrays.asList(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode()
                , InputInvoiceTypeEnum.AIR_INVOICE.getCode()
                , InputInvoiceTypeEnum.ROAD_BRIDGE.getCode()
                , InputInvoiceTypeEnum.TAX_PROOF.getCode()
                , InputInvoiceTypeEnum.HGJKS.getCode()//海关进口增值税缴款凭证
                , InputInvoiceTypeEnum.TRAIN_REFUND.getCode()//铁路补分退票支出证明（收据）
                ).contains(invoiceTypeCode)) {
            //查询子表数据
            List<Map<String, Object>> childInvoiceList = invoiceQueryService.queryChildInvoiceData(invoiceTypeCode, serialNos, qFilters);
            // Replaces serialNos with the serial numbers of the child rows found; these and the
            // organizations then pick the main rows.
            serialNos = childInvoiceList.stream().map(c -> MapUtils.getString(c, "serial_no")).collect(Collectors.toList());
            //查询主表数据
            invoiceList = invoiceQueryService.queryBySerialNos(orgIds, tenantNo, serialNos);
        } else {
            /*查询主表数据*/
            invoiceList = invoiceQueryService.queryBySerialNosAndFilter(orgIds, invoiceTypeCode, tenantNo, serialNos, qFilters);
        }
        // A linked list, appended to in invoice order.
        List<Map<String, Object>> resultList = Lists.newLinkedList();
        // Passenger names are filled into the invoice maps before they are copied, so each row
        // derived below carries the name.
        fillPassengerName(invoiceList);
        //填充报销关系
        invoiceList.stream().forEach((invoice) -> {

            // Reads "serial_no", defaulting to null.
            String serialNo = MapUtils.getString(invoice, "serial_no", null);
            // One relation lookup for each invoice, by the expense number (possibly blank) and the
            // serial number.
            List<Map<String, Object>> expenseRelationList = expenseRelationService.queryExpenseRelationData(expenseNum, serialNo);
            // An invoice with no relation still gives exactly one row, with null relation fields.
            // An invoice with two relations gives two rows that repeat its invoice fields.
            if (CollectionUtils.isEmpty(expenseRelationList)) {
                Map<String, Object> temMap = Maps.newLinkedHashMap();
                temMap.putAll(invoice);
                temMap.put("status", null);
                temMap.put("expense_id", null);
                temMap.put("expense_num", null);
                temMap.put("create_time", null);
                // The fixed caption fills the view_invoice2 hyperlink column handled by
                // hyperLinkClick.
                temMap.put("view_invoice", "查看发票");

                resultList.add(temMap);
            }
            // On an empty relation list this adds nothing, so the unbound row above is not
            // duplicated.
            expenseRelationList.stream().forEach((relation) -> {
                Map<String, Object> temMap1 = Maps.newLinkedHashMap();
                temMap1.putAll(invoice);
                // Missing relation values become empty strings here, while unbound rows use null;
                // the validation methods test with isBlank, which treats both the same.
                temMap1.put("status", MapUtils.getString(relation, "status", ""));
                temMap1.put("expense_id", MapUtils.getString(relation, "expense_id", ""));
                temMap1.put("expense_num", MapUtils.getString(relation, "expense_num", ""));
                temMap1.put("create_time", MapUtils.getString(relation, "create_time", ""));
                temMap1.put("view_invoice", "查看发票");

                resultList.add(temMap1);
            });

        });
        return resultList;
    }

    /**
     * Adds an equality filter for each non-empty condition field among the fourteen, whether
     * visible or not, and skips the expense number. An empty list means no condition was given.
     * Example: invoice code and number filled gives two filters, invoice_code = code and
     * invoice_no = number.
     */
    private List<QFilter> getqFilters(Long invoiceTypeCode) {
        List<QFilter> qFilters2 = Lists.newLinkedList();
        // The model is read again for each field, once for the test and once for the value.
        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_CODE_TXT))) {
            qFilters2.add(new QFilter("invoice_code", "=", this.getModel().getValue(INVOICE_CODE_TXT)));
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_NO_TXT))) {
            qFilters2.add(new QFilter("invoice_no", "=", this.getModel().getValue(INVOICE_NO_TXT)));
        }

        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_DATE_TXT))) {
            qFilters2.add(new QFilter("invoice_date", "=", this.getModel().getValue(INVOICE_DATE_TXT)));
        }
        // Date4 maps to the same invoice_date column as the plain invoice date, and so does date3
        // below.
        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_DATE4_TXT))) {
            qFilters2.add(new QFilter("invoice_date", "=", this.getModel().getValue(INVOICE_DATE4_TXT)));
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(PRINTING_SEQUENCE_NO_TXT))) {
            qFilters2.add(new QFilter("sequence_no", "=", this.getModel().getValue(PRINTING_SEQUENCE_NO_TXT)));
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(PASSENGER_NAME_TXT))) {
            // For the air type the passenger name is matched against customer_name; for every
            // other type against passenger_name.
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode)) {//航空特殊处理
                qFilters2.add(new QFilter("customer_name", "=", this.getModel().getValue(PASSENGER_NAME_TXT)));
            } else {
                qFilters2.add(new QFilter("passenger_name", "=", this.getModel().getValue(PASSENGER_NAME_TXT)));
            }
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(TRAIN_NUM_TXT))) {
            qFilters2.add(new QFilter("train_num", "=", this.getModel().getValue(TRAIN_NUM_TXT)));
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(ELECTRONIC_TICKET_NUM_TXT))) {
            qFilters2.add(new QFilter("eticket_no", "=", this.getModel().getValue(ELECTRONIC_TICKET_NUM_TXT)));
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(PRINT_NUM_TXT))) {
            qFilters2.add(new QFilter("print_num", "=", this.getModel().getValue(PRINT_NUM_TXT)));
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_DATE3_TXT))) {
            qFilters2.add(new QFilter("invoice_date", "=", this.getModel().getValue(INVOICE_DATE3_TXT)));
        }
        // The exit value is matched against the exit column.
        if (!ObjectUtils.isEmpty(this.getModel().getValue(DYNAMICTEXT_EXIT_TXT))) {
            qFilters2.add(new QFilter("exit", "=", this.getModel().getValue(DYNAMICTEXT_EXIT_TXT)));
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(TAX_PAID_PROOF_NO_TXT))) {
            qFilters2.add(new QFilter("tax_paid_proof_no", "=", this.getModel().getValue(TAX_PAID_PROOF_NO_TXT)));
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(CUSTOM_DECLARATION_NO_TXT))) {
            qFilters2.add(new QFilter(CUSTOM_DECLARATION_NO_TXT, "=", this.getModel().getValue(CUSTOM_DECLARATION_NO_TXT)));
        }
        if (!ObjectUtils.isEmpty(this.getModel().getValue(NUMBER_TXT))) {
            qFilters2.add(new QFilter(NUMBER_TXT, "=", this.getModel().getValue(NUMBER_TXT)));
        }
        return qFilters2;
    }

    /**
     * Changes the invoice maps in place. For rows whose invoice_type is one of four types, it
     * loads that type's detail record by serial number and copies the passenger name into the map;
     * air tickets take customer_name instead.
     */
    private void fillPassengerName(List<Map<String, Object>> invoiceList) {
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        // A missing invoice_type is read as 0 by MapUtils.getLong and compared against the four
        // codes.
        invoiceList.stream().filter(c -> Arrays.asList(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(), InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(), InputInvoiceTypeEnum.AIR_INVOICE.getCode(), InputInvoiceTypeEnum.BOAT_INVOICE.getCode())
                .contains(MapUtils.getLong(c, "invoice_type", 0L))).forEach(invoice -> {
            Long invoiceTypeCode1 = MapUtils.getLong(invoice, "invoice_type", 0L);
            // One detail query for each matching invoice, by its type and serial number (empty
            // string if missing).
            Map<String, Object> mainMap = invoiceQueryService.queryNoVatInvoiceData(invoiceTypeCode1, MapUtils.getString(invoice, "serial_no", ""));
            //航空特殊处理
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode1)) {
                // Stored under passenger_name for both cases, so the grid reads one column,
                // passenger_name2.
                invoice.put("passenger_name", mainMap.get("customer_name"));
            } else {
                invoice.put("passenger_name", mainMap.get("passenger_name"));
            }
        });
    }

    //清空列表中的数据
    private void clearListData() {
        // Removes all rows of entryentity2 from the model.
        this.getModel().deleteEntryData(INVOICE_LIST_ENTRYENTITY);
    }

    /**
     * Acts only on bar_save answered Yes. After validation, the selected rows are split by
     * expense_status2: "65" into recordedSerialNos and recordedExpenseNums, all others into
     * serialList and expenseNumList. Serial and expense numbers stay at the same index, so each
     * pair names one relation to delete. Both groups log a "delete" with status 1 and delete their
     * relations; the first group then calls updateInvoiceMain, the second removes voucher links.
     * The list is then queried again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Cancel or any other button leaves all data untouched.
        if ("bar_save".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            EntryGrid qrEntry = this.getControl(INVOICE_LIST_ENTRYENTITY);
            // The selection is read when the dialog closes, not when the operation first ran.
            int[] selectRows = qrEntry.getSelectRows();
            //校验选中发票是否可解绑
            if (!valiteEntityProperties(selectRows)) {
                return;
            }
            /*解绑，*/
            List<String> serialList = new ArrayList<>(2);
            List<String> expenseNumList = new ArrayList<>(2);
            List<String> recordedSerialNos = new ArrayList<>(2);
            List<String> recordedExpenseNums = new ArrayList<>(2);
            // Serial and expense numbers are appended together for each row, so index i in both
            // lists describes the same row; empty rows are skipped in both.
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                //序列号
                String serialNo = dynamicObject.getString("serial_no2");
                //报销状态
                String expenseStatus = dynamicObject.getString("expense_status2");
                //报销单号
                String expenseNum = dynamicObject.getString("expense_num2");
                // Rows with expense_status2 "65" go to the lists whose later handling removes
                // voucher links.
                if ("65".equals(expenseStatus)) {
                    recordedSerialNos.add(serialNo);
                    recordedExpenseNums.add(expenseNum);
                } else {
                    serialList.add(serialNo);
                    expenseNumList.add(expenseNum);
                }
            }
            ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            ExpenseService expenseService = new ExpenseService();
            // Log entry first, then relation deletion by paired serial and expense numbers, then
            // updateInvoiceMain for the same serials.
            if (CollectionUtils.isNotEmpty(serialList)) {
                //删除，需要处理单据和发票解除绑定
                //插入状态修改日志表，
                expenseStatusLogService.insertExpenseFormExpense(null, expenseNumList, null, serialList, "delete", 1);
                //报销关系表中删除数据
                expenseRelationService.deleteBySerialNoAndExpenseNum(serialList, expenseNumList);
                // The second argument is passed as null.
                expenseService.updateInvoiceMain(serialList, null);
            }

            // The "65" group: log entry, relation deletion by pair, then removal of voucher and
            // invoice links.
            if (CollectionUtils.isNotEmpty(recordedSerialNos)) {
                //插入状态修改日志表
                expenseStatusLogService.insertExpenseFormExpense(null, Collections.emptyList(), null, recordedSerialNos, "delete", 1);
                //报销关系表中删除数据
                expenseRelationService.deleteBySerialNoAndExpenseNum(recordedSerialNos, recordedExpenseNums);
                // Created only when this group is non-empty.
                VoucherService voucherService = new VoucherService();
                //删除记账单和vouchInvoice的关系
                voucherService.deleteVouchAndInvoiceMain(recordedSerialNos, null);
            }
            //重新查询列表
            queryInvoiceList();
        }
    }

    /**
     * Rejects the whole unbind if any selected row has no expense number, since such a row has no
     * relation to remove. The tip shows the row as 1-based: selected index 2 is reported as row 3.
     */
    private boolean valiteEntityProperties(int[] selectRows) {
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            // Read from the result column filled from the relation's expense_num; blank for
            // invoices with no relation.
            String expenseNum = dynamicObject.getString("expense_num2");
            //未关联报销单的发票无需解绑
            if (StringUtils.isBlank(expenseNum) && selectRows[i] > -1) {
                // Stops at the first bad row, so only that row is reported and no relation is
                // deleted.
                this.getView().showTipNotification(String.format("解除绑定失败，第 %s 行发票没有关联报销单，无需解绑！",selectRows[i] + 1),2000);
                return false;
            }
        }
        return true;
    }

    /**
     * 超链接事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only the view_invoice2 column reacts. The clicked row's serial_no2 is passed to
        // OpenInvoiceDetailService, which opens that invoice's edit view.
        if (StringUtils.equals("view_invoice2", e.getFieldName())) {
            // Read by the clicked row's index, so it matches the row whose link was clicked.
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, e.getRowIndex());
            if (ObjectUtils.isEmpty(dynamicObject)) {
                return;
            }
            //序列号
            String serialNo = dynamicObject.getString("serial_no2");
            //通过编号打开发票编辑视图
            OpenInvoiceDetailService.openEditViewBySerialNo(this,serialNo);
        }
    }


}
