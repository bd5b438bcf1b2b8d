/*
 * Imports invoices from the WeChat card package. `operate` asks `WechatCardService` to post a
 * message to the `htmlap` HTML control, tagged with this page's id. The card data comes back later
 * as a custom event. Blank or empty data only shows a tip. Otherwise the raw data opens a floating
 * `rim_mobile_check_list` form, whose close is routed back by this service's type.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.service.WechatCardService;

import org.apache.commons.lang.StringUtils;

public class WXCardOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(WXCardOperateService.class);

    public WXCardOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        WechatCardService.getInstance().postMsg((Html) plugin.getControl("htmlap"), plugin.getView().getPageId());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String backData = e.getEventArgs();
        logger.info("【微信卡包】微信卡包返回的原始数据，backData：{}", backData);
        // Both a blank string and data that `WechatCardService` judges empty stop the flow with a
        // tip instead of an error.
        if (StringUtils.isBlank(e.getEventArgs()) || WechatCardService.getInstance().isEmpty(backData)) {
            plugin.getView().showTipNotification("未获取到微信卡包发票数据");
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        // The raw returned string is passed unparsed as `backdata`, so the list form is
        // responsible for reading it.
        customParams.put("backdata", backData);

        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_mobile_check_list");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }
}
