// 苍穹平台(Cosmic)的替身：报表列表控件（超链接监听、报表模型的列）。列随视图保存（"columns"）。
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen("hyperLink", listener);
    }

    @SuppressWarnings("unchecked")
    public IReportListModel getReportModel() {
        Object columns = recorded("columns");
        if (!(columns instanceof List)) {
            columns = new ArrayList<AbstractReportColumn>();
            record("columns", columns);
        }
        List<AbstractReportColumn> list = (List<AbstractReportColumn>) columns;
        return () -> list;
    }
}
