/*
 * Dialog that asks for a voucher number and an account date. On OK it returns them to the parent
 * under "vouch_no" and "account_date" and closes; on cancel it only closes.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改凭证号
 *
 */
public class AddVouchPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok","btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    public void click(EventObject evt){
        Control control = (Control) evt.getSource();

        if ("btnok".equals(control.getKey())) {
            Map<String, Object> data = new HashMap<>();
            String expense_num = (String) getModel().getValue("vouch_no");
            // An empty voucher number shows an error and leaves the dialog open without returning
            // anything.
            if (StringUtils.isEmpty(expense_num)){
                getView().showErrorNotification("凭证号不能为空");
                return;
            }
            data.put("account_date",getModel().getValue("account_date"));
            data.put("vouch_no", expense_num);
            getView().returnDataToParent(data);
            getView().close();

        }
        // This is a separate if rather than an else, but a key can match only one of the two
        // buttons, so at most one branch runs.
        if("btncancel".equals(control.getKey())){
            getView().close();
        }
    }
}
