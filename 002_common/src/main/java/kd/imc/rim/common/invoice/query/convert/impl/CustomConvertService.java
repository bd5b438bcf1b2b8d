/*
 * Maps a stored customs import payment record, keyed by snake_case column names, onto camelCase
 * keys of the JSON result after the parent converter has filled its own fields. setMainField adds
 * authentication and deduction data, with tax_period formatted as year-month. setDetailField
 * copies the declaration, payer department, trade, treasury and port fields. Every value passes
 * through DynamicObjectUtil.fieldToString, and nothing is derived or defaulted here.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 海关进项发票入账返回值字段
 */
public class CustomConvertService extends InvoiceConvertService {

    /**
     * Runs the parent first so the keys added here win on any name clash; the seven keys written
     * are the same ones ElectricConvertService adds for its special invoice type.
     */
    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        result.put("deductionFlag", DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag")));
    }

    /**
     * Detail fields are a plain copy in which only the key names change, e.g.
     * custom_declaration_no becomes customDeclarationNo.
     */
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);

        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));

        result.put("customDeclarationNo", DynamicObjectUtil.fieldToString(fileObject.get("custom_declaration_no")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));

        result.put("deptName", DynamicObjectUtil.fieldToString(fileObject.get("dept_name")));
        result.put("deptAccount", DynamicObjectUtil.fieldToString(fileObject.get("dept_account")));
        result.put("deptBank", DynamicObjectUtil.fieldToString(fileObject.get("dept_bank")));
        result.put("declareNo", DynamicObjectUtil.fieldToString(fileObject.get("declare_no")));

        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        // Unlike the air and general converters, no net amount is computed here; totalTaxAmount
        // and totalAmount are passed through unchanged.
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));

        result.put("applyDeptNo", DynamicObjectUtil.fieldToString(fileObject.get("apply_dept_no")));
        result.put("contractNo", DynamicObjectUtil.fieldToString(fileObject.get("contract_no")));
        result.put("transToolNo", DynamicObjectUtil.fieldToString(fileObject.get("trans_tool_no")));

        result.put("payLimitDate", DynamicObjectUtil.fieldToString(fileObject.get("pay_limit_date")));
        result.put("dealGoodsNo", DynamicObjectUtil.fieldToString(fileObject.get("deal_goods_no")));
        result.put("getOffice", DynamicObjectUtil.fieldToString(fileObject.get("get_office")));
        result.put("modeTrade", DynamicObjectUtil.fieldToString(fileObject.get("mode_trade")));

        result.put("budgetAccountCode", DynamicObjectUtil.fieldToString(fileObject.get("budget_account_code")));
        result.put("codeCollectionTreasury", DynamicObjectUtil.fieldToString(fileObject.get("code_collection_treasury")));
        result.put("deliveryNo", DynamicObjectUtil.fieldToString(fileObject.get("delivery_no")));
        result.put("deptTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("dept_tax_no")));
        result.put("secondDeptName", DynamicObjectUtil.fieldToString(fileObject.get("second_dept_name")));
        result.put("secondDeptTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("second_dept_tax_no")));

        result.put("portCode", DynamicObjectUtil.fieldToString(fileObject.get("port_code")));
        result.put("customsName", DynamicObjectUtil.fieldToString(fileObject.get("customs_name")));
        result.put("dataSource", DynamicObjectUtil.fieldToString(fileObject.get("data_source")));
        // The record's remark column is published under signRemark, not remark.
        result.put("signRemark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
    }
}
