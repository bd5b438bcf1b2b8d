/*
 * When the form is created, fills the entry grid with the audit results for one invoice. The
 * invoice id from the "invoiceId" custom parameter is used to read its serial number from
 * rim_invoice. Every irew_audit_result row with that serial number is then added, newest first,
 * copying the organization, auditor, check type, warning scheme, engine name, create time, handle
 * status and explanation.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AuditResultPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();


        QFilter filter1 = new QFilter("id", "=", customParams.get("invoiceId"));
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "serial_no", new QFilter[]{filter1});
        String serial_no = invoice.getString("serial_no");

        // Audit results are matched by the invoice's serial number rather than by its id.
        QFilter filter = new QFilter("serial_no", "=", serial_no);
        // Sorting by createtime descending puts the most recent audit in the first grid row.
        DynamicObjectCollection collect = QueryServiceHelper.query("irew_audit_result", "auditor_id,org_id,customize_engine.check_type,warning_scheme.name,handle_explain,customize_engine.name,createtime,handle_status", new QFilter[]{filter},"createtime desc");
        IDataModel model = this.getModel();
        // When no audit results match, the loop adds no rows and the grid stays empty.
        for (DynamicObject obj : collect) {
            int index = model.createNewEntryRow("entryentity");
            model.setValue("org",obj.get("org_id"),index);
            model.setValue("auditor",obj.get("auditor_id"),index);
            model.setValue("check_type",obj.get("customize_engine.check_type"),index);
            model.setValue("warning_scheme",obj.get("warning_scheme.name"),index);
            model.setValue("customize_engine",obj.get("customize_engine.name"),index);
            model.setValue("createtime",obj.get("createtime"),index);
            model.setValue("handle_status",obj.get("handle_status"),index);
            model.setValue("handle_explain",obj.get("handle_explain"),index);
        }

    }
}
