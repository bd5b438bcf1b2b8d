// 苍穹平台(Cosmic)的替身：列表的日期列。
package kd.bos.list;

public class DateListColumn extends AbstractListColumn {
    private String displayFormatString;

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }
}
