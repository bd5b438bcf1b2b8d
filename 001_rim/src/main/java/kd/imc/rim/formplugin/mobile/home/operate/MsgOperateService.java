/*
 * Opens the message collection form as a floating window with the inherited custom params,
 * registering this plugin with the service type as the close callback.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MsgOperateService extends AbstractOperateService {

    public MsgOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        showParameter.setCustomParams(customParams);
        String formId = "rim_mobile_msg_collect";
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The callback carries type as its action id; this class does not override closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);

    }


}
