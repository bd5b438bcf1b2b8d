// 苍穹平台(Cosmic)的替身：报表查询参数（过滤信息、排序）。
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterInfo filter = new FilterInfo();
    private String sortInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    /** 过滤字段的配置：这里没有报表元数据，为空。 */
    public Map<String, Object> getReportFilterFieldConfig() {
        return new LinkedHashMap<>();
    }
}
