/*
 * Returns to the parent form a map holding the clicked button key as "operate", plus the "row" and
 * "invoices" values this form was opened with, then closes.
 */
package kd.imc.rim.formplugin.h5;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 移动端 - 发票操作
 *
 */
public class H5OperatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("check", "del", "cancel");
    }

    @Override
    public void click(EventObject evt) {

        // row and invoices are passed back unchanged, so the parent knows which item the chosen
        // action applies to.
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        Object invoices = parentCustomParams.get("invoices");
        Object row = parentCustomParams.get("row");

        String key = ((Control)evt.getSource()).getKey();

        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("operate", key);
        customParams.put("row", row);
        customParams.put("invoices", invoices);
        this.getView().returnDataToParent(customParams);
        this.getView().close();
    }
}
