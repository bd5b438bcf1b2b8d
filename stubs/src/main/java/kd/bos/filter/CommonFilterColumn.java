// 苍穹平台(Cosmic)的替身：常用过滤（下拉选项，可多选，可有默认值）；替身不显示过滤面板，设的这些没有谁读。
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    public void setComboItems(List<ComboItem> comboItems) {
    }

    public void setDefaultValue(String defaultValue) {
    }

    public void setType(String type) {
    }

    public void setMulti(boolean multi) {
    }

    public void setDefaultValues(List<Object> defaultValues) {
    }
}
