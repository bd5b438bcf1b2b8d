/*
 * Builds the query result for a special VAT invoice: everything the ordinary conversion fills,
 * plus six certification and deduction values copied from the stored record, each converted to a
 * string.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @description: 增值税专用发票转换类：票面与明细同普通发票，另有勾选抵扣信息
 */
public class SpecialConvertService extends OrdinaryConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // Runs first, so the six keys below are added to whatever the ordinary conversion put in
        // result, and would replace any key of the same name.
        super.setMainField(result, fileObject);
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        result.put("deductionFlag", DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag")));
    }
}
