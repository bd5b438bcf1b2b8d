// 苍穹平台(Cosmic)的替身：下拉列表字段编辑控件（设的下拉项记在视图上）。
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> comboItems) {
        record("comboItems", new ArrayList<>(comboItems));
    }
}
