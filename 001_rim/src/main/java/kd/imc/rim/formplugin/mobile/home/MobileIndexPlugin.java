/*
 * Drives the mobile home page by sending each user action to an operate service chosen by a string
 * key. Click listeners are registered for a fixed list of keys. When new data is created, the
 * cached custom parameters supply indexPageId, which subscribes the websocket control to the
 * channel "mob" + indexPageId. Clicks use the control key, closed callbacks use the action id, and
 * custom events work out the key from the event name and arguments. Each path builds a new service
 * through AbstractOperateService.newInstance with this plugin, and in the click, close and general
 * event paths a null service means the key is ignored.
 */
package kd.imc.rim.formplugin.mobile.home;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * 移动端首页（rim_mobile_index、rim_mobile_index_min）：打开前做许可控制，缓存进入参数，各入口按标识交给对应的操作服务
 */
public class MobileIndexPlugin extends LicenseFormPlugin {

    private static Log logger = LogFactory.getLog(MobileIndexPlugin.class);

    /**
     * Control keys that get click listeners; each key is also the operate type that click passes
     * to newInstance, so a button whose key is not listed never reaches click.
     */
    private static final String[] OPERATES = new String[]{AbstractOperateService.OPERATE_TYPE_UPOLAD,
        AbstractOperateService.OPERATE_TYPE_ATTACH, AbstractOperateService.OPERATE_TYPE_SCAN,
        AbstractOperateService.OPERATE_TYPE_HANDWORK, AbstractOperateService.OPERATE_TYPE_DD,
        AbstractOperateService.OPERATE_TYPE_MAIL, AbstractOperateService.OPERATE_TYPE_MSG,
        AbstractOperateService.OPERATE_TYPE_WXCARD, AbstractOperateService.OPERATE_TYPE_INVOICELIST,
        AbstractOperateService.OPERATE_TYPE_SELECT_INVOICE, AbstractOperateService.OPERATE_TYPE_SELECT_ATTACH,
        AbstractOperateService.OPERATE_TYPE_PUSH_PC};

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(OPERATES);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // cacheCustomParam has to run before the socket starts, because indexPageId is read from
        // the JSON it returns and becomes part of the channel name.
        String indexPageId = FpzsMainService.cacheCustomParam(this).getString("indexPageId");
        // 子页面增删已选后向 "mob" + indexPageId 推送 refresh：同收票助手以 websocket 控件订阅
        ScannerService.startWebScoket(this.getControl("custom_socket"), "mob" + indexPageId);
    }

    @Override
    public void click(EventObject evt) {
        // The clicked control's key doubles as the operate type; newInstance returns null for an
        // unmapped key, and the check below skips it.
        AbstractOperateService operate = AbstractOperateService.newInstance(((Control) evt.getSource()).getKey(), this);
        if (operate != null) {
            operate.operate();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        logger.info("MobileIndexPlugin.customEvent:{},{}", e.getEventName(), e.getEventArgs());
        // 扫码结果回到 scanQRCode，微信卡包的选票结果为 wxcard 事件，拍照上传按参数中的入口区分发票与附件
        String type = e.getKey();
        // A websocket message is always handled by the select-invoice service's
        // refreshSelectedInfo("poll"), whatever the key, and returns before the general dispatch.
        if ("onMessage".equals(e.getEventName())) {
            // 推送的 refresh：刷新已选发票、附件的角标与合计
            AbstractOperateService.newInstance(AbstractOperateService.OPERATE_TYPE_SELECT_INVOICE, this).refreshSelectedInfo("poll");
            return;
        } else if ("wxcard".equals(e.getEventName())) {
            type = AbstractOperateService.OPERATE_TYPE_WXCARD;
        } else if (e.getEventName() != null && e.getEventName().startsWith("cameraUpload") && e.getEventArgs() != null) {
            type = e.getEventArgs().contains(AbstractOperateService.OPERATE_TYPE_UPOLAD)
                ? AbstractOperateService.OPERATE_TYPE_UPOLAD : AbstractOperateService.OPERATE_TYPE_ATTACH;
        }
        AbstractOperateService operate = AbstractOperateService.newInstance(type, this);
        if (operate != null) {
            operate.customEvent(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id of the closed child form is looked up as an operate type, so a child form
        // opened under any other action id is ignored here.
        AbstractOperateService operate = AbstractOperateService.newInstance(closedCallBackEvent.getActionId(), this);
        if (operate != null) {
            operate.closedCallBack(closedCallBackEvent);
        }
    }
}
