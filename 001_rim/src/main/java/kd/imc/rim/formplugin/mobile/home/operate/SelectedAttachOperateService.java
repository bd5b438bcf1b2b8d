/*
 * Opens a floating mobile form, `rim_attach_selected_mobil`, listing the attachments chosen on the
 * home page. The list is read from `CacheHelper` under the key `indexPageId` +
 * "cache_selected_attach". Nothing opens when that value is empty or "[]".
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 已选附件
 *
 */
public class SelectedAttachOperateService extends AbstractOperateService {

    public SelectedAttachOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        String indexPageId = (String) getCustomParams().get("indexPageId");
        // This is the same key `SelectedInvoiceOperateService` reads to pass attachment ids to its
        // own form.
        String attachIds = CacheHelper.get(indexPageId + "cache_selected_attach");
        if (StringUtils.isEmpty(attachIds) || "[]".equals(attachIds)) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        // The cached JSON array is parsed and handed over as `data`; no close callback is
        // registered, so closing returns nothing here.
        customParams.put("data", JSONObject.parseArray(attachIds));
        showParameter.setCustomParams(customParams);

        showParameter.setFormId("rim_attach_selected_mobil");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        plugin.getView().showForm(showParameter);
    }
}
