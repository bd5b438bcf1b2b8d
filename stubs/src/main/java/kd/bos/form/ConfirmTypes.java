// 苍穹平台(Cosmic)的替身：确认框的类型。
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save
}
