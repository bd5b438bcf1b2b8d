/*
 * Turns invoice data returned by the invoice download service into local records: ledger rows in
 * "rim_down_account", intermediate rows in "rim_down_input" and the batch log in "rim_down_log".
 * applyInvoices and downLoadInvoices post requests through AwsFpyService. insertHeaderSyncAccount
 * and insertInputOutDataSyncLog take returned JSON arrays and build one ledger row and one
 * intermediate row per invoice through getAccountDynamicObject and getInputTplDynamicObject, then
 * save them in a transaction. Both builders reuse a row when one already matches the invoice's
 * serial number and create a new one otherwise. Subclasses supply the organisation-level
 * invoiceDown.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

public abstract class InvoiceDownService {

    private static Log logger = LogFactory.getLog(InvoiceDownService.class);

    /**
     * 企业进销项下载
     *
     * @param dynamicObject
     */
    public void invoiceDown(DynamicObject dynamicObject, RequestContext requestContext) {
        // Takes the organisation id from "org" and the tax number from "tax_no", then hands off to
        // the subclass's overload.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        invoiceDown(dynamicObject, requestContext, orgId, dynamicObject.getString("tax_no"));
    }

    public abstract void invoiceDown(DynamicObject dynamicObject, RequestContext requestContext, Long orgId, String taxNo);

    /**
     * 直接满足条件的专票【插入数据到台账和中间表】
     *
     * @param downLog
     * @param startDate 范围情况
     * @param dataArray 数据字段
     */
    public void insertHeaderSyncAccount(DynamicObject downLog, Date startDate, JSONArray dataArray) {

        String batchNo = downLog.getString("batch_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));

        // The two lists stay parallel: each invoice adds exactly one ledger row and one
        // intermediate row.
        List<DynamicObject> syncAccountList = new ArrayList<>(16);
        List<DynamicObject> syncInputTplList = new ArrayList<>(16);
        // Ends up equal to the array size.
        Integer totalNum = 0;
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            // 无价税合计字段时，用金额加税额补齐
            if (ObjectUtils.isEmpty(invoice.get("totalAmount"))) {
                // For example, an invoiceAmount of 100 and a totalTaxAmount of 13 give 113. The
                // value is written back into the JSON, so both builders see it.
                BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"))
                        .add(BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount")));
                invoice.put("totalAmount",totalAmount);
            }

            // Ledger rows get status "2" and type "1". startDate is passed so that
            // getAccountDynamicObject can apply its overdue tax period check, which only runs for
            // status "2".
            DynamicObject account = getAccountDynamicObject(invoice, batchNo, "2", "1", startDate, orgId);
            syncAccountList.add(account);

            // Intermediate rows are built as type "1" with data type "1".
            DynamicObject inputTpl = getInputTplDynamicObject(invoice, "1", "1", orgId);
            syncInputTplList.add(inputTpl);
            totalNum++;
        }
        // An empty array saves nothing, not even total_num on the log.
        if (!CollectionUtils.isEmpty(syncAccountList)) {
            downLog.set("total_num", totalNum);
            // Ledger rows, intermediate rows and the log are saved in one transaction. Any failure
            // marks it for rollback and is rethrown, so none of the three saves is kept.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[syncAccountList.size()]));
                    SaveServiceHelper.save(syncInputTplList.toArray(new DynamicObject[syncInputTplList.size()]));
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 插入进销项下载数据
     *
     * @param downLog
     * @param downDataType
     * @param dataJson     数据字段
     */
    public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String downDataType) {

        // The response holds two arrays, "data" and "unFinishData". Either one may be absent or
        // empty.
        JSONArray fullDataArray = dataJson.getJSONArray("data");
        JSONArray unFinishDataArray = dataJson.getJSONArray("unFinishData");
        String batchNo = downLog.getString("batch_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        int totalNum = 0;
        // 直接插入数据到台账和中间表
        if (!CollectionUtils.isEmpty(fullDataArray)) {
            // 下载完 把下载主表变为完成
            downLog.set("gov_status", "8");
            totalNum += fullDataArray.size();
            // Invoices from "data" get ledger status "5" and data type "3".
            insertSyncInputOutDataAccount(fullDataArray, batchNo, "5", "3", orgId, downDataType);
        }
        // 插入数据到台账和中间表，变更下载主表状态为未完成
        if (!CollectionUtils.isEmpty(unFinishDataArray)) {
            totalNum += unFinishDataArray.size();
            // Invoices from "unFinishData" get ledger status "4" and data type "2".
            insertSyncInputOutDataAccount(unFinishDataArray, batchNo, "4", "2", orgId, downDataType);
            // This is set after the "data" branch, so when both arrays are present the log ends as
            // "2". When both are empty gov_status keeps its earlier value.
            downLog.set("gov_status", "2");
        }
        // total_num is the sum of both array sizes. For example, 3 full and 2 unfinished give 5.
        // It is 0 when both arrays are empty.
        downLog.set("total_num", totalNum);
        downLog.set("modifytime", new Date());
        // The log is saved by its own call, after and apart from the row saves made by
        // insertSyncInputOutDataAccount.
        SaveServiceHelper.save(new DynamicObject[]{downLog});
    }

    /**
     * 插入进销项下载数据
     *
     * @param dataArray    数据
     * @param batchNo      批次号
     * @param status       状态
     * @param dataType     主子表类型
     * @param orgId        组织
     * @param downDataType 进销项类型
     */
    public void insertSyncInputOutDataAccount(JSONArray dataArray, String batchNo, String status, String dataType,
                                               Long orgId, String downDataType) {
        List<DynamicObject> syncAccountList = new ArrayList<>(8);
        List<DynamicObject> syncInputTplList = new ArrayList<>(8);

        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            // No start date is passed here.
            DynamicObject account = getAccountDynamicObject(invoice, batchNo, status, downDataType, null, orgId);
            syncAccountList.add(account);

            DynamicObject inputTpl = getInputTplDynamicObject(invoice, downDataType, dataType, orgId);
            syncInputTplList.add(inputTpl);
        }
        if (!CollectionUtils.isEmpty(syncAccountList)) {
            // Both lists are saved in one transaction. A failure rolls back both and is rethrown
            // to the caller.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[syncAccountList.size()]));
                    SaveServiceHelper.save(syncInputTplList.toArray(new DynamicObject[syncInputTplList.size()]));
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 封装进销项主表数据
     *
     * @param invoice        数据
     * @param downDataType   进销项类型
     * @param dataType       主子表类型
     * @param orgId 组织信息
     */
    public DynamicObject getInputTplDynamicObject(JSONObject invoice, String downDataType,
                                                     String dataType, Long orgId) {
        // Maps the service's invoice type code to the local invoice type id.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String invoiceCode = invoice.getString("invoiceCode");
        // The number is read through CommonUtils.getJsonValue using the keys invoiceNo, jkshm and
        // customDeclarationNo.
        String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, new String[]{"invoiceNo", "jkshm", "customDeclarationNo"});
        // The serial number built from code and number is the match key here and in
        // getAccountDynamicObject.
        String serialNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);

        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        QFilter dataTypeFilter = new QFilter("inout", "=", downDataType);
        // The lookup matches on serial number plus direction ("inout"). Only the id is fetched, so
        // the full object is loaded before it is changed.
        DynamicObject inputTplObject = QueryServiceHelper.queryOne("rim_down_input", "id", new QFilter[]{serialNoFilter, dataTypeFilter});
        if (null != inputTplObject) {
            inputTplObject = BusinessDataServiceHelper.loadSingle(inputTplObject.get("id"), "rim_down_input");
            JSONObject oldJson = JSONObject.parseObject(inputTplObject.getString("invoice_json_tag"));
            String syncStatus = inputTplObject.getString("sync_status");
            String oldDataType = inputTplObject.getString("data_type");
            //只在进项下载时合并新旧数据
            if ("1".equals(downDataType)) {
                // Only a new record of data type "2" that meets a stored type "1" row with sync
                // status "2" or "0" is merged. The stored JSON's deduction fields are copied onto
                // the incoming invoice, which is then saved with data type "3".
                if ("2".equals(dataType)) {
                    if ("1".equals(oldDataType) && ("2".equals(syncStatus) || "0".equals(syncStatus))) {
                        //附加信息变更
                        updateNewDeductData(invoice, oldJson);
                        dataType = "3";
                    }
                    //发票返回增量发票且原先保存的不是增量发票
                } else if ("1".equals(dataType) && !"1".equals(oldDataType)) {
                    //通行费电子发票、海关缴款书，或原同步状态不为1时，用新数据更新原数据
                    if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                            || !"1".equals(syncStatus)) {
                        // This merge runs the other way: the incoming deduction fields are copied
                        // onto the stored JSON, and the stored JSON becomes the invoice that is
                        // saved, with data type "3".
                        updateNewDeductData(oldJson, invoice);
                        dataType = "3";
                        invoice = oldJson;
                    }
                }
            }
        } else {
            // With no match, a new row is created.
            inputTplObject = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
        }
        inputTplObject.set("serial_no", serialNo);
        inputTplObject.set("org", orgId);
        inputTplObject.set("invoice_type", invoiceType);
        inputTplObject.set("data_type", dataType);
        inputTplObject.set("inout", downDataType);
        // On every call, new or reused, the handle count is reset to 0 and sync_status is set to
        // "2".
        inputTplObject.set("handle_num", 0);
        inputTplObject.set("sync_status", "2");
        //清空进项密文
        if ("1".equals(downDataType)) {
            // This changes the JSON object passed in (or the stored JSON when the merge above
            // replaced it) before it is serialized.
            invoice.put("cipherArea", "");
        }
        inputTplObject.set("invoice_json_tag", invoice.toString());

        // An existing row keeps its create time; the modify time is always refreshed.
        if (inputTplObject.getDate("createtime") == null) {
            inputTplObject.set("createtime",  new Date());
        }
        inputTplObject.set("modifytime", new Date());
        return inputTplObject;
    }

    /**
     * 用新数据更新老数据
     *
     * @param invoiceTag 需要更新的发票结构
     * @param invoiceNew 新增的发票结构
     */
    public void updateNewDeductData(JSONObject invoiceTag, JSONObject invoiceNew) {
        // Copies exactly twelve deduction and status fields. A key missing from invoiceNew is read
        // as null and overwrites the value in invoiceTag. Keys not listed are left as they were.
        invoiceTag.put("checkFlag", invoiceNew.getString("checkFlag"));
        invoiceTag.put("authenticateFlag", invoiceNew.getString("authenticateFlag"));
        invoiceTag.put("checkAuthenticateFlag", invoiceNew.getString("checkAuthenticateFlag"));
        invoiceTag.put("scanAuthenticateFlag", invoiceNew.getString("scanAuthenticateFlag"));
        invoiceTag.put("selectTime", invoiceNew.getString("selectTime"));
        invoiceTag.put("scanAuthenticateTime", invoiceNew.getString("scanAuthenticateTime"));
        invoiceTag.put("selectAuthenticateTime", invoiceNew.getString("selectAuthenticateTime"));
        invoiceTag.put("invoiceStatus", invoiceNew.getString("invoiceStatus"));
        invoiceTag.put("effectiveTaxAmount", invoiceNew.getString("effectiveTaxAmount"));
        invoiceTag.put("deductionPurpose", invoiceNew.getString("deductionPurpose"));
        invoiceTag.put("manageStatus", invoiceNew.getString("manageStatus"));
        invoiceTag.put("taxPeriod", invoiceNew.getString("taxPeriod"));
    }

    /**
     * 封装进销项台账数据
     *
     * @param invoice      数据
     * @param batchNo      批次号
     * @param status       状态
     * @param downDataType 进销项类型
     * @param startDate    范围起始日期
     * @param orgId 组织信息
     */
    public DynamicObject getAccountDynamicObject(JSONObject invoice, String batchNo, String status, String downDataType,
            Date startDate, Long orgId) {
        DynamicObject accountObject = null;
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, new String[]{"invoiceNo", "jkshm", "customDeclarationNo"});
        String serialNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);

        QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        QFilter dataTypeFilter = new QFilter("data_type_tb", "=", downDataType);
        // The match includes the batch number, so the same invoice in a new batch gets a new
        // ledger row, while a repeat within the same batch reuses the existing one.
        accountObject = QueryServiceHelper.queryOne("rim_down_account", "id", new QFilter[]{batchNoFilter, serialNoFilter, dataTypeFilter});
        if (null != accountObject) {
            accountObject = BusinessDataServiceHelper.loadSingle(accountObject.get("id"), "rim_down_account");
        } else {
            accountObject = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
        }
        accountObject.set("org", orgId);
        accountObject.set("batch_no", batchNo);
        accountObject.set("serial_no", serialNo);
        accountObject.set("data_type_tb", downDataType);
        accountObject.set("invoice_type", invoiceType);
        accountObject.set("invoice_code", invoiceCode);
        accountObject.set("invoice_no", invoiceNo);

        String invoiceDateStr = invoice.getString("invoiceDate");
        // Falls back to "tfrq" when invoiceDate is absent. If both are empty, invoice_date stays
        // null.
        invoiceDateStr = Optional.ofNullable(invoiceDateStr).orElseGet(() -> invoice.getString("tfrq"));
        Date invoiceDate = null;
        if (StringUtils.isNotEmpty(invoiceDateStr)) {
            invoiceDate = DateUtils.stringToDate(invoiceDateStr);
        }

        accountObject.set("invoice_date", invoiceDate);
        accountObject.set("invoice_amount", BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")));
        BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
        // When totalTaxAmount converts to zero, the "skje" value is used instead.
        if ( BigDecimal.ZERO.compareTo(totalTaxAmount) == 0) {
            totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("skje"));
        }
        accountObject.set("tax_amount",totalTaxAmount);
        // 发票状态8按3处理
        String invoiceStatus = invoice.getString("invoiceStatus");
        if ("8".equals(invoiceStatus)) {
            invoiceStatus = "3";
            // The corrected status is written back into the JSON. Both insert methods call this
            // builder before getInputTplDynamicObject, so the intermediate row also stores "3".
            invoice.put("invoiceStatus", invoiceStatus);
        }
        accountObject.set("invoice_status", invoiceStatus);
        accountObject.set("status", status);

        // Deduction and authentication fields are filled only for direction "1".
        if ("1".equals(downDataType)) {
            accountObject.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
            // The checks run in order and the last match wins: scan authentication gives 3,
            // check-and-authenticate gives 2, check gives 1, and none gives 0. For example,
            // checkFlag "1" together with scanAuthenticateFlag "1" gives 3.
            accountObject.set("authenticate_flag", "0");
            if (StringUtils.isNotEmpty(invoice.getString("checkFlag")) && "1".equals(invoice.getString("checkFlag"))) {
                accountObject.set("authenticate_flag", "1");
            }
            if (StringUtils.isNotEmpty(invoice.getString("checkAuthenticateFlag")) && "1".equals(invoice.getString("checkAuthenticateFlag"))) {
                accountObject.set("authenticate_flag", "2");
            }
            if (StringUtils.isNotEmpty(invoice.getString("scanAuthenticateFlag")) && "1".equals(invoice.getString("scanAuthenticateFlag"))) {
                accountObject.set("authenticate_flag", "3");
            }
            // selectTime is parsed as yyyy-MM-dd, taxPeriod as yyyyMM, and the two authentication
            // times with DateUtils' default parsing. An empty string gives null.
            accountObject.set("select_time",
                    StringUtils.isEmpty(invoice.getString("selectTime")) ? null : DateUtils.stringToDate(invoice.getString("selectTime"), "yyyy-MM-dd"));
            accountObject.set("select_authenticate_time",
                    StringUtils.isEmpty(invoice.getString("selectAuthenticateTime")) ? null : DateUtils.stringToDate(invoice.getString("selectAuthenticateTime")));
            accountObject.set("scan_authenticate_time",
                    StringUtils.isEmpty(invoice.getString("scanAuthenticateTime")) ? null : DateUtils.stringToDate(invoice.getString("scanAuthenticateTime")));
            accountObject.set("tax_period",
                    StringUtils.isEmpty(invoice.getString("taxPeriod")) ? null : DateUtils.stringToDate(invoice.getString("taxPeriod"), "yyyyMM"));
            String deductionPurpose = invoice.getString("deductionPurpose");
            accountObject.set("deduction_purpose", deductionPurpose);
            // not_deductible_type is set only when deductionPurpose is "2".
            if ("2".equals(deductionPurpose)) {
                accountObject.set("not_deductible_type", invoice.getString("notDeductibleType"));
            }
            accountObject.set("manage_status", invoice.getString("manageStatus"));
            //认证标志大于1且税期已过期时，状态置为3
            if ("2".equals(status)) {
                String taxPeriod = invoice.getString("taxPeriod");
                // parseInt always gets "0" to "3", because authenticate_flag is set above. Only
                // flags 2 and 3 with a non-empty tax period that DateUtils.isOverdue finds overdue
                // against startDate change the status to "3".
                if (Integer.parseInt(accountObject.getString("authenticate_flag")) > 1 && StringUtils.isNotEmpty(taxPeriod)
                        && DateUtils.isOverdue(DateUtils.stringToDate(taxPeriod, "yyyyMM"), startDate)) {
                    accountObject.set("status", "3");
                }
            }
        }
        if (accountObject.getDate("createtime") == null) {
            accountObject.set("createtime", new Date());
        }
        accountObject.set("modifytime", new Date());
        return accountObject;
    }

    /**
     * 进销项下载申请
     *
     * @param bodyParam 参数
     * @param orgId     参数
     */
    public JSONObject applyInvoices(JSONObject bodyParam, Long orgId) {
        JSONObject resultJson = new JSONObject();
        // Empty parameters return code "0201" without calling the service.
        if (CollectionUtils.isEmpty(bodyParam)) {
            return ResultContant.createJSONObject("0201", "参数错误");
        }
        String taxNo = (String) bodyParam.get("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", "请确认当前企业税号软证书配置是否正确");
        }

        // setUnittestFlag is applied to bodyParam before it is posted.
        DeductionConstant.setUnittestFlag(bodyParam);
        AwsFpyService service = AwsFpyService.newInstance();
        // Posts to "fpdk_downloadInvoicesApply". A null reply becomes code "0202"; otherwise the
        // service's JSON is logged and returned as it came.
        resultJson = service.postAppJson("fpdk_downloadInvoicesApply", orgId, bodyParam);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "进销项申请失败");
        }
        logger.info("进销项申请结果:{},{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * 进销项下载
     *
     * @param bodyParam 参数
     * @param orgId     参数
     */
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        JSONObject resultJson = new JSONObject();
        if (CollectionUtils.isEmpty(bodyParam)) {
            return ResultContant.createJSONObject("0201", "参数错误");
        }
        String taxNo = (String) bodyParam.get("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", "请确认当前企业税号软证书配置是否正确");
        }

        DeductionConstant.setUnittestFlag(bodyParam);
        AwsFpyService service = AwsFpyService.newInstance();
        // The same checks as applyInvoices, posting to "fpdk_downloadInvoicesQuery". The reply is
        // returned without logging.
        resultJson = service.postAppJson("fpdk_downloadInvoicesQuery", orgId, bodyParam);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "进销项下载失败");
        }
        return resultJson;
    }

    /**
     * 获取进销项下载批次号
     *
     */
    public String getDownBatchNo() {
        // The batch number comes from UUID.getBatchNo with the prefix "DOWN".
        return UUID.getBatchNo("DOWN");
    }

    /**
     * 进销项下载记录
     *
     * @param batchNo   批次号
     * @param taskNo    任务号
     * @param orgId     组织
     * @param taxNo     税号
     * @param totalNum  总数
     * @param syncType  下载类型
     */
    public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId,
            String taxNo, Integer totalNum, String syncType) {
        // Builds a new, unsaved log row with gov_status "3" and inout "3"; saving it is left to
        // the caller.
        DynamicObject downLogDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLogDynamicObject.set("batch_no", batchNo);
        downLogDynamicObject.set("sync_task_no", taskNo);
        downLogDynamicObject.set("org", orgId);
        downLogDynamicObject.set("tax_no", taxNo);
        downLogDynamicObject.set("sync_type", syncType);
        downLogDynamicObject.set("gov_status", "3");
        downLogDynamicObject.set("inout", "3");
        downLogDynamicObject.set("total_num", totalNum);
        downLogDynamicObject.set("apply_date", new Date());
        downLogDynamicObject.set("createtime", new Date());
        downLogDynamicObject.set("modifytime", new Date());
        return downLogDynamicObject;
    }

    /**
     * 获取使用锁的key
     *
     * @param taxNo 税号
     */
    public String getLockKey(String taxNo) {
        // The key joins a fixed prefix with the tax number, so each tax number gets its own lock
        // key.
        return "rim.collectinvoicedata-" + taxNo;
    }
}
