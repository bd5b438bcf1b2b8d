/*
 * Writes audit rows to rim_expense_status_log for changes to expense relations.
 * insertExpenseFormExpense reads the current relation rows through
 * ExpenseRelationService.queryByExpenseNumAndSerialNo, which exposes the stored status as
 * prev_status. It hands them to newExpenseStatusLog, which builds one log entity per row and saves
 * them together. To record the status before a change, the log has to be written before the
 * relation status is updated, for example before batchUpdateStatus.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExpenseStatusLogService {

    /**
     * 日志
     */
    private static Log LOGGER = LogFactory.getLog(ExpenseRelationService.class);

    /**
     * 按照Filter查询数据
     *
     * @param mainFields
     * @param qFilter
     * @return
     */
    public DynamicObjectCollection findByFilter(String mainFields, QFilter qFilter) {

        // Runs a query on rim_expense_status_log with one caller-supplied filter and caller-chosen
        // columns.
        return QueryServiceHelper.query("rim_expense_status_log", mainFields, new QFilter[]{qFilter});
    }

    /**
     * 根据当前报销单的信息，生成报销单的日志。
     *
     * @param clientId
     * @param expneseNums
     * @param phone
     * @param serialNos
     */
    public void insertExpenseFormExpense(String clientId, List<String> expneseNums, String phone, List<String> serialNos, String operateType, Integer currentStatus) {

        ExpenseRelationService expenseRelationService = new ExpenseRelationService();

        // Rows match by IN filters on the expense numbers and serial numbers; when both lists are
        // empty no rows are returned and no log entries are built.
        JSONArray jSONArray = expenseRelationService.queryByExpenseNumAndSerialNo(expneseNums, serialNos);

        this.newExpenseStatusLog(jSONArray, operateType, currentStatus);

    }


    /**
     * 批量生成报销日志
     *
     * @param jSONArray
     * @param operateType
     * @param currentStatus
     */
    public void newExpenseStatusLog(JSONArray jSONArray, String operateType, Integer currentStatus) {
        // Builds one log entity per array element, all sharing the same operateType and
        // currentStatus, and saves them all in a single call after the loop.
        DynamicObject logObject;
        List<DynamicObject> relaitonList = Lists.newLinkedList();
        for (int i = 0; i < jSONArray.size(); i++) {
            JSONObject invoiceJson = jSONArray.getJSONObject(i);
            logObject = BusinessDataServiceHelper.newDynamicObject("rim_expense_status_log");
            //报销单所属的组织
            logObject.set("org_id", RequestContext.get().getOrgId());
            //员工手机号码
            logObject.set("phone", null);
            logObject.set("email", null);

            logObject.set("expense_id", invoiceJson.getString("expense_id"));
            logObject.set("expense_num", invoiceJson.getString("expense_num"));
            logObject.set("serial_no", invoiceJson.getString("serial_no"));
            logObject.set("create_time", new Date());
            logObject.set("cid", null);
            logObject.set("creater", RequestContext.get().getUserName());
            logObject.set("operate_content", null);
            //由于每次调用的操作的操作流程不一样，所以这里需要进行一次传递，比如报销删除等操作
            logObject.set("operate_type", operateType);
            //操作后的当前状态
            logObject.set("current_status", currentStatus);
            //操作的上一状态记录下来
            logObject.set("prev_status", invoiceJson.getString("prev_status"));
            logObject.set("openid", null);
            //记录对应的关联关系ID
            logObject.set("entry_id", invoiceJson.getString("entry_id"));

            relaitonList.add(logObject);
        }
        SaveServiceHelper.save(relaitonList.toArray(new DynamicObject[relaitonList.size()]));

    }

}
