/*
 * Backs the modal list of reimbursement documents shown when one invoice relates to several.
 * afterCreateNewData fills the entryentity grid from the expense maps passed in custom parameters
 * and stores each row's resolved data as JSON. A link click then either returns that row's
 * reimbursingId and entityid to the parent and closes, or, when the openInvoice parameter is set,
 * opens the invoice viewer for that expense. The list closes too once that viewer closes.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.utils.MetadataUtil;

/**
 * 报销单列表插件
 */
public class ExpenseListPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Only link clicks on the grid are registered here; entryRowClick just delegates to the
        // interface default.
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> expenseList = (List<Map<String, Object>>) customParams.get("expense");
        // An absent or empty expense list leaves the grid with no rows.
        if (!CollectionUtils.isEmpty(expenseList)) {
            // Expense type numbers are mapped to names once, before the loop, so each row shows a
            // name; a number with no matching type leaves the type cell null.
            DynamicObjectCollection coll = BaseDataServiceHelper.queryBaseData("rim_expense_type", null, null, "id,number,name");
            Map<String, String> typeMap = new HashMap<>(8);
            if (!CollectionUtils.isEmpty(coll)) {
                for (DynamicObject dy : coll) {
                    typeMap.put(dy.getString("number"), dy.getString("name"));
                }
            }
            // Each map yields one grid row, in list order.
            for (Map<String, Object> map : expenseList) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("expense_num", map.get("expense_num"), index);
                this.getModel().setValue("expense_type", typeMap.get(map.get("expense_type")), index);
                this.getModel().setValue("create_time", map.get("create_time"), index);
                String entityid = (String) map.get("entityid");
                String expenseId = (String) map.get("expense_id");
                entityid = ExpenseConstant.getExpenseEntityId(expenseId, entityid);
                // Rows whose resolved entity does not exist still show number, type and time, but
                // get no json value and no 查看 link text.
                if (MetadataUtil.exists(entityid)) {
                    // The map is updated in place with the resolved entity id and reimbursing id
                    // before it is serialized, so the JSON carries the reimbursingId and entityid
                    // keys that hyperLinkClick reads.
                    map.put("entityid", entityid);
                    map.put("reimbursingId", ExpenseConstant.getExpenseReimbursingid(expenseId, entityid));
                    this.getModel().setValue("json", SerializationUtils.toJsonString(map), index);
                    this.getModel().setValue("operate", "查看", index);
                }
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent rowClickEvent) {
        Map<String, Object> customParams0 = this.getView().getFormShowParameter().getCustomParams();
        // openInvoice selects the mode: absent or empty returns the chosen row to the parent, and
        // any other value opens the invoice viewer instead.
        String openInvoice = (String) customParams0.get("openInvoice");

        int index = rowClickEvent.getRowIndex();
        // The JSON written in afterCreateNewData is the only source of the clicked document's ids.
        String json = (String) this.getModel().getValue("json", index);
        JSONObject jsonObject = JSONObject.parseObject(json);
        if (StringUtils.isEmpty(openInvoice)) {
            String reimbursingId = jsonObject.getString("reimbursingId");
            String entityid = jsonObject.getString("entityid");

            Map<String, String> returnData = new HashMap<>(4);
            returnData.put("reimbursingId", reimbursingId);
            returnData.put("entityid", entityid);
            // These keys match what ExpenseDetailHyperLinkService.closedCallBack reads from the
            // return data.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else {
            String expenseType = jsonObject.getString("expense_type");
            String expenseId = jsonObject.getString("expense_id");
            QFilter qFilters = new QFilter("expense_id", "=", expenseId);
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            // All relation rows for this expense are fetched to collect the serial numbers of its
            // invoices, kept in the order returned.
            DynamicObjectCollection relCollection = expenseRelationService.findByFilter("serial_no", qFilters);
            List<String> serialNos = relCollection.stream().map(c -> c.getString("serial_no")).collect(Collectors.toList());
            openInvoceList(expenseType, expenseId, serialNos);
        }
    }

    /**
     * Opens the invoice viewer modally with the expense type, expense id, a fixed resource label
     * and the serial number list; its close callback uses the form id as its action id.
     */
    private void openInvoceList(String expenseType, String expenseId, List<String> serialList) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billType", expenseType);
        customParams.put("expenseId", expenseId);
        customParams.put("resource", "发票助手4");
        customParams.put("serialList", serialList);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_view_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();

        // Only the close of the invoice viewer, recognized by its action id, also closes this
        // list.
        if ("rim_view_invoice".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        }
    }
}
