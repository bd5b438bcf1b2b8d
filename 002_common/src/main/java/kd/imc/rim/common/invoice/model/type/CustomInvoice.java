/*
 * CustomInvoice models the customs import VAT payment form as an Invoice subclass. It is a plain
 * bean of payer, customs-declaration, treasury and deduction-status fields. Most fields carry
 * identical @CheckConvert and @RecognitionConvert key lists, so the same key spellings, including
 * short alternative codes, serve both sources. Several status fields near the end carry only
 * @CheckConvert, and some carry no annotation at all. The class redeclares invoiceDate and
 * totalTaxAmount, which hides the base fields of those names and overrides their accessors, so
 * values set through this class are held only in its own fields.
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
 * 海关进口增值税专用缴款书
 */
public class CustomInvoice extends Invoice {

    @NullValidate
    @CheckConvert(keys = {"invoiceNo", "jkshm", "customDeclarationNo", "number"})
    @RecognitionConvert(keys = {"invoiceNo", "jkshm", "customDeclarationNo", "number"})
    private String invoiceNo;//缴款书号码
    @CheckConvert(keys = {"invoiceDate", "tfrq", "date"})
    @RecognitionConvert(keys = {"invoiceDate", "tfrq", "date"})
    private Date invoiceDate;//填发日期
    /**
     * company_name maps to payer one, while second_company_name maps to payer two. The two payers
     * are told apart only by their key.
     */
    @CheckConvert(keys = {"buyerName", "jkdwmc1", "deptName", "company_name"})
    @RecognitionConvert(keys = {"buyerName", "jkdwmc1", "deptName", "company_name"})
    private String buyerName;//缴款单位一名称
    @CheckConvert(keys = {"buyerTaxNo", "jkdwsh1", "deptTaxNo"})
    @RecognitionConvert(keys = {"buyerTaxNo", "jkdwsh1", "deptTaxNo"})
    private String buyerTaxNo;//缴款单位一税号
    /**
     * This field hides Invoice.totalTaxAmount. It adds skje to both key lists but leaves out the
     * short recognition key tax that the base field accepts.
     */
    @CheckConvert(keys = {"totalTaxAmount", "skje", "taxAmount"})
    @RecognitionConvert(keys = {"totalTaxAmount", "skje", "taxAmount"})
    private BigDecimal totalTaxAmount;//税款金额
    @CheckConvert(keys = {"secondDeptName", "jkdwmc2", "second_company_name"})
    @RecognitionConvert(keys = {"secondDeptName", "jkdwmc2", "second_company_name"})
    private String secondDeptName;//缴款单位二名称
    @CheckConvert(keys = {"secondDeptTaxNo", "jkdwsh2"})
    @RecognitionConvert(keys = {"secondDeptTaxNo", "jkdwsh2"})
    private String secondDeptTaxNo;
    /**
     * The payer account and bank have no mapping annotation, so no key list fills them here.
     */
    private String deptAccount;
    private String deptBank;
    /**
     * Because the field is named getOffice, its getter is getGetOffice. Bean tooling derives the
     * property name getOffice from that getter.
     */
    @CheckConvert(keys = {"getOffice", "srjg"})
    @RecognitionConvert(keys = {"getOffice", "srjg"})
    private String getOffice;//收入机关
    @CheckConvert(keys = {"applyDeptNo", "sqdwbm"})
    @RecognitionConvert(keys = {"applyDeptNo", "sqdwbm"})
    private String applyDeptNo;//申请单位编号
    @CheckConvert(keys = {"declareNo", "bgdbh"})
    @RecognitionConvert(keys = {"declareNo", "bgdbh"})
    private String declareNo;//报关单编号
    @CheckConvert(keys = {"modeTrade", "myfs"})
    @RecognitionConvert(keys = {"modeTrade", "myfs"})
    private String modeTrade;//贸易方式
    @CheckConvert(keys = {"budgetAccountCode", "yskmdm"})
    @RecognitionConvert(keys = {"budgetAccountCode", "yskmdm"})
    private String budgetAccountCode;//预算科目代码
    @CheckConvert(keys = {"codeCollectionTreasury", "skgkdm"})
    @RecognitionConvert(keys = {"codeCollectionTreasury", "skgkdm"})
    private String codeCollectionTreasury;//收款国库代码
    @CheckConvert(keys = {"contractNo", "hth"})
    @RecognitionConvert(keys = {"contractNo", "hth"})
    private String contractNo;//合同号
    @CheckConvert(keys = {"transToolNo", "ysgj"})
    @RecognitionConvert(keys = {"transToolNo", "ysgj"})
    private String transToolNo;//运输工具号
    /**
     * The payment deadline is kept as a String, while invoiceDate is a Date. The deadline stays in
     * whatever text form it arrives in.
     */
    @CheckConvert(keys = {"payLimitDate", "jkqx"})
    @RecognitionConvert(keys = {"payLimitDate", "jkqx"})
    private String payLimitDate;//缴款期限
    @CheckConvert(keys = {"deliveryNo", "tydh"})
    @RecognitionConvert(keys = {"deliveryNo", "tydh"})
    private String deliveryNo;//提运单号
    /**
     * dealGoodsNo, portCode and customsName carry no annotation.
     */
    private String dealGoodsNo;
    private String portCode;
    private String customsName;
    @CheckConvert(keys = {"dataSource", "sjly"})
    @RecognitionConvert(keys = {"dataSource", "sjly"})
    private String dataSource;//数据来源
    /**
     * Check data may supply this under invoiceState or invoiceStatus. It has no recognition keys.
     */
    @CheckConvert(keys = {"invoiceState", "invoiceStatus"})
    private String invoiceStatus;
    /**
     * checkStatus, items, deductionFlag, deductionPurpose and authenticateFlag carry no annotation
     * at all.
     */
    private String checkStatus;
    private JSONArray items;
    /**
     * From here to effectiveTaxAmount, each check list puts the short code first and the field
     * name second. That is the reverse of the order used in the lists above.
     */
    @CheckConvert(keys = {"ssq", "taxPeriod"})
    private String taxPeriod;//税款所属期
    private String deductionFlag;//抵扣标志
    private String deductionPurpose;//用途确认
    private String authenticateFlag;//认证状态
    /**
     * This is a Date, while taxPeriod is a String, so the period text is kept unparsed.
     */
    @CheckConvert(keys = {"rzrq", "authenticateTime"})
    private Date authenticateTime;
    @CheckConvert(keys = {"gxsj", "selectTime"})
    private Date selectTime;
    @CheckConvert(keys = {"glzt", "manageStatus"})
    private String manageStatus;
    /**
     * This is the only money field in the check-only group, and it is held as a BigDecimal.
     */
    @CheckConvert(keys = {"yxse", "effectiveTaxAmount"})
    private BigDecimal effectiveTaxAmount;//有效税额

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * This overrides Invoice.getInvoiceDate. Code that holds this object as an Invoice still reads
     * this class's field, not the hidden base one.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * This overrides the base setter, so the hidden Invoice.invoiceDate is never assigned through
     * this method.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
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

