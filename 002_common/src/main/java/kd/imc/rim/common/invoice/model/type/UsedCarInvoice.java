/*
 * Holds the data of a used-car invoice as a plain mutable bean on top of the shared Invoice base
 * type: buyer, seller, vehicle, dealer or auction unit, market, status and bookkeeping values.
 * Every field is private and is reached through its own getter and setter pair. No method checks,
 * trims or derives a value, so the object holds exactly what callers put in. Many fields also
 * carry annotations whose key lists give other names under which the same value can appear. The
 * bean keeps no state beyond its fields and needs no particular order of calls.
 */
package kd.imc.rim.common.invoice.model.type;

import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * The invoice code and number are the only fields marked NullValidate. Other fields use
 * CheckConvert, RecognitionConvert, both, or neither. Each key list includes the field's own name,
 * for example buyerAddress lists buyerUnitOrIndividualAddress and buyerAddress for checking, and
 * buyer_address and buyerAddress for recognition. Some lists overlap. buyerIdNo and buyerTaxNo
 * both start with buyerUnitCodeOrIdNo and buyer_id. salerIdNo and salerTaxNo carry identical
 * lists, so one source key lines up with two fields. Phone, auction-unit and vehicle-office fields
 * have check keys only. Vehicle identification, brand model and machine number have recognition
 * keys only.
 */
public class UsedCarInvoice extends Invoice {

     /**
      * Unlike the invoice code and number that follow, this field has no annotations, so no key
      * list names it and no null check is declared for it.
      */
     private String checkStatus;
     //	发票代码
     @NullValidate
     @RecognitionConvert(keys = {"code", "invoiceCode"})
     private String invoiceCode;
     //	发票号
     @NullValidate
     @RecognitionConvert(keys = {"number", "invoiceNo"})
     private String invoiceNo;
     //	买方电话
     @CheckConvert(keys = {"buyerPhone", "buyerPhoneNumber"})
     private String buyerPhoneNumber;
     //    买方名称
     @CheckConvert(keys = {"buyerUnitOrIndividual", "buyerName"})
     @RecognitionConvert(keys = {"buyer", "buyerName"})
     private String buyerName;
     //	买方证件号码
     @CheckConvert(keys = {"buyerUnitCodeOrIdNo", "buyerIdNo"})
     @RecognitionConvert(keys = {"buyer_id", "buyerIdNo"})
     private String buyerIdNo;
     //	买方纳税人识别号
     @CheckConvert(keys = {"buyerUnitCodeOrIdNo", "buyerIdNo", "buyerTaxNo"})
     @RecognitionConvert(keys = {"buyer_id", "buyerIdNo", "buyerTaxNo"})
     private String buyerTaxNo;
     //	买方地址
     @CheckConvert(keys = {"buyerUnitOrIndividualAddress", "buyerAddress"})
     @RecognitionConvert(keys = {"buyer_address", "buyerAddress"})
     private String buyerAddress;
     //	卖方名称
     @CheckConvert(keys = {"sellerUnitOrIndividual", "salerName"})
     @RecognitionConvert(keys = {"seller", "salerName"})
     private String salerName;
     //	卖方电话
     @CheckConvert(keys = {"sellerPhone", "salerPhoneNumber"})
     private String salerPhoneNumber;
     //	卖方证件号码
     @CheckConvert(keys = {"sellerUnitCodeOrIdNo", "salerIdNo", "salerIdNO", "salerTaxNo"})
     @RecognitionConvert(keys = {"seller_id", "salerIdNo", "salerIdNO", "salerTaxNo"})
     private String salerIdNo;
     //	卖方纳税人识别号，取值和证件号码字段一致
     @CheckConvert(keys = {"sellerUnitCodeOrIdNo", "salerIdNo", "salerIdNO", "salerTaxNo"})
     @RecognitionConvert(keys = {"seller_id", "salerIdNo", "salerIdNO", "salerTaxNo"})
     private String salerTaxNo;
     //	卖方地址
     @CheckConvert(keys = {"sellerUnitOrIndividualAddress", "salerAddress"})
     @RecognitionConvert(keys = {"seller_address", "salerAddress"})
     private String salerAddress;
     //	车牌号
     @CheckConvert(keys = {"licensePlate", "licensePlateNumber"})
     @RecognitionConvert(keys = {"license_plate", "licensePlateNumber"})
     private String licensePlateNumber;
     //	登记证号
     @CheckConvert(keys = {"registrationNo", "registrationNumber"})
     @RecognitionConvert(keys = {"registration_number", "registrationNumber"})
     private String registrationNumber;
     //	车辆类型
     private String vehicleType;
     //	车辆识别代码/车架号
     @RecognitionConvert(keys = {"car_code", "vehicleIdentificationNo"})
     private String vehicleIdentificationNo;
     //	厂牌型号
     @RecognitionConvert(keys = {"car_model", "bandModel"})
     private String bandModel;
     //	转入地车辆管理所名称
     @CheckConvert(keys = {"transferredVehicleOffice", "vehicleManagementName"})
     private String vehicleManagementName;


