/*
 * Opens the rim_fpzs_company_invoice form as a modal dialog for either the company or the personal
 * invoice folder, chosen by the listType passed in by the factory. The list type is always
 * forwarded. Alongside it goes either the user or the organisation, read from the page's custom
 * parameters.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class InvoiceListOperateService extends FpzsOperateService {

    private String listType;

    public InvoiceListOperateService(AbstractFormPlugin plugin, String listType) {
        this.plugin = plugin;
        this.listType = listType;
    }

    @Override
    public void operate() {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // The caption defaults to the company folder title and is replaced only when the list is
        // the personal one.
        param.setCaption("企业票夹");
        Map<String, Object> map = FpzsMainService.getCustomParam(plugin);
        if ("operate_person_invoice".equals(listType)) {
            param.setCaption("个人票夹");
            // rim_user is converted through BigDecimalUtil and forwarded only when it is positive;
            // for example, a value of 0 leaves rim_user out of the custom params.
            Long rimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
            if (rimUser > 0) {
                customParams.put("rim_user", rimUser);
            }
        } else {
            customParams.put("orgId", map.get("orgId"));
        }
        customParams.put("listType", listType);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_company_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_fpzs_company_invoice");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }
}
