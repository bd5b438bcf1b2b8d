/*
 * Builds a menu of buttons at runtime and reports which one was picked back to the parent form.
 * The custom param "items" maps an item key to a label. loadCustomControlMetas adds one full-width
 * button per entry, keyed "button_" plus the item key. onGetControl supplies a live Button for
 * each such key, so clicks reach click. A click returns the bare item key to the parent and closes
 * this form, unless the "confirm" map has a message for that item. In that case a Yes/No confirm
 * is shown first, and confirmCallBack returns the key only on Yes.
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;

public class MobileOperatePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The event source is the show parameter of the form being opened, so its custom params
        // are read before the view exists.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without "items", no controls are added and the form shows no generated buttons.
        Map<String, String> map = (Map<String, String>) customParams.get("items");
        if (map != null) {
            FlexPanelAp rootPanelAp = this.createControl(map);
            Map<String, Object> mapHead = new HashMap<>(2);
            // Only the children of the built root panel are sent, as the items of the existing
            // control "flexpanelap"; the "flex_root" panel itself is not added.
            mapHead.put("id", "flexpanelap");
            mapHead.put("items", rootPanelAp.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }

    private FlexPanelAp createControl(Map<String, String> map) {
        // 根组件容器
        FlexPanelAp rootPanelAp = new FlexPanelAp();
        rootPanelAp.setKey("flex_root");
        // 遍历配置的控件
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ButtonAp button = new ButtonAp();
            // String.valueOf turns a null label value into the text "null" rather than failing.
            button.setName(new LocaleString(String.valueOf(entry.getValue())));
            button.setKey("button_" + entry.getKey());
            button.setWidth(new LocaleString("100%"));
            Margin marginLeft = new Margin();
            marginLeft.setLeft("5px");
            marginLeft.setRight("5px");
            Style style = new Style();
            style.setMargin(marginLeft);
            button.setStyle(style);

            rootPanelAp.getItems().add(button);
        }
        return rootPanelAp;
    }

    /**
     * Generated keys have no declared control, so this hands out a Button bound to this view with
     * this plugin as its click listener; without it, clicks on generated buttons would not reach
     * click.
     */
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.startsWith("button_")) {
            Button button = new Button();
            button.setKey(key);
            button.setView(this.getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.startsWith("button_")) {
            // Removes the seven-character "button_" prefix; for example, "button_delete" yields
            // "delete".
            String item = key.substring(7);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The "confirm" param must be present whenever a generated button is clicked, because
            // it is read without a null check; items with no entry in it return at once.
            Map<String, String> confirm = (Map<String, String>) customParams.get("confirm");
            String msg = confirm.get(item);
            if (msg != null) {
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
                JSONObject deleteParam = new JSONObject();
                // The callback id is the item key, which is how confirmCallBack knows what to
                // return; the button map relabels No and Yes, and an empty JSON object is passed
                // as the extra parameter.
                this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(item), btnNameMaps, deleteParam.toJSONString());
            } else {
                this.getView().returnDataToParent(key.substring(7));
                this.getView().close();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any result other than Yes leaves the form open and returns nothing.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().returnDataToParent(callBackId);
            this.getView().close();
        }
    }
}
