// 苍穹平台(Cosmic)的替身：列表的金额列。
package kd.bos.list;

public class DecimalListColumn extends AbstractListColumn {

    public void setZeroShow(boolean zeroShow) {
    }

    public void setDisplayFormatString(String displayFormatString) {
    }

    public void setSummary(int summary) {
    }
}
