/*
 * Holds invoices that fit no other type, along with sales-list pages, as a plain bean with a
 * getter and setter for each of five fields. Only invoiceCode and invoiceNo carry
 * RecognitionConvert keys, and no field is marked NullValidate.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 其他票（含未能归类的票据及销货清单页）
 */
public class OtherInvoice extends Invoice {

    /**
     * Neither code nor number is marked NullValidate here, so both may stay empty for a document
     * that fits no other type.
     */
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    /**
     * title has no mapping annotation, unlike FinancialInvoice, which maps title onto invoiceName.
     */
    private String title;//票据抬头
    /**
     * Kept as free text, so the page and total counts are never split out or parsed here.
     */
    private String pageNum;//清单页码，如“第1页 共2页”
    private String remark;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageNum() {
        return pageNum;
    }

    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
