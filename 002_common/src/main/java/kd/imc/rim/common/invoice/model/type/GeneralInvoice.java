/*
 * Holds the fields read from general machine-printed invoices and toll receipts in a plain bean,
 * with one getter and one setter per field. RecognitionConvert on nine fields pairs a source name
 * such as pretax_amount or issuer with the field name. invoiceNo alone is marked NullValidate, and
 * that mark carries an exclude list with one id string. place, entrance, exit and time have no
 * annotations and hold plain text.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 通用机打发票（纸质、电子）、过路桥费发票
 */
public class GeneralInvoice extends Invoice {

    /**
     * Has no NullValidate, so among the code and number fields only invoiceNo is marked.
     */
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;
    /**
     * The exclude list holds a single id string, so this NullValidate is the only one in the class
     * with an exception attached.
     */
    @NullValidate(exclude = {"961642798694589440"})//过路桥费发票按代码或出口校验
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    @RecognitionConvert(keys = {"check_code", "checkCode"})
    private String checkCode;
    /**
     * A BigDecimal filled from the pretax_amount key; unlike MotorInvoice and SpecialInvoice,
     * there is no CheckConvert mapping to invoiceMoney here.
     */
    @RecognitionConvert(keys = {"pretax_amount", "invoiceAmount"})
    private BigDecimal invoiceAmount;
    @RecognitionConvert(keys = {"buyer", "buyerName"})
    private String buyerName;
    @RecognitionConvert(keys = {"buyer_tax_id", "buyerTaxNo"})
    private String buyerTaxNo;
    @RecognitionConvert(keys = {"seller", "salerName"})
    private String salerName;
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo"})
    private String salerTaxNo;
    /**
     * The source name issuer maps onto drawer, the same pairing that MotorInvoice and
     * SpecialInvoice use.
     */
    @RecognitionConvert(keys = {"issuer", "drawer"})
    private String drawer;
    /**
     * payee and reviewer carry no mapping keys, unlike drawer above.
     */
    private String payee;
    private String reviewer;
    private String remark;
    private String place;//地点
    private String entrance;//入口
    private String exit;//出口
    /**
     * A String, not a Date, so a value such as 08:30 is stored exactly as given and is never
     * parsed here.
     */
    private String time;//时间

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

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * Returns the stored BigDecimal as is, so a caller sees null when no amount was set.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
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

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getExit() {
        return exit;
    }

    public void setExit(String exit) {
        this.exit = exit;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
