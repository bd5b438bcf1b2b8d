/*
 * Converts one invoice record from the remote invoice service, keyed by short field names such as
 * fpdm, fphm and fplx, into a new JSONObject that uses standard field names. It also maps the
 * record's deduction-purpose code onto the standard codes. convertInvoiceMainInfo calls
 * deductionPurposeConvert and may then overwrite that result. Neither method keeps state, and the
 * input record is only read.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;

/**
 * 字段转换
 */
public class AisinoConvertUtil {
    private static Log LOGGER = LogFactory.getLog(AisinoConvertUtil.class);

    /**
     * 航信发票主信息转换为标准字段
     */
    public static JSONObject convertInvoiceMainInfo (JSONObject invoice){
        // A null record yields null rather than an empty object, so callers must check for null.
        if(invoice == null){
            return null;
        }
        JSONObject resultInvoice = new JSONObject();
        resultInvoice.put("invoiceCode",invoice.getString("fpdm"));
        resultInvoice.put("invoiceNo",invoice.getString("fphm"));

        //全电票的发票号码为"jkshm"
        if(StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
            // A non-empty jkshm replaces the fphm value already stored under invoiceNo; fpdm is
            // still copied as invoiceCode either way.
            resultInvoice.put("invoiceNo",invoice.getString("jkshm"));
        }

        //发票类型转换
        String invoiceType = HolytaxInvoiceTypeEnum.getAwsTypeByHolytaxType(invoice.getString("fplx"));
        // invoiceType is used again below, where it decides whether yt overrides deductionPurpose.
        resultInvoice.put("invoiceType", invoiceType);

        //开票日期
        resultInvoice.put("invoiceDate", invoice.getString("kprq"));

        resultInvoice.put("buyerTaxNo",invoice.getString("nsrsbh"));
        resultInvoice.put("salerTaxNo",invoice.getString("xfsbh"));
        resultInvoice.put("salerName",invoice.getString("xfnsrmc"));
        resultInvoice.put("buyerName",invoice.getString("buyerName"));
        // Amounts are read with get, not getString, so their JSON type (number or string) is kept
        // as received.
        resultInvoice.put("invoiceAmount",invoice.get("fpje"));
        resultInvoice.put("taxAmount",invoice.get("fpse"));
        resultInvoice.put("totalTaxAmount",invoice.get("fpse"));
        resultInvoice.put("effectiveTaxAmount",invoice.get("yxse"));
        resultInvoice.put("invoiceStatus",invoice.get("fpzt"));
        resultInvoice.put("selectTime",DateUtils.getStandardDate(invoice.getString("gxsj")));
        String taxPeriod = invoice.getString("ssq");

        if (StringUtils.isNotEmpty(taxPeriod)) {
            // Every '-' is removed before storing, so a value like a-b-c becomes abc; null or
            // empty values are stored unchanged.
            taxPeriod = taxPeriod.replaceAll("-", "");
        }
        resultInvoice.put("taxPeriod",taxPeriod);
        String rzrq = invoice.getString("rzrq");

        String selectAuthenticateTime = DateUtils.getStandardDate(rzrq);
        resultInvoice.put("selectAuthenticateTime",selectAuthenticateTime);
        resultInvoice.put("manageStatus",invoice.get("glzt"));

        //抵扣用途
        String deductionPurpose = deductionPurposeConvert(invoice.getString("rzlx"));
        // This holds the converted code, not rzlx itself. It is an empty string when rzlx is empty
        // or not one of the known codes.
        resultInvoice.put("deductionPurpose",deductionPurpose);

        //不可抵扣原因
        if("2".equals(deductionPurpose)){
            // bdkyy is copied only when the converted purpose is "2", which
            // deductionPurposeConvert returns for rzlx "4".
            resultInvoice.put("notDeductibleType", invoice.getString("bdkyy"));
        }

        String checkFlag = invoice.getString("gxzt");
        String checkAuthenticateFlag = invoice.getString("rzzt");

        String authenticateFlag = "0"; // 认证状态 0：暂不认证；1：已勾选，待认证；2：已认证
        // rzzt "1" gives "2" whatever gxzt holds. Otherwise gxzt "1" gives "1". Any other value,
        // including null, leaves "0".
        if("1".equals(checkAuthenticateFlag))//查询结果是认证的，一定是勾选了，且必定是认证了的
            authenticateFlag = "2";
        else if("1".equals(checkFlag))
            authenticateFlag = "1";

        resultInvoice.put("checkFlag",checkFlag);
        resultInvoice.put("checkAuthenticateFlag",checkAuthenticateFlag);
        resultInvoice.put("authenticateFlag",authenticateFlag);

        //铁路则使用yt
        if("21".equals(invoiceType)){
            // This runs after the general conversion, so for type "21" the yt value replaces the
            // converted purpose even when yt is absent.
            resultInvoice.put("deductionPurpose",invoice.getString("yt"));
        }

        return resultInvoice;
    }

    /**
     * 	抵扣用途1:抵扣;2:不抵扣;4:代办退税;为空:不抵扣
     */
    public static String deductionPurposeConvert(String deductionPurposeParam){
        // Codes are remapped, not passed through: "1" stays "1", "2" becomes "3" and "4" becomes
        // "2". Null, empty and any other value give "".
        if(StringUtils.isNotEmpty(deductionPurposeParam)) {
            switch (deductionPurposeParam) {
                case "1":
                    return "1";
                case "2":
                    return "3";
                case "4":
                    return "2";
                default:
                    break;
            }
        }
        return "";
    }
}
