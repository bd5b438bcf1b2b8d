// 苍穹平台(Cosmic)的替身：常用过滤中的日期范围。
package kd.bos.filter;

public class CommonDateFilterColumn extends CommonFilterColumn {
    private boolean custom;
    private String defaultValue;

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
