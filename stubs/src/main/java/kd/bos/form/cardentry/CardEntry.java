// 苍穹平台(Cosmic)的替身：卡片分录控件；记下按行设的子控件可见性。
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private int pageRow = 20;

    /** 一页的行数。 */
    public int getPageRow() {
        return pageRow;
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            record("visible:" + key + "[" + row + "]", visible);
        }
    }
}
