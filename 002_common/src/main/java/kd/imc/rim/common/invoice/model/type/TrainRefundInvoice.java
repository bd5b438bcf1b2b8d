/*
 * Holds the values of one train ticket refund document as a standalone mutable bean. It does not
 * extend Invoice, so it declares its own bookkeeping fields, such as serial numbers, invoice date
 * and type, organisation ids and image URLs, next to the recognised values. Only number and
 * totalAmount carry @NullValidate, and only four fields list @RecognitionConvert keys. Each field
 * has a getter and setter that store and return it without checks, so every value starts null and
 * null can be set back at any time.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 火车票退票单
 */
public class TrainRefundInvoice {
    /**
     * serialNo and awsSerialNo are separate Strings with no annotation, and nothing in this class
     * relates one to the other.
     */
    private String serialNo;
    private String awsSerialNo;
    private Date invoiceDate;
    /**
     * invoiceType, orgId and taxOrgId are Long wrappers that start null. Unboxing a null one to a
     * primitive long throws NullPointerException, so callers must test for null first.
     */
    private Long invoiceType;
    private String creator;
    private String auditor;
    @NullValidate
    @RecognitionConvert(keys = {"number", "ElectronicInvoiceRailwayETicketNumber"})
    private String number;
    @NullValidate
    @RecognitionConvert(keys = {"totalAmount", "total", "Fare"})
    private BigDecimal totalAmount;
    @RecognitionConvert(keys = {"voucherTitle", "title", "NameOfPurchaser"})
    private String voucherTitle;
    private Long orgId;
    private Long taxOrgId;
    private String resource;
    private String expenseStatus;
    private String originalState;
    private String accountDate;
    /**
     * rotationAngle is a BigDecimal with keys orientation and rotationAngle. Its getter and setter
     * are separated by the accountDate accessors but act on this same field.
     */
    @RecognitionConvert(keys = {"orientation", "rotationAngle"})
    private BigDecimal rotationAngle;

    /**
     * region, pixel and the three URL fields are plain Strings, and no format or URL check happens
     * when they are set.
     */
    private String region;
    private String pixel;
    private String localUrl;
    private String snapshotUrl;
    private String downloadUrl;

    /**
     * barcode and qrcode are fastjson JSONArrays that are stored and returned by reference, so
     * changes made through a getter's result change this document.
     */
    private JSONArray barcode;
    private JSONArray qrcode;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAwsSerialNo() {
        return awsSerialNo;
    }

    public void setAwsSerialNo(String awsSerialNo) {
        this.awsSerialNo = awsSerialNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getVoucherTitle() {
        return voucherTitle;
    }

    public void setVoucherTitle(String voucherTitle) {
        this.voucherTitle = voucherTitle;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public void setTaxOrgId(Long taxOrgId) {
        this.taxOrgId = taxOrgId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getExpenseStatus() {
        return expenseStatus;
    }

    public void setExpenseStatus(String expenseStatus) {
        this.expenseStatus = expenseStatus;
    }

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    /**
     * Returns the stored BigDecimal, which is null when no angle has been set.
     */
    public BigDecimal getRotationAngle() {
        return rotationAngle;
    }

    public String getAccountDate() {
        return accountDate;
    }

    public void setAccountDate(String accountDate) {
        this.accountDate = accountDate;
    }

    public void setRotationAngle(BigDecimal rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPixel() {
        return pixel;
    }

    public void setPixel(String pixel) {
        this.pixel = pixel;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public JSONArray getBarcode() {
        return barcode;
    }

    /**
     * Keeps the caller's array itself, and null is accepted.
     */
    public void setBarcode(JSONArray barcode) {
        this.barcode = barcode;
    }

    public JSONArray getQrcode() {
        return qrcode;
    }

    /**
     * Keeps the caller's array itself in the same way as setBarcode.
     */
    public void setQrcode(JSONArray qrcode) {
        this.qrcode = qrcode;
    }
}
