// 苍穹平台(Cosmic)的替身：列表视图，列出的单据为其单据编码；选中的行与列出的行取自其单据列表控件（billlistap）。
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private static final String BILL_LIST = "billlistap";

    public ListView(ListShowParameter parameter) {
        super(parameter);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    private BillList billList() {
        return (BillList) control(BILL_LIST, BillList.class);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    /** 当前列出的全部行：单据中满足列表过滤参数的记录。 */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : billList().listedPks()) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }
}
