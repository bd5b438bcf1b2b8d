// 苍穹平台(Cosmic)的替身：报表视图（当前的查询参数）。
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

    ReportQueryParam getQueryParam();
}
