// 苍穹平台(Cosmic)的替身：常用过滤（下拉选项，可多选，可有默认值）。
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems;
    private boolean multi;
    private List<Object> defaultValues;
    private String type;

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** 默认值：一个值（多选时可用逗号分隔）。 */
    public void setDefaultValue(String defaultValue) {
        this.defaultValues = defaultValue == null ? null : new ArrayList<>(Arrays.asList(defaultValue.split(",")));
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
