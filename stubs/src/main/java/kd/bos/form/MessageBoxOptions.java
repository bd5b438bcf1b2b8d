// 苍穹平台(Cosmic)的替身：确认框的按钮组合。
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
