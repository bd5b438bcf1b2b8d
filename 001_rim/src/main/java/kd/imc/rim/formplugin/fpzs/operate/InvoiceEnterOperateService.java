/*
 * Opens the rim_inv_collect_enter form as a modal dialog and passes it the business parameters for
 * the PC_INPUT collect type as one JSON string. Before the parameters are serialised, their
 * resource entry is overridden from the fpzs_param_cache JSON held in the page cache, when that
 * cache entry exists.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

import org.apache.commons.lang3.StringUtils;

public class InvoiceEnterOperateService extends FpzsOperateService {

    public InvoiceEnterOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_enter");
        JSONObject businessParam = FpzsMainService.getBusinessParam(plugin.getView().getPageId(), CollectTypeEnum.PC_INPUT.getCode());

        PageCache pageCache = new PageCache(plugin.getView().getPageId());
        String jsonStr = pageCache.get("fpzs_param_cache");
        // With no cached entry, the business parameters keep whatever resource getBusinessParam
        // set. Otherwise a non-empty sourceSys wins. If sourceSys is empty, the cached resource is
        // copied as is, which puts null when the cache has no resource key.
        if(!StringUtils.isEmpty(jsonStr)){
            JSONObject paramObj=JSONObject.parseObject(jsonStr);
            String sourceSys=paramObj.getString("sourceSys");
            if(!StringUtils.isEmpty(sourceSys)){
                businessParam.put("resource",sourceSys);
            }else{
                businessParam.put("resource",paramObj.getString("resource"));
            }
        }

        Map<String, Object> customParams = new HashMap<String, Object>(1);
        // The form receives the parameters as a single JSON string under the businessParam key,
        // not as separate custom params.
        customParams.put("businessParam", businessParam.toJSONString());
        param.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, "rim_inv_collect_enter");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
    }

}
