/*
 * Handles a link click by casting the clicked row's primary key to Long and passing it with the
 * host plugin to OpenVoucherDetailService.openVoucherViewByMainId; the constructor only stores the
 * type and plugin in fields inherited from InvoiceOperateService.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票查询界面超连接打开凭证详情处理逻辑
 **/
public class VoucherDetailHyperLinkService extends InvoiceOperateService {

    public VoucherDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        Long mainId = (Long) listSelectedRow.getPrimaryKeyValue();
        //获取发票KD主键ID
        OpenVoucherDetailService.openVoucherViewByMainId(plugin, mainId);
    }
}
