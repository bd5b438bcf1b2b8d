// 苍穹平台(Cosmic)的替身：树控件。加的节点与聚焦的节点记在视图上；treeNodeClick 把点击发给登记的监听。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {

    @SuppressWarnings("unchecked")
    public void addNodes(List<TreeNode> nodes) {
        Object old = recorded("nodes");
        List<TreeNode> all = old instanceof List ? new ArrayList<>((List<TreeNode>) old) : new ArrayList<>();
        all.addAll(nodes);
        record("nodes", all);
    }

    public void focusNode(TreeNode node) {
        record("focusNode", node.getId());
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen("treeNodeClick", listener);
    }

    /** 点击一个节点：发给本控件登记的节点点击监听。 */
    public void treeNodeClick(String parentId, String nodeId) {
        record("focusNode", nodeId);
        if (!(view instanceof FormView)) {
            return;
        }
        Map<String, Set<Object>> byKey = ((FormView) view).listeners("treeNodeClick");
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (Object l : byKey.getOrDefault(key, Collections.emptySet())) {
            ((TreeNodeClickListener) l).treeNodeClick(e);
        }
    }
}
