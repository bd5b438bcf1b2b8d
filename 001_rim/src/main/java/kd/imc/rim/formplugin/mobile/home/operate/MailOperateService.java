/*
 * Chooses which mail form to open by asking the remote mymail_list service whether the user's
 * openId has any mailbox: a non-empty list opens the mail collection form, otherwise the bind-mail
 * form opens. checkMailBind also edits the shared custom params, so mailForwardFlag "1" reaches
 * the opened form only when no mailbox was found or the call did not succeed.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

public class MailOperateService extends AbstractOperateService {

    public MailOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        // checkMailBind must run before setCustomParams so its changes to the map are part of what
        // the form receives.
        boolean allowFlag = checkMailBind(customParams);
        showParameter.setCustomParams(customParams);
        String formId = allowFlag ? "rim_mobile_mail_collect2" : "rim_mobile_bind_mail";
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }

    private boolean checkMailBind(Map<String, Object> customParams) {
        boolean flag = false;
        String mailForwardFlag = "1";
        customParams.put("mailForwardFlag", mailForwardFlag);
        String openId = (String) customParams.get("openId");
        JSONObject param = new JSONObject();
        param.put("openId", openId);
        param.put("clientType", "2");
        // The query carries the openId, clientType "2" and the current request's org id.
        JSONObject resData = AwsFpyService.newInstance().postAppJson("mymail_list", RequestContext.get().getOrgId(), param);
        // An unsuccessful result or an empty data array both leave flag false, which selects the
        // bind form and keeps mailForwardFlag in the params.
        if (ResultContant.isSuccess(resData)) {
            JSONArray mailList = resData.getJSONArray("data");
            if (!ObjectUtils.isEmpty(mailList)) {
                flag = true;
                customParams.remove("mailForwardFlag");
            }
        }
        return flag;
    }

}
