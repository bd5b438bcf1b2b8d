// 苍穹平台(Cosmic)的替身：卡片分录控件；记下按行设的子控件可见性。
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.PullRefreshListener;

public class CardEntry extends EntryGrid {
    private int pageRow = 20;

    /** 一页的行数。 */
    public int getPageRow() {
        return pageRow;
    }

    public void addPullRefreshlisteners(PullRefreshListener listener) {
        listen("pullRefresh", listener);
    }

    /** 清掉前端的选中状态。 */
    public void clearEntryState() {
        record("selectRows", new int[0]);
    }

    /** 绑定的数据：本分录在模型中的各行。 */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray());
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            record("visible:" + key + "[" + row + "]", visible);
        }
    }
}
