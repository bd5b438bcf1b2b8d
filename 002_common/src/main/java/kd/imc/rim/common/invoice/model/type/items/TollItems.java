package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 通行费电子发票明细字段对照
 */
public class TollItems {

    @RecognitionConvert(keys = {"name", "goodsName"})
    private String goodsName;//货物或应税劳务名称
    @RecognitionConvert(keys = {"specification", "specModel"})
    private String specModel;//规格型号
    private String unit;
    @RecognitionConvert(keys = {"quantity", "num"})
    private BigDecimal num;//数量
    @RecognitionConvert(keys = {"price", "unitPrice"})
    private BigDecimal unitPrice;//单价
    @RecognitionConvert(keys = {"total", "detailAmount"})
    private BigDecimal detailAmount;//金额
    @RecognitionConvert(keys = {"tax_rate", "taxRate"})
    private String taxRate;//税率
    @RecognitionConvert(keys = {"tax", "taxAmount"})
    private BigDecimal taxAmount;//税额
    private String goodsCode;//税收分类编码
    private String zeroTaxRateFlag;
    private String discountType;//0标准行 1被折扣行 2折扣行
    private String preferentialPolicy;
    private String vatException;
    private String versionNo;
    private String vehPlate;//车牌号
    private Date startDate;//通行日期起
    private Date endDate;//通行日期止
}
