/*
 * Maps one line of a fiscal electronic bill. Each mapped field lists its own name and one other
 * source key in RecognitionConvert, such as itemAmount and amount. Quantity and amount are
 * BigDecimal.
 */
package kd.imc.rim.common.invoice.model.type.items;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 财政电子票据明细字段对照
 */
public class FinancialItems {

    @RecognitionConvert(keys = {"itemCode", "project_code"})
    private String itemCode;//项目编码
    @RecognitionConvert(keys = {"itemName", "project_name"})
    private String itemName;//项目名称
    @RecognitionConvert(keys = {"itemQuantity", "quantity"})
    private BigDecimal itemQuantity;//数量
    @RecognitionConvert(keys = {"itemUnit", "uom"})
    private String itemUnit;//单位
    @RecognitionConvert(keys = {"itemStd", "standard_of_charge"})
    private String itemStd;//标准
    @RecognitionConvert(keys = {"itemAmount", "amount"})
    private BigDecimal itemAmount;//金额
    @RecognitionConvert(keys = {"itemRemark", "comment"})
    private String itemRemark;//备注
    /**
     * Has no RecognitionConvert keys and holds auxiliary lines as a raw JSONArray rather than as
     * typed objects.
     */
    private JSONArray auxiliaryItems;//辅助明细，字段见 FinancialAuxItems
}
