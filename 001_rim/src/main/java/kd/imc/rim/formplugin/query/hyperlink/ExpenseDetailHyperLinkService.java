/*
 * Opens the reimbursement document linked to a clicked invoice. operate reads the invoice's serial
 * number, then every expense relation row with that serial number. No rows gives a tip, exactly
 * one goes straight to showDetail, and several open a modal picker list; the picker's close
 * callback, keyed by type, comes back through closedCallBack into showDetail. showDetail checks
 * that the document still exists in its entity before opening the detail form in a new main tab.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 打开报销单据详情
 **/
public class ExpenseDetailHyperLinkService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(ExpenseDetailHyperLinkService.class);

    public ExpenseDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        Long mainId = (Long) listSelectedRow.getPrimaryKeyValue();
        // 跳转到报销单界面
        //发票id
        QFilter filter = new QFilter("id", "=", mainId);
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,expense_num", new QFilter[]{filter});
        // A missing invoice or an empty serial number ends the method with no tip shown.
        if (invoice != null) {
            String serialNo = invoice.getString("serial_no");
            if (StringUtils.isNotEmpty(serialNo)) {
                QFilter serialNofilter = new QFilter("serial_no", "=", serialNo);
                // The number of relation rows fetched here decides which of the three branches
                // below runs.
                DynamicObjectCollection list = QueryServiceHelper.query("rim_expense_relation", "resource,view_page,entityid,expense_id,expense_num,expense_type,create_time,reimbursingid", new QFilter[]{serialNofilter});
                if (CollectionUtils.isEmpty(list)) {
                    plugin.getView().showTipNotification("没有报销单信息", 2000);
                } else if (list.size() == 1) {
                    DynamicObject expense = list.get(0);
                    String expenseId = expense.getString("expense_id");
                    String entityid = expense.getString("entityid");
                    // The stored entity id is resolved through ExpenseConstant together with the
                    // expense id, and the document is opened only if MetadataUtil finds that
                    // entity.
                    entityid = ExpenseConstant.getExpenseEntityId(expenseId, entityid);
                    if (MetadataUtil.exists(entityid)) {
                        String expenseid = expense.getString("expense_id");
                        String reimbursingid = expense.getString("reimbursingid");
                        // When the relation row has no reimbursing id, one is derived from the
                        // expense id and the resolved entity id.
                        if (StringUtils.isEmpty(reimbursingid)) {
                            reimbursingid = ExpenseConstant.getExpenseReimbursingid(expenseid, entityid);
                        }
                        logger.info("打开报销单详情{}:{}", entityid, reimbursingid);
                        showDetail(reimbursingid, entityid);
                    } else {
                        plugin.getView().showTipNotification("没有报销单详情", 2000);
                    }
                } else {
                    //弹出列表界面有多个报销信息
                    FormShowParameter showParameter = new FormShowParameter();
                    Map<String, Object> customParams = new HashMap<>(8);
                    // The rows become plain maps so they can travel as a custom parameter;
                    // ExpenseListPlugin reads them back under the key expense.
                    List<Map<String, Object>> expenseList = DynamicObjectUtil.dynamicObjectColletction2ListMap(list);
                    customParams.put("expense", expenseList);
                    showParameter.setCustomParams(customParams);
                    showParameter.setFormId("rim_expense_list");
                    //存在返回处理
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The callback's action id is this service's type; closedCallBack below
                    // expects the map that ExpenseListPlugin returns, with reimbursingId and
                    // entityid keys.
                    CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                    showParameter.setCloseCallBack(closeCallBack);
                    plugin.getView().showForm(showParameter);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        // Null return data, as when the picker closes without a link click, opens nothing.
        if (returnData != null) {
            String expenseid = returnData.get("reimbursingId");
            String entityid = returnData.get("entityid");
            showDetail(expenseid, entityid);
        }
    }

    private void showDetail(String expenseid, String entityid) {
        // The id string is parsed through BigDecimalUtil and truncated to a long, so "1001" gives
        // 1001; any value below 1 falls through to the no-detail tip at the end.
        Long pkId = BigDecimalUtil.transDecimal(expenseid).longValue();
        if (pkId >= 1L && !StringUtils.isEmpty(entityid)) {
            QFilter filter = new QFilter("id", "=", pkId);
            // Only the id field is queried, as a light check that the document exists in that
            // entity before a tab is opened.
            DynamicObject obj = QueryServiceHelper.queryOne(entityid, "id", new QFilter[]{filter});
            if (obj == null) {
                plugin.getView().showTipNotification("id:" + expenseid + "单据不存在", 2000);
                return;
            }

            MainEntityType mainEntityType;
            //打开报销详情
            mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("entityid", entityid);
            customParams.put("pkId", pkId);
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_expense_detail");
            // The tab caption is the entity's localized display name when one is defined; without
            // one, no caption is set here.
            if (mainEntityType.getDisplayName() != null) {
                showParameter.setCaption(mainEntityType.getDisplayName().getLocaleValue());
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Closing the detail tab also raises a callback with this service's type as action id.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
            return;
        }
        plugin.getView().showTipNotification("没有报销单详情", 2000);
    }
}
