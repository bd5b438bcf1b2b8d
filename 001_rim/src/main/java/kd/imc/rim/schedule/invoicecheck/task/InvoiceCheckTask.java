/*
 * Checks one pending invoice record against the invoice check service and writes the outcome back,
 * run as a Callable so that a caller can submit many records to a pool. call copies the caller's
 * request context onto the worker thread. It builds a CheckParam from the record's code, number,
 * date, amount, check code and type, plus an ext map of org id, tax number and user id, and passes
 * it to SimplyCheckService.checkInvoice. Then, inside one required transaction, it updates the
 * record and, on a pass, the rim_invoice row found by serial_no. Any Throwable there rolls the
 * transaction back and is returned as a 0002 result rather than thrown.
 */
package kd.imc.rim.schedule.invoicecheck.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票查验子线程
 */
public class InvoiceCheckTask implements Callable<JSONObject> {

    /**
     * Context of the submitting thread, set onto the worker at the start of call so that
     * RequestContext.get() there returns it.
     */
    private RequestContext ctx;

    /**
     * Read for the check inputs, then changed in place and saved with the result.
     */
    private DynamicObject unCheckObject;

    public InvoiceCheckTask(RequestContext ctx, DynamicObject unCheckObject) {
        this.ctx = ctx;
        this.unCheckObject = unCheckObject;
    }

    @Override
    public JSONObject call() throws Exception {
        // A null record yields a 0001 result without touching the context or the database.
        if (null == unCheckObject) {
            return ResultContant.createJSONObject("0001", "数据为空");
        }
        // Must run before any RequestContext.get() below, since the org id and user id in the ext
        // map come from this copied context.
        RequestContext.copyAndSet(ctx);
        String invoiceCode = unCheckObject.getString("invoice_code");
        String invoiceNo = unCheckObject.getString("invoice_no");
        Date invoiceDate = unCheckObject.getDate("invoice_date");
        BigDecimal invoiceAmount = unCheckObject.getBigDecimal("invoice_amount");
        String checkCode = unCheckObject.getString("check_code");
        Long invoiceType = unCheckObject.getLong("invoice_type");
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceAmount, checkCode, null);
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", RequestContext.get().getOrgId());
        //获取税号
        String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);

        // The check runs before the transaction opens, so it is not rolled back. An exception
        // thrown here is not caught and leaves call, reaching whoever reads the Future.
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, ctx.getOrgId(), taxNo);
        String errorCode = checkResult.getErrcode();
        //更新查验状态
        try (TXHandle h = TX.required()) {
            try {
                // Only errcode 0000 counts as a pass. Any other code, null included, sets
                // check_status to 2 and is stored as check_result.
                if ("0000".equals(errorCode)) {
                    unCheckObject.set("check_status", "1");
                    String fserial_no = unCheckObject.getString("serial_no");
                    //判断是否已经自动入账，如果没有，则逻辑删除
                    Boolean isExist = checkExist(fserial_no);
                    // When no rim_expense_relation row shares the serial number, delete is set to
                    // 3 on this record. A record with an empty serial number is treated the same
                    // way.
                    if (!isExist) {
                        unCheckObject.set("delete", "3");
                    }
                    //更新发票表查验信息
                    updateInvoiceMainBySerialNo(fserial_no);
                } else {
                    unCheckObject.set("check_status", "2");
                }
                // The counter rises on every completed check, pass or fail; a record at
                // check_times 2 is saved with 3.
                int check_times = unCheckObject.getInt("check_times");
                unCheckObject.set("check_times", ++check_times);
                unCheckObject.set("check_time", new Date());
                unCheckObject.set("check_result", errorCode);
                unCheckObject.set("update_time", new Date());
                // Saving this record and the rim_invoice update share the transaction, so a
                // failure in either undoes both.
                SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
            } catch (Throwable e) {
                // The failure is reported only in the returned JSON, so the caller must read the
                // result to see it.
                h.markRollback();
                return ResultContant.createJSONObject("0002", "查验失败：" + e.getMessage());
            }
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 更新发票表查验信息
     *
     * @param fserial_no
     */
    private void updateInvoiceMainBySerialNo(String fserial_no) {
        // An empty serial number, or no matching rim_invoice row below, returns quietly, so a
        // passing check still saves the pending record.
        if (StringUtils.isEmpty(fserial_no)) {
            return;
        }
        QFilter filter = new QFilter("serial_no", "=", fserial_no);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,check_status,check_result,check_times,check_time,check_result,update_time", new QFilter[]{filter});
        if (obj == null) {
            return;
        }
        // The invoice row gets its own counter increment and an empty check_result, apart from the
        // pending record's counter.
        int main_check_times = obj.getInt("check_times");
        obj.set("check_status", "1");
        main_check_times++;
        obj.set("check_times", main_check_times);
        obj.set("check_result", "");
        obj.set("check_time", new Date());
        obj.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 判断是否已经关联费用单据
     *
     * @param fserial_no
     * @return
     */
    private Boolean checkExist(String fserial_no) {
        if (StringUtils.isEmpty(fserial_no)) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("serial_no", "=", fserial_no);
        // Any row in rim_expense_relation with this serial number counts as existing; only the id
        // is fetched.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "id", new QFilter[]{filter});
        if (!CollectionUtils.isEmpty(collection)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

}
