/*
 * Shows the invoices that fall under one warning category, chosen by the warningType custom
 * parameter the form is opened with, and lets the user act on a row through its hyperlinks. When
 * the form's data is created, loadData builds filters from the custom parameters (period,
 * organizations) and the cached warning run time. It then either queries invoices directly or
 * first reads serial numbers from the warning detail entity and loads the matching invoices. Both
 * paths end in updateModel, which appends rows to the entryentity grid and writes the count and
 * amount summary. Hyperlink clicks and dialog close callbacks go to an operation service chosen by
 * field name or action id.
 */
package kd.imc.rim.formplugin.collector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * 预警查询展示
 * */
public class InvoiceWarningListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * billList
     */
    public static final String BILL_LIST_AP = "billlistap";
    /**
     * Warning detail entity; its rows supply serial_no and warning_type and are filtered by
     * detail_period and org.
     */
    private final static String RIM_WARNING_DETAIL = "rim_inv_warning_detail";
    private static final String CREATE_TIME ="createtime";
    /**
     * Warning detail codes requested together for the "new_risk" category; getAllRiskSerialNo
     * turns each one into a readable label.
     */
    private String[] ALL_RISK_TYPE = {"1", "2", "3", "5", "9", "10", "11", "12", "13", "14"};
    /**
     * Columns read from rim_invoice by both query paths; updateModel copies all but serial_no into
     * the grid, and serial_no is the key into the risk description map.
     */
    private static final String SELECT_FIELDS = "id, invoice_info,saler_name, buyer_name,invoice_code,invoice_no,"
            + "total_amount,expense_num,createtime,org,vouch_no,authenticate_flag,resource,serial_no";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks and grid hyperlink clicks both reach this plugin; hyperLinkClick handles
        // the grid ones.
        addItemClickListeners(new String[] {"toolbarap"});
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is filled once, when the form's data is first created.
        loadData();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent){
        String fieldName = hyperLinkClickEvent.getFieldName();
        // The clicked column's field name selects the operation, so each hyperlink column maps to
        // its own service.
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(fieldName, null, this);
        int currentIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // main_id holds the rim_invoice id that updateModel stored for this row.
        Object idObject = this.getModel().getValue("main_id", currentIndex).toString();
        if (ObjectUtils.isEmpty(idObject)) {
            this.getView().showErrorNotification("找不到当前发票的主键");
            return;
        }
        Long id = Long.valueOf(idObject.toString());
        // 构造当前行的选中信息
        ListSelectedRow currentSelectedRowInfo = new ListSelectedRow();
        // The service receives only the primary key, wrapped as a list-style selected row.
        currentSelectedRowInfo.setPrimaryKeyValue(id);
        service.operate(currentSelectedRowInfo);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        String key = closedCallBackEvent.getActionId();
        // The action id given when a dialog was opened identifies which operation service handles
        // its result; a null service from the factory means nothing is done.
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, null, this);
        if (operateService != null) {
            operateService.closedCallBack(closedCallBackEvent);
        }
    }
    private void loadData() {
        // 获取本月第一天
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        // Every value compared in the branches below is distinct, so at most one branch loads
        // data; an unrecognized warningType leaves the grid and summary labels untouched.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 预警执行时间，只显示该时间之前的发票
        Date warningExecuteDate = null;
        // Cached time of the last warning run; when present, invoices created after it are left
        // out.
        String warningDateStr = CacheHelper.get("rim_warning_execute_time");
        if (!ObjectUtils.isEmpty(warningDateStr)) {
            warningExecuteDate = DateUtils.stringToDate(warningDateStr, "yyyy-MM-dd HH:mm:ss");
        }
        String warningType = (String) customParams.get("warningType");
        //dataPeriod:0-本月
        String dataPeriod = (String) customParams.get("dataPeriod");
        List<Long> orgList = (List<Long>) customParams.get("orgList");
        // Falls back to the current org when no list was passed; only the big_amount, undeduction
        // and selected branches use it, since they build their own filters.
        List<Long> invoiceOrgList = CollectionUtils.isEmpty(orgList)
                ? Collections.singletonList(RequestContext.get().getOrgId()) : orgList;
        // Upper bound on create time for those standalone filters: the warning run time, or now
        // when no run time is cached.
        Date invoiceEndDate = warningExecuteDate == null ? new Date() : warningExecuteDate;
        // 放在最外面，供下面几种类型使用。
        QFilter warningDetailCommonFilter = new QFilter("detail_period", "=", dataPeriod);
        QFilter invoiceCommonFilter;
        // Only period "0" limits invoices to those created since the first day of the current
        // month; any other period sets no lower bound.
        if ("0".equals(dataPeriod)) {
            invoiceCommonFilter = new QFilter("delete", "=", "1").and(CREATE_TIME, ">=", firstDateOfTheMonth);
        } else {
            invoiceCommonFilter = new QFilter("delete", "=", "1");
        }
        if (!ObjectUtils.isEmpty(warningExecuteDate)) {
            invoiceCommonFilter.and(CREATE_TIME, "<=", warningExecuteDate);
        }
        if (!CollectionUtils.isEmpty(orgList)) {
            invoiceCommonFilter.and("org", "in", orgList);
            warningDetailCommonFilter.and("org", "in", orgList);
        }else {
            // With no org list both filters use the current org; the detail filter receives the id
            // as a Long.
            invoiceCommonFilter.and("org", "=", RequestContext.get().getOrgId());
            warningDetailCommonFilter.and("org", "=", Long.valueOf(RequestContext.get().getOrgId()));
        }
        //作废、红冲、异常、失控，来自于发票表的状态字段
        String invoiceStatus = "0";
        // invoiceStatus stays "0" unless warningType is one of the four status-based types; the
        // mapped value is the invoice_status code compared below. For example 红冲 becomes "3", so
        // only invoices with invoice_status "3" are kept.
        if ("作废".equals(warningType)) {
            invoiceStatus = "2";
        }
        if ("红冲".equals(warningType)) {
            invoiceStatus = "3";
        }
        if ("异常".equals(warningType)) {
            invoiceStatus = "4";
        }
        if ("失控".equals(warningType)) {
            invoiceStatus = "1";
        }
        if (!"0".equals(invoiceStatus)) {
            // The status condition is added to the common filter, so the period, cutoff and org
            // conditions still apply.
            QFilter riskFilter = invoiceCommonFilter.and("invoice_status", "=", invoiceStatus);
            freshBillList(riskFilter);
        }
        //查验失败
        if ("查验失败".equals(warningType)) {
            QFilter checkFailFilter = invoiceCommonFilter.and("check_status", "=", "2");
            freshBillList(checkFailFilter);
        }
        //黑名单
        if ("黑名单".equals(warningType)) {
            // Detail-based types read serial numbers from the warning detail entity;
            // getSerialNoResult then loads those invoices by serial number alone.
            getSerialNoResult(warningDetailCommonFilter, "1");
        }
        //敏感词
        if ("敏感词发票".equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "2");
        }
        //电票非源文件
        if ("电票非源文件".equals(warningType)) {
            // Only these electronic invoice types are considered, combined with original_state
            // "0".
            List<Long> einvoiceTypes = new ArrayList<>();
            einvoiceTypes.add(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode());
            einvoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            einvoiceTypes.add(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode());
            einvoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
            einvoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
            QFilter einvoiceUnoriginalFilter = invoiceCommonFilter.and("invoice_type", "in", einvoiceTypes)
                    .and("original_state", "=", "0");
            freshBillList(einvoiceUnoriginalFilter);
        }
        //专票购方信息不完整
        if ("专票购方信息不完整".equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "3");
        }
        //节假日发票报销
        if ("节假日发票报销".equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter,"4");
        }
        //超期限报销发票
        if ("超期限报销发票".equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter,"5");
        }
        //全部风险发票
        if ("new_risk".equals(warningType)) {
            getAllRiskSerialNo(warningDetailCommonFilter);
        }
        //大额发票
        if ("big_amount".equals(warningType)) {
            // 大额发票预警金金额标准
            BigDecimal largeAmount = BigDecimal.valueOf(100000);
            // The threshold defaults to 100000 unless rim_config sets large_amount; a configured
            // "50000" lets any invoice with total_amount of 50000 or more qualify. updateModel
            // repeats this lookup for its note label.
            String largeAmountStr = RimConfigUtils.getConfig("rim_config", "large_amount");
            if (!StringUtils.isEmpty(largeAmountStr)) {
                largeAmount = new BigDecimal(largeAmountStr);

            }
            // Built apart from the common filter: always from the first day of the current month
            // whatever dataPeriod says, and bounded above by invoiceEndDate.
            QFilter bigAmountInvoiceFilter = new QFilter("total_amount", ">=", largeAmount)
                    .and(CREATE_TIME, ">=", DateUtils.getFirstDateOfMonth(new Date()))
                    .and("delete", "=", "1")
                    .and("org", "in", invoiceOrgList)
                    .and(CREATE_TIME, "<=", invoiceEndDate);
            freshBillList(bigAmountInvoiceFilter);
        }
        if ("beyond60".equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter,"6");
        }
        if ("beyond90".equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter,"7");
        }
        //未抵扣
        if ("undeduction".equals(warningType)) {
            // Keeps invoices of the five listed types whose expense_status is "65" and
            // authenticate_flag is "0", within the org list and up to the cutoff, with no lower
            // date bound.
            QFilter undeductionFilter = new QFilter("expense_status", "=", "65")
                    .and("authenticate_flag", "=", "0")
                    .and("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                            InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()})
                    .and("org", "in", invoiceOrgList)
                    .and("delete", "=", "1")
                    .and(CREATE_TIME, "<=", invoiceEndDate);
            freshBillList(undeductionFilter);
        }
        if ("selected".equals(warningType)) {
            // Same types, org, deletion and cutoff conditions as undeduction, but
            // authenticate_flag must differ from "0" and original_state must be "0".
            QFilter unreceiveFilter = new QFilter("authenticate_flag", "!=", "0")
                    .and("original_state", "=", "0")
                    .and("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                            InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()})
                    .and("org", "in", invoiceOrgList)
                    .and("delete", "=", "1")
                    .and(CREATE_TIME, "<=", invoiceEndDate);
            freshBillList(unreceiveFilter);
        }
    }

    //根据预警明细中的发票流水号查询出发票信息
    private void getSerialNoResult(QFilter warningDetailCommonFilter, String warning_type) {
        // Adds the warning_type condition to the given filter, collects serial_no from every
        // non-null detail row and loads the invoices with those serial numbers; "找不到发票" is shown
        // when no detail row matches or none is usable.
        List<String> serialNos = new ArrayList<>(16);
        warningDetailCommonFilter.and("warning_type", "=", warning_type);
        DynamicObjectCollection serialNoCollection = QueryServiceHelper
                .query(RIM_WARNING_DETAIL, "serial_no, warning_type", warningDetailCommonFilter.toArray());
        if (!serialNoCollection.isEmpty()) {
            for (DynamicObject dynamicObject : serialNoCollection) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                serialNos.add(dynamicObject.getString("serial_no"));
            }
            if (CollectionUtils.isEmpty(serialNos)) {
                this.getView().showErrorNotification("找不到发票");
                return;
            }
            QFilter invoiceFilter = new QFilter("serial_no", "in", serialNos);
            freshBillList(invoiceFilter);
        }else {
            this.getView().showErrorNotification("找不到发票");
        }
    }

    //查询所有的风险发票信息
    private void getAllRiskSerialNo(QFilter warningDetailCommonFilter){
        // All listed codes are queried at once, so an invoice flagged several times appears in
        // several detail rows.
        warningDetailCommonFilter.and("warning_type", "in", ALL_RISK_TYPE);
        DynamicObjectCollection serialNoCollection = QueryServiceHelper
                .query(RIM_WARNING_DETAIL, "serial_no, warning_type", warningDetailCommonFilter.toArray());
        Map<String,String> serialWarnType = new HashMap<>(16);
        // With no detail rows the method returns without a notification, unlike getSerialNoResult.
        if (serialNoCollection == null || serialNoCollection.size() == 0) {
            return;
        }
        for (DynamicObject dynamicObject : serialNoCollection) {
            if (dynamicObject == null) {
                continue;
            }
            String serialNo = dynamicObject.getString("serial_no");
            String warningType = dynamicObject.getString("warning_type");
            // Codes become labels; a code without a case keeps its raw value.
            switch (warningType) {
                case "1":
                    warningType = "黑名单发票";
                    break;
                case "2":
                    warningType = "敏感词发票";
                    break;
                case "3":
                    warningType = "专票信息不完整发票";
                    break;
                case "5":
                    warningType = "超期限报销发票";
                    break;
                case "9":
                    warningType = "失控发票";
                    break;
                case "10":
                    warningType = "作废发票";
                    break;
                case "11":
                    warningType = "红冲发票";
                    break;
                case "12":
                    warningType = "异常发票";
                    break;
                case "13":
                    warningType = "查验失败发票";
                    break;
                case "14":
                    warningType = "电票非源文件";
                default:
                   break;
            }
            // Labels accumulate per serial number in query order; detail rows ("A","1") and
            // ("A","9") leave A mapped to "黑名单发票,失控发票".
            String allWarnType = serialWarnType.get(serialNo);
            if (StringUtils.isEmpty(allWarnType)) {
                allWarnType = warningType;
            }else {
                allWarnType = allWarnType.concat(",").concat(warningType);
            }
            serialWarnType.put(serialNo,allWarnType);
        }
        // One rim_invoice query covers every flagged serial number; the map then gives each
        // returned row its risk description.
        QFilter invoiceFilter = new QFilter("serial_no", "in", serialWarnType.keySet());
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", SELECT_FIELDS, invoiceFilter.toArray());
        updateModel(invoices, serialWarnType);
        serialWarnType.clear();
    }

    private void freshBillList(QFilter filter) {
        // When no filter is given, one on invoice number and code "0" is used instead of a query
        // without conditions.
        if (ObjectUtils.isEmpty(filter)) {
            filter = new QFilter("invoice_no", "=", "0").and("invoice_code", "=", "0");
        }
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", SELECT_FIELDS,
                filter.toArray());
        // An empty result returns before updateModel, so the summary labels are not set.
        if (invoices == null || invoices.size() == 0) {
            return;
        }
        updateModel(invoices,null);
    }

    /**
     * Appends one grid row per non-null invoice and sums total_amount; a non-null serialWarnType
     * also shows the risk_describe column and fills it by serial number.
     */
    private void updateModel(DynamicObjectCollection invoices,Map<String,String> serialWarnType) {
        IDataModel model = this.getModel();
        int index;
        if (serialWarnType != null) {
            this.getView().setVisible(Boolean.TRUE, "risk_describe");
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String warningType = (String) customParams.get("warningType");
        BigDecimal totalAmountSum = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : invoices) {
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }

            // Rows are appended, so rows already in the grid stay.
            index = model.createNewEntryRow("entryentity");
            if (serialWarnType != null) {
                String serialNo = dynamicObject.getString("serial_no");
                model.setValue("risk_describe",serialWarnType.get(serialNo),index);
            }
            totalAmount = dynamicObject.getBigDecimal("total_amount");
            model.setValue("main_id", dynamicObject.get("id"), index);
            model.setValue("invoice_info", dynamicObject.get("invoice_info"), index);
            model.setValue("saler_name", dynamicObject.get("saler_name"), index);
            model.setValue("buyer_name", dynamicObject.get("buyer_name"), index);
            model.setValue("invoice_code", dynamicObject.get("invoice_code"), index);
            model.setValue("invoice_no", dynamicObject.get("invoice_no"), index);
            model.setValue("total_amount", totalAmount, index);
            model.setValue("expense_num", dynamicObject.get("expense_num"), index);
            model.setValue("org", dynamicObject.get("org"), index);
            model.setValue(CREATE_TIME, dynamicObject.get(CREATE_TIME), index);
            model.setValue("vouch_no", dynamicObject.get("vouch_no"), index);
            model.setValue("authenticate_flag", dynamicObject.get("authenticate_flag"), index);
            model.setValue("resource", dynamicObject.get("resource"), index);
            totalAmountSum = totalAmountSum.add(totalAmount);
        }

        // The count is the grid's whole row count, not only the rows added in this call.
        int invoiceCount = model.getEntryRowCount("entryentity");
        Label label = this.getControl("labelap");
        // Only the big_amount type gets the threshold note, computed with the same default and
        // config key as loadData.
        if ("big_amount".equals(warningType)) {
            BigDecimal largeAmount = BigDecimal.valueOf(100000);
            String largeAmountStr = RimConfigUtils.getConfig("rim_config", "large_amount");
            if (!StringUtils.isEmpty(largeAmountStr)) {
                largeAmount = new BigDecimal(largeAmountStr);
            }
            Label attentionlabel = this.getControl("attention_label");
            attentionlabel.setText("注：单张票面金额≥¥"
                    .concat(largeAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString())
                    .concat("元为大额发票"));
        }
        // Two invoices of 100.5 and 200 give "共2条数据，合计金额 ¥300.50"; the sum is rounded half up to
        // two decimals.
        label.setText("共"
                .concat(String.valueOf(invoiceCount))
                .concat("条数据，合计金额 ¥")
                .concat(totalAmountSum.setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString()));
    }

}
