// 苍穹平台(Cosmic)的替身：打开移动端表单的参数。
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
