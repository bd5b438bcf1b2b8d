// 苍穹平台(Cosmic)的替身：轮播容器（移动端图片轮播），轮播的数据记在视图上。
package kd.bos.ext.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;

public class MessageCarouselContainer extends Control {

    public void setData(List<Map<String, Object>> data) {
        record("data", data);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listen("itemClick", listener);
    }
}
