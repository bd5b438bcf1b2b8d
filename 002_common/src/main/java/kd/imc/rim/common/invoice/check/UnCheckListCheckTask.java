/*
 * Runs one invoice verification for a single row of the pending-check entity. It is a Callable, so
 * callers can submit it to an executor, and it returns a JSON result. call reads the invoice key
 * fields from the row, builds a CheckParam and sends it to SimplyCheckService. On errcode 0000 it
 * standardizes the returned invoice, adds business fields copied from the row and saves it through
 * the InvoiceSaveService chosen by invoice type; it then deletes the row or marks it checked. Any
 * other code records the failure on the row and raises its attempt count, and every database write
 * shares one required transaction that is rolled back if anything throws.
 */
package kd.imc.rim.common.invoice.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

public class UnCheckListCheckTask implements Callable<JSONObject> {

    private static final Log LOGGER = LogFactory.getLog(UnCheckListCheckTask.class);

    private RequestContext ctx;

    /**
     * Pending-check row that is read for the check and afterwards deleted or updated; when it is
     * null, call returns code 0001 without checking.
     */
    private DynamicObject unCheckObject;

    public UnCheckListCheckTask(RequestContext ctx, DynamicObject unCheckObject) {
        this.ctx = ctx;
        this.unCheckObject = unCheckObject;
    }


