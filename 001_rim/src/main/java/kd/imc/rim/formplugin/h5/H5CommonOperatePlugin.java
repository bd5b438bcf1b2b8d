/*
 * Offers a menu of attachment operations whose button keys are the OperateType codes, and reports
 * the chosen OperateType constant back to the parent. An optional showOperate list chosen by the
 * opener limits which buttons are visible. Delete goes through a yes/no confirmation first, so the
 * constant is returned only from confirmCallBack. Any other listed operation returns at once, and
 * an unknown key shows a tip and closes without returning data.
 */
package kd.imc.rim.formplugin.h5;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.OperateType;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description H5附件操作界面
 */
public class H5CommonOperatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The array is sized to the enum's constant count.
        this.addClickListeners((String[]) OperateType.getStringValues()
                .toArray(new String[OperateType.values().length]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        // The parent receives the enum constant itself, not its code string.
        for (OperateType operateType : OperateType.values()) {
            if(key.equals(operateType.getCode())){
                if(OperateType.DELETE.getCode().equals(key)){
                    Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
                    // Yes/No labels are replaced so the dialog shows cancel and confirm texts.
                    btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
                    this.getView().showConfirm("删除后数据将无法恢复，是否确认删除？", "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delCallBack"),btnNameMaps);
                    // Returning here keeps the page open until confirmCallBack handles the answer.
                    return;
                }
                this.getView().returnDataToParent(operateType);
                this.getView().close();
                return;
            }
        }
        this.getView().showTipNotification("暂不支持的操作类型 " + key);
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only a Yes on the "delCallBack" dialog returns DELETE; No closes without returning data.
        if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            if("delCallBack".equals(callBackId)){
                this.getView().returnDataToParent(OperateType.DELETE);
                this.getView().close();
            }
        }else if(MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())){
            this.getView().close();
        }
    }


    private void initData(){
        //未传入操作列表时保持默认显示
        List<String> operates = (List<String>)this.getView().getFormShowParameter().getCustomParam("showOperate");
        // A missing or empty list leaves the form's default visibility unchanged.
        if(CollectionUtils.isEmpty(operates)){
            return;
        }
        // With a non-empty list, each listed code is shown and every other operation button is
        // hidden.
        for (OperateType operateType : OperateType.values()) {
            if(operates.contains(operateType.getCode())){
                this.getView().setVisible(Boolean.TRUE, operateType.getCode());
            }else{
                this.getView().setVisible(Boolean.FALSE, operateType.getCode());
            }
        }


    }

}
