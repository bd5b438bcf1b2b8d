/*
 * Holds the fields read from a fiscal electronic receipt in a plain bean, with one getter and one
 * setter per field and no other logic. Five fields carry RecognitionConvert key lists that pair a
 * snake-case or alternate name with a field name. invoiceNo is the only field marked NullValidate.
 * The class adds these fields on top of the Invoice base shared by the other types in this
 * package, and values go in and out only through the accessors, in any order.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 财政电子票据
 */
public class FinancialInvoice extends Invoice {

    /**
     * The key list pairs title with invoiceName, so two different source names are tied to this
     * one field.
     */
    @RecognitionConvert(keys = {"title", "invoiceName"})
    private String invoiceName;//票据名称
    /**
     * No NullValidate here, so this field carries no null marker, unlike invoiceNo just below.
     */
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;
    /**
     * The only field in this class marked NullValidate, and the annotation has no exclude list,
     * unlike the one on GeneralInvoice.invoiceNo.
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    @RecognitionConvert(keys = {"check_code", "checkCode"})
    private String checkCode;
    /**
     * Held as a java.util.Date, not as the String used for GeneralInvoice.time, and it carries no
     * mapping annotation.
     */
    private Date invoiceTime;
    private String invoicingPartyCode;//开票单位代码
    private String invoicingPartyName;//开票单位名称
    /**
     * A free-form String; nothing in this class limits which values it may hold.
     */
    private String payerPartyType;
    private String payerPartyCode;//交款人代码
    private String payerPartyName;//交款人
    private String bizCode;//业务流水号
    /**
     * Also a free-form String with no annotation, so any payment-mode text is accepted as given.
     */
    private String payMode;
    /**
     * The keys are reviewer and checker, so a value under either name is tied to this field even
     * though the Java name is checker.
     */
    @RecognitionConvert(keys = {"reviewer", "checker"})
    private String checker;//复核人
    private String handlingPerson;//收款人
    /**
     * relatedInvoiceCode and relatedInvoiceNo are set separately, and nothing here keeps the two
     * consistent with each other.
     */
    private String relatedInvoiceCode;
    private String relatedInvoiceNo;
    private String remark;
    /**
     * A fastjson JSONArray of line items, kept as raw JSON rather than as typed objects.
     */
    private JSONArray items;

    public String getInvoiceName() {
        return invoiceName;
    }

    public void setInvoiceName(String invoiceName) {
        this.invoiceName = invoiceName;
    }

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

    public Date getInvoiceTime() {
        return invoiceTime;
    }

    public void setInvoiceTime(Date invoiceTime) {
        this.invoiceTime = invoiceTime;
    }

    public String getInvoicingPartyCode() {
        return invoicingPartyCode;
    }

    public void setInvoicingPartyCode(String invoicingPartyCode) {
        this.invoicingPartyCode = invoicingPartyCode;
    }

    public String getInvoicingPartyName() {
        return invoicingPartyName;
    }

    public void setInvoicingPartyName(String invoicingPartyName) {
        this.invoicingPartyName = invoicingPartyName;
    }

    public String getPayerPartyType() {
        return payerPartyType;
    }

    public void setPayerPartyType(String payerPartyType) {
        this.payerPartyType = payerPartyType;
    }

    public String getPayerPartyCode() {
        return payerPartyCode;
    }

    public void setPayerPartyCode(String payerPartyCode) {
        this.payerPartyCode = payerPartyCode;
    }

    public String getPayerPartyName() {
        return payerPartyName;
    }

    public void setPayerPartyName(String payerPartyName) {
        this.payerPartyName = payerPartyName;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getPayMode() {
        return payMode;
    }

    public void setPayMode(String payMode) {
        this.payMode = payMode;
    }

    public String getChecker() {
        return checker;
    }

    public void setChecker(String checker) {
        this.checker = checker;
    }

    public String getHandlingPerson() {
        return handlingPerson;
    }

    public void setHandlingPerson(String handlingPerson) {
        this.handlingPerson = handlingPerson;
    }

    public String getRelatedInvoiceCode() {
        return relatedInvoiceCode;
    }

    public void setRelatedInvoiceCode(String relatedInvoiceCode) {
        this.relatedInvoiceCode = relatedInvoiceCode;
    }

    public String getRelatedInvoiceNo() {
        return relatedInvoiceNo;
    }

    public void setRelatedInvoiceNo(String relatedInvoiceNo) {
        this.relatedInvoiceNo = relatedInvoiceNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this object's
     * items.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Stores the given reference without copying it, and null is accepted.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
