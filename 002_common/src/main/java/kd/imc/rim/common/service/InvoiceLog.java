/*
 * Writes audit records for invoice and expense operations through the platform save service. The
 * insert overloads build rim_invoice_log objects with createDynamicObject, stamped with the
 * current request's user, an org and the current time, and save either one record or a batch in a
 * single call. insertExpenseLog writes one rim_expense_log record carrying the request trace id.
 * Every public method catches any exception and only logs a fixed message, so a failed log write
 * never reaches the caller.
 */
package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoiceLog {
    /**
     * Used only to report failed saves, at info level and without the exception.
     */
    private static Log logger = LogFactory.getLog(InvoiceLog.class);

    // 保存操作
    public static final String LOG_TYPE_SAVE = "save";
    // 标记操作
    public static final String LOG_TYPE_SIGN = "sign";
    // 取消标记操作
    public static final String LOG_TYPE_UNSIGN = "unsign";
    // 删除操作
    public static final String LOG_TYPE_DELETE = "delete";
    public static final String LOG_TYPE_EXPENSE = "expense";
    public static final String LOG_TYPE_VOUCHER = "voucher";
    public static final String LOG_TYPE_CHANGEORG = "changeorg";
    public static final String LOG_TYPE_CHANGETAXORG = "changtaxorg";
    public static final String LOG_TYPE_DEDUCT_AUTHENTICATE= "deduct_authenticate";
    public static final String LOG_TYPE_TRANSPORT_DEDUCTION= "transport_deduction";

    public static void insert(String logType, String serialNo, String logInfo) {
        // Passes org 0, which the six-argument overload treats as missing and replaces with the
        // request org; resource and collectType are saved as null.
        insert(logType, serialNo, logInfo, 0L, null, null);
    }

    /**
     * Builds one record per serial number, all with the same info and timestamp, and saves them in
     * one call; a null list throws, and the catch absorbs that.
     */
    public static void insert(String logType, List<String> serialNos, String logInfo) {
        try {
            RequestContext context = RequestContext.get();
            Long orgId = context.getOrgId();
            // The request's user id is converted to Long once and shared by all records.
            Long userId = Long.valueOf(context.getUserId());
            Date date = new Date();
            List<DynamicObject> list = new ArrayList<>(serialNos.size());
            for (String serialNo : serialNos) {
                list.add(createDynamicObject(logType, serialNo, logInfo, orgId, null, null, userId, date));
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }catch (Exception e){
            logger.info("保存日志失败");
        }
    }

    /**
     * Each map entry becomes one record, with the key as serial number and the value as log info.
     */
    public static void insert(String logType, Map<String, String> invoiceInfo) {
        try {
            List<DynamicObject> list = new ArrayList<>(invoiceInfo.size());
            RequestContext context = RequestContext.get();
            Long orgId = context.getOrgId();
            Long userId = Long.valueOf(context.getUserId());
            Date date = new Date();
            for (Map.Entry<String, String> entry : invoiceInfo.entrySet()) {
                list.add(createDynamicObject(logType, entry.getKey(), entry.getValue(), orgId, null, null, userId, date));
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }catch (Exception e){
            logger.info("保存日志失败");
        }
    }

    public static void insert(String logType, String serialNo, String logInfo, Long orgId, String resource, String collectType) {
        try {
            RequestContext context = RequestContext.get();
            // A null or non-positive org falls back to the request org; for example, 0 from the
            // three-argument overload becomes the current org.
            if(orgId==null||orgId<1){
                orgId = context.getOrgId();
            }
            Long userId = Long.valueOf(context.getUserId());
            Date date = new Date();
            DynamicObject logObject = createDynamicObject(logType, serialNo, logInfo, orgId, resource, collectType, userId, date);
            SaveServiceHelper.save(new DynamicObject[]{logObject});
         }catch (Exception e){
            logger.info("保存日志失败");
        }
    }

    /**
     * Only builds the object and does not save it; callers collect these and pass them to
     * SaveServiceHelper.save.
     */
    private static DynamicObject createDynamicObject(String logType, String serialNo, String logInfo, Long orgId, String resource, String collectType, Long userId, Date date) {
        DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_log");
        logObject.set("log_type",logType );
        logObject.set("serial_no", serialNo);
        logObject.set("log_info",logInfo );
        logObject.set("org", orgId);
        logObject.set("resource", resource);
        logObject.set("collect_type", collectType);
        logObject.set("creater", userId);
        logObject.set("create_time", date);
        return logObject;
    }

    /**
     * Unlike the invoice log, this record has no org and stores the request user id as returned,
     * plus the trace id that ties the entry to the current request.
     */
    public static void insertExpenseLog(String logType, String billId, String billNo, String content) {
        try {
            DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("rim_expense_log");
            RequestContext context = RequestContext.get();
            logObject.set("billid", billId);
            logObject.set("billno", billNo);
            logObject.set("log_type", logType);
            logObject.set("content_tag", content);
            logObject.set("creater", context.getUserId());
            logObject.set("create_time", new Date());
            logObject.set("traceid", context.getTraceId());
            SaveServiceHelper.save(new DynamicObject[]{logObject});
        }catch (Exception e){
            logger.info("保存日志失败");
        }
    }

}
