// 苍穹平台(Cosmic)的替身：图片控件（地址、徽标）。
package kd.bos.form.control;

import kd.bos.entity.BadgeInfo;

public class Image extends Control {

    public void setUrl(String url) {
        record("url", url);
    }

    public void setBadgeInfo(BadgeInfo badgeInfo) {
        record("badge", badgeInfo);
    }
}
