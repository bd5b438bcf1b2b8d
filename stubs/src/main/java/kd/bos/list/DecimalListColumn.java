// 苍穹平台(Cosmic)的替身：列表的金额列。
package kd.bos.list;

public class DecimalListColumn extends AbstractListColumn {
    private boolean zeroShow;
    private String displayFormatString;
    private int summary;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
