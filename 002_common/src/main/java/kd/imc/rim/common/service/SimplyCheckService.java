/*
 * Runs one invoice verification through a configurable check implementation and turns its reply
 * into a uniform CheckResult. Required invoice fields are validated first. The call then gets a
 * default cache period and an ext map holding the org, tax number and user, and is sent to the
 * service that CheckFactory picks. Successful data is re-parsed into a JSONObject and adjusted for
 * roll and sale-list invoices. Failure codes are translated. Every call that passes validation
 * writes a rim_check_log record with the elapsed time, whether it succeeded or failed.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.CheckFactory;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

public class SimplyCheckService {
    private static Log logger = LogFactory.getLog(SimplyCheckService.class);

    /**
     * When the implementation name equals this or is empty, the call counts as a platform check,
     * which skips the roll price conversion and the generic error-code conversion.
     */
    private static final String AWSCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.AwsCheckService";

    /**
     * The implementation class name comes from the cimpl key of rim_recog_check, and an empty
     * value is treated as a platform check.
     */
    public static CheckResult checkInvoice(CheckParam checkParam, Long orgId, String taxNo) {
        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
        return checkInvoice(checkImplStr, checkParam, orgId, taxNo);
    }

    public static CheckResult checkInvoice(String checkImplStr, CheckParam checkParam, Long orgId, String taxNo) {
        long startTime = System.currentTimeMillis();
        // 参数校验 此处参数校验部分是对于发票各要素进行校验, 不同的发票类型所判断的要素不同会在这部分进行区分
        CheckResult checkResult = validateCheckParam(checkParam);
        // A validation failure returns at once, so no service call is made and no log record is
        // written.
        if (StringUtils.isNotEmpty(checkResult.getErrcode())) {
            return checkResult;
        }
        try {
            // 未设置缓存天数时取配置值，默认7天
            if (checkParam.getCacheDate() == 0) {
                String checkdate = RimConfigUtils.getConfig("checkdate");
                if (StringUtils.isNotEmpty(checkdate)) {
                    checkParam.setCacheDate(Integer.parseInt(checkdate));
                } else {
                    checkParam.setCacheDate(7);
                }
            }
            // 平台的接口实现类不需要进行转换
            boolean isAwsCheck = StringUtils.isEmpty(checkImplStr)
                    || AWSCHECKSERIVCESTR.equals(checkImplStr);
            Map<String, Object> extMap = Maps.newHashMap();
            extMap.put("orgId", orgId);
            extMap.put("taxNo", taxNo);
            // The same user id is later parsed as a long for the log record's creator.
            extMap.put("eid", RequestContext.get().getUserId());
            checkParam.setExtMap(extMap);
            checkResult = CheckFactory.getCheckService(checkImplStr).checkInvoice(checkParam);
            // Only code 0000 with non-null data counts as success; a 0000 reply with null data
            // goes through the error-code translation branch instead.
            if ("0000".equals(checkResult.getErrcode())
                    && checkResult.getData() != null) {
                Object invoiceEntity = checkResult.getData();
                // Round-tripping through a JSON string turns whatever object the service returned
                // into a JSONObject, so fields can be read and edited, and that JSONObject
                // replaces the original data.
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);
                Long invoiceType = invoiceCheckInfo.getLong("invoiceType");
                // Roll-invoice prices are converted only for replies from non-platform
                // implementations.
                if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) && !isAwsCheck) {
                    convertRollItems(invoiceCheckInfo);
                }
                if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                    RecognitionCheckHelper.markSaleListByCheckResult(invoiceCheckInfo);
                }
                checkResult.setData(invoiceCheckInfo);
            } else {
                String errCode = checkResult.getErrcode();
                // 自定义接口的错误码处理
                ErrorCode errorCode = CheckContant.getCustomErrorCode(errCode);
                if (errorCode != null) {
                    checkResult.setErrcode(errorCode.getCode());
                    checkResult.setDescription(errorCode.getMessage());
                }
                // 统一做一下错误码转化
                else if (!isAwsCheck) {
                    String prodErrCode = CheckContant.convertAisinoErrCode(errCode);
                    checkResult.setErrcode(prodErrCode);
                    String checkResultDesc = CheckContant.getCheckResultDesc(prodErrCode);
                    if (!StringUtils.isEmpty(checkResultDesc)) {
                        checkResult.setDescription(checkResultDesc);
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("查验失败：", t);
            // The exception's string form is parsed as JSON to take errcode and description. Any
            // other throwable, including a config parse error, becomes 9999.
            if (t instanceof MsgException) {
                JSONObject exception = JSON.parseObject(t.toString());
                checkResult.setErrcode(exception.getString("errcode"));
                checkResult.setDescription(exception.getString("description"));
            } else {
                // 查验请求接口异常，归于9999
                checkResult.setErrcode("9999");
                checkResult.setDescription("查验接口请求错误");
            }
        }
        // Logging runs after both branches, so failures are logged too; the elapsed time covers
        // validation, configuration lookup and the service call.
        saveCheckLog(checkImplStr, checkParam, checkResult, orgId, startTime,
                RequestContext.get().getUserId());
        return checkResult;
    }

    /**
     * Rules run in order and each failure overwrites the previous code, so the last failing rule
     * decides the result. For example, a missing number and a missing date give the code converted
     * from 4008. The listed types also need invoiceMoney or totalAmount. An empty errcode in the
     * returned result means the parameters passed.
     */
    private static CheckResult validateCheckParam(CheckParam checkParam) {
        CheckResult checkResult = new CheckResult();
        String prodErrCode = "";
        if (checkParam == null) {
            prodErrCode = CheckContant.convertAisinoErrCode("0005");
        } else {
            if (StringUtils.isEmpty(checkParam.getInvoiceNo())) {
                prodErrCode = CheckContant.convertAisinoErrCode("0316");
            }
            if (StringUtils.isEmpty(checkParam.getInvoiceDate())) {
                prodErrCode = CheckContant.convertAisinoErrCode("4008");
            }
            Long invoiceType = checkParam.getInvoiceType();
            boolean typeCheck =
                    InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode()
                                    .equals(invoiceType);
            if (typeCheck && checkParam.getInvoiceMoney() == null
                    && checkParam.getTotalAmount() == null) {
                prodErrCode = CheckContant.convertAisinoErrCode("0005");
            }
        }
        if (StringUtils.isNotEmpty(prodErrCode)) {
            checkResult.setErrcode(prodErrCode);
            checkResult.setDescription(CheckContant.getCheckResultDesc(prodErrCode));
        }
        return checkResult;
    }

    private static void saveCheckLog(String checkImplStr, CheckParam checkParam,
            CheckResult checkResult, Long orgId, long startTime, String eid) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_check_log");
        // The user id must be a numeric string, otherwise parseLong throws, and nothing in this
        // class catches it.
        object.set("creater", Long.parseLong(eid));
        object.set("create_time", new Date());
        if (!StringUtils.isEmpty(checkImplStr)) {
            // Keeps only the simple class name: "a.b.AwsCheckService" gives "AwsCheckService", and
            // a name without a dot gives index -1 and is kept whole.
            int index = checkImplStr.lastIndexOf('.');
            object.set("interface", checkImplStr.substring(index + 1));
        } else {
            object.set("interface", "AwsCheckService");
        }
        object.set("take_time", System.currentTimeMillis() - startTime);
        object.set("invoice_code", checkParam.getInvoiceCode());
        object.set("invoice_no", checkParam.getInvoiceNo());
        object.set("errcode", checkResult.getErrcode());
        object.set("description", checkResult.getDescription());
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    /**
     * 卷票明细单价按税率换算为不含税单价
     *
     * @param invoiceInfo
     */
    private static void convertRollItems(JSONObject invoiceInfo) {
        // Items missing a price or rate, or with a zero rate, are left as they are, since dividing
        // by one would change nothing.
        JSONArray invoiceItems = invoiceInfo.getJSONArray("items");
        if (invoiceItems != null && invoiceItems.size() > 0) {
            for (int k = 0; k < invoiceItems.size(); k++) {
                JSONObject itemInfo = invoiceItems.getJSONObject(k);
                BigDecimal unitPrice = itemInfo.getBigDecimal("unitPrice");
                BigDecimal taxRate = itemInfo.getBigDecimal("taxRate");
                if (unitPrice != null && taxRate != null
                        && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal divideNum = BigDecimal.ONE.add(itemInfo.getBigDecimal("taxRate"));
                    // The price is divided by one plus the rate with at least four decimals, for
                    // example 10.6 at rate 0.06 gives 10.6 / 1.06 = 10.0000 (scale max(1, 4) = 4).
                    unitPrice = unitPrice.divide(divideNum, Math.max(unitPrice.scale(), 4), RoundingMode.HALF_UP);
                    itemInfo.put("unitPrice", unitPrice);
                }
            }
        }
    }
}
