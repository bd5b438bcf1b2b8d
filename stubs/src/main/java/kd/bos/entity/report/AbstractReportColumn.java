// 苍穹平台(Cosmic)的替身：报表的列（是否隐藏）。
package kd.bos.entity.report;

import java.io.Serializable;

public abstract class AbstractReportColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean hide;

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
