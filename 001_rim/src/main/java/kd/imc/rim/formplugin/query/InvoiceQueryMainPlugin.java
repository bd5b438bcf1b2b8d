/*
 * Builds a one-level tree of invoice types from the "querytype" custom parameter and, on each node
 * click, opens a standard list page inside the "data_flex" container, filtered to that type.
 * afterCreateNewData fills the tree and then clicks its first node, so a list shows as soon as the
 * page opens. treeNodeClick builds QFilters from the node id, the tenant, the delete flag, the
 * "show_uncheck" config and an optional parent "filters" JSON, and passes this page's own custom
 * parameters on to the list. When the list closes and returns "close", this page closes too.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceListConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * 票据查询主界面，包含树形菜单和以BOS列表形式展示的查询结果列表
 * 树形菜单只有1级菜单项
 *
 */
public class InvoiceQueryMainPlugin extends LicenseFormPlugin implements TreeNodeClickListener {

    /**
     * Key of the tree control; its click listener is registered in initialize and its nodes are
     * added in afterCreateNewData.
     */
    private static final String KEY_TYPE_TREE = "typetree";
    /**
     * Key of the container that each list page is opened into, replacing the list shown before it.
     */
    private static final String KEY_DATA_FLEX = "data_flex";


    @Override
    public void initialize() {
        // Registering this plugin as the tree's listener routes node clicks to treeNodeClick.
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        tree.addTreeNodeClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        final Object queryType = customParams.get("querytype");
        // Node ids are the type codes turned into strings, which treeNodeClick later parses back
        // to Long.
        InputInvoiceTypeEnum[] invoiceTypes = InvoiceListConstant.getInvoiceType(queryType);
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        final List<TreeNode> list = new ArrayList(8);
        for (InputInvoiceTypeEnum type : invoiceTypes) {
            TreeNode node = new TreeNode();
            node.setId(type.getCode() + "");
            node.setText(type.getName());
            list.add(node);
        }
        tree.addNodes(list);
        // The first node is focused and clicked so its list shows on open; this needs at least one
        // type, because list.get(0) throws on an empty list.
        tree.focusNode(list.get(0));
        tree.treeNodeClick(null, list.get(0).getId());
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        // The node id must be a numeric string, since Long.parseLong throws NumberFormatException
        // on anything else.
        final Long nodeId = Long.parseLong((String) evt.getNodeId());
        //把页面参数信息传递给下钻页面
        final ListShowParameter showParameter = new ListShowParameter();
        final ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");

        //把入参增加到报表展示页面的参数入参
        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> parameter = getView().getFormShowParameter().getCustomParams();
        // Every incoming parameter is copied so the list page gets them too; querytype,
        // invoicetype, filters and treePageId are then set over the copies.
        customParams.putAll(parameter);
        String formId = "rim_invoice";
        Object mainFormId = parameter.get("mainformid");
        // The list shows rim_invoice by default, and a non-blank "mainformid" replaces it.
        if (StringUtils.isNotBlank(mainFormId)) {
            formId = mainFormId.toString();
        }

        showParameter.setBillFormId(formId);
        Object queryType = parameter.get("querytype");
        JSONObject parentFilters = (JSONObject) parameter.get("filters");

        customParams.put("querytype", queryType);
        customParams.put("invoicetype", nodeId);
        customParams.put("filters", parentFilters);
        customParams.put("treePageId", getView().getPageId());

        final List<QFilter> filters = new ArrayList<QFilter>(4);
        //根据节点ID配置不同的过滤条件
        if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(nodeId) && ("deduction".equals(queryType) || "undeduction".equals(queryType))) {
            filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes()));
        } else if (!InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(nodeId)) {
            filters.add(new QFilter("invoice_type", "=", nodeId));
        }
        //租户编码
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        //删除标识
        QFilter delFilter = new QFilter("delete", "=", "1");

        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = true;
        // A blank or "0" show_uncheck value limits check_status to "1" or "4"; any other value
        // leaves the check status open.
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = false;
        } 
        if (!needShow) {
            QFilter checkFilter = new QFilter("check_status", "in", new String[]{"1", "4"});
            filters.add(checkFilter);
        }
        filters.add(tenantFilter);
        filters.add(delFilter);

        Long orgId = RequestContext.get().getOrgId();
        // Parent filters come only from callers that pass a "filters" JSON. When given, they
        // require the exact tax period, a total tax amount above zero and deduction_flag "1", and
        // add org, transport and tax org conditions when those keys are set.
        if (!CollectionUtils.isEmpty(parentFilters)) {
            QFilter taxPeriodFilter = new QFilter("tax_period", "=", parentFilters.getDate("tax_period"));
            filters.add(taxPeriodFilter);
            // The parent's org replaces the request context org, and it becomes null when "org" is
            // absent. This orgId is later passed to DeductServiceFactory.
            orgId = parentFilters.getLong("org");
            if (orgId != null) {
                QFilter orgfilter = new QFilter("org", "=", orgId);
                filters.add(orgfilter);
            }
            QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
            filters.add(taxAmountFilter);
            QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");
            filters.add(dtflagFilter);

            String transport_flag = parentFilters.getString("transport_flag");
            //只查询可正常抵扣的发票
            if (!StringUtils.isEmpty(transport_flag)) {
                List<String> tranDeductList = Lists.newArrayList();
                tranDeductList.add("1");
                tranDeductList.add("2");

                QFilter tranflagFilter = new QFilter("transport_deduction", "in", tranDeductList);
                filters.add(tranflagFilter);
            }

            if (parentFilters.getLong("tax_org") != null) {
                QFilter taxOrgIdfilter = new QFilter("tax_org", "=", parentFilters.getLong("tax_org"));
                filters.add(taxOrgIdfilter);
            }

        }
        listFilterParameter.setQFilters(filters);
        showParameter.setShowTitle(false);

        showParameter.setCustomParams(customParams);

        if ("ticket_pool".equals(queryType)) {
            // For ticket_pool the caption is the clicked type's name; every other query type keeps
            // this page's caption.
            showParameter.setCaption(InputInvoiceTypeEnum.getInvoiceType(nodeId).getName());
        } else if ("deduction".equals(queryType) || "undeduction".equals(queryType)) {
            String caption = getView().getFormShowParameter().getCaption();
            String dkType = DeductionConstant.getDkType();

            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId, this);
            if (deductService != null) {
                deductService.getTaxPeriod();
            }
            showParameter.setCaption(caption);
        } else {
            showParameter.setCaption(getView().getFormShowParameter().getCaption());
        }

        showParameter.setListFilterParameter(listFilterParameter);
        //打开PAGE在已存在的CONTAINER里
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);

        // The action id "bos_list" brings the list's close back to closedCallBack.
        final CloseCallBack closeCallBack = new CloseCallBack(this, "bos_list");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String returnData = (String) closedCallBackEvent.getReturnData();
        // Only the return value "close" closes this page; any other value leaves it open.
        if ("close".equals(returnData)) {
            getView().close();
        }
    }
}
