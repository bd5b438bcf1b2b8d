// 苍穹平台(Cosmic)的替身：图标的布局元数据。
package kd.bos.metadata.form.control;

public class IconAp extends ImageAp {
}
