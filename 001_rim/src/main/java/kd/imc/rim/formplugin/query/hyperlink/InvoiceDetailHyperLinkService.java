/*
 * Handles an invoice link click by casting the clicked row's primary key to Long and passing it
 * with the host plugin to OpenInvoiceDetailService.openEditViewByMainId; the constructor only
 * stores type and plugin.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票单超连接处理逻辑
 **/
public class InvoiceDetailHyperLinkService extends InvoiceOperateService {

    public InvoiceDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        OpenInvoiceDetailService.openEditViewByMainId(plugin, (Long) listSelectedRow.getPrimaryKeyValue());
    }
}