     //	经营、拍卖单位
     @CheckConvert(keys = {"businessUnit", "auctionName"})
     private String auctionName;
     //	经营、拍卖单位电话
     @CheckConvert(keys = {"businessUnitPhone", "auctionPhoneNumber"})
     private String auctionPhoneNumber;
     //	经营、拍卖单位地址
     @CheckConvert(keys = {"businessUnitAddress", "auctionAddress"})
     private String auctionAddress;
     //	经营、拍卖单位纳税人识别号
     @CheckConvert(keys = {"businessUnitTaxNo", "auctionTaxpayerId"})
     private String auctionTaxpayerId;
     //	经营、拍卖单位银行账号
     @CheckConvert(keys = {"businessUnitBankAndAccount", "auctionBankAccout"})
     private String auctionBankAccout;


     //	柠檬市场名称
     @CheckConvert(keys = {"lemonMarket", "marketName"})
     @RecognitionConvert(keys = {"company_name", "marketName"})
     private String marketName;
     //	柠檬市场电话
     @CheckConvert(keys = {"lemonMarketPhone", "marketPhoneNumber"})
     @RecognitionConvert(keys = {"company_phone", "marketPhoneNumber"})
     private String marketPhoneNumber;
     //	柠檬市场地址
     @CheckConvert(keys = {"lemonMarketAddress", "marketAddress"})
     @RecognitionConvert(keys = {"company_address", "marketAddress"})
     private String marketAddress;
     //	柠檬市场纳税人识别号
     @CheckConvert(keys = {"lemonMarketTaxNo", "marketTaxpayerId"})
     @RecognitionConvert(keys = {"company_tax_id", "marketTaxpayerId"})
     private String marketTaxpayerId;
     //	柠檬市场银行账号
     @CheckConvert(keys = {"lemonMarketBankAndAccount", "marketBankAccout"})
     @RecognitionConvert(keys = {"company_bank_account", "marketBankAccout"})
     private String marketBankAccout;

     /**
      * From remark through drawer no field carries annotations, and in this block only machineNo
      * below has recognition keys.
      */
     private String remark;
     //    是否作废
     private String cancellationMark;

     //    发票状态
     private String invoiceStatus;

     //开票机关
     private String issuingOffice;
     //开票人
     private String drawer;
     //	机器编号 机打号码
     @RecognitionConvert(keys = {"machine_id", "machineNo"})
     private String machineNo;

     //业务字段
     private Date taxPeriod;
     /**
      * The flags and statuses in this block are free-form strings. The class defines no allowed
      * values, and any of them may stay null.
      */
     private String deductionFlag;
     private String deductionPurpose;
     private String authenticateFlag;
     /**
      * authenticateTime and selectTime are stored as Date references, so the getters hand back the
      * same object the setter received.
      */
     private Date authenticateTime;
     private Date selectTime;
     /**
      * Unlike taxPeriod and the time fields, this one is a String, so no date parsing or
      * formatting happens here and its format is whatever the caller stored.
      */
     private String accountDate;//入账期间
     private String manageStatus;// 转让状态

     /**
      * Each accessor below reads or overwrites exactly one field. Setters accept null and any text
      * without checking it, and nothing else changes when they run.
      */
     public String getCheckStatus() {
          return checkStatus;
     }

