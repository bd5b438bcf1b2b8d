// 苍穹平台(Cosmic)的替身：容器控件；替身没有表单布局，容器内没有控件。
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    public List<Control> getItems() {
        return new ArrayList<>();
    }
}
