// 苍穹平台(Cosmic)的替身：分录表格控件（标识即分录）；替身没有表单布局，表格内没有子控件，字段编辑控件按分录行已有的属性给出。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {

    public List<Control> getItems() {
        return new ArrayList<>();
    }

    public String getEntryKey() {
        return key;
    }

    /** 分录各字段的编辑控件（分录行的属性，不含 id、seq）。 */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (IDataEntityProperty p : getModel().getEntryEntity(key).getDynamicObjectType().getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                FieldEdit edit = new FieldEdit();
                edit.setKey(p.getName());
                edit.setView(view);
                edits.add(edit);
            }
        }
        return edits;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        record("cellStyle", new ArrayList<>(cellStyles));
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        listen("entryGridBindData", listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        listen("cellClick", listener);
    }
}
