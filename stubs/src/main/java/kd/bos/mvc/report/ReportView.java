// 苍穹平台(Cosmic)的替身：报表视图。查询参数的过滤项是过滤面板（单据头）各字段当前的值；插件加的条件留在参数里；
// 查询得到的行记在报表列表控件上。
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import standin.Metadata;
import standin.Query;

public class ReportView extends FormView implements IReportView {
    /** 替身自有：报表列表控件的标识。 */
    public static final String REPORT_LIST = "reportlistap";
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final List<DynamicObject> rows = new ArrayList<>();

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

    /** 替身自有：取数插件查出的数据集作为报表的行（记在报表列表控件上，"rows"）。 */
    public synchronized void showRows(DataSet data) {
        rows.clear();
        if (data != null) {
            DynamicObjectCollection plain = Query.plain(data, REPORT_LIST);
            // 报表列表的字段类型（如基础资料列）按 fields.json 的“表单.reportlistap”声明
            Metadata.declare(plain.getDynamicObjectType(), getEntityId() + "." + REPORT_LIST);
            rows.addAll(plain);
        }
        record(REPORT_LIST, "rows", new ArrayList<>(rows));
    }

    /** 替身自有：报表的第 index 行，没有为 null。 */
    public synchronized DynamicObject row(int index) {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }
}
