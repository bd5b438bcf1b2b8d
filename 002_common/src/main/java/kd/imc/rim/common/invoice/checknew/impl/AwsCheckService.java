/*
 * Verifies an invoice through AwsFpyService, reusing a recent stored response when one exists, and
 * turns the provider's JSON into a CheckResult. The check code is cut to six characters first,
 * then getReultFormDb is tried, and the provider is called only on a miss. A successful response
 * with data is validated against the request on a cache hit, or stored on a fresh call. Its
 * invoice type is then mapped to the internal code and the data is converted into the typed
 * entity.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyService;

public class AwsCheckService implements CheckService {

    private static Log logger = LogFactory.getLog(AwsCheckService.class);

    /**
     * @return CheckResult data:CheckInvoiceInfo
     */
    @Override public CheckResult checkInvoice(CheckParam checkParam) {

        //调用aws查验接口，做对应的转义处理
        CheckResult finalResult = new CheckResult();
        //最后6位
        String checkCode = checkParam.getCheckCode();
        // This rewrites the caller's CheckParam in place, so the shortened code is also what
        // compareParam later sees.
        if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            checkParam.setCheckCode(checkCode.substring(checkCode.length() - 6));
        }
        boolean cache = true;
        JSONObject result = getReultFormDb(checkParam, "AwsCheckService");
        if (result == null) {
            cache = false;
            result = AwsFpyService.newInstance().postCheckInvoice("aws_check", checkParam);
        }
        logger.info("aws查验接口返回结果：" + result);
        StringBuilder description = new StringBuilder();
        // Failures get a fixed prefix before the provider's description; errcode is copied from
        // the response unchanged.
        if (!ResultContant.isSuccess(result)) {
            description.append("查验失败,");
        }
        description.append(result.getString("description"));
        finalResult.setErrcode(result.getString("errcode"));
        finalResult.setDescription(description.toString());
        if (ResultContant.isSuccess(result) && null != result.get("data")) {
            JSONObject checkResult = result.getJSONObject("data");
            if (cache) {
                // A cached response is reused only if it still matches the request. Otherwise 1005
                // is returned with no data, and the cached row stays in place.
                if (!checkCache(checkParam, checkResult)) {
                    finalResult.setErrcode("1005");
                    finalResult.setDescription("发票不规范，请检查必填字段是否正确");
                    return finalResult;
                }
            } else {
                // Only successful responses carrying data are stored. The save runs before the
                // fields below are rewritten, so the cache holds the raw provider JSON that
                // checkCache reads.
                saveReultToDb(checkParam, result, "AwsCheckService");
            }
            // The three URL fields are always returned blank.
            checkResult.put("snapshotUrl", "");
            checkResult.put("kdcloudUrl", "");
            checkResult.put("downloadUrl", "");
            String awsInvoiceType = checkResult.getString("invoiceType");
            // The provider's invoiceType string is replaced by the internal Long code, which is
            // handed with the items key to ConvertFieldUtil to build the returned entity.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
            checkResult.put("invoiceType", invoiceType);
            String itemsKey = "items";
            Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, checkResult, itemsKey);
            finalResult.setData(entity);
        }
        return finalResult;
    }
    
    /**
     * 判断缓存里的发票与入参发票是否一致
     */
    private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
        // Builds a CheckParam from the cached check code, date and amount while keeping the
        // request's code, number and type, so only those cached fields are really tested. Used-car
        // and the two ELECTRIC types take totalAmount; all others take invoiceAmount.
        String checkCode = invoiceInfo.getString("checkCode");
        Date invoiceDate = invoiceInfo.getDate("invoiceDate");
        BigDecimal amount = BigDecimal.ZERO;
        boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType());
        boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(checkParam.getInvoiceType());
        if (isUsedCar || isElectric) {
            amount = invoiceInfo.getBigDecimal("totalAmount");
        } else {
            amount = invoiceInfo.getBigDecimal("invoiceAmount");
        }
        CheckParam expectedParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(), checkParam.getInvoiceType(), invoiceDate, amount, checkCode, null);
        return compareParam(checkParam, expectedParam);
    }
}
