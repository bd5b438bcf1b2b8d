// 苍穹平台(Cosmic)的替身：单据列表控件。选中的行、过滤参数、刷新后显示的主键都记在视图上（标识为本控件）；
// refresh 按过滤参数在内存存储中查出列表单据的记录。列表单据为平台（脚本）记在本控件上的 "entityId"，未记时取打开列表参数的
// billFormId，再没有时取表单布局中本控件的 entityId（standin.FormLayout）。
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickListener;
import standin.FormLayout;
import standin.Query;

public class BillList extends Control {

    public String getEntityId() {
        Object entity = recorded("entityId");
        if (entity == null && view != null && view.getFormShowParameter() instanceof ListShowParameter) {
            entity = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
        }
        if (entity == null && view != null) {
            entity = FormLayout.control(view.getEntityId(), getKey(), "entityId");
        }
        return (String) entity;
    }

    public ListSelectedRowCollection getSelectedRows() {
        Object rows = recorded("selectedRows");
        return rows instanceof ListSelectedRowCollection ? (ListSelectedRowCollection) rows
            : new ListSelectedRowCollection();
    }

    /** 当前行：记下的当前行，没有时为第一个选中的行。 */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object row = recorded("currentRow");
        if (row instanceof ListSelectedRow) {
            return (ListSelectedRow) row;
        }
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void clearSelection() {
        record("selectedRows", new ListSelectedRowCollection());
        record("currentRow", null);
    }

    public FilterParameter getFilterParameter() {
        Object p = recorded("filterParameter");
        return p instanceof FilterParameter ? (FilterParameter) p : new FilterParameter();
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        record("filterParameter", filterParameter);
    }

    /** 重新取数：列表单据中满足过滤参数的记录，记下其主键。 */
    public void refresh() {
        record("rows", listedPks());
    }

    /** 替身自有：列表单据中满足过滤参数的记录的主键（按过滤参数的排序）。 */
    public List<Object> listedPks() {
        String entity = getEntityId();
        List<Object> pks = new ArrayList<>();
        if (entity != null) {
            FilterParameter p = getFilterParameter();
            for (DynamicObject r : Query.records(entity, p.allFilters(), p.getOrderBy(), -1)) {
                pks.add(r.getPkValue());
            }
        }
        return pks;
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        listen("listRowDoubleClick", listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        listen("createListColumns", listener);
    }
}
