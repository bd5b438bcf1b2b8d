/*
 * Starts invoice scanning by passing the plugin's custom_scanner control and page id to
 * ScannerService.scanner with the invoice type. The factory also uses it for attachment scanning.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.ScannerService;

public class ScannerOperateService extends FpzsOperateService {

    public ScannerOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        CustomControl control = (CustomControl) plugin.getControl("custom_scanner");
        ScannerService.scanner(control, plugin.getView().getPageId(), "invoice");
    }

}
