/*
 * Shows a sign-off dialog that lists invoice groups and signs the invoices in the rows the user
 * selects. afterCreateNewData fills the sign_list entry from the signArray custom parameter, one
 * row per group, each holding its comma-separated serial numbers. On submit, click gathers the
 * serial numbers of every selected row and calls InvoiceCollectService.signInvoice with the status
 * parameter (default "1"). On success it notifies ExpenseCallBackService, returns the joined
 * serial numbers to the parent and closes.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述 : 发票采集-签收插件
 */
public class InvoiceCollectSignPlugin extends AbstractFormPlugin {

    private static final String submitButton = "submitbutton";
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initView();
    }

    @Override
    public void registerListener(EventObject e) {
        Button submitbutton = this.getControl(submitButton);
        submitbutton.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Only the submit button is registered, so every click is treated as submit without
        // checking the source key.
        EntryGrid entryGrid = this.getControl("sign_list");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification("请至少选择一条数据!", 3000);
            return;
        }
        // Each selected row's serialnos text is split on commas and every piece is added in row
        // order, e.g. rows "A,B" and "C" give [A, B, C]; duplicates across rows are kept.
        List<String> serialNosList = new ArrayList<>();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getEntryEntity("sign_list")
                    .get(selectRows[i]);
            String serialNos = dynamicObject.getString("serialnos");
            serialNosList.addAll(Arrays.asList(serialNos.split(",")));
        }

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // An empty or missing status falls back to "1" before signInvoice is called.
        String status = (String) params.get("status");
        if (StringUtils.isEmpty(status)) {
            status = "1";
        }

        boolean signResult = invoiceCollectService.signInvoice(serialNosList, status);

        if (!signResult) {
            this.getView().showTipNotification("保存失败！");
        } else {

            // The expense callback runs only after signInvoice returns true, and always receives
            // "1" as its second argument, whatever status was used above.
            ExpenseCallBackService.signInvoiceBatch(serialNosList, "1");

            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("result", Boolean.TRUE);
            // Serial numbers go back to the parent joined with commas, the same format the rows
            // held.
            String serialNos = serialNosList.stream().collect(Collectors.joining(","));
            customParams.put("serialNos", serialNos);
            getView().returnDataToParent(customParams);
            getView().close();

        }

    }

    /**
     * Requires signArray in the custom params as JSON array text; each element becomes one new
     * sign_list row. invoicecount gets the 份 suffix appended, e.g. "3" becomes "3份".
     */
    private void initView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        JSONArray signArray = JSONObject.parseArray(customParams.get("signArray").toString());
        int size = signArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject sign = signArray.getJSONObject(i);
            int row = getModel().createNewEntryRow("sign_list");
            getModel().setValue("invoicetype", sign.getString("invoiceType"), row);
            getModel().setValue("invoicetypename", sign.getString("invoiceTypeName"), row);
            getModel().setValue("invoicecount", sign.getString("invoiceCount") + "份", row);
            getModel().setValue("invoicetotalamount", sign.getString("invoiceTotalAmount"), row);
            getModel().setValue("serialnos", sign.getString("serialNos"), row);
        }
    }

}
