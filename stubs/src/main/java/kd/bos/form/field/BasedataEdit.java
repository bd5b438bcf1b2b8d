// 苍穹平台(Cosmic)的替身：基础资料字段控件。
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen("beforeF7Select", listener);
    }

    /** 替身没有字段元数据：没有显示属性。 */
    public String getDisplayProp() {
        return null;
    }
}