    @Override
    public JSONObject call() throws Exception {
        if (null == unCheckObject){
            return ResultContant.createJSONObject("0001", "数据为空");
        }
        JSONObject result = new JSONObject();
        String invoiceCode = unCheckObject.getString("invoice_code");
        String invoiceNo = unCheckObject.getString("invoice_no");
        String serialNo = unCheckObject.getString("serial_no");
        Date invoiceDate = unCheckObject.getDate("invoice_date");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("invoice_type"));
        BigDecimal invoiceAmount = unCheckObject.getBigDecimal("invoice_amount");
        BigDecimal totalAmount = unCheckObject.getBigDecimal("total_amount");
        String checkCode = unCheckObject.getString("check_code");
        String collectType =  unCheckObject.getString("collect_type");
        String userId = RequestContext.get().getUserId();
        Long orgId =  DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("org"));//组织
        // An org id of 0 means the row has none, so the current request's org is used for the
        // tax-number lookup, the check and the saved invoice.
        if (orgId == 0L){
            orgId = RequestContext.get().getOrgId();
        }

        LOGGER.info("发票号码：{} 发票代码：{} 调用查验接口.....", invoiceNo, invoiceCode);
        //组装查验入参数
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)){
            invoiceAmount = totalAmount;
        }
        CheckParam checkParam = new CheckParam(invoiceCode,
                invoiceNo,
                invoiceType,
                invoiceDate,
                invoiceAmount,
                checkCode,
                null);

        // The ext map carries the org id, the tax number looked up from that org and the current
        // user id under "eid".
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", orgId);
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);// 查询税号
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);

        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
        LOGGER.info("发票号码：{} 发票代码：{} 查验结果 :{}", invoiceNo, invoiceCode, checkResult);

        // Both default to empty, so a null checkResult leaves result empty and goes to the failure
        // branch, which stores "[]" as the check result, because String.format("[%s]%s", "", "")
        // is "[]".
        String errorCode = "";
        String description="";
        if (checkResult != null) {
            errorCode = checkResult.getErrcode();
            description = checkResult.getDescription();
            result.put("errcode", errorCode);
            result.put("description", description);
        }

        //操作业务表
        Object primaryKey = unCheckObject.getPkValue();
        // Every delete or save below commits together when the handle closes, unless markRollback
        // has been called.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Only here is checkResult dereferenced; errorCode can equal "0000" only when it
                // came from a non-null checkResult.
                if ("0000".equals(errorCode)){
                    // 处理成功的结果
                    Object invoiceEntity = checkResult.getData();

                    // Serializing and re-parsing turns whatever object the check returned into a
                    // mutable JSONObject that the following steps can fill in.
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                    String checkStatus = invoiceJson.getString("checkStatus");
                    // A missing checkStatus is set to "1" before the fields are standardized.
                    if (StringUtils.isEmpty(checkStatus)) {
                        invoiceJson.put("checkStatus", "1");
                    }
                    ConvertFieldUtil.getStandardInvoice(invoiceJson);
                    //填充部分业务相关的字段

                    //认证标识
                    invoiceJson.put("authenticateFlag", unCheckObject.get("authenticate_flag"));
                    //认证时间
                    invoiceJson.put("authenticateTime", unCheckObject.get("authenticate_time"));
                    //勾选时间
                    invoiceJson.put("selectTime", unCheckObject.get("select_time"));
                    //所属期
                    String taxPeriod = null;
                    // A non-null tax_period date becomes a six-digit year-month string; a null
                    // date puts null into taxPeriod.
                    if(null != unCheckObject.getDate("tax_period")){
                        taxPeriod = DateUtils.format(unCheckObject.getDate("tax_period"), "yyyyMM");
                    }
                    invoiceJson.put("taxPeriod", taxPeriod);
                    //抵扣用途
                    invoiceJson.put("deductionPurpose", unCheckObject.get("deduction_purpose"));
                    //不可抵扣类型
                    invoiceJson.put("notDeductibleType", unCheckObject.get("not_deductible_type"));
                    //有效税额
                    invoiceJson.put("effectiveTaxAmount", unCheckObject.get("effective_tax_amount"));
                    invoiceJson.put("manageStatus", unCheckObject.get("manage_status"));
                    invoiceJson.put("resource", unCheckObject.get("resource"));

                    invoiceJson.put("collect_type", collectType);
                    // rim_user is set only for the PC_SHUIPAN collect type; getRimUser maps an
                    // empty user id to 0.
                    if ( CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType) ) {
                        invoiceJson.put("rim_user", getRimUser(userId));
                    }
                    invoiceJson.put("allowDeduction", "1");

                    // The save service is picked by the invoiceType of the standardized JSON. If
                    // none matches, the invoice is not saved, but its data is still returned and
                    // the pending row is still deleted or updated.
                    InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                    if(service != null){
                        invoiceJson.put("override", "0");
                        invoiceJson.put("org_id", orgId);
                        // invoice_detail_tag holds JSON with a "file" object, and its snapshot,
                        // image, PDF and OFD URLs are copied onto the invoice before saving.
                        String detailTag = unCheckObject.getString("invoice_detail_tag");
                        if(org.apache.commons.lang3.StringUtils.isNotEmpty(detailTag)){
                            JSONObject detailFile = JSONObject.parseObject(detailTag);
                            JSONObject fileObjectJson = detailFile.getJSONObject("file");
                            // 取出发票图片跟文件信息
                            invoiceJson.put("snapshotUrl", fileObjectJson.getString("snapshot_url"));
                            invoiceJson.put("imageUrl", fileObjectJson.getString("image_url"));
                            invoiceJson.put("pdfUrl", fileObjectJson.getString("pdf_url"));
                            invoiceJson.put("ofdUrl", fileObjectJson.getString("ofd_url"));
                        }
                        service.save(invoiceJson);
                        // --- 查验成功后，处理销货清单
                        String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                        // A "1" flag marks an invoice that has a sales list, so its attachment
                        // relation is handled once the invoice is saved.
                        if("1".equals(isSaleListInvoice)){
                            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                            recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                        }
                    }
                    result.put("data", invoiceJson);
                    //处理未查验表
                    String expenseStatus = unCheckObject.getString("expense_status");
                    // The row is deleted when it has a primary key and its expense_status is empty
                    // or "1"; otherwise it is kept with check_status "1" and the success errcode.
                    if (primaryKey != null && (org.apache.commons.lang3.StringUtils.isEmpty(expenseStatus) || "1".equals(expenseStatus))) {
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"), new Object[]{primaryKey});
                    }else{
                        unCheckObject.set("check_status", "1"); //查验状态
                        unCheckObject.set("check_time", new Date()); //查验时间
                        unCheckObject.set("check_result", result.getString("errcode"));
                        unCheckObject.set("update_time", new Date());
                        SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
                        LOGGER.info(invoiceCode + "_" + invoiceNo + "发票查验成功更新未查验表状态..");
                    }
                }else{
                    // check_status is left unchanged here, so the row stays pending. check_times
                    // goes up by one (2 becomes 3), and check_result stores the code and
                    // description as "[code]description".
                    unCheckObject.set("check_time", new Date());
                    unCheckObject.set("check_result", String.format("[%s]%s",errorCode, description));
                    unCheckObject.set("update_time", new Date());
                    unCheckObject.set("check_times", unCheckObject.getInt("check_times")+1);
                    SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
                    LOGGER.info(invoiceCode + "_" + invoiceNo + "发票查验不成功更新未查验表状态..");
                }

            }catch (Throwable ex){
                txHandle.markRollback();
                LOGGER.info("发票查验失败：{}-{},{}",invoiceCode, invoiceNo , ex.getMessage());
                return ResultContant.createJSONObject("0002", "查验失败："+ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Parses the current user id into a Long; a non-numeric id throws NumberFormatException, which
     * the catch in call turns into a rollback and a 0002 result.
     */
    private Long getRimUser(String userId) {
        if(org.apache.commons.lang3.StringUtils.isEmpty(userId)){
            return 0L;
        }
        return Long.parseLong(userId);
    }

}
