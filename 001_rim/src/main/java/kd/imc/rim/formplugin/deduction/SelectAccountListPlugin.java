/*
 * Handles the list of selected-invoice ledger records, opening invoice details from a
 * double-clicked row or a clicked hyperlink. Both paths pass the row's primary key to
 * showInvoiceDetail. That method reads the record's serial_no from rim_select_account and opens
 * the detail view by that number, or shows a tip when there is none.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;

/**
 * 已勾选发票台账列表
 */
public class SelectAccountListPlugin extends LicenseListPlugin {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        showInvoiceDetail(currentListSelectedRow.getPrimaryKeyValue());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink handling leaves the detail view as the only action
        // taken.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        showInvoiceDetail(currentSelectedRowInfo.getPrimaryKeyValue());
    }

    /**
     * 当前行查看发票具体信息
     *
     * @param primaryKey
     */
    private void showInvoiceDetail(Object primaryKey) {
        QFilter qFilter = new QFilter("id", "=", primaryKey);
        DynamicObject accountDynamicObject = (DynamicObject) QueryServiceHelper.queryOne("rim_select_account", "serial_no", qFilter.toArray());
        // A missing record or empty serial_no ends with a two-second tip instead of opening
        // details.
        if (ObjectUtils.isEmpty(accountDynamicObject) || StringUtils.isEmpty(accountDynamicObject.getString("serial_no"))) {
            this.getView().showTipNotification("该发票没有流水号,无法查看详情", 2000);
            return;
        }
        OpenInvoiceDetailService.openEditViewBySerialNo(this, accountDynamicObject.getString("serial_no"));
    }
}