     public void setCheckStatus(String checkStatus) {
          this.checkStatus = checkStatus;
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

     public String getBuyerPhoneNumber() {
          return buyerPhoneNumber;
     }

     public void setBuyerPhoneNumber(String buyerPhoneNumber) {
          this.buyerPhoneNumber = buyerPhoneNumber;
     }

     public String getBuyerName() {
          return buyerName;
     }

     public void setBuyerName(String buyerName) {
          this.buyerName = buyerName;
     }

     /**
      * buyerTaxNo is independent of buyerIdNo. Setting one leaves the other untouched, even though
      * their annotation key lists share entries.
      */
     public String getBuyerTaxNo() {
          return buyerTaxNo;
     }

     public void setBuyerTaxNo(String buyerTaxNo) {
          this.buyerTaxNo = buyerTaxNo;
     }

     /**
      * salerTaxNo and salerIdNo are separate fields despite identical key lists. Updating one here
      * does not copy the value into the other, so a caller wanting them equal must set both.
      */
     public String getSalerTaxNo() {
          return salerTaxNo;
     }

     public void setSalerTaxNo(String salerTaxNo) {
          this.salerTaxNo = salerTaxNo;
     }

     public String getBuyerIdNo() {
          return buyerIdNo;
     }

     public void setBuyerIdNo(String buyerIdNo) {
          this.buyerIdNo = buyerIdNo;
     }

     public String getBuyerAddress() {
          return buyerAddress;
     }

     public void setBuyerAddress(String buyerAddress) {
          this.buyerAddress = buyerAddress;
     }

     public String getSalerName() {
          return salerName;
     }

     public void setSalerName(String salerName) {
          this.salerName = salerName;
     }

     public String getSalerPhoneNumber() {
          return salerPhoneNumber;
     }

     public void setSalerPhoneNumber(String salerPhoneNumber) {
          this.salerPhoneNumber = salerPhoneNumber;
     }

     /**
      * Returns only salerIdNo. Its key list also contains the spelling salerIdNO and the name
      * salerTaxNo, which matters to anything matching keys but not to this getter.
      */
     public String getSalerIdNo() {
          return salerIdNo;
     }

     public void setSalerIdNo(String salerIdNo) {
          this.salerIdNo = salerIdNo;
     }

     public String getSalerAddress() {
          return salerAddress;
     }

     public void setSalerAddress(String salerAddress) {
          this.salerAddress = salerAddress;
     }

     public String getLicensePlateNumber() {
          return licensePlateNumber;
     }

     public void setLicensePlateNumber(String licensePlateNumber) {
          this.licensePlateNumber = licensePlateNumber;
     }

     public String getRegistrationNumber() {
          return registrationNumber;
     }

     public void setRegistrationNumber(String registrationNumber) {
          this.registrationNumber = registrationNumber;
     }

     /**
      * vehicleType has no annotation keys, unlike the neighbouring plate, registration and
      * identification fields.
      */
     public String getVehicleType() {
          return vehicleType;
     }

     public void setVehicleType(String vehicleType) {
          this.vehicleType = vehicleType;
     }

     public String getVehicleIdentificationNo() {
          return vehicleIdentificationNo;
     }

     public void setVehicleIdentificationNo(String vehicleIdentificationNo) {
          this.vehicleIdentificationNo = vehicleIdentificationNo;
     }

     public String getBandModel() {
          return bandModel;
     }

     public void setBandModel(String bandModel) {
          this.bandModel = bandModel;
     }

     public String getVehicleManagementName() {
          return vehicleManagementName;
     }

     public void setVehicleManagementName(String vehicleManagementName) {
          this.vehicleManagementName = vehicleManagementName;
     }

     public String getAuctionName() {
          return auctionName;
     }

     public void setAuctionName(String auctionName) {
          this.auctionName = auctionName;
     }

     public String getAuctionPhoneNumber() {
          return auctionPhoneNumber;
     }

     public void setAuctionPhoneNumber(String auctionPhoneNumber) {
          this.auctionPhoneNumber = auctionPhoneNumber;
     }

     public String getAuctionAddress() {
          return auctionAddress;
     }

     public void setAuctionAddress(String auctionAddress) {
          this.auctionAddress = auctionAddress;
     }

     public String getAuctionTaxpayerId() {
          return auctionTaxpayerId;
     }

     public void setAuctionTaxpayerId(String auctionTaxpayerId) {
          this.auctionTaxpayerId = auctionTaxpayerId;
     }

     /**
      * The accessor name repeats the field spelling, and that same spelling is one of the field's
      * CheckConvert keys. A rename in one place leaves the key list or the accessor out of step
      * unless both are edited.
      */
     public String getAuctionBankAccout() {
          return auctionBankAccout;
     }

     public void setAuctionBankAccout(String auctionBankAccout) {
          this.auctionBankAccout = auctionBankAccout;
     }

     public String getMarketName() {
          return marketName;
     }

     public void setMarketName(String marketName) {
          this.marketName = marketName;
     }

     public String getMarketPhoneNumber() {
          return marketPhoneNumber;
     }

     public void setMarketPhoneNumber(String marketPhoneNumber) {
          this.marketPhoneNumber = marketPhoneNumber;
     }

     public String getMarketAddress() {
          return marketAddress;
     }

     public void setMarketAddress(String marketAddress) {
          this.marketAddress = marketAddress;
     }

     public String getMarketTaxpayerId() {
          return marketTaxpayerId;
     }

     public void setMarketTaxpayerId(String marketTaxpayerId) {
          this.marketTaxpayerId = marketTaxpayerId;
     }

     /**
      * Same pattern as the auction account accessor: the market account spelling appears in the
      * field name, this accessor and both of its key lists.
      */
     public String getMarketBankAccout() {
          return marketBankAccout;
     }

     public void setMarketBankAccout(String marketBankAccout) {
          this.marketBankAccout = marketBankAccout;
     }

     public String getRemark() {
          return remark;
     }

     public void setRemark(String remark) {
          this.remark = remark;
     }

     /**
      * The cancellation mark is plain text. The class does not interpret it or relate it to
      * invoiceStatus, so the two can disagree if set separately.
      */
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

     public String getIssuingOffice() {
          return issuingOffice;
     }

     public void setIssuingOffice(String issuingOffice) {
          this.issuingOffice = issuingOffice;
     }

     public String getDrawer() {
          return drawer;
     }

     public void setDrawer(String drawer) {
          this.drawer = drawer;
     }

     public String getMachineNo() {
          return machineNo;
     }

     public void setMachineNo(String machineNo) {
          this.machineNo = machineNo;
     }

     /**
      * Returns the stored Date object itself, not a copy. A caller that mutates it changes the tax
      * period held by this invoice.
      */
     public Date getTaxPeriod() {
          return taxPeriod;
     }

     /**
      * Keeps the caller's Date reference. Later changes to that object by the caller show through
      * getTaxPeriod, and null is stored as is.
      */
     public void setTaxPeriod(Date taxPeriod) {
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
      * Returns the stored authentication time reference directly, with the same sharing as
      * getTaxPeriod.
      */
     public Date getAuthenticateTime() {
          return authenticateTime;
     }

     public void setAuthenticateTime(Date authenticateTime) {
          this.authenticateTime = authenticateTime;
     }

     /**
      * Returns the stored selection time reference directly. Null means it was never set or was
      * cleared.
      */
     public Date getSelectTime() {
          return selectTime;
     }

     public void setSelectTime(Date selectTime) {
          this.selectTime = selectTime;
     }

     /**
      * Returns the accounting period exactly as stored text, for example whatever string was
      * passed to setAccountDate, with no conversion to a Date.
      */
     public String getAccountDate() {
          return accountDate;
     }

     public void setAccountDate(String accountDate) {
          this.accountDate = accountDate;
     }

     public String getManageStatus() {
          return manageStatus;
     }

     /**
      * Overwrites only the transfer status. Other status fields such as invoiceStatus and
      * checkStatus keep their values.
      */
     public void setManageStatus(String manageStatus) {
          this.manageStatus = manageStatus;
     }
}
