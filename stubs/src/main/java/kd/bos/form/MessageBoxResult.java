// 苍穹平台(Cosmic)的替身：确认框的结果。
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel;

    /** 按钮的值（按钮名称表的键）。 */
    public int getValue() {
        return ordinal();
    }
}
