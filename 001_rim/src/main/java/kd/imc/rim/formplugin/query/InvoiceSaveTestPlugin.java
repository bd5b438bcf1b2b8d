/*
 * A test form that either saves invoices from a pasted JSON payload or sends a message. "buttonap"
 * reads JSON from the large text field, or from the page cache when the field is empty, and saves
 * each entry of "data" when errcode is "0000". Every other registered button sends a message built
 * from identifytype and tenantsessionkey.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.msgjet.MsgSendFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * 单元测试专用
 *
 */
public class InvoiceSaveTestPlugin extends AbstractFormPlugin{
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"buttonap","close", "open", "sendmsg"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().showSuccessNotification("save test");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("buttonap".equals(control.getKey())) {
            String json = (String) this.getModel().getValue("largetextfield_tag");
            // An empty field reuses the last JSON kept in the page cache; non-empty input replaces
            // the cached copy, so repeated clicks can resubmit the same payload.
            if (json == null || "".equals(json)) {
                json = this.getPageCache().get("largetextfield_tag");
            } else {
                this.getPageCache().put("largetextfield_tag", json);
            }
            JSONObject queryData = JSONObject.parseObject(json);

            // Only errcode "0000" leads to saving; any other code does nothing and shows no
            // notification.
            if ("0000".equals(queryData.getString("errcode"))) {
                JSONArray data = queryData.getJSONArray("data");
                for (int i = 0; i < data.size(); i++) {
                    JSONObject invoiceJson = data.getJSONObject(i);
                    String checkStatus = invoiceJson.getString("checkStatus");
                    InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                    // Invoice types for which newInstance gives no service are skipped.
                    if (service != null) {
                        // Invoices whose checkStatus is not "1" and whose type needs checking go
                        // to saveUncheckInvoice with the tag "unittest"; all others are saved
                        // directly.
                        if (!"1".equals(checkStatus) && InputInvoiceTypeEnum.needCheck(service.getInvoiceType())) {
                            service.saveUncheckInvoice(invoiceJson, "unittest");
                        } else {
                            service.save(invoiceJson);
                        }
                    }
                }
                this.getView().showSuccessNotification("操作成功");
            }


        } else {
            // The close, open and sendmsg buttons all reach this branch and send the same message.
            String identifytype = (String) this.getModel().getValue("identifytype");
            String tenantsessionkey = (String) this.getModel().getValue("tenantsessionkey");
            MsgSendFactory.getSender().send(identifytype, tenantsessionkey);
            this.getView().showSuccessNotification("发送成功");
        }
    }

}
