// 苍穹平台(Cosmic)的替身：列表的下拉列。
package kd.bos.list;

public class ComboListColumn extends AbstractListColumn {
    private int showStyle;

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }
}
