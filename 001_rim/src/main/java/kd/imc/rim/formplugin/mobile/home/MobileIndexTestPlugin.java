/*
 * A test harness for mobile home-page forms. Clicking "collect" or "collect_float" opens a
 * floating form with fixed test parameters and the current org's company info, and registers a
 * close callback. When that form closes with data, closedCallBack stores the data as JSON text in
 * the "result" field. Clicking "viewinvoice" then parses that field as a JSON object and passes it
 * as the custom params of "rim_invoice_list_mobile". So a collect click normally comes first, or
 * the field must be filled in by hand.
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class MobileIndexTestPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // click reacts only to these three keys, so a new button key must be added here as well as
        // to the branch in click.
        this.addClickListeners("collect", "viewinvoice", "collect_float");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("collect".equals(control.getKey())) {
            openImport("rim_mobile_index", ShowType.Floating);
        } else if ("viewinvoice".equals(control.getKey())) {
            // The field holds JSON text, either from closedCallBack or typed in, and nothing is
            // opened while it is empty.
            String param = (String) this.getModel().getValue("result");
            if (StringUtils.isEmpty(param)) {
                this.getView().showErrorNotification("请先输入参数");
                return;
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                // The text must parse as a JSON object, because its top-level keys become the
                // invoice list form's custom params as they stand.
                Map<String, Object> cust = JSONObject.parseObject(param);
                showParameter.setCustomParams(cust);
                showParameter.setFormId("rim_invoice_list_mobile");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().showForm(showParameter);
            }

        } else if ("collect_float".equals(control.getKey())) {
            openImport("rim_mobile_index_min", ShowType.Floating);
        }
    }

    private void openImport(String formId, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);

        // The page id stands in for both bill id and bill number; for example, page id "abc" gives
        // billNo "No.abc".
        String pageId = this.getView().getPageId();
        customParams.put("billId", pageId);
        customParams.put("billNo", "No." + pageId);
        customParams.put("resource", "4");
        customParams.put("sourceSys", "mobileTest");
        customParams.put("viewPage", "mobileTest");
        customParams.put("entityId", "mobileTest");
        customParams.put("billType", "mobileTest");

        List<Map<String, String>> list = new ArrayList<>(8);

        RequestContext request = RequestContext.get();
        // The list holds exactly one map, the name and tax-number map returned for the org of the
        // current request.
        Map<String, String> company = TenantUtils.getCompanyNameAndTaxNoByOrgId(request.getOrgId());
        list.add(company);

        customParams.put("companyInfo", list);

        param.setCustomParams(customParams);

        param.getOpenStyle().setShowType(showType);

        param.setFormId(formId);
        // The action id is the form id, and closedCallBack handles both opened forms the same way
        // without checking it.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        param.setCloseCallBack(closeCallBack);
        // The field is cleared before the form opens, so if the form closes without data, no stale
        // result is left for a later "viewinvoice" click.
        this.getModel().setValue("result", "");
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        closedCallBackEvent.getActionId();

        Object data = closedCallBackEvent.getReturnData();
        // A null return leaves the field empty, as cleared in openImport.
        if (data != null) {
            this.getModel().setValue("result", SerializationUtils.toJsonString(data));
        }
    }
}
