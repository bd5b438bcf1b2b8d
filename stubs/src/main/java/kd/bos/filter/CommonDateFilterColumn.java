// 苍穹平台(Cosmic)的替身：常用过滤中的日期范围。
package kd.bos.filter;

public class CommonDateFilterColumn extends CommonFilterColumn {

    public void setCustom(boolean custom) {
    }
}
