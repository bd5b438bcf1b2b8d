// 苍穹平台(Cosmic)的替身：报表取数插件基类。平台取数前给它查询参数与进度记录（记着报表页面），再调 getColumns 与 query。
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.mservice.report.ReportProgressRecorder;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;
    private ReportProgressRecorder progerssRecorder;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** 替身自有：平台取数前设的查询参数与报表页面。 */
    public void init(ReportQueryParam queryParam, String pageId) {
        this.queryParam = queryParam;
        this.progerssRecorder = new ReportProgressRecorder(pageId);
    }
}
