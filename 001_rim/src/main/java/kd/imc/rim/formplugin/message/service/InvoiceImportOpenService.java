/*
 * Imports a batch of up to 100 invoices sent through the bill web API into the invoice pool and
 * reports, per invoice, why any were rejected. doBusiness runs each invoice through verifyInvoice
 * (field checks and expense/voucher flattening), checkStandardRule and checkDetailRule, in that
 * order. It then either verifies and saves the invoice at once, or queues it for a second pass
 * that saves it directly. Every saved invoice then gets its expense and voucher links written
 * through saveExpense and saveVoucher, keyed by the serial number the save returned. The call
 * still succeeds when some invoices fail; failures are listed in the returned data.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceExcelConstant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.message.error.OpenAPIErrorContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * @Description:全票池导入接口
 */
public class InvoiceImportOpenService implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(InvoiceImportOpenService.class);

    /**
     * 需要去掉"-"的日期字段
     */
    private static final List<String> FOMATDATEFIELD = Collections.unmodifiableList(Lists.newArrayList("invoiceDate", "selectTime", "authenticateTime", "taxPeriod"));

    /**
     * Fee fields that formatFiled sets to zero when the key is present with a null value; keys
     * that are absent are left alone.
     */
    private static final List<String> FOMATAMOUNTFIELD = Collections.unmodifiableList(Lists.newArrayList("airportConstructionFee", "fuelSurcharge", "insurancePremium"));



    /**
     * Entry point for the web API: delegates to doBusiness and turns any escaping exception into a
     * failed ApiResult instead of propagating it.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The default result is a failure; it is only returned when an exception is caught,
        // because a normal run returns doBusiness's own result.
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setErrorCode("0000");
        try {
            return doBusiness(params);
        } catch (MsgException e) {
            logger.info("【发票云API】导入全票池失败：", e);
            result.setErrorCode(e.getErrorCode());
            result.setMessage(e.getMessage());
        } catch (Exception e) {
            logger.error("【发票云API】导入全票池失败：", e);
            result.setMessage(e.getMessage());
            result.setErrorCode(ErrorType.FAIL.getCode());
        }
        return result;
    }

    /**
     * @param reqObject 请求参数
     */
    public ApiResult doBusiness(Object reqObject) {
        // Each entry added here is built by getFailInfo with the caller's invoiceIndex. Level "1"
        // means the invoice failed validation or verification; level "2" means it passed but could
        // not be stored.
        JSONArray fail = new JSONArray();  // 失败信息
        int failCount = 0;
        int invoiceTotal = 0;
        // The request map is serialised to JSON and parsed back so the invoices can be read as
        // fastjson objects.
        JSONObject param = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        logger.info("param:{}", param);
        if (param == null) {
            logger.info("【发票云API】导入全票池失败，传入参数param为空");
            return getErrorResult(ErrorType.PARAM_NULL);   // 传入的参数为空
        }
        JSONArray invoices = param.getJSONArray("invoice");
        // 如果没有发票数据，直接返回
        if (invoices == null) {
            logger.info("【发票云API】导入全票池失败，传入发票为空");
            return getErrorResult(ErrorType.PARAM_NULL);   // 传入的参数为空
        }
        // Batches over 100 invoices are rejected outright, before any invoice is processed. An
        // empty array passes and yields a success result with zero counts.
        if (invoices.size() > 100) {
            logger.info("【发票云API】导入全票池失败，传入发票数量超过100请分批导入");
            return getErrorResult(OpenAPIErrorContant.INVOICECOUNT_OVER);
        }
        List<JSONObject> noNeedCheckInvoiceToDB = Lists.newArrayListWithExpectedSize(invoices.size());
        UUID.getBatchNo();

        String checkConfig = ImcConfigUtil.getValue("rim_config", "need_check");
        // 0-API接口不需要验证
        Boolean needCheck = Boolean.TRUE;
        // Only the exact config value "0" turns verification off; a blank, missing or any other
        // value keeps it on.
        if (StringUtils.isNotBlank(checkConfig) && "0".equals(checkConfig)) {
            needCheck = Boolean.FALSE;
        }

        invoiceTotal = invoices.size();
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

        // First pass: validate every invoice, and verify and save at once those that need
        // verification. Any exception inside one iteration is recorded against that invoice, and
        // the loop moves on.
        for (int i = 0; i < invoiceTotal; i++) {
            JSONObject invoice = invoices.getJSONObject(i);    // 获取一张发票的 JsonObject
            // getIntValue yields 0 when the request omits invoiceIndex, so such failures are
            // reported with index 0.
            int invoiceIndex = invoice.getIntValue("invoiceIndex");   // 带上序号
            try {
                // verifyInvoice signals failure by returning an object whose only key is "msg";
                // otherwise it returns the converted invoice with snake_case keys, which the rest
                // of this method reads.
                JSONObject convertInvoice = verifyInvoice(invoice);
                if (StringUtils.isNotBlank(convertInvoice.getString("msg"))) {
                    logger.info("【发票云API】导入全票池失败，invoice：{}，msg:{}", JSONObject.toJSONString(invoice), convertInvoice.getString("msg"));
                    fail.add(getFailInfo(invoiceIndex, convertInvoice.getString("msg"), "1"));
                    failCount++;
                    continue;
                }
                String msg = checkStandardRule(convertInvoice);
                if (StringUtils.isNotBlank(msg)) {
                    logger.info("【发票云API】导入全票池失败，convertInvoice：{}，msg:{}", JSONObject.toJSONString(convertInvoice), msg);
                    fail.add(getFailInfo(invoiceIndex, msg, "1"));
                    failCount++;
                    continue;
                }
                // 校验明细
                Long invoiceType = convertInvoice.getLong("invoice_type");
                // checkDeductionFlag, reached through checkDetailRule, reads the type under the
                // camelCase key "invoiceType", so this put must happen before checkDetailRule
                // runs.
                convertInvoice.put("invoiceType", invoiceType);
                String warmTips = checkDetailRule(convertInvoice);
                if (StringUtils.isNotBlank(warmTips)) {
                    fail.add(getFailInfo(invoiceIndex, warmTips, "1"));
                    failCount++;
                    continue;
                }
                // 需要验真的发票调用验真接口，其余发票直接入库
                if (needCheck && InputInvoiceTypeEnum.needCheck(invoiceType)) {
                    // Verification is only attempted when the config allows it and
                    // InputInvoiceTypeEnum says the type needs it; all other invoices go to the
                    // second pass.
                    String invoiceNo = convertInvoice.getString("invoice_no");
                    BigDecimal invoiceAmount = convertInvoice.getBigDecimal("invoice_amount");
                    // For a 20-character invoice number, the amount sent for verification is
                    // total_amount when present, instead of invoice_amount.
                    if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
                        String totalAmount = convertInvoice.getString("total_amount");
                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(totalAmount)) {
                            invoiceAmount = new BigDecimal(totalAmount);
                        }
                    }
                    JSONObject checkResultJson = invoiceCollectService.checkInvoice(convertInvoice.getString("invoice_code"),
                            invoiceNo, invoiceType,
                            convertInvoice.getString("invoice_date"),
                            invoiceAmount,
                            convertInvoice.getString("check_code"));

                    // A null response, or any errcode other than "0000", counts as a level-1
                    // verification failure, and nothing is saved.
                    if (checkResultJson == null || !"0000".equals(checkResultJson.getString("errcode"))) {
                        // 验真未通过
                        fail.add(getFailInfo(invoiceIndex, "验真未通过", "1"));
                        failCount++;
                        continue;
                    }
                    // The verified data returned by the service is what gets saved, combined with
                    // the VAT properties and the original_state value from the request.
                    JSONObject checkedInvoice = checkResultJson.getJSONObject("data");
                    InvoiceExcelConstant.setVATProperties(convertInvoice, checkedInvoice);
                    checkedInvoice.put("originalState", convertInvoice.get("original_state"));
                    // serial_no must be stored on convertInvoice before saveExpense and
                    // saveVoucher, because both key their records on it.
                    convertInvoice.put("serial_no", invoiceCollectService.saveInvoice(checkedInvoice, null, null).getString("serialNo"));
                    saveExpense(convertInvoice);
                    saveVoucher(convertInvoice);
                } else {
                    // Deferred until the whole batch has been validated, so these saves happen
                    // after every verified invoice has already been saved.
                    noNeedCheckInvoiceToDB.add(convertInvoice);
                }
            } catch (Exception e) {
                logger.error("【发票云API】导入全票池失败，格式转换异常：", e);
                fail.add(getFailInfo(invoiceIndex, "格式转换异常：" + e.getMessage(), "1"));
                failCount++;
            }
        }
        // Second pass: save the invoices that skipped verification. A failure here is level "2",
        // since the invoice already passed validation.
        for (JSONObject invoice : noNeedCheckInvoiceToDB) {
            int invoiceIndex = invoice.getIntValue("invoiceIndex");
            try {
                logger.info("【发票云API】转换之后的发票数据：{}", JSONObject.toJSONString(invoice));
                ExcelInvoiceSaveService ex = new ExcelInvoiceSaveService(invoice.getLong("invoice_type"));
                initRequestData(invoice);
                // The saver is chosen by the invoice type. initRequestData must run first so the
                // source flag and default check_status are present in the saved data.
                invoice.put("serial_no", ex.save(invoice).getString("serialNo"));
                saveExpense(invoice);    // 保存到费用
                saveVoucher(invoice);
            } catch (Exception e) {
                logger.error("【发票云API】导入全票池失败，入库失败：", e);
                fail.add(getFailInfo(invoiceIndex, "入库失败：" + e.getMessage(), "2"));
                failCount++;
            }
        }
        // Success is reported even if every invoice failed; callers must read failCount,
        // invoiceCount and fail in the data.
        ApiResult apiResult = successResult();
        JSONObject resultData = new JSONObject();
        resultData.put("fail", fail);
        resultData.put("failCount", failCount);
        resultData.put("invoiceCount", invoiceTotal);
        apiResult.setData(resultData);
        return apiResult;
    }

    /**
     * Marks the invoice as coming from the API. A blank or missing check_status becomes "4", while
     * any supplied value is kept.
     */
    private void initRequestData(JSONObject invoice) {
        invoice.put("resoureseAPI", "1");    // 导入方式
        // check_status未填写时默认设为4
        if (StringUtils.isEmpty(invoice.getString("check_status"))) {  // 验证状态
            invoice.put("check_status", "4");
        }
    }

    /**
     * Runs the shared required-field and format checks first, then checkField on every key. The
     * first error wins and is returned as {"msg": ...}.
     */
    private JSONObject verifyInvoice(JSONObject invoice) {
        JSONObject result = new JSONObject();
        // 校验必填和合法性
        ApiResult checkResult = InvoiceCheckUtils.checkMust(invoice, false);
        // A non-null ApiResult from InvoiceCheckUtils means failure; its message becomes the
        // per-invoice error.
        if (checkResult != null) {
            result.put("msg", checkResult.getMessage());
            return result;
        }
        // 字段格式校验
        checkResult = InvoiceCheckUtils.checkFieldFormat(invoice);
        if (checkResult != null) {
            result.put("msg", checkResult.getMessage());
            return result;
        }

        // The whole entry set is scanned, but only the keys checkField knows are actually checked.
        // Iteration stops at the first invalid field.
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            String checkValueResult = checkField(entry.getKey(), entry.getValue(), invoice);
            if (checkValueResult != null) {

                result.clear();
                result.put("msg", checkValueResult);
                return result;
            }
        }
        // 统一处理时间格式
        formatFiled(invoice);

        // 费用校验与转换
        JSONArray expenseArr = invoice.getJSONArray("expenseInfo");
        // Highest expense status seen, compared as an integer. For example, statuses "30" and "60"
        // leave "60". A non-numeric status throws here and is reported by doBusiness as a
        // format-conversion error.
        String statusMax = "";
        if (expenseArr != null) {
            StringBuilder allBillNo = new StringBuilder();
            for (int i = 0; i < expenseArr.size(); i++) {
                JSONObject expense = expenseArr.getJSONObject(i);
                String status = expense.getString("status");
                String billNo = expense.getString("billNo");
                // Statuses "30" and "60" require a bill number, and a bill number in turn requires
                // a status.
                if (StringUtils.isNotBlank(status) && ("30".equals(status) || "60".equals(status)) && StringUtils.isBlank(billNo)) {
                    result.put("msg", "发票业务状态为'审核中','已报销'状态时业务单据号码不允许为空。");
                    return result;
                }
                if (StringUtils.isNotBlank(billNo) && StringUtils.isBlank(status)) {
                    result.put("msg", "业务单据号码不为空时，报销状态不允许为空。");
                    return result;
                }
                if (StringUtils.isNotBlank(status) && (StringUtils.isBlank(statusMax) ||
                        (Integer.parseInt(status) > Integer.parseInt(statusMax)))) {
                    statusMax = status;
                }
                if (StringUtils.isNotBlank(billNo)) {
                    if (allBillNo.length() > 0) {
                        allBillNo.append(",");
                    }
                    allBillNo.append(billNo);
                }
            }
            // Whenever expenseInfo is present, even as an empty array, expense_status is set,
            // defaulting to "1" when no entry had a status. The bill numbers are joined with
            // commas, for example "A1,B2".
            invoice.put("expense_status", StringUtils.isNotBlank(statusMax) ? statusMax : "1");
            if (allBillNo.length() > 0) {
                invoice.put("expense_num", allBillNo.toString());
            }
        }
            // 凭证校验与转成
            JSONArray vouchInfos = invoice.getJSONArray("voucherInfo");
            // Uses statusMax from the expense block, so that block must run first. The "65" rule
            // below depends on it.
            if (vouchInfos != null) {
                StringBuilder allVouchNo = new StringBuilder();
                String maxDate = "";
                for (int i = 0; i < vouchInfos.size(); i++) {
                    JSONObject vouchNum = vouchInfos.getJSONObject(i);
                    String vouchNo = vouchNum.getString("vouchNo");
                    String accountDate = vouchNum.getString("accountDate");
                    // With an overall expense status of "65", every voucher entry must carry both
                    // an account date and a voucher number.
                    if (StringUtils.isNotEmpty(statusMax) && "65".equals(statusMax) && (ObjectUtils.isEmpty(accountDate) || ObjectUtils.isEmpty(vouchNo))) {
                        result.put("msg", "发票业务状态为'已入账'状态时会计属期和凭证号均不允许为空。");
                        return result;
                    }
                    // The both-or-neither rule for each entry is what lets saveVoucher call
                    // replaceAll on accountDate without a null check.
                    if ((ObjectUtils.isEmpty(accountDate) && !ObjectUtils.isEmpty(vouchNo)) || (!ObjectUtils.isEmpty(accountDate) && ObjectUtils.isEmpty(vouchNo))) {
                        result.put("msg", "会计属期和凭证号要么都填,要么都不填。");
                        return result;
                    }
                    if (ObjectUtils.isEmpty(vouchNo)) {
                        continue;
                    }
                    if (allVouchNo.length() > 0) {
                        allVouchNo.append(",");
                    }
                    allVouchNo.append(vouchNo);
                    // account_date receives the account date of the first entry that has a voucher
                    // number. Later entries do not change it.
                    if (StringUtils.isBlank(maxDate)) {
                        maxDate = accountDate;
                    }
                }
                if (StringUtils.isNotBlank(maxDate)) {
                    invoice.put("account_date", maxDate);
                }
                if (StringUtils.isNotBlank(allVouchNo.toString())) {
                    invoice.put("vouch_no", allVouchNo.toString());
                }
            }
        // The snake_case keys read later in doBusiness (invoice_type, invoice_no, total_amount and
        // so on) come from this converted object.
        return InvoiceCheckUtils.conver(invoice);
    }

    /**
     * Success uses ErrorType.SUCCESS for both its code and its message. doBusiness attaches the
     * per-invoice results as data afterwards.
     */
    public ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }

    /**
     * Used for whole-request failures, such as a missing body or a missing invoice array, before
     * any invoice is processed.
     */
    private ApiResult getErrorResult(ErrorType error) {
        ApiResult result = ApiResult.fail(error.getName(), error.getCode());
        return result;
    }

    /**
     * The level string distinguishes validation failures ("1") from storage failures ("2") for the
     * caller.
     */
    private JSONObject getFailInfo(int index, String msg, String level) {
        JSONObject result = new JSONObject();
        result.put("invoiceIndex", index);
        result.put("msg", msg);
        result.put("level", level);
        return result;
    }

    /**
     * Overload for errors defined in OpenAPIErrorContant, such as the batch-size limit.
     */
    private ApiResult getErrorResult(OpenAPIErrorContant error) {
        ApiResult result = ApiResult.fail(error.getName(), error.getCode());
        return result;
    }

    /**
     * Returns an error message for a bad value, or null. A value that is not a String, or a null
     * value for a checked key, throws inside the try and is reported as a parse error for that
     * field.
     */
    private String checkField(String fieldName, Object value, JSONObject invoiceJson) {
        try {
            if (StringUtils.equals("checkCode", fieldName)) {
                String checkCode = (String) value;
                if (value != null && checkCode.length() > 6) {
                    value = getOrgId(checkCode.substring(checkCode.length() - 6));
                }
            } else if (StringUtils.equals("expenseStatus", fieldName)) {
                String expendStatus = (String) value;
                // Each enumerated field is trimmed and then looked up in the matching
                // allowed-value set from InvoiceCheckUtils, so surrounding spaces are tolerated.
                if (!InvoiceCheckUtils.EXPENSE_STATUS_CHECK.contains(expendStatus.trim())) {
                    return "报销状态未按指定格式填入";
                }
            } else if (StringUtils.equals("authenticateFlag", fieldName)) {
                String authenticateFlag = (String) value;
                if (!InvoiceCheckUtils.ZERO_FOUR_CHECK.contains(authenticateFlag.trim())) {
                    return "勾选状态未按指定格式填入";
                }
            } else if (StringUtils.equals("invoiceStatus", fieldName)) {
                String invoiceStatus = (String) value;
                if (!InvoiceCheckUtils.ZERO_FOUR_CHECK.contains(invoiceStatus.trim())) {
                    return "发票状态未按指定格式填入";
                }
            } else if (StringUtils.equals("deductionPurpose", fieldName)) {
                String deductionPurpose = (String) value;
                if (!InvoiceCheckUtils.ONE_TWO_CHECK.contains(deductionPurpose.trim())) {
                    return "抵扣用途未按指定格式填入";
                }
            } else if (StringUtils.equals("notDeductibleType", fieldName)) {
                String notDeductibleType = (String) value;
                if (!InvoiceCheckUtils.ONE_FIVE_CHECK.contains(notDeductibleType.trim())) {
                    return "不抵扣原因未按指定格式填入";
                }
            } else if (StringUtils.equals("deductionFlag", fieldName)) {
                String deductionFlag = (String) value;
                if (!InvoiceCheckUtils.ZERO_ONE_CHECK.contains(deductionFlag.trim())) {
                    return "是否可抵扣未按指定格式填入";
                }
            } else if (StringUtils.equals("transportDeduction", fieldName)) {
                String transportDeduction = (String) value;
                if (!InvoiceCheckUtils.ZERO_TWO_CHECK.contains(transportDeduction.trim())) {
                    return "旅客运输抵扣状态未按指定格式填入";
                }
            } else if (StringUtils.equals("originalState", fieldName)) {
                String originalState = (String) value;
                if (!InvoiceCheckUtils.ZERO_ONE_CHECK.contains(originalState.trim())) {
                    return "是否签收未按指定格式填入";
                }
            }
        } catch (Exception e) {
            // The caught exception turns into a readable message that names the offending field,
            // so one bad field does not abort the batch.
            logger.error("参数名为：" + fieldName + "的字段出错{}", e);
            return "解析字段" + fieldName + "出错，请检查该字段格式是否正确";
        }
        return null;

    }

    /**
     * 日期去掉"-"，组织编码转成组织id，空的金额字段置为0
     */
    private void formatFiled(JSONObject invoice) {
        // Strips dashes from the listed date fields, so a value like yyyy-MM-dd becomes yyyyMMdd.
        // Blank values and absent keys are left as they are.
        for (String field : FOMATDATEFIELD) {
            if (invoice.containsKey(field)) {
                String date = invoice.getString(field);
                // 只会处理 不为空的时间参数
                if (StringUtils.isNotBlank(date)) {
                    date = date.replaceAll("-", "");
                    if (!Objects.isNull(date)) {
                        invoice.put(field, date);
                    }
                }
            }
        }

        // Organisation numbers are resolved to ids through getOrgId. When no organisation matches,
        // org or tax_org is simply not set, and no error is raised.
        if (invoice.getString("orgNumber") != null) {
            Object orgId = getOrgId(invoice.getString("orgNumber"));
            if (!Objects.isNull(orgId)) {
                invoice.put("org", orgId);
            }
        }

        if (invoice.getString("taxOrgNumber") != null) {
            Object orgId = getOrgId(invoice.getString("taxOrgNumber"));  // 获取税务组织id
            if (!Objects.isNull(orgId)) {
                invoice.put("tax_org", orgId);
            }
        }
        // 转换字段
        for (String field : FOMATAMOUNTFIELD) {
            // Only keys that are present with a null value are rewritten to zero; absent keys stay
            // absent.
            if (invoice.containsKey(field)) {
                Object amount = invoice.get(field);
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                    invoice.put(field, amount);
                }
            }
        }
    }

    /**
     * 发票状态、抵扣及金额规则校验
     */
    private String checkStandardRule(JSONObject invoice) {
        // Reads the converted snake_case fields. It returns the first rule violated, and finally
        // defers to checkDeduction.
        String invoiceStatus = invoice.getString("invoice_status");
        String deductionFlag = invoice.getString("deduction_flag");
        String deductionPurpose = invoice.getString("deduction_purpose");
        String authenticateFlag = invoice.getString("authenticate_flag");
        Object selectTime = invoice.get("select_time");
        Object authenticateTime = invoice.get("authenticate_time");
        Object taxPeriod = invoice.get("tax_period");
        String notDeductibleType = invoice.getString("not_deductible_type");
        // For deductible invoice types whose status is anything but "0", any deduction, selection,
        // authentication or tax-period value makes the invoice fail.
        if (!"0".equals(invoiceStatus)) {    // 发票状态非'正常'时不允许填抵扣相关字段
            if (InputInvoiceTypeEnum.canDeduction(invoice.getLong("invoice_type"))) {
                if (!StringUtils.isEmpty(deductionFlag) || !StringUtils.isEmpty(deductionPurpose) || !StringUtils.isEmpty(authenticateFlag) || !ObjectUtils.isEmpty(selectTime) || !ObjectUtils.isEmpty(authenticateTime) || !ObjectUtils.isEmpty(taxPeriod)) {
                    return "发票状态为非'正常'状态时，【是否可抵扣】，【抵扣用途】，【不抵扣原因】，【勾选状态】，【勾选时间】，【认证时间】，【抵扣税期】字段不允许填入任何值";
                }
            }
        }
        // A deduction purpose is rejected when deduction_flag is "0".
        if (StringUtils.isNotEmpty(deductionPurpose) && "0".equals(deductionFlag)) {  // 如果不为空并且字符串是0 要报错
            return "抵扣状态为'不可抵扣'状态'时,没有抵扣用途";
        }
        if (StringUtils.isNotEmpty(deductionPurpose)) {   // 抵扣用途不为空
            // Any deduction purpose also needs a selection state other than empty, "0" or "未勾选".
            if (StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag) || "未勾选".equals(authenticateFlag)) {  // 勾选状态不能为空、0或'未勾选'
                return "抵扣用途不为空时，勾选状态不能为空且不能为‘未勾选’状态";
            }
        }

        // 抵扣用途为抵扣时，不抵扣原因必须为空
        if ("1".equals(deductionPurpose) || "抵扣".equals(deductionPurpose)) {
            if (StringUtils.isNotEmpty(notDeductibleType)) {
                return "导入失败:抵扣用途为'抵扣'时，不抵扣原因必须为空";
            }
        }
        JSONArray items = invoice.getJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                BigDecimal taxRate = item.getBigDecimal("tax_rate");
                // Rates are fractions, so 0.13 passes while 13 or -0.01 fails. A missing rate is
                // not checked here.
                if (taxRate != null && (BigDecimal.ONE.compareTo(taxRate) < 0 || BigDecimal.ZERO.compareTo(taxRate) > 0)) {
                    return "税率格式有误,税率的值只能在0%到100%之间";
                }
            }
        }

        // 有效税额不能大于税额
        BigDecimal effectiveTaxAmount = invoice.getBigDecimal("effective_tax_amount");
        BigDecimal totalTaxAmount = invoice.getBigDecimal("total_tax_amount");
        // Effective tax may equal total tax; only a larger value fails.
        if (!ObjectUtils.isEmpty(effectiveTaxAmount) && !ObjectUtils.isEmpty(totalTaxAmount)) {
            if (totalTaxAmount.compareTo(effectiveTaxAmount) < 0) {
                return "有效税额只能小于等于税额";
            }
        }

        BigDecimal invoiceAmount = invoice.getBigDecimal("invoice_amount");    // 不含税金额
        BigDecimal totalAmount = invoice.getBigDecimal("total_amount");
        String invoiceTypeStr = invoice.getString("invoice_type");    // 发票类型
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeStr);
        // Air invoices skip the sum check. For other types, compareTo ignores scale, so 113.00
        // equals 100 plus 13.
        if (!InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // 金额齐全时才校验
            if (!ObjectUtils.isEmpty(invoiceAmount) && !ObjectUtils.isEmpty(totalTaxAmount) && !ObjectUtils.isEmpty(totalAmount)) {
                // 发票价税合计
                if (totalAmount.compareTo(invoiceAmount.add(totalTaxAmount)) != 0) {
                    return "价税合计 = 税额 + 不含税金额";
                }
            }
        }
        // Only reached when every earlier rule passed.
        return checkDeduction(invoice);
    }

    /**
     * Authenticate_flag decides which companion fields are mandatory. "4" needs a tax period and a
     * purpose, "1" also needs a select time, and "2" or "3" additionally need an authenticate
     * time.
     */
    private String checkDeduction(JSONObject invoice) {
        if ("4".equals(invoice.getString("authenticate_flag"))) {
            if (ObjectUtils.isEmpty(invoice.getString("tax_period")) || ObjectUtils.isEmpty(invoice.getString("deduction_purpose"))) {
                return "导入失败:预勾选状态,抵扣用途和税期均不允许为空";
            }
        } else if ("1".equals(invoice.getString("authenticate_flag"))) {
            if (ObjectUtils.isEmpty(invoice.getDate("select_time")) || ObjectUtils.isEmpty(invoice.getString("tax_period")) || ObjectUtils.isEmpty(invoice.getString("deduction_purpose"))) {
                return "导入失败:已勾选状态,抵扣用途，勾选时间和税期均不允许为空";
            }
        } else if ("2".equals(invoice.getString("authenticate_flag")) || "3".equals(invoice.getString("authenticate_flag"))) {
            if (ObjectUtils.isEmpty(invoice.getDate("select_time")) || ObjectUtils.isEmpty(invoice.getString("tax_period"))
                    || ObjectUtils.isEmpty(invoice.getString("deduction_purpose")) || ObjectUtils.isEmpty(invoice.getDate("authenticate_time"))) {
                return "导入失败:认证状态,抵扣用途，勾选时间，税期和认证时间均不允许为空";
            }
        }
        // A transport_deduction of "1" or "2" requires a tax period, whatever the
        // authenticate_flag is.
        if ("1".equals(invoice.getString("transport_deduction")) || "2".equals(invoice.getString("transport_deduction"))) {
            if (ObjectUtils.isEmpty(invoice.getString("tax_period"))) {
                return "导入失败:旅客运输抵扣为预抵扣或已抵扣时，抵扣税期不能为空";
            }
        }
        return null;
    }

    /**
     * 通过编码获取组织的id
     */
    private Object getOrgId(String number) {
        // Looks up bos_org by its number and returns the id as an Object, or null when no row
        // matches. One query is made per call.
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject obj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        if (obj != null) {
            return obj.get("id");
        }
        return null;
    }

    /**
     * 明细验证
     * 1. 数量和单价同时填或同时不填，数量*单价=金额
     * 2. 计算的税额与实际的税额差值不能超过0.06
     * 3. 税收分类编码为19位
     */
    private String checkDetailRule(JSONObject invoice) {
        // A missing total_amount fails at once, before any item is read.
        if (ObjectUtils.isEmpty(invoice.get("total_amount"))) {    // 价税合计必填
            return "价税合计为空";
        }
        try {
            JSONArray items = invoice.getJSONArray("items");
            // 如果发票明细不为空
            for (int i = 0; items != null && i < items.size(); i++) {
                // 明细的第i个
                JSONObject item = items.getJSONObject(i);
                // Each numeric field is read in its own try block so the error names the field and
                // echoes its raw value. A field that is missing yields null, not zero.
                BigDecimal num = BigDecimal.ZERO;
                try {
                    num = item.getBigDecimal("num");
                } catch (Exception e) {
                    return "【数量】格式不正确，value：" + item.get("num");
                }
                BigDecimal unitPrice = BigDecimal.ZERO;
                try {
                    unitPrice = item.getBigDecimal("unit_price");
                } catch (Exception e) {
                    return "【单价】字段格式不正确，value：" + item.get("unit_price");
                }
                BigDecimal detailAmount = BigDecimal.ZERO;
                try {
                    detailAmount = item.getBigDecimal("detail_amount");
                } catch (Exception e) {
                    return "【金额】字段格式不正确，value：" + item.get("detail_amount");
                }
                BigDecimal taxAmount = BigDecimal.ZERO;
                try {
                    taxAmount = item.getBigDecimal("tax_amount");
                } catch (Exception e) {
                    return "【税额】字段格式不正确，value：" + item.get("tax_amount");
                }
                BigDecimal taxRate = BigDecimal.ZERO;
                String goodsCode = "";
                try {
                    taxRate = item.getBigDecimal("tax_rate");
                } catch (Exception e) {
                    return "【税率】字段格式不正确，value：" + item.get("tax_rate");
                }
                try {
                    goodsCode = item.getString("goods_code");
                } catch (Exception e) {
                    return "【税收分类编码】字段格式不正确，value：" + item.get("goods_code");
                }
                // Quantity and unit price must both be present or both absent.
                if (num != null && unitPrice == null || num == null && unitPrice != null) {
                    return "数量和单价需同时必填或者同时不填";
                } else if (num != null && unitPrice != null) {
                    // The product is rounded to 2 places, half-up, before the comparison. For
                    // example, 3 × 3.333 = 9.999 becomes 10.00, which matches an amount of 10. A
                    // null detail_amount throws, which the outer catch reports as a generic format
                    // error.
                    BigDecimal multiply = unitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                    // 判断金额是否相等
                    if (detailAmount.compareTo(multiply) != 0) {
                        return "数量与单价的的乘积不等于金额";
                    }
                }
                if (num != null && unitPrice != null && taxAmount != null && taxRate != null) {
                    // 计算税额与填入税额的偏差
                    BigDecimal offsetPrice = taxAmount.subtract(unitPrice.multiply(num).multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP));
                    // The tax deviation may be at most 0.06. For example, 2 × 100 × 0.13 = 26.00,
                    // so a tax of 26.05 passes and 26.07 fails.
                    if (offsetPrice.abs().compareTo(BigDecimal.valueOf(0.06)) > 0) {
                        return "计算的税额与实际填入的税额的偏差值超过了0.06";
                    }
                }
                // 税收分类编码长度限制19
                if (StringUtils.isNotBlank(goodsCode) && goodsCode.length() != 19) {
                    return "税收分类编码应该为19位长度";
                }
            }
            // 抵扣状态校验
            String deductionFlagResult = checkDeductionFlag(invoice);
            // This runs only after every item has passed. A non-empty result is returned like any
            // other rule failure, so doBusiness records the invoice as a level-1 failure.
            if (StringUtils.isNotEmpty(deductionFlagResult)) {
                return deductionFlagResult;
            }
        } catch (Exception e) {
            // Any unexpected exception in the item loop is collapsed into this single generic
            // message.
            logger.error("明细转化有误：", e);
            return "数量，单价，金额，税率，税收分类编码或税额的格式不正确";
        }
        return null;
    }

    /**
     * 发票抵扣逻辑校验
     */
    private String checkDeductionFlag(JSONObject invoice) {
        // Reads the camelCase "invoiceType" key that doBusiness puts before calling
        // checkDetailRule.
        Long invoiceType = invoice.getLong("invoiceType");
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {   // 可抵扣的发票类型
            String userDeductionFlag = invoice.getString("deduction_flag");
            JSONObject invoiceParam = new JSONObject();
            invoiceParam.put("invoiceStatus", invoice.getString("invoice_status"));       // 发票状态
            if (!ObjectUtils.isEmpty(invoice.getDate("invoice_date"))) {    // 发票日期
                invoiceParam.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd"));
            }
            invoiceParam.put("totalTaxAmount", invoice.get("total_tax_amount"));    // 税额合计
            invoiceParam.put("taxAmount", invoice.get("tax_amount"));    // 税额
            invoiceParam.put("invoiceType", invoiceType);              // 发票类型

            // DeductionConstant builds its own deduction verdict from status, date, tax amounts
            // and type, which are passed under camelCase keys.
            String sysDeductionFlag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceParam);
            // Only the case where the user claims "1" but the system says "0" is acted on. The
            // deduction-related fields are blanked on the invoice object, and the message is
            // returned.
            if ("1".equals(userDeductionFlag) && "0".equals(sysDeductionFlag)) {
                invoice.put("deduction_purpose", "");
                invoice.put("not_deductible_type", "");
                invoice.put("authenticate_flag", "");
                invoice.put("select_time", null);
                invoice.put("authenticate_time", null);
                invoice.put("tax_period", "");
                return "系统判断该发票不可抵扣，与填入的值不符，保存该发票时已自动清除标绿字段的内容";
            }
        }
        return null;
    }

    /**
     * Builds one ExpenseDTO per expenseInfo entry, each linked to this invoice's serial_no, so it
     * must be called after serial_no is set.
     */
    private void saveExpense(JSONObject invoice) {
        JSONArray expenseArr = invoice.getJSONArray("expenseInfo");
        List<ExpenseDTO> dtoList = Lists.newArrayListWithExpectedSize(0);
        if (expenseArr != null) {
            dtoList = Lists.newArrayListWithExpectedSize(expenseArr.size());
            for (int i = 0; i < expenseArr.size(); i++) {
                JSONObject expenseInfo = expenseArr.getJSONObject(i);
                ExpenseDTO dto = new ExpenseDTO();
                dto.setExpenseNum(expenseInfo.getString("billNo"));
                dto.setStatus(expenseInfo.getString("status"));
                // billId is used as the expense id when present; otherwise the bill number stands
                // in for it.
                if (StringUtils.isNotBlank(expenseInfo.getString("billId"))) {
                    dto.setExpenseId(expenseInfo.getString("billId"));
                } else {
                    dto.setExpenseId(expenseInfo.getString("billNo"));
                }
                dto.setResource("api");
                if (StringUtils.isNotBlank(expenseInfo.getString("billType"))) {
                    dto.setExpenseType(expenseInfo.getString("billType"));
                }
                if (StringUtils.isNotBlank(expenseInfo.getString("orgNumber"))) {
                    // getOrgId returns null when no organisation matches, and the cast then leaves
                    // the org id null.
                    dto.setOrgId((Long) getOrgId(expenseInfo.getString("orgNumber")));
                }
                List<ExpenseInvoiceDTO> list = new ArrayList<>(1);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoice.getString("serial_no"));
                list.add(invoiceDto);
                dto.setInvoiceList(list);
                dtoList.add(dto);
            }
        }
        ExpenseService service = new ExpenseService();
        // The call is made even when the list is empty, that is, when the invoice carries no
        // expense info.
        service.saveInvoiceAndExpenseOfAPI(dtoList, invoice.getString("serial_no"));
    }

    /**
     * Replaces the invoice's vouchers: it deletes those stored under serial_no, then saves one
     * record per voucher entry that has data.
     */
    private void saveVoucher(JSONObject invoice) {
        String serialNo = invoice.getString("serial_no");
        JSONArray voucherInfo = invoice.getJSONArray("voucherInfo");
        List<Map<String, Object>> paramList = Lists.newArrayListWithExpectedSize(0);
        if (voucherInfo != null) {
            paramList = Lists.newArrayListWithExpectedSize(voucherInfo.size());
            List<String> list = Lists.newArrayList(serialNo);
            for (int i = 0; i < voucherInfo.size(); i++) {
                JSONObject vouch = voucherInfo.getJSONObject(i);
                String vouchNo = vouch.getString("vouchNo");
                String accountDate = vouch.getString("accountDate");
                // Entries with neither an account date nor a voucher number are skipped;
                // verifyInvoice has already rejected entries with only one of them.
                if (StringUtils.isEmpty(accountDate) && StringUtils.isEmpty(vouchNo)) {
                    continue;
                }
                accountDate = accountDate.replaceAll("-", "");
                // A month-only account date gains day "01", so yyyy-MM becomes yyyyMM01.
                if (accountDate.length() == 6) {
                    accountDate = accountDate + "01";
                }
                String vouchId;
                // vouchId falls back to the voucher number, and businessDate falls back to the
                // account date, with dashes removed.
                if (StringUtils.isNotBlank(vouch.getString("vouchId"))) {
                    vouchId = vouch.getString("vouchId");
                } else {
                    vouchId = vouch.getString("vouchNo");
                }
                String businessDate;
                if (StringUtils.isNotBlank(vouch.getString("businessDate"))) {
                    businessDate = vouch.getString("businessDate");
                } else {
                    businessDate = vouch.getString("accountDate");
                }
                businessDate = businessDate.replaceAll("-", "");
                Map<String, Object> vouchparam = new HashMap<>(8);
                vouchparam.put("vouchNo", vouchNo);
                vouchparam.put("vouchId", vouchId);
                vouchparam.put("accountDate", accountDate.replaceAll("-", ""));
                vouchparam.put("businessDate", businessDate.replaceAll("-", ""));
                vouchparam.put("resource", "api");
                Map<String, Object> param = new HashMap<>(8);
                param.put("voucherInfo", vouchparam);
                param.put("serialNoArray", list);
                param.put("resoureseAPI", "1");
                paramList.add(param);
            }
        }
        VoucherService service = new VoucherService();
        // The delete runs even when there are no entries to save, which leaves the invoice with no
        // voucher records.
        service.deleteVoucherOfAPI(serialNo);
        for (Map<String, Object> param : paramList) {
            service.saveVoucher(param);
        }
    }
}
