/*
 * Opens the rim_san_gun modal form for scan-gun collection, using the PC_SCAN_GUN business
 * parameters directly as the form's custom params. The resource entry is overridden from the
 * cached fpzs_param_cache JSON: a non-empty sourceSys wins, otherwise the cached resource is used.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

import org.apache.commons.lang3.StringUtils;

public class ScanGunOperateService extends FpzsOperateService {

    public ScanGunOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);//模态窗口
        param.setFormId("rim_san_gun"); // 表单标识

        JSONObject businessParam = FpzsMainService.getBusinessParam(plugin.getView().getPageId(), CollectTypeEnum.PC_SCAN_GUN.getCode());
        PageCache pageCache = new PageCache(plugin.getView().getPageId());
        String jsonStr = pageCache.get("fpzs_param_cache");
        if(!StringUtils.isEmpty(jsonStr)){
            JSONObject paramObj=JSONObject.parseObject(jsonStr);
            String sourceSys=paramObj.getString("sourceSys");
            if(!StringUtils.isEmpty(sourceSys)){
                businessParam.put("resource",sourceSys);
            }else{
                businessParam.put("resource",paramObj.getString("resource"));
            }
        }
        // The JSONObject itself is passed as the custom-params map, so each business parameter
        // arrives as its own key rather than as one businessParam string.
        param.setCustomParams(businessParam);
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, "rim_san_gun");
        param.setCloseCallBack(closeCallBack);

        this.plugin.getView().showForm(param);
    }
}
