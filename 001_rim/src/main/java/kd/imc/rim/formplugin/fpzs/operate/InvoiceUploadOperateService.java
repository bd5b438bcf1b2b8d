/*
 * Triggers a file upload by casting the plugin's custom_upload control to CustomControl and
 * handing it to ScannerService.upload. Unlike the dialog-based operations, no form is shown and no
 * close callback is registered.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.ScannerService;

public class InvoiceUploadOperateService extends FpzsOperateService {

    public InvoiceUploadOperateService(AbstractFormPlugin plugin, String keyName) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        CustomControl scannerControl = (CustomControl) plugin.getControl("custom_upload");
        ScannerService.upload(scannerControl);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
    }

}
