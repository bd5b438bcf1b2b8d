// 苍穹平台(Cosmic)的替身：下拉列表类型的报表列。
package kd.bos.entity.report;

public class ComboReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
}
