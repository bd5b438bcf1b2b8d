// 苍穹平台(Cosmic)的替身：过滤行中的一个值。
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
