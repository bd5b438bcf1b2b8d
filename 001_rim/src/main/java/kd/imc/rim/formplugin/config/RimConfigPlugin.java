/*
 * Shows a tree of the configuration groups in typeMap. Clicking a node opens the edit form whose
 * id is the node id plus "_edit" inside the data_flex container, passing the node id as
 * config_type. initialize registers the click listener. afterCreateNewData then builds the nodes
 * in map order, focuses the first one and fires its click, so the first group's form appears at
 * once.
 */
package kd.imc.rim.formplugin.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
*  配置处理类
 */
public class RimConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String KEY_TYPE_TREE = "typetree";
    private static final String KEY_DATA_FLEX = "data_flex";

    /**
     * Insertion order fixes the tree order and the initially opened group. Each key serves as the
     * config_type and as the edit form id prefix, so rim_fpzs opens rim_fpzs_edit.
     */
    protected static final Map<String,String> typeMap = new LinkedHashMap<String,String>(11){
        private static final long serialVersionUID = -7284695498195639371L;

        {
            this.put("rim_config","通用配置");
            this.put("rim_fpzs","发票助手");
            this.put("rim_deduction","税局抵扣");
            this.put("rim_ek","二次开发");
            this.put("rim_recog_check","识别查验方式");
        }
    };

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        List<TreeNode> list = new ArrayList<>(8);
        for(Map.Entry<String,String> type : typeMap.entrySet()){
            TreeNode node = new TreeNode();
            node.setId(type.getKey());
            node.setText(type.getValue());
            list.add(node);
        }
        tree.addNodes(list);
        // The map must hold at least one entry, since the first node is fetched by index.
        tree.focusNode(list.get(0));
        tree.treeNodeClick(null,list.get(0).getId());

    }

    @Override
    public void initialize() {
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        FormShowParameter showParameter = new FormShowParameter();
        Map<String,Object> customParams  = new HashMap<>(8);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(nodeId + "_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        customParams.put("config_type",nodeId);
        showParameter.setCustomParams(customParams);
        // The later InContainer setting replaces the Modal one, so with the target key the form is
        // embedded in data_flex rather than opened as a dialog.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        this.getView().showForm(showParameter);
    }
}
