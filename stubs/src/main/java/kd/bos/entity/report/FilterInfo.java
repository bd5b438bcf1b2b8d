// 苍穹平台(Cosmic)的替身：报表的过滤信息：过滤面板各项的值，以及插件加的过滤条件。
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /** 某一项，没有为 null。 */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (propName.equals(item.getPropName())) {
                return item;
            }
        }
        return null;
    }

    /** 报表表头（列）上设的过滤条件。 */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }
}
