// 苍穹平台(Cosmic)的替身：表单的打开方式。
package kd.bos.form;

public enum ShowType {
    Floating, InContainer, MainNewTabPage, Modal, NewTabPage
}
