// 苍穹平台(Cosmic)的替身：分录表格控件（标识即分录）；替身没有表单布局，表格内没有子控件，字段编辑控件按脚本声明的分录字段与分录行已有的属性给出。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.FieldEdit;
import standin.DataModel;

public class EntryGrid extends AbstractGrid {

    public List<Control> getItems() {
        return new ArrayList<>();
    }

    public String getEntryKey() {
        return key;
    }

    /** 分录各字段的编辑控件（脚本为分录声明的字段与分录行已有的属性，不含 id、seq）。 */
    public List<FieldEdit> getFieldEdits() {
        Set<String> names = new LinkedHashSet<>();
        if (getModel() instanceof DataModel) {
            names.addAll(((DataModel) getModel()).declaredFields(key));
        }
        for (IDataEntityProperty p : getModel().getEntryEntity(key).getDynamicObjectType().getProperties()) {
            names.add(p.getName());
        }
        List<FieldEdit> edits = new ArrayList<>();
        for (String name : names) {
            if (!"id".equals(name) && !"seq".equals(name)) {
                FieldEdit edit = new FieldEdit();
                edit.setKey(name);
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
