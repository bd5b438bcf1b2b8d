/*
 * Fills the common result fields through the base converter and copies total_amount into both
 * amount and totalAmount. When getResource() returns "4", it recomputes amount and taxAmount from
 * values already in result, sets fixed checkStatus and trip values, and takes invoiceDate from
 * billCreateTime.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 其他发票类型转义
 */
public class OtherConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        // amount starts equal to the total, and only the "4" branch below can change it.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));

        if ("4".equals(getResource())) {
            //默认认证通过
            result.put("checkStatus", "3");
            //发票金额计算逻辑、不含税金额=含税金额-税额
            result.put("totalAmountCn", "");
            String taxAmount = "0";
            // totalTaxAmount is read from result, so it is whatever the base converter put there.
            if (StringUtils.isNotEmpty(result.getString("totalTaxAmount"))) {
                result.put("taxAmount", result.getString("totalTaxAmount"));
                if (StringUtils.isNotEmpty(result.getString("totalAmount"))) {
                    // Worked example: a totalAmount of 100.555 and a totalTaxAmount of 0.5 give
                    // 100.055, which HALF_UP rounding at two places turns into "100.06".
                    result.put("amount", result.getBigDecimal("totalAmount").subtract(result.getBigDecimal("totalTaxAmount")).setScale(2, RoundingMode.HALF_UP).toString());
                }
            } else {
                //没有税额，取价税合计
                result.put("amount", result.getString("totalAmount"));
                // Without a tax amount, taxAmount is set to "0" so it is never left blank.
                result.put("taxAmount", taxAmount);
            }

            //发票日期取单据时间，截取前10位yyyy-mm-dd
            String billCreateTime = result.getString("billCreateTime");
            // Only text longer than 10 characters is cut: a 19-character timestamp keeps its first
            // 10, and a value of exactly 10 leaves invoiceDate unchanged.
            if (StringUtils.isNotEmpty(billCreateTime) && billCreateTime.length() > 10) {
                billCreateTime = billCreateTime.substring(0, 10);
                result.put("invoiceDate", billCreateTime);
            }

            result.put("trip", "无");
        }
    }
}
