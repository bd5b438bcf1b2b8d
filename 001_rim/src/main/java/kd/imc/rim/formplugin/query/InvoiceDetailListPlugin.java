/*
 * Serves a list page of invoice detail rows for one invoice type, opened with an "invoicetype"
 * custom parameter. Organization filter columns become drop-downs limited to the organizations the
 * user may see. These are built once per page and kept in the page cache, and organization pickers
 * in the filter panel are limited the same way. Tax rates are shown as percentages, and filter
 * values typed as percentages are turned back into fractions before the query runs. Clicking a row
 * link finds the matching rim_invoice record by number, code and type and opens its detail view in
 * place of the default action.
 */
package kd.imc.rim.formplugin.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

public class InvoiceDetailListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {


    private static final InputInvoiceTypeEnum[] RATEINCLOUD = new InputInvoiceTypeEnum[]{
            InputInvoiceTypeEnum.ORDINARY_ELECTRON,
            InputInvoiceTypeEnum.SPECIAL_ELECTRON,
            InputInvoiceTypeEnum.ORDINARY_PAPER,
            InputInvoiceTypeEnum.SPECIAL_PAPER,
            InputInvoiceTypeEnum.ORDINARY_ROLL,
            InputInvoiceTypeEnum.TOLL_ELECTRON,
            InputInvoiceTypeEnum.HGJKS              //海关缴款书

    };
    private static final Log LOGGER = LogFactory.getLog(InvoiceDetailListPlugin.class);
    /**
     * Filter and picker field prefixes; both are matched with startsWith, so "org" also matches
     * any other field whose name begins with org.
     */
    private String orgField = "org";

