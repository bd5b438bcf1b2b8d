/*
 * Shows a tree of invoice types beside a container and, for the chosen type, opens a list of that
 * type's detail entity inside the container. The types come from the serialNoMapStr custom
 * parameter when it is given, a JSON map from type code to serial numbers; otherwise they come
 * from the enum's detail types. Each click builds filters for permitted organizations, the type,
 * the delete flag and any serial numbers, and passes invoicetype and serialDetail on to the list
 * page. Closing that list closes this page too.
 */
package kd.imc.rim.formplugin.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

public class InvoiceQueryDetailPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    private static final String KEY_TYPE_TREE = "typetree";
    private static final String KEY_DATA_FLEX = "data_flex";

    @Override
    public void initialize() {
        // Registers the click listener here so the programmatic click in afterCreateNewData
        // reaches treeNodeClick.
        TreeView tree = (TreeView) this.getView().getControl(KEY_TYPE_TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String serialNoMapStr = (String) getView().getFormShowParameter().getCustomParam("serialNoMapStr");
        Map<String, List<String>> typeSerialNoMap = null;

        if(serialNoMapStr != null && !"".equals(serialNoMapStr)){
            // 明细查询
            typeSerialNoMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(serialNoMapStr, Map.class);
        }


        TreeView tree = (TreeView) this.getView().getControl(KEY_TYPE_TREE);
        InputInvoiceTypeEnum[] invoiceTypes;

        if(typeSerialNoMap != null && typeSerialNoMap.size() > 0){

            List<InputInvoiceTypeEnum> invoiceTypeList = new ArrayList<>(typeSerialNoMap.size());

            // Each non-empty map key is a type code string; it is parsed and mapped to its enum
            // value.
            for (String invoiceTypeStr : typeSerialNoMap.keySet()) {
                if(ObjectUtils.isEmpty(invoiceTypeStr)){
                    continue;
                }
                Long invoiceType = Long.parseLong(invoiceTypeStr);
                invoiceTypeList.add(InputInvoiceTypeEnum.getInvoiceType(invoiceType));
            }
            invoiceTypes = invoiceTypeList.toArray(new InputInvoiceTypeEnum[0]);
        }else{
            invoiceTypes = InputInvoiceTypeEnum.getDetialType();
        }

        List<TreeNode> list = new ArrayList<>(8);

        for (InputInvoiceTypeEnum type : invoiceTypes) {
            TreeNode node = new TreeNode();
            // Node ids are the type codes as strings. treeNodeClick parses them back and uses the
            // same string to look up serial numbers in the map.
            node.setId(type.getCode() + "");
            node.setText(type.getName());
            list.add(node);
        }
        tree.addNodes(list);
        // The first node is focused and clicked so its list opens at once; this needs at least one
        // type.
        tree.focusNode(list.get(0));
        tree.treeNodeClick(null, list.get(0).getId());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        List<QFilter> filters = Lists.newArrayList();
        Long nodeId = Long.parseLong((String) evt.getNodeId());
        String invoiceType = InputInvoiceTypeEnum.getInvoiceType(nodeId).getName();
        String entity = InputInvoiceTypeEnum.getEntity(nodeId);

        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(entity);
        showParameter.setShowTitle(true);
        QFilter qFilter = null;

        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice_query_detail", "47150e89000000ac");

        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();

        // Without all-organization permission, rows are limited to the permitted organizations.
        // With none permitted, the filter becomes org = -100 instead of an empty in-list.
        if (!isAdmin) {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if (!CollectionUtils.isEmpty(hasPermOrgs)) {
                QFilter orgFilter = new QFilter("org", "in", hasPermOrgs);
                filters.add(orgFilter);
            } else {
                QFilter orgFilter = new QFilter("org", "=", -100);
                filters.add(orgFilter);
            }
        }

        String typeSerialNoMapStr = (String) getView().getFormShowParameter().getCustomParam("serialNoMapStr");
        QFilter serialNoFilter = null;
        Boolean serialDetail = false;
        // The map is parsed again on every click. Serial numbers under this node's code add a
        // serial_no filter and set serialDetail, which the detail list reads to clear its org
        // default.
        if(StringUtils.isNotBlank(typeSerialNoMapStr)){
            Map<String, List<String>> typeSerialNoMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(typeSerialNoMapStr, Map.class);
            List<String> serialNos = typeSerialNoMap.get(nodeId.toString());
            if (!CollectionUtils.isEmpty(serialNos)) {
                serialNoFilter = new QFilter("serial_no","in",serialNos);
                serialDetail = true;
            }
        }

        qFilter = new QFilter("invoice_type", "=", nodeId);
        filters.add(qFilter);

        // Only rows whose delete field is "1" are listed.
        QFilter delFilter = new QFilter("delete", "=", "1");
        filters.add(delFilter);

        if(serialNoFilter != null){
            filters.add(serialNoFilter);
        }

        listFilterParameter.setQFilters(filters);
        showParameter.setCaption(invoiceType);
        // invoicetype lets the detail list hide columns and resolve row links; the list opens
        // inside data_flex with a close callback.
        showParameter.setCustomParam("invoicetype", nodeId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCloseCallBack(new CloseCallBack(this, "CALL_BACK"));
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        showParameter.setListFilterParameter(listFilterParameter);

        showParameter.setCustomParam("serialDetail", serialDetail.toString());
        getView().showForm(showParameter);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing the embedded list closes this page as well.
        getView().close();
    }

}
