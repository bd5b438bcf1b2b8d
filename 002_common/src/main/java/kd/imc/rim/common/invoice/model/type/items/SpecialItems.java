package kd.imc.rim.common.invoice.model.type.items;

/**
 * 增值税专用发票明细字段对照：与普通发票相同（ConvertFieldUtil 读本类与直接父类的字段）
 */
public class SpecialItems extends OrdinaryItems {
}
