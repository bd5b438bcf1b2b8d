/*
 * Lists the recognition key names for a sales-list page; it does not extend Invoice and declares
 * only three private fields with no accessors.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 销货清单识别结果的字段映射
 */
public class SaleList {

    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    /**
     * The only key list here with three names, page, page_num and pageNum, all tied to this field.
     */
    @RecognitionConvert(keys = {"page", "page_num", "pageNum"})
    private String pageNum;//页码，如“第1页 共2页”
}
