/*
 * Runs the mobile message-collection home page, where a user pastes a message to create an invoice
 * collection task or opens a task progress page. afterCreateNewData copies openId and indexPageId
 * from the caller into the page cache, and every click and close callback reads them back from
 * there. A successful confirm opens a centred modal only the first time on this page and shows a
 * success toast after that. The confirm and progress pages report back through the shared
 * "closePage" callback, whose returned map decides whether the progress page is reopened and
 * whether this page closes.
 */
package kd.imc.rim.formplugin.mobile.msgcollect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

import org.apache.commons.lang.StringUtils;

public class MsgCollectHomePlugin extends AbstractFormPlugin {

	private static Log LOGGER = LogFactory.getLog(MsgCollectHomePlugin.class);

	// 消息取票查询按钮
	private static final String QUERY_BTN = "query_btn";
	// 消息取票确认按钮
	private static final String CONFIRM_BTN = "confirm_btn";
	// 清空消息按钮
	private static final String CLEAR_BTN = "clear_btn";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The clear button is looked up as a Label and given the listener directly, while the
		// query and confirm buttons go through addClickListeners.
		this.addClickListeners(new String[] { QUERY_BTN, CONFIRM_BTN });
		Label controlLabel = this.getControl(CLEAR_BTN);
		controlLabel.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
		String openId = (String) parentCustomParams.get("openId");
		String indexPageId =(String) parentCustomParams.get("indexPageId");
		// On a missing openId nothing is cached, so later clicks read null for openId and
		// indexPageId.
		if (StringUtils.isEmpty(openId)) {
			this.getView().showErrorNotification("该用户OpenId为空");
			return;
		}
		// The page cache holds these values for later requests from the same page, and both click
		// and closedCallBack read them from it.
		getView().getPageCache().put("openId",openId);
		getView().getPageCache().put("indexPageId",indexPageId);
	}

	@Override
	public void click(EventObject eventObject) {
		super.click(eventObject);
		Control control = (Control) eventObject.getSource();

		String openId = getView().getPageCache().get("openId");
		String indexPageId =(String) getView().getPageCache().get("indexPageId");
		if (StringUtils.equals(control.getKey(), CLEAR_BTN)) {
			this.getModel().setValue("msgdesc", "");
		} else if (StringUtils.equals(control.getKey(), CONFIRM_BTN)) {
			String msgdesc = (String) this.getModel().getValue("msgdesc");
			// The text must be non-empty and contain either the invoice keyword or "http",
			// otherwise no request is sent.
			boolean flag = checkMsgDescVail(msgdesc);
			if (!flag) {
				this.getView().showTipNotification("未获取发票信息，请检查短信内容");
				return;
			}
			JSONObject result = msgCollectConfirm(openId,msgdesc);
			LOGGER.info("短信取票确认取票接口返回：" + result);
			// On failure the service's description field is shown and the first-time flag is left
			// unset.
			if (!ResultContant.isSuccess(result)) {
				getView().showErrorNotification(result.getString("description"));
				return;
			}
			// The flag key includes the page id, so the modal appears once per page instance: the
			// first success stores "1" and later successes only show the toast.
			String isFirstTime = (String)getView().getPageCache().get(this.getView().getPageId()+"isFirstTime");
			if (StringUtils.isEmpty(isFirstTime)){
				getView().getPageCache().put(this.getView().getPageId()+"isFirstTime","1");
				MobileFormShowParameter parameter = new MobileFormShowParameter();
				parameter.setFormId("rim_mobile_msg_confirm");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				Map<String,String> myOwnOpenStyle = new HashMap<>(1);
				myOwnOpenStyle.put("position","center");
				parameter.getOpenStyle().setCustParam(myOwnOpenStyle);
				Map<String, Object> customerParam = new HashMap<>();
				customerParam.put("openId",openId);
				customerParam.put("indexPageId",indexPageId);
				parameter.setCustomParams(customerParam);
				CloseCallBack closeCallBack = new CloseCallBack(this, "closePage");
				parameter.setCloseCallBack(closeCallBack);
				getView().showForm(parameter);
				return;
			}
			getView().showSuccessNotification("生成取票任务成功");
		} else if (StringUtils.equals(control.getKey(), QUERY_BTN)) {
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			// showAttach is passed through only on this path, and only if the caller supplied it;
			// otherwise null is put in the map.
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			String showAttach =null;
			if (customParams!=null){
				showAttach = (String) customParams.get("showAttach");
			}
			Map<String, Object> formParams = Maps.newHashMap();
			formParams.put("openId", openId);
			formParams.put("indexPageId",indexPageId);
			formParams.put("showAttach",showAttach);
			showParameter.setFormId("rim_mobile_msg_process");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			showParameter.setCustomParams(formParams);
			CloseCallBack closeCallBack = new CloseCallBack(this, "closePage");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The plain strings "import" and "cancel" are forwarded to this page's own parent, and
		// this page then closes.
		if ("import".equals(closedCallBackEvent.getReturnData()) || "cancel".equals(closedCallBackEvent.getReturnData())) {
			this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
			this.getView().close();
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		// Any other return data is cast to a map, so a returned value that is neither one of those
		// strings nor a map would fail this cast.
		Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
		if (StringUtils.equals(actionId, "closePage")) {
			// With no returned map this page closes by default. A map lacking "close" sets isClose
			// to null, which also closes. Only "0", as the tips page sends from its close button,
			// keeps this page open.
			String isClose = "1";
			String queryProcess = "";
			if (callBackData !=null){
				queryProcess = (String) callBackData.get("queryProcess");
				isClose = (String) callBackData.get("close");
			}
			String openId = (String)getView().getPageCache().get("openId");
			String indexPageId = (String)getView().getPageCache().get("indexPageId");
			//过滤空指针
			if (StringUtils.isNotEmpty(queryProcess)){
				MobileFormShowParameter showParameter = new MobileFormShowParameter();
				Map<String, Object> customParams = Maps.newHashMap();
				customParams.put("openId",openId);
				customParams.put("indexPageId",indexPageId);
				showParameter.setFormId("rim_mobile_msg_process");
				showParameter.getOpenStyle().setShowType(ShowType.Floating);
				showParameter.setCustomParams(customParams);
				CloseCallBack closeCallBack = new CloseCallBack(this, "closePage");
				showParameter.setCloseCallBack(closeCallBack);
				getView().showForm(showParameter);
			}
			if (!"0".equals(isClose)){
				//关闭当前界面
				getView().close();
			}
		}
	}

	/**
	 * 取票请求
	 *
	 */
	private JSONObject msgCollectConfirm(String openId,String msgdesc) {
		JSONObject param = new JSONObject();
		param.put("openId", openId);
		// Sends the message text as content, with the cached openId and a fixed client type, to
		// the msg_collect_confirm service for the current org.
		param.put("clientType", "2");
		param.put("content", msgdesc);
		LOGGER.info("短信取票-确认取票入参：" + param);
		return AwsFpyService.newInstance().postAppJson("msg_collect_confirm",
				RequestContext.get().getOrgId(), param);
	}

	/**
	 * 校验发票消息内容是否合法
	 */
	private boolean checkMsgDescVail(String msgdesc) {
		if (StringUtils.isEmpty(msgdesc) || !msgdesc.contains("发票") && !msgdesc.contains("http")) {
			return false;
		} else
			return true;
	}

}
