/*
 * AirInvoice models the air e-ticket itinerary as an Invoice subclass, adding passenger, fare and
 * flight fields to a plain mutable bean. The ticket and money fields carry recognition key lists,
 * and the e-ticket number carries the required mark. The flight details from fillingUnit to
 * ticketChanges have no annotation in this class. The class adds no logic beyond the getters and
 * setters.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 航空运输电子客票行程单
 */
public class AirInvoice extends Invoice {

    @NullValidate
    @RecognitionConvert(keys = {"number", "electronicTicketNum", "eticketNo"})
    private String eticketNo;//电子客票号码
    @RecognitionConvert(keys = {"check_code", "checkCode"})
    private String checkCode;
    /**
     * Both name and Name are listed, just as fare/Fare and insurance/Insurance are below. The key
     * lists spell out these case variants explicitly.
     */
    @RecognitionConvert(keys = {"name", "customerName", "passengerName", "Name"})
    private String customerName;//旅客姓名
    /**
     * The list covers snake_case, two camelCase forms and a capitalised IdNumber spelling.
     */
    @RecognitionConvert(keys = {"user_id", "customerIdentityNum", "customerIdNo", "IdNumber"})
    private String customerIdNo;//有效身份证件号码
    /**
     * The fare is a BigDecimal. The two fee fields that follow are Strings.
     */
    @RecognitionConvert(keys = {"fare", "invoiceAmount", "Fare"})
    private BigDecimal invoiceAmount;//票价
    /**
     * This fee and fuelSurcharge are kept as Strings, while fare, otherAmount and insurancePremium
     * are BigDecimal. These two fees are therefore not numeric in this bean, and any sum that
     * includes them needs a conversion first.
     */
    @RecognitionConvert(keys = {"caac_development_fund", "airportConstructionFee"})
    private String airportConstructionFee;//民航发展基金
    @RecognitionConvert(keys = {"fuel_surcharge", "fuelSurcharge"})
    private String fuelSurcharge;//燃油附加费
    /**
     * This field has no snake_case key. It accepts otherAmount or otherTotalTaxAmount.
     */
    @RecognitionConvert(keys = {"otherAmount", "otherTotalTaxAmount"})
    private BigDecimal otherAmount;//其他税费
    @RecognitionConvert(keys = {"insurance", "insurancePremium", "Insurance"})
    private BigDecimal insurancePremium;//保险费
    /**
     * The agent code is mapped from agent_code or agentCode. The filling unit after it has no
     * mapping.
     */
    @RecognitionConvert(keys = {"agent_code", "agentCode"})
    private String agentCode;//销售单位代号
    private String fillingUnit;//填开单位
    private String printNum;//印刷序号
    private String endorsement;//签注
    private String placeOfDeparture;//出发地
    private String destination;//目的地
    private String carrier;//承运人
    private String flightNum;//航班号
    private String seatGrade;//座位等级
    /**
     * The flight times are Strings, not Dates like the base invoiceDate. They keep whatever text
     * form the setter received.
     */
    private String airTime;//起飞时间
    private String airNum;
    private String takePlaneTime;
    private String internationalFlag;//1国内 2国际
    private String ticketChanges;//1票号未变更 2已变更
    /**
     * The list is held as a raw JSONArray, not as typed objects.
     */
    private JSONArray items;

    public String getEticketNo() {
        return eticketNo;
    }

    public void setEticketNo(String eticketNo) {
        this.eticketNo = eticketNo;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerIdNo() {
        return customerIdNo;
    }

    public void setCustomerIdNo(String customerIdNo) {
        this.customerIdNo = customerIdNo;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(String airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public String getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(String fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public BigDecimal getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(BigDecimal otherAmount) {
        this.otherAmount = otherAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public void setAgentCode(String agentCode) {
        this.agentCode = agentCode;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    public String getPrintNum() {
        return printNum;
    }

    public void setPrintNum(String printNum) {
        this.printNum = printNum;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    public String getPlaceOfDeparture() {
        return placeOfDeparture;
    }

    public void setPlaceOfDeparture(String placeOfDeparture) {
        this.placeOfDeparture = placeOfDeparture;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getAirNum() {
        return airNum;
    }

    public void setAirNum(String airNum) {
        this.airNum = airNum;
    }

    public String getTakePlaneTime() {
        return takePlaneTime;
    }

    public void setTakePlaneTime(String takePlaneTime) {
        this.takePlaneTime = takePlaneTime;
    }

    public String getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(String internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    public String getTicketChanges() {
        return ticketChanges;
    }

    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    /**
     * This returns the stored array itself, so a caller that adds entries changes this ticket's
     * list.
     */
    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        // The setter keeps the caller's array as is and does not copy it.
        this.items = items;
    }
}
