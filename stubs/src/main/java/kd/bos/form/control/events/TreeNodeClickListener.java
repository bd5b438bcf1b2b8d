// 苍穹平台(Cosmic)的替身：树节点点击的监听。
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
