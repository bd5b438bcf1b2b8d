// 苍穹平台(Cosmic)的替身：打开列表的参数；列表的表单 id 是列表模板，单据由 billFormId 指明。
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * These setters discard their arguments here; the platform uses them to configure the opened
     * list.
     */
    public void setLookUp(boolean lookUp) {
    }

    public void setSelectedRows(Object[] selectedRows) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setShowApproved(boolean show) {
    }

    public void setShowUsed(boolean show) {
    }

    public void setShowFilter(boolean show) {
    }

    public void setShowQuickFilter(boolean show) {
    }

    public void setMultiSelect(boolean multiSelect) {
    }
}
