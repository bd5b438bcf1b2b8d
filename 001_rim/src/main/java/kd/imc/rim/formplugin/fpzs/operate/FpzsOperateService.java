/*
 * Base class and factory for the collection operations. newInstance maps an operation key to a
 * subclass bound to the given plugin. Callers then invoke operate() and later forward the dialog's
 * close event to closedCallBack(). The base methods are empty, so a subclass that does not
 * override one keeps a no-op.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FpzsOperateService {
    /**
     * 页面对象
     */
    protected AbstractFormPlugin plugin;

    /**
     * Returns null for operate_multi_upload and for any unknown key, so the result must be checked
     * before calling operate(). A null type throws NullPointerException in the String switch.
     * Several keys share a class: operate_qrcode falls through to operate_attach_qrcode, and
     * operate_attach_scanner reuses ScannerOperateService.
     */
    public static FpzsOperateService newInstance(AbstractFormPlugin plugin, String type) {
        switch (type) {
            case "operate_upload":
                return new InvoiceUploadOperateService(plugin, "upload_file");
            case "operate_multi_upload":
                return null;
            case "operate_attach_upload":
                return new AttachUploadOperateService(plugin);
            case "operate_qrcode":
                //附件做兼容处理
            case "operate_attach_qrcode":
                return new QrCodeOperateService(plugin);
            case "operate_enter":
                return new InvoiceEnterOperateService(plugin);
            case "operate_scanner":
                return new ScannerOperateService(plugin);
            //扫码枪
            case "operate_san_gun":
                return new ScanGunOperateService(plugin);
            case "operate_company_invoice":
                return new InvoiceListOperateService(plugin, "operate_company_invoice");
            case "operate_person_invoice":
                return new InvoiceListOperateService(plugin, "operate_person_invoice");
            //附件暂时做兼容操作：单据类型没维护单据和附加附件的采集类型的时候，附加附件的上传采集功能使用原来的采集设备功能
            case "operate_attach_scanner":
                return new ScannerOperateService(plugin);
            default:
                return null;
        }
    }

    /**
     * 单元操作
     */
    public void operate() {
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }
}
