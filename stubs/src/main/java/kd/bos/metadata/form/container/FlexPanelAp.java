// 苍穹平台(Cosmic)的替身：弹性面板的布局元数据（方向、对齐、换行）。
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp {

    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setAlignItems(String alignItems) {
        props.put("alignItems", alignItems);
    }

    public void setAlignContent(String alignContent) {
        props.put("alignContent", alignContent);
    }

    public void setJustifyContent(String justifyContent) {
        props.put("justifyContent", justifyContent);
    }

    public void setWrap(boolean wrap) {
        props.put("wrap", wrap);
    }
}
