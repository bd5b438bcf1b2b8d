/*
 * Holds the values of one train ticket as a mutable bean that extends Invoice, with a getter and
 * setter for each field and no other logic. Four fields carry @NullValidate. Every field except
 * accountDate gives @RecognitionConvert a list of two to four keys covering lower-case, camel-case
 * and capitalised spellings.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 火车票
 */
public class TrainInvoice extends Invoice {

    @NullValidate
    @RecognitionConvert(keys = {"printingSequenceNo", "number", "ElectronicInvoiceRailwayETicketNumber"})
    private String sequenceNo;//丙丁号，对应bdt的printingSequenceNo
    @NullValidate
    @RecognitionConvert(keys = {"train_number", "trainNum", "TrainNumber"})
    private String trainNum;//车次，对应bdt的train_number
    @RecognitionConvert(keys = {"seat", "seatGrade", "SeatLevel"})
    private String seatGrade;//坐席
    @NullValidate
    @RecognitionConvert(keys = {"station_geton", "stationGetOn", "DepartureStation"})
    private String stationGetOn;//上车站，对应bdt的station_geton
    @NullValidate
    @RecognitionConvert(keys = {"station_getoff", "stationGetOff", "DestinationStation"})
    private String stationGetOff;//下车站，对应bdt的station_getoff
    @RecognitionConvert(keys = {"name", "passengerName", "Name"})
    private String passengerName;//乘车人，对应bdt的name
    /**
     * customerIdNo is the only field here whose key list puts an underscore key in the middle
     * rather than first.
     */
    @RecognitionConvert(keys = {"customerIdentityNum", "user_id", "IdNumber"})
    private String customerIdNo;//客户识别编码
    /**
     * taxRate is a BigDecimal with just two keys, and it stays null unless a value is set.
     */
    @RecognitionConvert(keys = {"taxRate", "TaxRate"})
    private BigDecimal taxRate;//税率，对应bdt的taxRate
    /**
     * trainTime and travelDate are Strings, so time and date text is kept exactly as given.
     * travelDate's four keys make it the longest list in the class.
     */
    @RecognitionConvert(keys = {"time", "trainTime", "DepartureTime"})
    private String trainTime;//出发时间
    @RecognitionConvert(keys = {"travelDate", "TravelDate", "trainDate", "date"})
    private String travelDate;//出行日期
    /**
     * accountDate is the only field in this class with no annotation.
     */
    private String accountDate;

    /**
     * This empty no-argument constructor is the only constructor, so each instance starts with
     * every field null and is filled through the setters.
     */
    public TrainInvoice() {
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

    public String getCustomerIdNo() {
        return customerIdNo;
    }

    public void setCustomerIdNo(String customerIdNo) {
        this.customerIdNo = customerIdNo;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    public String getAccountDate() {
        return accountDate;
    }

    public void setAccountDate(String accountDate) {
        this.accountDate = accountDate;
    }
}
