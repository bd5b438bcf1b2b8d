/*
 * Opens the audit result form as a modal dialog for the clicked invoice row, passing that row's
 * primary key as the invoiceId custom parameter; the constructor only stores the plugin and type
 * in fields inherited from InvoiceOperateService.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 审核合规结果
 **/
public class AuditResultHyperLinkService extends InvoiceOperateService {

    public AuditResultHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // The cast assumes the list's primary key is a Long; any other key type throws
        // ClassCastException here.
        customParams.put("invoiceId", (Long) listSelectedRow.getPrimaryKeyValue());
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_audit_result");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }
}
