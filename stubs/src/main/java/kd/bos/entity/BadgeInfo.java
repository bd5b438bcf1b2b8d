// 苍穹平台(Cosmic)的替身：控件上的徽标（数字角标）。
package kd.bos.entity;

import java.io.Serializable;

public class BadgeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int count;
    private int overflowCount;
    private String[] offset;
    private boolean dot;
    private boolean showZero = true;
    private String badgeText;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOverflowCount() {
        return overflowCount;
    }

    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }

    public String[] getOffset() {
        return offset;
    }

    public void setOffset(String[] offset) {
        this.offset = offset;
    }

    public boolean isDot() {
        return dot;
    }

    public void setDot(boolean dot) {
        this.dot = dot;
    }

    public String getBadgeText() {
        return badgeText;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    public boolean isShowZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }
}
