/*
 * Lists invoices for a picker page and hands the chosen ones back to the page that opened it. On
 * open, both date fields default to today and the list loads; after that, any change to status,
 * either date or the search text rebuilds one QFilter and refreshes the bill list control.
 * loadData limits rows either to an organization, when the caller passes listType
 * operate_company_invoice, or to the current user. It then narrows them by expense status,
 * creation time and seller name. Toolbar item baritemap1 returns the selected primary keys to the
 * parent view and closes, and a row double click opens that invoice's detail view.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;

import org.apache.commons.lang3.StringUtils;

public class FpzsInvoiceLisNewtPlugin extends AbstractListPlugin {

    /**
     * Key of the bill list control; registerListener, itemClick and loadData must all use the same
     * key.
     */
    public static final String BILL_LIST_AP = "billlistap";

    public FpzsInvoiceLisNewtPlugin() {
        super();
    }


	@Override
	public void registerListener(EventObject e) {

		addItemClickListeners("toolbarap");
		BillList billList = (BillList) this.getControl(BILL_LIST_AP);
		// Registering this plugin as the double-click listener is what routes row double clicks to
		// listRowDoubleClick.
		billList.addListRowDoubleClickListener(this);

	}

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both dates are written between beginInit and endInit, and the list is then loaded once
        // by the explicit loadData call below rather than through propertyChanged.
        this.getModel().beginInit();
        this.getModel().setValue("start_date", new Date());
        this.getModel().setValue("end_date", new Date());
        this.getModel().endInit();
        this.loadData();

    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        if (StringUtils.equals("baritemap1", evt.getItemKey())) {
            BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // If every selected row is null, primaryKeys stays empty, so an empty map is still
            // returned and the view still closes.
            Map<String, List<Long>> customParams = new HashMap<String, List<Long>>(8);
            if (CollectionUtils.isEmpty(rows)) {
                this.getView().showTipNotification("请选择至少一条数据再执行导入操作");
                return;
            }
            List<Long> primaryKeys = new ArrayList<Long>(8);
            for (ListSelectedRow row : rows) {
                if (ObjectUtils.isEmpty(row))
                    continue;
                // The cast assumes the list's primary keys are Long values.
                primaryKeys.add((Long) row.getPrimaryKeyValue());
            }
            if (!CollectionUtils.isEmpty(primaryKeys))
                customParams.put("invoiceIds", primaryKeys);
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only these four fields trigger a reload; changes to any other field leave the list as it
        // is.
        if ("status".equals(name) || "start_date".equals(name) || "end_date".equals(name) || "search_text".equals(name)) {
            this.loadData();

        }
    }

    private void loadData() {
        Date start = (Date) this.getModel().getValue("start_date");
        Date end = (Date) this.getModel().getValue("end_date");
        String status = (String) this.getModel().getValue("status");
        String searchText = (String) this.getModel().getValue("search_text");

        QFilter filter = null;
        // Every query starts from this condition, and the branches below only AND further
        // conditions onto it.
        filter = new QFilter("delete", "=", "1"); //未删除的
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String userIdStr = RequestContext.get().getUserId();
        // Long.valueOf throws a NumberFormatException if the user id is not numeric.
        Long userId = Long.valueOf(userIdStr);
        if ("operate_company_invoice".equals(customParams.get("listType"))) {
            long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            // An orgId below 1, such as 0, falls back to the organization of the current request.
            if (orgId < 1) {
                orgId = RequestContext.get().getOrgId();
            }
            filter = filter.and(new QFilter("collect_org_entry.collect_org", "=", orgId));

        } else {
            filter = filter.and(new QFilter("collect_user_entry.collect_user", "=", userId));
            // rim_user is an optional extra narrowing on top of the collecting-user match.
            Object rimUser = customParams.get("rim_user");
            if (rimUser != null) {
                filter = filter.and(new QFilter("collect_user_entry.rim_user", "=", rimUser));
            }
        }
        // Status "0" keeps expense_status 1, any other non-empty status keeps every other value,
        // and an empty status adds no condition.
        if ("0".equals(status)) {
            filter = filter.and(new QFilter("expense_status", "=", "1")); //待报销
        } else if (!StringUtils.isEmpty(status)) {
            filter = filter.and(new QFilter("expense_status", "!=", "1")); //已报销

        }

        if (start != null) {
            filter = filter.and(new QFilter("createtime", ">=", DateUtils.trunc(start)));
        }

        if (end != null) {
            // The end bound is midnight at the start of the day after the chosen end date, so
            // records created at any time on the end date are kept.
            filter = filter.and(new QFilter("createtime", "<=", DateUtils.trunc(DateUtils.addDay(end, 1))));
        }

        if (!StringUtils.isEmpty(searchText)) {
            // The search text is wrapped in wildcards on both sides, so it matches anywhere within
            // the seller name.
            filter = filter.and(new QFilter("saler_name", "like", "%" + searchText + "%"));
        }

        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);

        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(filter);
        // Newest invoice_date comes first.
        filterParameter.setOrderBy("invoice_date desc");
        billList.setFilterParameter(filterParameter);
        billList.refresh();


    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        // The primary key of the clicked row is cast to Long and passed to the shared detail
        // service, which opens the edit view.
        OpenInvoiceDetailService.openEditViewByMainId(this, (Long) row.getPrimaryKeyValue());
    }
}
