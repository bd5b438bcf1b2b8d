/*
 * Opens the invoice collection list as a floating form and, after it closes, adds the returned
 * invoice ids with amounts and attachment ids to the index page selection, then refreshes the
 * selected info. A cache entry keyed by the page id acts as a click lock, so repeated clicks while
 * it lives open the form only once.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.CacheHelper;

public class InvoiceListOperateService extends AbstractOperateService {

    public InvoiceListOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(getCustomParams());
        showParameter.setFormId("rim_inv_collect_mobile");
        String pageId = this.plugin.getView().getPageId();
        String cacheKey = "InvoiceListClickLock" + pageId;
        String cacheValue = CacheHelper.get(cacheKey);
        // Any non-empty lock value means the form was just opened from this page, so the click is
        // ignored.
        if(!StringUtils.isEmpty(cacheValue)){
            return;
        }
        String entityId = this.plugin.getView().getModel().getDataEntity().getDynamicObjectType().getName();
        // needUpload is set to true for the list form only when the current entity is
        // rim_mobile_index_min.
        if(StringUtils.equals(entityId,"rim_mobile_index_min")){
            showParameter.setCustomParam("needUpload",true);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
        // The lock is written after showForm with a lifetime argument of 2, so an exception in
        // showForm leaves no lock behind.
        CacheHelper.put(cacheKey, "true", 2);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, Object> data = (LinkedHashMap<String, Object>) returnData;
        // Null or empty return data skips both addSelected and refreshSelectedInfo.
        if (data == null || data.isEmpty()) {
            return;
        }

        Map<Long, BigDecimal> invoiceIds = (LinkedHashMap<Long, BigDecimal>) data.get("invoiceIds");
        List<Long> attachIds = (List<Long>) data.get("attachIds");
        Map<String, Object> customParams = getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        addSelected(indexPageId, invoiceIds, attachIds);
        refreshSelectedInfo("close");
    }
}
