// 苍穹平台(Cosmic)的替身：报表列表的模型（列）。
package kd.bos.entity.report;

import java.util.List;

public interface IReportListModel {

    List<AbstractReportColumn> getColumns();
}
