// 苍穹平台(Cosmic)的替身：下拉列表类型的报表列（下拉项）。
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
    private List<ValueMapItem> comboItems;

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
