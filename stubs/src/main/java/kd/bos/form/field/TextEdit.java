// 苍穹平台(Cosmic)的替身：文本字段编辑控件。
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
