// 苍穹平台(Cosmic)的替身：页签控件。当前页签记在视图上（"currentTab"）。
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    public void addTabSelectListener(TabSelectListener listener) {
        listen("tabSelect", listener);
    }

    public void activeTab(String tabKey) {
        record("currentTab", tabKey);
    }

    public String getCurrentTab() {
        return (String) recorded("currentTab");
    }
}
