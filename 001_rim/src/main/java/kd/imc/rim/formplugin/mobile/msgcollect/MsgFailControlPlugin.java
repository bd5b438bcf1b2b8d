/*
 * Handles a failed message-collection task from a small pop-up with retry, delete and close
 * labels. Every click first needs a taskInfo JSON object in the form's custom parameters. Retry
 * and delete post that object unchanged to the task service for the current org. On success the
 * page returns the task's index to the parent and closes, and on failure it shows the service's
 * description while staying open.
 */
package kd.imc.rim.formplugin.mobile.msgcollect;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

import org.apache.commons.lang.StringUtils;

/**
 * 短信取票失败时的操作
 */
public class MsgFailControlPlugin extends AbstractFormPlugin {

	private static Log LOGGER = LogFactory.getLog(MsgFailControlPlugin.class);
	// 任务重试
	private static final String RETRY_LABEL = "retry_label";
	// 任务删除
	private static final String DEL_LABEL = "del_label";
	// 关闭窗口
	private static final String CLOSE_LABEL = "close_label";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each label is fetched and wired individually, so any of these three keys missing from
		// the form would fail here.
		Label retry = this.getControl(RETRY_LABEL);
		retry.addClickListener(this);
		Label del = this.getControl(DEL_LABEL);
		del.addClickListener(this);
		Label close = this.getControl(CLOSE_LABEL);
		close.addClickListener(this);
	}

	@Override
	public void click(EventObject eventObject) {
		super.click(eventObject);
		Control control = (Control) eventObject.getSource();
		Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
		JSONObject taskInfo = (JSONObject) parentCustomParams.get("taskInfo");
		// The check runs before the key is examined, so without taskInfo even the close label only
		// shows the error and leaves the page open.
		if (ObjectUtils.isEmpty(taskInfo)) {
			this.getView().showErrorNotification("未获取到任务信息");
			return;
		}

		if (StringUtils.equals(control.getKey(), RETRY_LABEL))
		{
			// 重试
			JSONObject resData = AwsFpyService.newInstance().postAppJson("msg_task_retry", RequestContext.get().getOrgId(), taskInfo);
			LOGGER.info("短信失败任务重试接口返回参数:" + resData);
			if (ResultContant.isSuccess(resData)) {
				getView().showSuccessNotification("重试成功");
				JSONObject data = new JSONObject();
				// Only the index string is returned to the parent, and it is null if taskInfo has
				// no "index" entry.
				data.put("index",taskInfo.getString("index"));
				this.getView().returnDataToParent(data);
				this.getView().close();
				return;
			}
			else {
				// The page stays open so the user can retry or choose another action.
				this.getView().showTipNotification(resData.getString("description"));
			}
		}

		else if (StringUtils.equals(control.getKey(), DEL_LABEL))
		{
			// 删除
			JSONObject resData = AwsFpyService.newInstance().postAppJson("msg_task_del", RequestContext.get().getOrgId(), taskInfo);
	        LOGGER.info("短信失败任务删除接口返回参数:" + resData);
			if (ResultContant.isSuccess(resData)) {
				getView().showSuccessNotification("删除成功");
				JSONObject data = new JSONObject();
				data.put("index",taskInfo.getString("index"));
				this.getView().returnDataToParent(data);
				this.getView().close();
				return;
			}
			else {
				this.getView().showTipNotification(resData.getString("description"));
			}
		}

		else if (StringUtils.equals(control.getKey(), CLOSE_LABEL))
		{
			// 退出
			this.getView().close();
		}
	}

}
