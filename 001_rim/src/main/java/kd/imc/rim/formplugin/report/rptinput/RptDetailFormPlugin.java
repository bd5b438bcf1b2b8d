/*
 * Shapes an input-invoice detail report so that its columns fit the invoice type given by the
 * form's "nodeId" custom parameter. When the report passes in its sort-and-filter events,
 * setSortAndFilter turns on sorting and filtering for each one. It then calls hiddenField, which
 * builds the list of field keys for the matching invoice type and hands it to stayField. stayField
 * hides every other column, marks amount fields as amount type, relabels some captions for each
 * type and cuts the model's column list down to the kept columns. beforeQuery copies the custom
 * parameters into the page cache as JSON, and closing the report also closes its parent view.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateFilterInfoEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public class RptDetailFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {


    }

    @Override
    protected ReportQueryParam getQueryParam() {
        ReportQueryParam param = super.getQueryParam();
        return param;
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> sortAndFilter) {
        super.setSortAndFilter(sortAndFilter);
        // Each event gets both sorting and filtering enabled after the base class has handled the
        // list, whatever the base class set.
        for (SortAndFilterEvent sortAndFilterEvent : sortAndFilter) {
            sortAndFilterEvent.setFilter(true);
            sortAndFilterEvent.setSort(true);
        }
        // The "nodeId" custom parameter must be a Long or absent, because any other type fails
        // this cast with ClassCastException. A null nodeId matches no branch in hiddenField, so
        // the columns are left as they are.
        Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
        // Column trimming runs each time the sort-and-filter list is set, and always after the
        // base class call above.
        hiddenField(nodeId);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent args, ReportQueryParam queryParam) {
        super.filterContainerInit(args, queryParam);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
        queryParam.getReportFilterFieldConfig();
        Map<String, Object> requestParam = this.getView().getFormShowParameter().getCustomParams();
        // The cache is written only when nodeId is present. Without it, an earlier "customParam"
        // entry in the page cache is neither replaced nor removed.
        if (nodeId != null) {
            JSONObject paramMap = new JSONObject();
            paramMap.put("nodeId", nodeId);
            // putAll runs after the explicit put, so on a key clash the custom-params entry wins.
            // For "nodeId" this gives the same value, since nodeId was read from that same map.
            paramMap.putAll(requestParam);
            // The merged parameters are stored as one JSON string under the "customParam" key
            // before the base query handling runs.
            this.getView().getPageCache().put("customParam", paramMap.toJSONString());
        }
        super.beforeQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        queryParam.getReportFilterFieldConfig();
    }

    /**
     * 生成过滤条件之前触发的事件
     */
    @Override
    public void beforeCreateFilterInfo(CreateFilterInfoEvent args) {
        super.beforeCreateFilterInfo(args);
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent view is closed before the base class handles the close event. This relies on
        // the report having been opened from a parent view.
        this.getView().getParentView().close();
        super.beforeClosed(e);
    }

    /**
     * Picks the field keys to keep for the invoice type whose code equals nodeId, then lets
     * stayField apply them. The branches are tried in order and the first equal code wins. If no
     * code matches, including when nodeId is null, stayField is not called and no column is hidden
     * or removed.
     */
    private void hiddenField(Long nodeId) {
        List<String> commonColumn = new ArrayList<>(3);
        // These four keys are kept for every matched invoice type, so, for example, invoice_date
        // and expense_status stay visible whatever the type.
        commonColumn.addAll(Arrays.asList("createtime", "invoice_date", "expense_status","original_state"));
        List<String> needStayField = new ArrayList<>(16);
        needStayField.addAll(commonColumn);
        // The column list comes from the model of the "reportlistap" report list control.
        // stayField later empties this same list and refills it.
        List<AbstractReportColumn> columns = ((ReportList) this.getControl("reportlistap")).getReportModel().getColumns();

        // Example: when nodeId equals the ORDINARY_ELECTRON code, the 4 common keys plus the 24
        // listed here give 28 kept keys. The later branches work the same way with their own
        // lists.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("invoice_type", "invoice_status", "authenticate_flag", "deduction_purpose", "effective_tax_amount","select_time",
                    "invoice_code", "invoice_no", "saler_name", "saler_tax_no", "buyer_name", "buyer_tax_no", "total_amount", "org"
                    , "tax_org", "remark", "goods_name", "spec_model","unit_price", "unit", "num", "detail_amount", "tax_rate", "tax_amount"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.ORDINARY_ELECTRON);
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("invoice_type", "invoice_status", "authenticate_flag", "deduction_purpose", "effective_tax_amount","select_time",
                    "invoice_code", "invoice_no", "saler_name", "saler_tax_no", "buyer_name", "buyer_tax_no", "total_amount", "org", "tax_org"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.GENERAL_PAPER);
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(nodeId)) {
            // expense_status is also one of the common keys. The duplicate does no harm, because
            // stayField only asks whether a key is contained in the list.
            needStayField.addAll(Arrays.asList("invoice_status", "expense_status", "invoice_code",
                    "invoice_no", "saler_name", "saler_tax_no", "buyer_name", "buyer_tax_no", "total_amount", "org", "tax_org"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.USEDCAR_INVOICE);
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("transport_deduction", "train_num", "sequence_no", "total_amount",
                    "tax_period", "tax_amount", "station_get_on", "station_get_off", "passenger_name", "seat_grade", "resource", "org", "tax_org"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.TRAIN_INVOICE);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("transport_deduction", "fdeduction_flag", "eticket_no",
                    "print_num", "total_amount", "tax_period", "tax_amount", "entry_departure", "entry_destination",
                    "customer_name", "customer_id_no", "seat_grade", "airport_construction_fee", "fuel_surcharge", "org", "tax_org"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.AIR_INVOICE);
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("transport_deduction", "invoice_code", "invoice_no", "total_amount",
                    "station_get_on", "station_get_off", "passenger_name", "org", "tax_org"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.TRANSPORT_INVOICE);
        } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("transport_deduction", "invoice_code", "invoice_no", "total_amount",
                    "station_get_on", "station_get_off", "passenger_name", "org", "tax_org"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.BOAT_INVOICE);
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("invoice_code", "invoice_no", "total_amount",
                    "time_get_on", "time_get_off", "mileage", "org", "tax_org"));
            // For a taxi invoice the kept set is the 4 common keys plus these 8, 12 in all. Of
            // those, total_amount is later captioned "金额" and invoice_date "乘车日期".
            stayField(columns, needStayField, InputInvoiceTypeEnum.TAXI_INVOICE);
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("invoice_code", "invoice_no", "total_amount", "place", "org", "tax_org"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.QUOTA_INVOICE);
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("invoice_code", "invoice_no", "total_amount",
                    "entrance", "exit", "time", "org", "tax_org"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.ROAD_BRIDGE);
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("authenticate_flag", "original_state","deduction_purpose", "effective_tax_amount","select_time","remark",
                    "custom_declaration_no", "dept_name", "declare_no", "contract_no", "trans_tool_no", "pay_limit_date",
                    "get_office", "total_amount", "goods_name", "unit_price", "unit", "num",
                    "tax_rate", "tax_amount"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.HGJKS);
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("buyer_tax_no","tax_paid_proof_no", "total_amount", "org", "tax_org"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.TAX_PROOF);
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(nodeId)) {
            // Other invoices keep only the four common keys plus remark, five keys in all.
            needStayField.add("remark");
            stayField(columns, needStayField, InputInvoiceTypeEnum.OTHER_INVOICE);
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("number", "total_amount"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.TRAIN_REFUND);
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(nodeId)) {
            needStayField.addAll(Arrays.asList("invoice_code", "invoice_no", "total_amount",
                    "invoice_date", "invoicing_party_code", "invoicing_party_name", "payer_party_code", "payer_party_name"));
            stayField(columns, needStayField, InputInvoiceTypeEnum.FINANCIAL_INVOICE);
        }
    }

    /**
     * Walks the model's columns once. Kept columns get amount typing and per-type caption changes,
     * and the rest are marked hidden. The list is then replaced by the kept columns alone, so
     * hidden columns are also dropped from the model.
     */
    private void stayField(List<AbstractReportColumn> columns, List<String> needStayField, InputInvoiceTypeEnum invoiceType) {
        List<AbstractReportColumn> needStayColumn = new ArrayList<>(16);
        for (AbstractReportColumn abstractReportColumn : columns) {
            // Each column must be a ReportColumn; a column of any other AbstractReportColumn
            // subtype throws ClassCastException here.
            ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
            // Empty entries are skipped and never added to needStayColumn, so the final clear and
            // refill also removes them from the list.
            if (ObjectUtils.isEmpty(reportColumn)){
                continue;
            }
            if (needStayField.contains(((ReportColumn) abstractReportColumn).getFieldKey())) {
                // These five keys are set to the amount field type whenever they are kept, for
                // every invoice type. For example, unit_price is set to amount both for ordinary
                // electronic invoices and for HGJKS.
                if ("tax_amount".equals(reportColumn.getFieldKey()) ||  "detail_amount".equals(reportColumn.getFieldKey())
                        || "effective_tax_amount".equals(reportColumn.getFieldKey()) || "unit_price".equals(reportColumn.getFieldKey())
                        || "total_amount".equals(reportColumn.getFieldKey())){
                    reportColumn.setFieldType("amount");
                } 
                //修改字段显示
                switch (invoiceType) {
                    case TRAIN_INVOICE:
                        if ("invoice_date".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("乘车日期"));
                        }
                        break;
                    case AIR_INVOICE:
                        if ("invoice_date".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("乘机日期"));
                        }
                        break;
                    case TRANSPORT_INVOICE:
                        if ("invoice_date".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("乘车日期"));
                        }
                        break;
                    case BOAT_INVOICE:
                        if ("invoice_date".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("乘船日期"));
                        }
                        break;
                    case TAXI_INVOICE:
                        if ("invoice_date".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("乘车日期"));
                        }
                        if ("total_amount".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("金额"));
                        }
                        break;
                    case QUOTA_INVOICE:
                        if ("total_amount".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("金额"));
                        }
                        break;
                    case ROAD_BRIDGE:
                        if ("total_amount".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("金额"));
                        }
                        break;
                    case HGJKS:
                        if ("invoice_date".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("填发日期"));
                        }
                        if ("unit_price".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("完税价格"));
                        }
                        if ("tax_amount".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("税款金额"));
                        }
                        break;
                    case TAX_PROOF:
                        if ("total_amount".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("金额"));
                        }
                        if ("buyer_tax_no".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("纳税人识别号"));
                        }
                        if ("invoice_date".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("填发日期"));
                        }
                        break;
                    case TRAIN_REFUND:
                        if ("total_amount".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("金额"));
                        }
                        break;
                    case FINANCIAL_INVOICE:
                        if ("invoice_code".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("票据代码"));
                        }
                        if ("invoice_no".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("票据号码"));
                        }
                        if ("total_amount".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("总金额"));
                        }
                        if ("invoice_date".equals(reportColumn.getFieldKey())) {
                            reportColumn.setCaption(new LocaleString("开票时间"));
                        }
                        break;
                    default:
                        break;
                }
                // Kept columns stay in the model's own order, not in the order of needStayField.
                needStayColumn.add(reportColumn);
            } else {
                // A column that is not kept is marked hidden first and then left out of the
                // rebuilt list below.
                reportColumn.setHide(true);
            }
        }
        // The model's list is emptied and refilled in place, so after this the model holds only
        // the kept columns, in their original order.
        columns.clear();
        columns.addAll(needStayColumn);
    }
}
