// 苍穹平台(Cosmic)的替身：高级面板（可折叠）。
package kd.bos.form.container;

public class AdvContainer extends Container {
}
