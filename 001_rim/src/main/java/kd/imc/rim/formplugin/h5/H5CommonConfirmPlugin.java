/*
 * Shows a two-button confirmation pop-up whose message and button labels come from custom
 * parameters, falling back to delete-confirmation text. Clicking either button returns that
 * button's key, "left_button" or "right_button", to the parent and closes the pop-up.
 */
package kd.imc.rim.formplugin.h5;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 确认删除弹窗
 */
public class H5CommonConfirmPlugin extends AbstractMobFormPlugin {
    private static final String LEFT_BUTTON = "left_button";
    private static final String RIGHT_BUTTON = "right_button";
    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(LEFT_BUTTON,RIGHT_BUTTON);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if(LEFT_BUTTON.equals(control.getKey())){
            this.getView().returnDataToParent(LEFT_BUTTON);
        }
        if(RIGHT_BUTTON.equals(control.getKey())){
            this.getView().returnDataToParent(RIGHT_BUTTON);
        }
        // Closing sits outside both checks, so any click reaching this handler closes the pop-up.
        this.getView().close();
    }
    private void initData(){
        // 获取自定义参数
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        String msg = (String)parentCustomParams.get("msg");
        String leftButton = (String)parentCustomParams.get("left_button");
        String rightButton = (String)parentCustomParams.get("right_button");
        // The panel is made visible explicitly before its texts are filled.
        this.getView().setVisible(Boolean.TRUE,"flexpanelap");

        // Each of the three texts falls back to its default on its own when missing or empty.
        if(StringUtils.isEmpty(msg)){
            msg = "删除后数据将无法恢复，是否确认删除？";
        }
        if(StringUtils.isEmpty(leftButton)){
            leftButton = "取消";
        }
        if(StringUtils.isEmpty(rightButton)){
            rightButton = "确认";
        }
        this.getModel().setValue("msg",msg);
        this.getModel().setValue("left", leftButton);
        this.getModel().setValue("right", rightButton);
    }

}
