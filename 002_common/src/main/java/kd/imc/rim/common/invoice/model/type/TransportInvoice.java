/*
 * Holds the values of one passenger ticket as a mutable bean that extends Invoice, with a getter
 * and setter for each field and no other logic. Invoice code, invoice number and both stations
 * carry @NullValidate along with @RecognitionConvert keys. passengerName and customerIdNo carry
 * only @RecognitionConvert, and the remaining seven fields carry no annotation. Every field starts
 * null, and the setters store any value without checks.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 火车票/汽车票
 */
public class TransportInvoice extends Invoice {

    /**
     * invoiceCode and invoiceNo use the same two-key lists as the matching fields of TollInvoice.
     */
    @NullValidate
    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;//发票代码
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;//发票号码
    /**
     * sequenceNo, trainNum, currency, seatGrade and time carry no annotation, unlike the matching
     * train fields of TrainInvoice.
     */
    private String sequenceNo;//丙丁号，对应bdt的printingSequenceNo
    private String trainNum;//车次
    private String currency;//币种
    private String seatGrade;//坐席
    private String time;//出发时间
    @NullValidate
    @RecognitionConvert(keys = {"station_geton", "stationGetOn"})
    private String stationGetOn;//上车站，对应bdt的station_geton
    @NullValidate
    @RecognitionConvert(keys = {"station_getoff", "stationGetOff"})
    private String stationGetOff;//下车站，对应bdt的station_getoff
    @RecognitionConvert(keys = {"name", "passengerName"})
    private String passengerName;//乘车人，对应bdt的name
    /**
     * customerIdNo has four keys, the most in this class.
     */
    @RecognitionConvert(keys = {"customerIdentityNum", "user_id", "ValidIdNumber", "cardNumber"})
    private String customerIdNo;//客户识别编码
    /**
     * taxRate and insurancePremium are unannotated BigDecimals and stay null until their setters
     * are called.
     */
    private BigDecimal taxRate;//税率
    private BigDecimal insurancePremium;//保险费

    /**
     * time is held as free text, and no parsing or format check happens when it is set.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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

    public String getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getStationGetOn() {
        return stationGetOn;
    }

    public void setStationGetOn(String stationGetOn) {
        this.stationGetOn = stationGetOn;
    }

    public String getStationGetOff() {
        return stationGetOff;
    }

    public void setStationGetOff(String stationGetOff) {
        this.stationGetOff = stationGetOff;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Returns the stored premium unchanged, or null if no premium was set.
     */
    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public String getCustomerIdNo() {
        return customerIdNo;
    }

    public void setCustomerIdNo(String customerIdNo) {
        this.customerIdNo = customerIdNo;
    }

}
