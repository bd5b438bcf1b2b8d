// 苍穹平台(Cosmic)的替身：报表视图。查询参数的过滤项是过滤面板（单据头）各字段当前的值；插件加的条件留在参数里。
package kd.bos.mvc.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;

public class ReportView extends FormView implements IReportView {
    private final ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter parameter) {
        super(parameter);
    }

    /** 查询参数：过滤项按单据头字段的当前值更新（已有的项改值，新的字段加项）。 */
    public synchronized ReportQueryParam getQueryParam() {
        FilterInfo filter = queryParam.getFilter();
        for (Map.Entry<String, Object> e : getModel().getDataEntity().values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                continue;
            }
            FilterItemInfo item = filter.getFilterItem(e.getKey());
            if (item == null) {
                filter.addFilterItem(e.getKey(), e.getValue());
            } else {
                item.setValue(e.getValue());
            }
        }
        return queryParam;
    }
}
