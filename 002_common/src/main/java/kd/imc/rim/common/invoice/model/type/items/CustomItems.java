/*
 * Maps one line of a customs payment document. For every mapped field, CheckConvert and
 * RecognitionConvert list the same source keys, for example goodsName, hwmc or name for the goods
 * name. Quantity, taxable price and tax amount are BigDecimal, while the tax rate stays text.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海关缴款书明细字段对照
 */
public class CustomItems {

    @CheckConvert(keys = {"orderNumber", "xh"})
    @RecognitionConvert(keys = {"orderNumber", "xh"})
    private String orderNumber;//序号
    @CheckConvert(keys = {"taxNumberInformation", "shxx"})
    @RecognitionConvert(keys = {"taxNumberInformation", "shxx"})
    private String taxNumberInformation;//税号信息
    @CheckConvert(keys = {"goodsName", "hwmc", "name"})
    @RecognitionConvert(keys = {"goodsName", "hwmc", "name"})
    private String goodsName;//货物名称
    @CheckConvert(keys = {"num", "sl", "quantity"})
    @RecognitionConvert(keys = {"num", "sl", "quantity"})
    private BigDecimal num;//数量
    @CheckConvert(keys = {"unit", "dw"})
    @RecognitionConvert(keys = {"unit", "dw"})
    private String unit;//单位
    @CheckConvert(keys = {"unitPrice", "wsjg"})
    @RecognitionConvert(keys = {"unitPrice", "wsjg"})
    private BigDecimal unitPrice;//完税价格
    /**
     * Kept as a String, unlike the other numeric fields, so a rate is stored in whatever text form
     * its source gives.
     */
    @CheckConvert(keys = {"taxRate", "slv", "tax_rate"})
    @RecognitionConvert(keys = {"taxRate", "slv", "tax_rate"})
    private String taxRate;//税率
    @CheckConvert(keys = {"taxAmount", "skje", "tax"})
    @RecognitionConvert(keys = {"taxAmount", "skje", "tax"})
    private BigDecimal taxAmount;//税款金额
    /**
     * Has neither annotation, so no source key list maps into it.
     */
    private String dataSource;
}
