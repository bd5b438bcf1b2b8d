// 苍穹平台(Cosmic)的替身：控件样式的边框。
package kd.bos.metadata.form;

public class Border extends Sides {
}
