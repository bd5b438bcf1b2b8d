// 苍穹平台(Cosmic)的替身：列表的日期列。
package kd.bos.list;

public class DateListColumn extends AbstractListColumn {

    public void setDisplayFormatString(String displayFormatString) {
    }
}
