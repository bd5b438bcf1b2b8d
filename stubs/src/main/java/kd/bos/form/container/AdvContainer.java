// 苍穹平台(Cosmic)的替身：高级面板（可折叠）。
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class AdvContainer extends Control {

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }
}