    private static final String BAR_EXIT = "tblclose";
    private String taxOrgField = "tax_org";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Puts an export button at the front of the toolbar and hides the close button when the
        // list is first created.
        Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
        addItems(toolbar);
        ViewUtil.hideToolbar(this, new String[]{BAR_EXIT});
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        final String field = args.getFieldName();
        // Only organization pickers are limited. Tax organization fields also get an orgFuncId
        // parameter: 40 under the new tax organization setup and 10 otherwise.
        if (field.startsWith(orgField) || field.startsWith(taxOrgField)) {
            if (field.contains("tax")) {
                if (TenantUtils.useNewTaxOrg()) {
                    args.addCustomParam("orgFuncId", "40");
                } else {
                    args.addCustomParam("orgFuncId", "10");
                }
            }
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice_query_detail", "47150e89000000ac");
            // A null result or permission for all organizations leaves the picker unrestricted;
            // otherwise its choices are cut to the permitted organization ids.
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            QFilter idsFilter = new QFilter("id", "in", result.getHasPermOrgs());
            args.addCustomQFilter(idsFilter);
        }
    }

    private void addItems(Toolbar toolbar) {
        List<Map<String, Object>> list = new ArrayList<>(3);
        BarItemAp export = new BarItemAp();
        export.setKey("exportlistbyselectfields");
        export.setOperationKey("exportlistbyselectfields");
        export.setName(new LocaleString("导出"));
        // createControl turns the bar item into the map form that insertControls takes, and index
        // 0 places it before the existing buttons.
        list.add(export.createControl());
        toolbar.insertControls(0, list);
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Both organization columns go through the same loader, each with its own cached option
        // list.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // 加载组织列表
        loadOrgCombo(commonFilterColumns, orgField);
        loadOrgCombo(commonFilterColumns, taxOrgField);
    }


    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Registers this plugin with the filter container as a listener for picker opening.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }

    /**
     * 对表格数据进行加工
     */
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String columnKey = columnDesc.getKey();

        // Only the tax_rate column is reformatted. The stored fraction in slot 1 of the formatted
        // row is scaled to a percent with two decimals, e.g. 0.13 becomes 13.00 and 0.065 becomes
        // 6.50. A null rate is left as it is.
        if ("tax_rate".equals(columnKey)) {
            Object[] rowData = (Object[]) e.getFormatValue();
            if (rowData[1] != null) {
                BigDecimal num = new BigDecimal(100);
                BigDecimal value = (BigDecimal) rowData[1];
                BigDecimal result = value.multiply(num).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(result);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The type code comes from the parent page's custom parameter. Roll invoices hide the
        // deduction and proxy-seller columns, ordinary paper invoices hide only the two deduction
        // columns, and other types show every column.
        if (getView().getFormShowParameter().getCustomParam("invoicetype") != null) {
            long invoiceCode = (long) getView().getFormShowParameter().getCustomParam("invoicetype");
            InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(invoiceCode);
            if (invoiceType == InputInvoiceTypeEnum.ORDINARY_ROLL) {
                BillList list = (BillList) getControl("billlistap");
                list.getView().setVisible(false, "deduction_flag", "transport_deduction", "proxy_mark", "proxy_saler_name", "proxy_saler_tax_no");
            }
            if (invoiceType == InputInvoiceTypeEnum.ORDINARY_PAPER) {
                BillList list = (BillList) getControl("billlistap");
                list.getView().setVisible(false, "deduction_flag", "transport_deduction");
            }
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // Without an invoice type the default link action is kept, because the detail entity can't
        // be resolved.
        Object invoiceTypeParam = getView().getFormShowParameter().getCustomParam("invoicetype");
        if (invoiceTypeParam == null) {
            return;
        }
        long invoiceCode = (long) invoiceTypeParam;

        String entity = InputInvoiceTypeEnum.getEntity(invoiceCode);
        Object focusRowPkId = this.getFocusRowPkId();

        // The clicked row is reloaded from the type-specific entity so its numbers can be read.
        // Each field is checked on the entity type first, since not every type has it.
        DynamicObject selectData = BusinessDataServiceHelper.loadSingle(focusRowPkId, entity);

        // The invoice number falls back to the customs declaration number when the entity has no
        // invoice_no field.
        String invoice_no = "";
        if (selectData.getDynamicObjectType().getProperties().get("invoice_no") != null) {
            invoice_no = selectData.getString("invoice_no");
        } else if (selectData.getDynamicObjectType().getProperties().get("custom_declaration_no") != null) {
            invoice_no = selectData.getString("custom_declaration_no");
        }
        String invoice_code = "";
        if (selectData.getDynamicObjectType().getProperties().get("invoice_code") != null) {
            invoice_code = selectData.getString("invoice_code");
        }
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceCode);
        // Only non-empty values become filters, so a type without an invoice code is matched on
        // number and type alone.
        List<QFilter> qFilters = new ArrayList<>(3);
        if (StringUtils.isNotEmpty(invoice_no)) {
            QFilter qFilter = new QFilter("invoice_no", "=", invoice_no);
            qFilters.add(qFilter);
        }
        if (StringUtils.isNotEmpty(invoice_code)) {
            QFilter qFilter = new QFilter("invoice_code", "=", invoice_code);
            qFilters.add(qFilter);
        }
        if (StringUtils.isNotEmpty(awsType)) {
            QFilter qFilter = new QFilter("invoice_type.number", "=", awsType);
            qFilters.add(qFilter);
        }
        // Looks up the main invoice record; when one is found, its detail view opens by primary
        // key.
        DynamicObject invoiceMain = BusinessDataServiceHelper.loadSingle("rim_invoice", "", qFilters.toArray(new QFilter[0]));
        if (invoiceMain != null) {
            Object pkValue = invoiceMain.getPkValue();
            OpenInvoiceDetailService.openEditViewByMainId(this, Long.parseLong(pkValue.toString()));
        }
        // The default link handling is cancelled whether or not a main invoice was found.
        args.setCancel(true);
    }


    /**
     * Turns the filter column for the given organization field into an enum drop-down of permitted
     * organizations. When getOrgComboItem returns null, as with all-organization permission, the
     * column keeps its default form. The org column starts on the default organization unless the
     * page was opened with serialDetail "true", in which case that default is cleared. tax_org
     * never gets a default.
     */
    private void loadOrgCombo(List<FilterColumn> filterColumnList, final String type) {
        if (type != null) {
            CommonFilterColumn orgColumn = getOrgFilterColumn(filterColumnList, type);
            if (orgColumn != null) {
                Pair<String, List<ComboItem>> orgList = getOrgComboItem(type);
                String serialDetail = (String) getView().getFormShowParameter().getCustomParam("serialDetail");
                Boolean isSerialDetail = !StringUtils.isEmpty(serialDetail) && "true".equals(serialDetail);
                if (orgList != null && orgList.getLeft() != null) {
                    if (!"tax_org".equals(type)) {// 非税务组织默认选中当前组织
                        orgColumn.setDefaultValue(orgList.getLeft());
                    }
                    if ("org".equals(type) && isSerialDetail) {
                        orgColumn.setDefaultValue(null);
                    }
                    orgColumn.setType("enum");
                    orgColumn.setComboItems(orgList.getRight());
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Users type tax rates as percentages. The first tax_rate filter's value is divided by 100
        // to four decimals to match the stored fractions, e.g. 13 becomes 0.1300 and 6.5 becomes
        // 0.0650. Any later tax_rate filter is left as typed.
        List<QFilter> filters = e.getQFilters();
        if (CollectionUtils.isEmpty(filters)) {
            return;
        }
        for (QFilter filter : filters) {
            if (filter.getProperty().contains("tax_rate")) {
                BigDecimal value = new BigDecimal(filter.getValue().toString());
                filter.__setValue(value.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP));
                break;
            }
        }
    }


    /**
     * Returns the first common filter column whose field name starts with orgType followed by a
     * dot, or null if none matches.
     */
    private CommonFilterColumn getOrgFilterColumn(List<FilterColumn> filterColumnList, String orgType) {
        if (orgType == null) {
            return null;
        } else {
            for (FilterColumn filterColumn : filterColumnList) {
                if (filterColumn.getFieldName().startsWith(orgType + ".") && filterColumn instanceof CommonFilterColumn) {
                    return (CommonFilterColumn) filterColumn;
                }
            }
            return null;
        }
    }


    /**
     * Builds the drop-down options and default value for one organization field. The result pairs
     * the default organization id with the options, and null means no restriction is applied.
     */
    private Pair<String, List<ComboItem>> getOrgComboItem(String field) {
        if (field == null || (taxOrgField == null && orgField == null)) {
            return null;
        } else {
            String orgListCache = "orgListCache";
            String orgListCacheString = (String) this.getPageCache().get(orgListCache);
            // The all-permission marker is shared by both fields, so once either lookup sees full
            // permission, both return null for the rest of the page's life.
            if ("hasAllOrgPerm".equals(orgListCacheString)) {
                return null;
            }
            // Options are cached as JSON per field under a key such as "tax_orgorgList", so the
            // permission check and organization query run once per field per page.
            String orgCacheKey = field + "orgList";
            String orgCacheString = (String) this.getPageCache().get(orgCacheKey);
            List<Map<String, String>> orgList = new ArrayList<>();
            if (orgCacheString == null) {
                HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice_query_detail", "47150e89000000ac");
                if (hasPermOrgResult.hasAllOrgPerm()) {
                    this.getPageCache().put(orgListCache, "hasAllOrgPerm");
                    return null;
                }
                ORM orm = ORM.create();
                QFilter idQFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                // Tax fields are limited to organizations with view number 40 under the new setup,
                // or 10_taxc otherwise; org fields are limited to view number 10. Since "tax_org"
                // doesn't start with "org", each of the two fields takes exactly one branch.
                if (taxOrgField != null && field.startsWith(taxOrgField)) {
                    if (TenantUtils.useNewTaxOrg()) {
                        idQFilter = idQFilter.and(new QFilter("view.number", "=", "40"));
                    } else {
                        idQFilter = idQFilter.and(new QFilter("view.number", "=", "10_taxc"));
                    }
                } else if (orgField != null && field.startsWith(orgField)) {
                    idQFilter = idQFilter.and(new QFilter("view.number", "=", "10"));
                }
                // Results are ordered by organization number, which sets the option order before
                // the current organization is moved up.
                DynamicObjectCollection col = orm.query("bos_org_structure", "org.id as id,org.name as name,parent.id", new QFilter[]{idQFilter}, "org.number");
                for (Iterator iterator = col.iterator(); iterator.hasNext(); ) {
                    DynamicObject org = (DynamicObject) iterator.next();
                    if (org != null) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", String.valueOf(org.getPkValue()));
                        map.put("name", org.getString("name"));
                        orgList.add(map);
                    }
                }
                this.getPageCache().put(orgCacheKey, SerializationUtils.toJsonString(orgList));
            } else {
                orgList = (List<Map<String, String>>) SerializationUtils.fromJsonString(orgCacheString, orgList.getClass());
            }
            // The default is the first option unless the current organization is among the
            // options; then it becomes the default and is swapped to the front. For example,
            // options A, B, C with C current give C, B, A and default C, while with no current
            // match the default is A.
            String orgID = String.valueOf(RequestContext.get().getOrgId());
            String defOrg = null;
            List<ComboItem> combos = new ArrayList<>(orgList.size());
            int orgIndex = -1;
            int index = -1;
            for (Map<String, String> map : orgList) {
                ++index;
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(map.get("name")));
                item.setValue(map.get("id"));
                combos.add(item);
                if (defOrg == null) {
                    defOrg = item.getValue();
                }
                if (orgID.equals(item.getValue())) {
                    defOrg = orgID;
                    orgIndex = index;
                }
            }
            // Index 0 needs no swap, and -1 means the current organization isn't listed.
            if (orgIndex > 0) {
                Collections.swap(combos, 0, orgIndex);
            }
            return Pair.of(defOrg, combos);
        }
    }
}
