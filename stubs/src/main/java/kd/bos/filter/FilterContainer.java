// 苍穹平台(Cosmic)的替身：列表的过滤面板控件。
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listen("beforeF7Select", listener);
    }
}
