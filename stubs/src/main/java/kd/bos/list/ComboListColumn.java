// 苍穹平台(Cosmic)的替身：列表的下拉列。
package kd.bos.list;

public class ComboListColumn extends AbstractListColumn {

    public void setShowStyle(int showStyle) {
    }
}
