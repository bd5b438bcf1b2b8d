// 苍穹平台(Cosmic)的替身：下拉列表字段编辑控件。
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
