// 苍穹平台(Cosmic)的替身：控件样式的内边距。
package kd.bos.metadata.form;

public class Padding extends Sides {
}
