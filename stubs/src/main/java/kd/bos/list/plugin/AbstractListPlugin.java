// 苍穹平台(Cosmic)的替身：列表插件基类。列表事件的方法默认什么都不做，由插件按需覆盖。
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {
    private static final String BILL_LIST = "billlistap";

    /** 列表中选中的行：列表视图的，视图不是列表视图时为其单据列表控件（billlistap）的。 */
    public ListSelectedRowCollection getSelectedRows() {
        IFormView view = getView();
        if (view instanceof IListView) {
            return ((IListView) view).getSelectedRows();
        }
        return view instanceof FormView ? billList((FormView) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    /** 焦点行（单据列表控件的当前行）的主键，没有为 null。 */
    public Object getFocusRowPkId() {
        ListSelectedRow row = getView() instanceof FormView ? billList((FormView) getView()).getCurrentSelectedRowInfo()
            : null;
        return row == null ? null : row.getPrimaryKeyValue();
    }

    private static BillList billList(FormView view) {
        return (BillList) view.control(BILL_LIST, BillList.class);
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterColumnSetFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs e) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
