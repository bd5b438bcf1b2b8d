// 苍穹平台(Cosmic)的替身：过滤面板中基础资料字段打开 F7 前的事件（字段名）；插件可加打开参数与过滤条件
// （替身不显示过滤面板，加的没有谁读）。
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomParam(String key, Object value) {
    }

    public void addCustomQFilter(QFilter filter) {
    }
}
