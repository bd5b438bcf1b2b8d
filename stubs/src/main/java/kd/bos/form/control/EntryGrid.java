// 苍穹平台(Cosmic)的替身：分录表格控件；替身没有表单布局，表格内没有字段控件。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends Control {

    public List<Control> getItems() {
        return new ArrayList<>();
    }
}
