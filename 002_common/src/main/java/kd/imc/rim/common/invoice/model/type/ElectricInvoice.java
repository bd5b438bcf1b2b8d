/*
 * ElectricInvoice models the fully digital e-invoice, both ordinary and special, as an Invoice
 * subclass. It holds buyer, seller, agent, original-invoice reference and deduction-status fields
 * behind plain accessors. Each recognition key list is a source key followed by the field's own
 * name. The check key lists near the end put a short code first, and invoiceNo is the one field
 * marked @NullValidate here. Unlike CustomInvoice, this class does not redeclare invoiceDate or
 * totalTaxAmount, so those values live in the base Invoice fields.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 全电发票（数电普票、数电专票）
 */
public class ElectricInvoice extends Invoice {

    /**
     * The field is required, with no exclude list. Recognition maps the generic key number to it.
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    /**
     * Check data and recognition use different keys here: invoiceMoney for check and pretax_amount
     * for recognition. Both lists also accept invoiceAmount.
     */
    @CheckConvert(keys = {"invoiceAmount", "invoiceMoney"})
    @RecognitionConvert(keys = {"pretax_amount", "invoiceAmount"})
    private BigDecimal invoiceAmount;//不含税金额
    @RecognitionConvert(keys = {"buyer", "buyerName"})
    private String buyerName;
    @RecognitionConvert(keys = {"buyer_tax_id", "buyerTaxNo"})
    private String buyerTaxNo;
    /**
     * The field names spell seller as saler. Besides seller, the key that maps here is salerName,
     * not sellerName.
     */
    @RecognitionConvert(keys = {"seller", "salerName"})
    private String salerName;
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo"})
    private String salerTaxNo;
    /**
     * Only the agent mark is mapped. proxySalerName and proxySalerTaxNo below have no annotation.
     */
    @RecognitionConvert(keys = {"agent_mark", "proxyMark"})
    private String proxyMark;
    private String proxySalerName;
    private String proxySalerTaxNo;
    /**
     * Check data may supply this under invoiceState or invoiceStatus. There is no recognition
     * mapping.
     */
    @CheckConvert(keys = {"invoiceState", "invoiceStatus"})
    private String invoiceStatus;
    /**
     * The original code and number carry no annotation.
     */
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String remark;
    /**
     * The key issuer maps here, as does the field's own name drawer.
     */
    @RecognitionConvert(keys = {"issuer", "drawer"})
    private String drawer;
    private String reviewer;
    private String type;//0正票 1负票
    /**
     * Unlike the deduction times below, invalidDate has no check key.
     */
    private Date invalidDate;
    private String checkStatus;
    private String mainGoodsName;
    /**
     * The items are held as a raw JSONArray and handed out without copying.
     */
    private JSONArray items;
    private String salelistComplete;
    private String salelistSum;
    /**
     * Because isSaleListInvoice is a String, its getter is getIsSaleListInvoice. Bean tools see
     * the property as isSaleListInvoice, not saleListInvoice.
     */
    private String isSaleListInvoice;
    /**
     * The check-only fields from here on list the short code first and the field name second, the
     * same as in CustomInvoice.
     */
    @CheckConvert(keys = {"ssq", "taxPeriod"})
    private String taxPeriod;//税款所属期
    private String deductionFlag;//抵扣标志
    private String deductionPurpose;//用途确认
    private String authenticateFlag;//认证状态
    /**
     * The two timestamps are Dates, while taxPeriod stays a String.
     */
    @CheckConvert(keys = {"rzrq", "authenticateTime"})
    private Date authenticateTime;
    @CheckConvert(keys = {"gxsj", "selectTime"})
    private Date selectTime;
    @CheckConvert(keys = {"glzt", "manageStatus"})
    private String manageStatus;
    /**
     * This is a BigDecimal, so no text parsing is needed when it is read back.
     */
    @CheckConvert(keys = {"yxse", "effectiveTaxAmount"})
    private BigDecimal effectiveTaxAmount;//有效税额

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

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

    public String getProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getProxySalerName() {
        return proxySalerName;
    }

    public void setProxySalerName(String proxySalerName) {
        this.proxySalerName = proxySalerName;
    }

    public String getProxySalerTaxNo() {
        return proxySalerTaxNo;
    }

    public void setProxySalerTaxNo(String proxySalerTaxNo) {
        this.proxySalerTaxNo = proxySalerTaxNo;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    /**
     * The name type gives the plain accessors getType and setType.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getMainGoodsName() {
        return mainGoodsName;
    }

    public void setMainGoodsName(String mainGoodsName) {
        this.mainGoodsName = mainGoodsName;
    }

    /**
     * This returns the stored array itself, so a caller that edits it changes this invoice.
     */
    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public String getSalelistComplete() {
        return salelistComplete;
    }

    public void setSalelistComplete(String salelistComplete) {
        this.salelistComplete = salelistComplete;
    }

    public String getSalelistSum() {
        return salelistSum;
    }

    public void setSalelistSum(String salelistSum) {
        this.salelistSum = salelistSum;
    }

    public String getIsSaleListInvoice() {
        return isSaleListInvoice;
    }

    public void setIsSaleListInvoice(String isSaleListInvoice) {
        this.isSaleListInvoice = isSaleListInvoice;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public String getDeductionPurpose() {
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    public String getAuthenticateFlag() {
        return authenticateFlag;
    }

    public void setAuthenticateFlag(String authenticateFlag) {
        this.authenticateFlag = authenticateFlag;
    }

    public Date getAuthenticateTime() {
        return authenticateTime;
    }

    public void setAuthenticateTime(Date authenticateTime) {
        this.authenticateTime = authenticateTime;
    }

    public Date getSelectTime() {
        return selectTime;
    }

    public void setSelectTime(Date selectTime) {
        this.selectTime = selectTime;
    }

    public String getManageStatus() {
        return manageStatus;
    }

    public void setManageStatus(String manageStatus) {
        this.manageStatus = manageStatus;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    /**
     * This stores the argument as is, including null. No scale or rounding is applied to the
     * BigDecimal.
     */
    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }
}
