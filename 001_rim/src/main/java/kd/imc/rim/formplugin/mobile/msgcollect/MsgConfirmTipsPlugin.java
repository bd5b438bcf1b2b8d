/*
 * Shows the tips page after a collection task is created. The close button returns {close: "0"} to
 * the parent before closing. The query button returns {queryProcess: "1"} and then opens the
 * progress page itself with this page's own parameters. When that progress page closes through
 * "closePageTip", this page closes as well.
 */
package kd.imc.rim.formplugin.mobile.msgcollect;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 取票完成后提示界面
 */
public class MsgConfirmTipsPlugin extends AbstractFormPlugin {
	private static final String CLOSE_BUTTON = "close";
	private static final String QUERY_BUTTON = "query";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { CLOSE_BUTTON, QUERY_BUTTON });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		Map<String, Object> customParams = new HashMap<>(8);
		if (CLOSE_BUTTON.equals(control.getKey())){
			//返回上一页
			customParams.put("close","0");
			getView().returnDataToParent(customParams);
			this.getView().close();
		}
        // This is a separate if rather than else-if, but the two keys differ, so only one branch
        // runs per click.
        if (QUERY_BUTTON.equals(control.getKey())) {
			//返回上一页
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			customParams.put("queryProcess","1");
			this.getView().returnDataToParent(customParams);
			// 沿用当前页面的参数打开进度页面
			Map<String, Object> formCustomParams = getView().getFormShowParameter().getCustomParams();
			showParameter.setFormId("rim_mobile_msg_process");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			// The same custom-parameter map this page received is handed on unchanged, so the
			// progress page gets whatever openId and indexPageId this page was given.
			showParameter.setCustomParams(formCustomParams);
			CloseCallBack closeCallBack = new CloseCallBack(this, "closePageTip");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Results of "import" or "cancel" from the progress page are passed up to this page's
		// parent before it closes.
		if ("import".equals(closedCallBackEvent.getReturnData()) || "cancel".equals(closedCallBackEvent.getReturnData())) {
			this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
			this.getView().close();
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		if (StringUtils.equals(actionId, "closePageTip")) {
			this.getView().close();
		}
	}
}
