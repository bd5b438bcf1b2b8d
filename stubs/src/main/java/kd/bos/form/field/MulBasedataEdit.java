// 苍穹平台(Cosmic)的替身：MulBasedataEdit（基础资料字段控件的一种）。
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
