/*
 * Holds fixed-amount invoice fields as a plain bean with one getter and one setter per field.
 * invoiceCode and invoiceNo are both marked NullValidate with no exclude list, and the seller name
 * and tax id carry the same RecognitionConvert pairs used by the other types. place and remark are
 * plain text without annotations.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 定额发票
 */
public class QuotaInvoice extends Invoice {

    /**
     * Both code and number are marked NullValidate, the same pairing that MotorInvoice uses.
     */
    @NullValidate
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    /**
     * The seller and seller_tax_id keys match those on GeneralInvoice, MotorInvoice and
     * SpecialInvoice.
     */
    @RecognitionConvert(keys = {"seller", "salerName"})
    private String salerName;
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo"})
    private String salerTaxNo;
    /**
     * Held as plain text with no mapping, the same as GeneralInvoice.place.
     */
    private String place;//地点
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

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
