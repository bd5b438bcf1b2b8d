/*
 * Holds the fields of a VAT special invoice in a plain bean, with one getter and one setter per
 * field and no other logic. RecognitionConvert pairs source names such as buyer_addr_tel with
 * field names, and CheckConvert pairs alternate names such as ssq, rzrq or glzt with field names.
 * invoiceCode, invoiceNo and invoiceAmount are marked NullValidate, and only invoiceCode's mark
 * carries an exclude list, with two id strings. Line items are kept as a raw fastjson array, and
 * the sales-list flags are free-form Strings.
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
 * 增值税专用发票（电子、纸质）
 */
public class SpecialInvoice extends Invoice {

    /**
     * The only NullValidate here with an exclude list; it holds two id strings, while invoiceNo
     * and invoiceAmount below have none.
     */
    @NullValidate(exclude = {"1376129501813207040", "1376129725579325440"})//全电发票无代码、校验码
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    /**
     * Here the camel-case key comes first and the snake-case one second, the reverse of most pairs
     * in this package; codeConfirm below does the same.
     */
    @RecognitionConvert(keys = {"numberConfirm", "number_confirm"})
    private String numberConfirm;
    @RecognitionConvert(keys = {"codeConfirm", "code_confirm"})
    private String codeConfirm;
    @RecognitionConvert(keys = {"check_code", "checkCode"})
    private String checkCode;
    /**
     * Carries three annotations, like MotorInvoice.invoiceAmount, tying one BigDecimal to
     * invoiceMoney, pretax_amount and invoiceAmount.
     */
    @NullValidate
    @CheckConvert(keys = {"invoiceAmount", "invoiceMoney"})
    @RecognitionConvert(keys = {"pretax_amount", "invoiceAmount"})
    private BigDecimal invoiceAmount;//不含税金额
    @RecognitionConvert(keys = {"buyer", "buyerName"})
    private String buyerName;
    @RecognitionConvert(keys = {"buyer_tax_id", "buyerTaxNo"})
    private String buyerTaxNo;
    /**
     * buyer_addr_tel maps onto one combined address-and-phone String, so the two are not split
     * here.
     */
    @RecognitionConvert(keys = {"buyer_addr_tel", "buyerAddressPhone"})
    private String buyerAddressPhone;
    /**
     * CheckConvert lists three names, buyerBankAccount, buyerAccount and buyerBanknameAccount,
     * while RecognitionConvert lists only buyer_bank_account and buyerAccount.
     */
    @CheckConvert(keys = {"buyerBankAccount", "buyerAccount", "buyerBanknameAccount"})
    @RecognitionConvert(keys = {"buyer_bank_account", "buyerAccount"})
    private String buyerAccount;
    @RecognitionConvert(keys = {"seller", "salerName"})
    private String salerName;
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo"})
    private String salerTaxNo;
    @RecognitionConvert(keys = {"seller_addr_tel", "salerAddressPhone"})
    private String salerAddressPhone;
    /**
     * Mirrors buyerAccount: three CheckConvert names against two RecognitionConvert names.
     */
    @CheckConvert(keys = {"salerBankAccount", "salerAccount", "salerBanknameAccount"})
    @RecognitionConvert(keys = {"seller_bank_account", "salerAccount"})
    private String salerAccount;
    @RecognitionConvert(keys = {"machine_id", "machineNo"})
    private String machineNo;//机器编号
    @RecognitionConvert(keys = {"agent_mark", "proxyMark"})
    private String proxyMark;//代开标志
    /**
     * proxySalerName, proxySalerTaxNo and cancellationMark carry no mapping annotations.
     */
    private String proxySalerName;
    private String proxySalerTaxNo;
    private String cancellationMark;
    /**
     * Carries only a CheckConvert pair, invoiceState and invoiceStatus, the same as
     * MotorInvoice.invoiceStatus.
     */
    @CheckConvert(keys = {"invoiceState", "invoiceStatus"})
    private String invoiceStatus;
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String remark;
    @RecognitionConvert(keys = {"issuer", "drawer"})
    private String drawer;//开票人
    /**
     * reviewer and payee have no mapping keys, unlike drawer, which maps from issuer.
     */
    private String reviewer;//复核
    private String payee;//收款人
    private String type;//0正票 1负票
    /**
     * A Date stored as given; it is not derived from invoiceStatus or cancellationMark.
     */
    private Date invalidDate;
    private String checkStatus;
    private String mainGoodsName;
    /**
     * A fastjson JSONArray of line items kept as raw JSON; mainGoodsName is a separate String and
     * is not computed from it here.
     */
    private JSONArray items;
    /**
     * salelistComplete, salelistSum and isSaleListInvoice are free-form Strings, so a count such
     * as 3 in salelistSum is held as text and never checked against items.
     */
    private String salelistComplete;//销货清单是否完整
    private String salelistSum;
    private String isSaleListInvoice;//是否销货清单
    /**
     * CheckConvert pairs ssq with taxPeriod; the period stays a String.
     */
    @CheckConvert(keys = {"ssq", "taxPeriod"})
    private String taxPeriod;//税款所属期
    private String deductionFlag;//抵扣标志
    private String deductionPurpose;//用途确认
    private String authenticateFlag;//认证状态
    /**
     * A Date tied to rzrq by CheckConvert; selectTime below is tied to gxsj the same way.
     */
    @CheckConvert(keys = {"rzrq", "authenticateTime"})
    private Date authenticateTime;
    @CheckConvert(keys = {"gxsj", "selectTime"})
    private Date selectTime;
    /**
     * CheckConvert pairs glzt with manageStatus.
     */
    @CheckConvert(keys = {"glzt", "manageStatus"})
    private String manageStatus;
    /**
     * A BigDecimal tied to yxse; nothing here derives it from invoiceAmount or checks it against
     * that amount.
     */
    @CheckConvert(keys = {"yxse", "effectiveTaxAmount"})
    private BigDecimal effectiveTaxAmount;//有效税额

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

    public String getNumberConfirm() {
        return numberConfirm;
    }

    public void setNumberConfirm(String numberConfirm) {
        this.numberConfirm = numberConfirm;
    }

    public String getCodeConfirm() {
        return codeConfirm;
    }

    public void setCodeConfirm(String codeConfirm) {
        this.codeConfirm = codeConfirm;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * Returns the stored BigDecimal as is, or null when nothing was set, despite the NullValidate
     * mark.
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

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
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

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public String getMachineNo() {
        return machineNo;
    }

    public void setMachineNo(String machineNo) {
        this.machineNo = machineNo;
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

    public String getCancellationMark() {
        return cancellationMark;
    }

    public void setCancellationMark(String cancellationMark) {
        this.cancellationMark = cancellationMark;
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

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored Date reference itself, so changing it changes this object.
     */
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
     * Returns the stored array itself, so a caller that changes it also changes this object's
     * items.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Stores the given reference without copying it; null is accepted.
     */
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

    /**
     * Returns the stored Date reference; null when nothing was set.
     */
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

    /**
     * Returns the stored value as is, with no rounding or scale applied.
     */
    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }
}
