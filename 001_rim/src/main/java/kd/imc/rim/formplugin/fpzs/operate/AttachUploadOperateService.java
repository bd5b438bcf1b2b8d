/*
 * Opens the rim_attach_upload form as a modal dialog with its title shown, and registers the
 * owning plugin to receive the close callback.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AttachUploadOperateService extends FpzsOperateService {

    public AttachUploadOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        showAttachUpload();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    private void showAttachUpload() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_attach_upload");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the same as the form id, so the plugin can recognise this dialog when
        // it closes. The closedCallBack override here does nothing with it.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_attach_upload");
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }
}
