/*
 * When toolbar item baritemap is clicked, reads serial_no from rim_inv_ordinary, falling back to
 * rim_inv_special, then the form's serial_no and the entryentity row count.
 */
package kd.imc.rim.formplugin.verify;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class VerifyTestPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("baritemap".equals(key)) {
            // No filter is given, so every row's serial_no is returned; rim_inv_special is queried
            // only when the first query returns nothing.
            DynamicObjectCollection configObject = QueryServiceHelper.query("rim_inv_ordinary", "serial_no", null);
            if (CollectionUtils.isEmpty(configObject)) {
                configObject = QueryServiceHelper.query("rim_inv_special", "serial_no", null);
            }
            ((DynamicObject) configObject.get(0)).getString("serial_no");

            String serialNo = (String)this.getModel().getValue("serial_no");

            this.getModel().getEntryRowCount("entryentity");
        }
    }
}
