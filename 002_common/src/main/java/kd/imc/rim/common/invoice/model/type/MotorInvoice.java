/*
 * Holds the fields of a motor-vehicle sales invoice in a plain bean, with one getter and one
 * setter per field and no other logic. Fields carry two kinds of key lists: RecognitionConvert
 * pairs snake-case source names such as car_code with field names, and CheckConvert pairs
 * alternate names such as ssq or rzrq with field names. invoiceCode, invoiceNo and invoiceAmount
 * are the three fields marked NullValidate, each without an exclude list. The later fields, from
 * taxPeriod to effectiveTaxAmount, carry CheckConvert or no annotation, and none of them carry
 * RecognitionConvert.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 机动车销售统一发票
 */
public class MotorInvoice extends Invoice {

    /**
     * Marked NullValidate with no exclude list, unlike SpecialInvoice.invoiceCode, which excludes
     * two ids.
     */
    @NullValidate
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    @RecognitionConvert(keys = {"check_code", "checkCode"})
    private String checkCode;
    /**
     * Carries all three annotations: NullValidate, a CheckConvert pair invoiceAmount and
     * invoiceMoney, and a RecognitionConvert pair pretax_amount and invoiceAmount, so one
     * BigDecimal is tied to three names in total.
     */
    @NullValidate
    @CheckConvert(keys = {"invoiceAmount", "invoiceMoney"})
    @RecognitionConvert(keys = {"pretax_amount", "invoiceAmount"})
    private BigDecimal invoiceAmount;//不含税金额
    /**
     * The key machine_id maps onto machineNo; SpecialInvoice uses the same pair.
     */
    @RecognitionConvert(keys = {"machine_id", "machineNo"})
    private String machineNo;
    @RecognitionConvert(keys = {"buyer", "buyerName"})
    private String buyerName;
    @RecognitionConvert(keys = {"buyer_tax_id", "buyerTaxNo"})
    private String buyerTaxNo;
    /**
     * The only RecognitionConvert here with three keys: buyer_id, buyerCardno and buyerIdNo all
     * point at this one field.
     */
    @RecognitionConvert(keys = {"buyer_id", "buyerCardno", "buyerIdNo"})
    private String buyerCardno;//购方身份证号/组织机构代码
    /**
     * Plain text with no annotation, so only the field name vehicleType applies to it.
     */
    private String vehicleType;//车辆类型
    @RecognitionConvert(keys = {"car_model", "brandModel"})
    private String brandModel;//厂牌型号
    private String producingArea;//产地
    /**
     * The CheckConvert and RecognitionConvert lists are identical here, certificateNum and
     * certificateNo, so both sides use the same pair of names.
     */
    @CheckConvert(keys = {"certificateNum", "certificateNo"})
    @RecognitionConvert(keys = {"certificateNum", "certificateNo"})
    private String certificateNum;//合格证号
    private String importCertificate;//进口证明书号
    /**
     * Like certificateNum, the same two names appear in both annotations.
     */
    @CheckConvert(keys = {"commodityInspectionNum", "commodityInspectionNo"})
    @RecognitionConvert(keys = {"commodityInspectionNum", "commodityInspectionNo"})
    private String commodityInspectionNum;//商检单号
    /**
     * Carries no annotation, unlike vehicleIdentificationCode below, which maps from car_code.
     */
    private String engineNum;//发动机号码
    @RecognitionConvert(keys = {"car_code", "vehicleIdentificationCode"})
    private String vehicleIdentificationCode;//车辆识别代号/车架号
    @RecognitionConvert(keys = {"seller", "salerName"})
    private String salerName;
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo"})
    private String salerTaxNo;
    private String salerPhone;
    private String salerAddress;
    /**
     * The two annotations differ: CheckConvert pairs salerBankAccount with salerAccount, while
     * RecognitionConvert pairs seller_bank_account with salerAccount.
     */
    @CheckConvert(keys = {"salerBankAccount", "salerAccount"})
    @RecognitionConvert(keys = {"seller_bank_account", "salerAccount"})
    private String salerAccount;
    /**
     * Has no annotation, so the bank name is held apart from salerAccount.
     */
    private String salerBankName;
    /**
     * A String rather than a number, so a rate such as 13% or 0.13 is kept exactly as given, and
     * no arithmetic is done with it here.
     */
    @RecognitionConvert(keys = {"tax_rate", "taxRate"})
    private String taxRate;
    private String taxAuthorityName;//主管税务机关
    private String taxAuthorityCode;
    private String overTaxCode;//完税凭证号码
    /**
     * totalTon and limitePeople are Strings, so tonnage or seat counts are held as text and never
     * parsed here.
     */
    private String totalTon;//吨位
    private String limitePeople;//限乘人数
    /**
     * The source name agent_mark maps onto proxyMark; proxySalerName and proxySalerTaxNo below
     * carry no keys.
     */
    @RecognitionConvert(keys = {"agent_mark", "proxyMark"})
    private String proxyMark;
    private String proxySalerName;
    private String proxySalerTaxNo;
    /**
     * Carries only a CheckConvert pair, invoiceState and invoiceStatus, and no RecognitionConvert.
     */
    @CheckConvert(keys = {"invoiceState", "invoiceStatus"})
    private String invoiceStatus;
    /**
     * originalInvoiceCode and originalInvoiceNo are set independently, and nothing here ties them
     * to type or to each other.
     */
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String remark;
    @RecognitionConvert(keys = {"issuer", "drawer"})
    private String drawer;
    private String type;//0正票 1负票
    /**
     * A free-form String with no annotation and no fixed set of values in this class.
     */
    private String checkStatus;
    /**
     * CheckConvert pairs ssq with taxPeriod; the period is kept as text, not as a Date.
     */
    @CheckConvert(keys = {"ssq", "taxPeriod"})
    private String taxPeriod;//税款所属期
    /**
     * deductionFlag, deductionPurpose and authenticateFlag have no annotation and hold free-form
     * Strings.
     */
    private String deductionFlag;//抵扣标志
    private String deductionPurpose;//用途确认
    private String authenticateFlag;//认证状态
    /**
     * Holds a Date tied by CheckConvert to rzrq; selectTime below follows the same pattern with
     * gxsj.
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
     * A BigDecimal tied by CheckConvert to yxse; it is held apart from invoiceAmount, and nothing
     * here derives one from the other.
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

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * Returns the stored BigDecimal as is, or null when nothing was set, even though the field is
     * marked NullValidate.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getMachineNo() {
        return machineNo;
    }

    public void setMachineNo(String machineNo) {
        this.machineNo = machineNo;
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

    public String getBuyerCardno() {
        return buyerCardno;
    }

    public void setBuyerCardno(String buyerCardno) {
        this.buyerCardno = buyerCardno;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getProducingArea() {
        return producingArea;
    }

    public void setProducingArea(String producingArea) {
        this.producingArea = producingArea;
    }

    public String getCertificateNum() {
        return certificateNum;
    }

    public void setCertificateNum(String certificateNum) {
        this.certificateNum = certificateNum;
    }

    public String getImportCertificate() {
        return importCertificate;
    }

    public void setImportCertificate(String importCertificate) {
        this.importCertificate = importCertificate;
    }

    public String getCommodityInspectionNum() {
        return commodityInspectionNum;
    }

    public void setCommodityInspectionNum(String commodityInspectionNum) {
        this.commodityInspectionNum = commodityInspectionNum;
    }

    public String getEngineNum() {
        return engineNum;
    }

    public void setEngineNum(String engineNum) {
        this.engineNum = engineNum;
    }

    public String getVehicleIdentificationCode() {
        return vehicleIdentificationCode;
    }

    public void setVehicleIdentificationCode(String vehicleIdentificationCode) {
        this.vehicleIdentificationCode = vehicleIdentificationCode;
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

    public String getSalerPhone() {
        return salerPhone;
    }

    public void setSalerPhone(String salerPhone) {
        this.salerPhone = salerPhone;
    }

    public String getSalerAddress() {
        return salerAddress;
    }

    public void setSalerAddress(String salerAddress) {
        this.salerAddress = salerAddress;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public String getSalerBankName() {
        return salerBankName;
    }

    public void setSalerBankName(String salerBankName) {
        this.salerBankName = salerBankName;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxAuthorityName() {
        return taxAuthorityName;
    }

    public void setTaxAuthorityName(String taxAuthorityName) {
        this.taxAuthorityName = taxAuthorityName;
    }

    public String getTaxAuthorityCode() {
        return taxAuthorityCode;
    }

    public void setTaxAuthorityCode(String taxAuthorityCode) {
        this.taxAuthorityCode = taxAuthorityCode;
    }

    public String getOverTaxCode() {
        return overTaxCode;
    }

    public void setOverTaxCode(String overTaxCode) {
        this.overTaxCode = overTaxCode;
    }

    public String getTotalTon() {
        return totalTon;
    }

    public void setTotalTon(String totalTon) {
        this.totalTon = totalTon;
    }

    public String getLimitePeople() {
        return limitePeople;
    }

    public void setLimitePeople(String limitePeople) {
        this.limitePeople = limitePeople;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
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
     * Returns the stored Date reference itself, so a caller that changes it also changes this
     * object.
     */
    public Date getAuthenticateTime() {
        return authenticateTime;
    }

    /**
     * Stores the given Date reference without copying it; null is accepted.
     */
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
     * Returns the stored value as is; no rounding or scale is applied here.
     */
    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }
}
