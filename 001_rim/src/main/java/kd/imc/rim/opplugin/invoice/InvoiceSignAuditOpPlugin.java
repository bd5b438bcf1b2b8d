/*
 * Blocks an operation on an expense document while any invoice linked to it is still unsigned. For
 * each document in the batch, the validator looks up its relation rows by document id and collects
 * their serial numbers. It then counts invoices with those serials whose original state is "0". A
 * nonzero count attaches an error message to that document.
 */
package kd.imc.rim.opplugin.invoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关联报销单的发票需要全部签收
 **/
public class InvoiceSignAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The anonymous validator is added after the base class validators and checks each data
        // entity on its own.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extDataEntityArr = this.getDataEntities();
                for (ExtendedDataEntity extDataEntity : extDataEntityArr) {
                    // 查询是否有关联发票
                    Object pkId = extDataEntity.getBillPkId();
                    // The primary key is compared in its string form against expense_id.
                    QFilter filter = new QFilter("expense_id", "=", pkId.toString());
                    DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "id,serial_no", new QFilter[]{filter});
                    // 判断是否有未签收的发票
                    if (collect != null && !collect.isEmpty()) {
                        // A document with no relation rows skips the second query and passes.
                        List<String> serailList = new ArrayList<>(collect.size());
                        for (DynamicObject obj : collect) {
                            serailList.add(obj.getString("serial_no"));
                        }
                        QFilter originalStateFilter = new QFilter("original_state", "=", "0"); // 未签收
                        QFilter serialFilter = new QFilter("serial_no", "in", serailList);
                        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id",
                                new QFilter[]{originalStateFilter, serialFilter});
                        if (collection != null && !collection.isEmpty()) {
                            // The message carries only the count, so three unsigned invoices give
                            // "3个发票未签收" and none of them is named.
                            this.addMessage(extDataEntity, collection.size() + "个发票未签收");
                        }
                    }
                }
            }
        });
    }
}
