// 苍穹平台(Cosmic)的替身：按钮的布局元数据。
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
}