    /**
     * This overrides Invoice.getTotalTaxAmount. Calls made through an Invoice reference return
     * this class's tax amount.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    /**
     * This assigns only the subclass field. The base totalTaxAmount stays at whatever it was, null
     * by default.
     */
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getSecondDeptName() {
        return secondDeptName;
    }

    public void setSecondDeptName(String secondDeptName) {
        this.secondDeptName = secondDeptName;
    }

    public String getSecondDeptTaxNo() {
        return secondDeptTaxNo;
    }

    public void setSecondDeptTaxNo(String secondDeptTaxNo) {
        this.secondDeptTaxNo = secondDeptTaxNo;
    }

    public String getDeptAccount() {
        return deptAccount;
    }

    public void setDeptAccount(String deptAccount) {
        this.deptAccount = deptAccount;
    }

    public String getDeptBank() {
        return deptBank;
    }

    public void setDeptBank(String deptBank) {
        this.deptBank = deptBank;
    }

    /**
     * The doubled get prefix comes from the field name getOffice.
     */
    public String getGetOffice() {
        return getOffice;
    }

    public void setGetOffice(String getOffice) {
        this.getOffice = getOffice;
    }

    public String getApplyDeptNo() {
        return applyDeptNo;
    }

    public void setApplyDeptNo(String applyDeptNo) {
        this.applyDeptNo = applyDeptNo;
    }

    public String getDeclareNo() {
        return declareNo;
    }

    public void setDeclareNo(String declareNo) {
        this.declareNo = declareNo;
    }

    public String getModeTrade() {
        return modeTrade;
    }

    public void setModeTrade(String modeTrade) {
        this.modeTrade = modeTrade;
    }

    public String getBudgetAccountCode() {
        return budgetAccountCode;
    }

    public void setBudgetAccountCode(String budgetAccountCode) {
        this.budgetAccountCode = budgetAccountCode;
    }

    public String getCodeCollectionTreasury() {
        return codeCollectionTreasury;
    }

    public void setCodeCollectionTreasury(String codeCollectionTreasury) {
        this.codeCollectionTreasury = codeCollectionTreasury;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getTransToolNo() {
        return transToolNo;
    }

    public void setTransToolNo(String transToolNo) {
        this.transToolNo = transToolNo;
    }

    public String getPayLimitDate() {
        return payLimitDate;
    }

    public void setPayLimitDate(String payLimitDate) {
        this.payLimitDate = payLimitDate;
    }

    public String getDeliveryNo() {
        return deliveryNo;
    }

    public void setDeliveryNo(String deliveryNo) {
        this.deliveryNo = deliveryNo;
    }

    public String getDealGoodsNo() {
        return dealGoodsNo;
    }

    public void setDealGoodsNo(String dealGoodsNo) {
        this.dealGoodsNo = dealGoodsNo;
    }

    public String getPortCode() {
        return portCode;
    }

    public void setPortCode(String portCode) {
        this.portCode = portCode;
    }

    public String getCustomsName() {
        return customsName;
    }

    public void setCustomsName(String customsName) {
        this.customsName = customsName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * This returns the stored JSONArray itself, so changes to it change this form.
     */
    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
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
     * Like every setter here, this stores the argument as is, including null.
     */
    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }
}
