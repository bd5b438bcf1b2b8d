/*
 * Opens the manual-entry form as a floating window and, when it closes, hands the returned invoice
 * ids with amounts and attachment ids to the inherited addSelected for the index page named in the
 * custom params. operate registers this plugin with the service type as the close callback, so
 * closedCallBack runs only after that form returns.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 手工采集操作服务
 */
public class HandworkOperateService extends AbstractOperateService {

    public HandworkOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(getCustomParams());
        showParameter.setFormId("rim_mobile_manually_add");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // Closing the form without return data adds nothing.
        if (ObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        this.plugin.getView().getPageId();
        Map<String, Object> customParams = getCustomParams();
        Object indexPageIdObj = customParams.get("indexPageId");
        // Without an indexPageId there is no page to add the selection to, so the returned ids are
        // dropped.
        if (ObjectUtils.isEmpty(indexPageIdObj)) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        Object invoiceIdsObj = returnData.get("invoiceIds");
        Object attachIdsObj = returnData.get("attachIds");
        Map<Long, BigDecimal> invoiceIds = null;
        List<Long> attachIds = null;
        // Either key may be missing from the returned map; the matching argument then stays null
        // when passed to addSelected.
        if (invoiceIdsObj != null) {
            invoiceIds = (Map<Long, BigDecimal>) invoiceIdsObj;
        }
        if (attachIdsObj != null) {
            attachIds = (List<Long>) attachIdsObj;
        }

        String indexPageId = String.valueOf(indexPageIdObj);
        addSelected(indexPageId, invoiceIds, attachIds);
    }
}
