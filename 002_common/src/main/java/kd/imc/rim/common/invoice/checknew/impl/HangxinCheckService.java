/*
 * Verifies an invoice through AisinoService's jx.invoiceCheck call, using the CheckService cache
 * helpers under the checkType HangxinCheckService. It first resolves a tax number and rejects the
 * ELECTRIC types and code-less 20-character numbers. It then builds the request map, tries
 * getReultFormDb and calls the service only on a miss. The first invoice in the response's
 * invoiceList is validated on a cache hit or stored on a fresh call. Its tax rate, status, serial,
 * date and type are then rewritten before ConvertFieldUtil builds the typed entity, and
 * getFinalErrcode may remap the provider's errcode.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

public class HangxinCheckService implements CheckService {

    private static Log logger = LogFactory.getLog(HangxinCheckService.class);

    /**
     * 1、查看rim_check_result里是否有符合条件的，
     * 有，取出checkResultTag,不走查验
     * 没有，参数获取完直接走查验
     * 2、使用缓存时校验入参是否跟缓存数据一致
     * 3、查验结果保存后返回
     */
    @Override
    public CheckResult checkInvoice(CheckParam checkParam) {
        CheckResult checkResult = new CheckResult();


        Map<String, Object> extMap = checkParam.getExtMap();
        Long orgId = (Long) extMap.get("orgId");
        String taxNo = (String) extMap.get("taxNo");
        // A configured aisino_tax_no under rim_deduction takes precedence over the taxNo passed in
        // extMap; only if both are empty does the method stop with 3301.
        String check_tax_no = ImcConfigUtil.getValue("rim_deduction", "aisino_tax_no");
        if (StringUtils.isEmpty(check_tax_no)) {
            check_tax_no = taxNo;
        }

        if (StringUtils.isEmpty(check_tax_no)) {
            checkResult.setErrcode("3301");
            checkResult.setDescription("当前用户所在的组织未配置税号,请在发票云-基础资料-企业管理中配置");
            return checkResult;
        }
        Long invoiceType = checkParam.getInvoiceType();
        String invoiceNo = checkParam.getInvoiceNo();
        String invoiceCode = checkParam.getInvoiceCode();

        boolean typeFlag =InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType);
        // An invoice without a code but with a 20-character number is treated like the ELECTRIC
        // types. For example, an empty code plus a 20-digit number returns 3302 before any cache
        // lookup or remote call.
        boolean invoiceCodeFlag = StringUtils.isEmpty(invoiceCode) && !StringUtils.isEmpty(invoiceNo) && invoiceNo.length() == 20;


        if(typeFlag || invoiceCodeFlag){
            checkResult.setErrcode("3302");
            checkResult.setDescription("暂不支持全电票查验");
            return checkResult;
        }

        AisinoService aisinoService = AisinoService.newInstance();

        // The map is built even when a cached response ends up being used; in that case it only
        // feeds the log line below.
        Map<String, Object> postMap = Maps.newLinkedHashMap();
        postMap.put("fpdm", invoiceCode);//发票代码
        postMap.put("fphm", invoiceNo);//发票号码
        String holytaxType = HolytaxInvoiceTypeEnum.getHolytaxType(invoiceType);
        postMap.put("fplx", holytaxType);
        postMap.put("kprq", checkParam.getInvoiceDate());
        BigDecimal invoiceMoney = checkParam.getInvoiceMoney();
        if (invoiceMoney != null) {
            // The amount is sent with exactly two decimals, e.g. 100.5 becomes 100.50. setScale
            // without a rounding mode throws ArithmeticException for a value like 100.555 that
            // would need rounding. A null amount leaves je out.
            postMap.put("je", invoiceMoney.setScale(2));
        }
        String checkCode = checkParam.getCheckCode();
        // Unlike AwsCheckService, the shortened code goes only into the request map; checkParam
        // keeps the full value, and compareParam cuts both sides to six itself.
        if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            checkCode = checkCode.substring(checkCode.length() - 6);
        }
        postMap.put("jym", checkCode);

        logger.info("调用航信查验接口参数：" + postMap);
        // The logged elapsed time covers the cache lookup and, on a miss, the remote call.
        long startTime = System.currentTimeMillis();
        boolean cache = true;
        JSONObject result = getReultFormDb(checkParam, "HangxinCheckService");
        if (result == null) {
            cache = false;
            result = aisinoService.postAppJson("jx.invoiceCheck", orgId, check_tax_no, postMap);
        }
        logger.info("苍穹航信查验耗时：{}，缓存:{},返回结果：{}",
            System.currentTimeMillis() - startTime, cache, result);

        // With no response at all, the result is returned without setting an errcode or
        // description.
        if (result == null) {
            return checkResult;
        }
        String errCode = getFinalErrcode(checkParam.getInvoiceDate(), result.getString("errcode"));

        checkResult.setErrcode(errCode);
        checkResult.setDescription(result.getString("description"));
        //返回结果
        JSONObject checkInvoiceInfo = result.getJSONObject("data");
        if (checkInvoiceInfo != null) {
            JSONArray invoiceList = checkInvoiceInfo.getJSONArray("invoiceList");
            // Only the first entry of invoiceList is read.
            JSONObject invoiceInfo = invoiceList.getJSONObject(0).getJSONObject("invoiceInfo");
            //缓存的话校验入参是否跟缓存数据一致
            if (cache) {
                if (!checkCache(checkParam, invoiceInfo)) {
                    checkResult.setErrcode("1005");
                    checkResult.setDescription("发票不规范，请检查必填字段是否正确");
                    return checkResult;
                }
            } else {
                // Any response with data is stored whatever its errcode. The save runs before the
                // rewrites below, so the cached JSON is the raw provider response, and checkCache
                // reads raw fields such as checkCode and totalAmount.
                saveReultToDb(checkParam, result, "HangxinCheckService");
            }
            // 特殊处理税率格式 税率后面有%
            String taxRate = invoiceInfo.getString("taxRate");
            if (StringUtils.isNotEmpty(taxRate) && taxRate.contains("%")) {
                taxRate = taxRate.replace("%", "");
                // A rate like 13% becomes 0.13. Dividing by 100 always gives a finite decimal, so
                // the exact divide cannot throw. A rate without a percent sign is kept as sent.
                invoiceInfo.put("taxRate", new BigDecimal(taxRate).divide(new BigDecimal("100")));
            }

            // 根据注销标识设置发票状态
            String cancellationMark = invoiceInfo.getString("cancellationMark");
            // Status defaults to 0; a cancellationMark of Y maps to 2 and 3 maps to 3, and any
            // other value leaves 0.
            invoiceInfo.put("invoiceStatus", "0");
            if ("Y".equals(cancellationMark)) {
                invoiceInfo.put("invoiceStatus", "2");
            } else if ("3".equals(cancellationMark)) {
                invoiceInfo.put("invoiceStatus", "3");
            }

            //serialNo无返回生成
            invoiceInfo.put("serialNo", UUID.randomUUID());

            String invoiceDate = invoiceInfo.getString("invoiceDate");
            try {
                // Dashes are stripped before parsing with yyyyMMdd, so both dashed and compact
                // forms are accepted and stored as java.sql.Date. On a parse failure the original
                // string is kept and the error is only logged.
                Date date = new SimpleDateFormat("yyyyMMdd").parse(invoiceDate.replaceAll("-", ""));
                String invoiceDateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
                invoiceInfo.put("invoiceDate", java.sql.Date.valueOf(invoiceDateStr));
            } catch (ParseException e) {
                logger.info("航信查验中日期转换错误：{}", e.getMessage());
            }

            String holytaxInvoiceType = invoiceInfo.getString("invoiceType");
            // The provider's type string is mapped back to the internal Long code, which is handed
            // with the detailList key to ConvertFieldUtil.
            Long invoiceType1 = HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(holytaxInvoiceType);
            invoiceInfo.put("invoiceType", invoiceType1);
            String itemsKey = "detailList";
            Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType1, invoiceInfo, itemsKey);
            checkResult.setData(entity);
        }
        return checkResult;
    }

    /**
     * Remaps 0009 to 1014 only when the requested invoice date, parsed as yyyy-MM-dd, is the
     * current day. Today is formatted and reparsed so that both dates fall at midnight and the
     * time of day does not matter. Any other code or day, or an unparseable date, returns errcode
     * unchanged.
     */
    private String getFinalErrcode(String invoiceDate, String errcode) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date parseDay = simpleDateFormat.parse(invoiceDate);
            Date today = new Date();
            String todayStr = simpleDateFormat.format(today);
            Date nowDay = simpleDateFormat.parse(todayStr);
            if ("0009".equals(errcode) && parseDay.compareTo(nowDay) == 0) {
                return "1014";
            }
            return errcode;
        } catch (ParseException e) {
            return errcode;
        }
    }

    /**
     * 判断缓存里的发票与入参发票是否一致
     */
    private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
        // Works like the AwsCheckService version, except that for used-car and ELECTRIC types a
        // missing totalAmount falls back to carPrice; all other types use invoiceAmount.
        String checkCode = invoiceInfo.getString("checkCode");
        Date invoiceDate = invoiceInfo.getDate("invoiceDate");
        BigDecimal amount = BigDecimal.ZERO;
        boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType());
        boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(checkParam.getInvoiceType());
        if (isUsedCar || isElectric) {
            amount = invoiceInfo.getBigDecimal("totalAmount");
            if (amount == null) {
                amount = invoiceInfo.getBigDecimal("carPrice");
            }
        } else {
            amount = invoiceInfo.getBigDecimal("invoiceAmount");
        }
        // Code, number and type come from the request itself, so only the date, the check code
        // and, for the types compareParam checks, the amount are actually tested against the
        // cache.
        CheckParam expectedParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(), checkParam.getInvoiceType(), invoiceDate, amount, checkCode, null);
        return compareParam(checkParam, expectedParam);
    }
}
