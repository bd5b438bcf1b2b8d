/*
 * Handles the Didi operation: operate only shows a tip notification with a duration argument of
 * 2000, and opens no form.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DdOperateService extends AbstractOperateService {

    public DdOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        plugin.getView().showTipNotification("滴滴发票", 2000);
    }
}
