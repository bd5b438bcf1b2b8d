/*
 * Holds one taxi ticket as plain strings, with getters and setters and no logic of its own, on top
 * of the common fields inherited from Invoice. Fields marked RecognitionConvert list the source
 * keys that can carry each value, such as code or invoiceCode for invoiceCode. Mileage, price,
 * place, fare and surcharge have no such key list.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 出租车票
 */
public class TaxiInvoice extends Invoice {

    @RecognitionConvert(keys = {"code", "invoiceCode"})
    private String invoiceCode;
    /**
     * This is the only field in the class marked NullValidate.
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    @RecognitionConvert(keys = {"license_plate", "licenseNumber"})
    private String licenseNumber;//车牌号
    /**
     * Pick-up and drop-off times are kept as raw text, so this class enforces no time format.
     */
    @RecognitionConvert(keys = {"time_geton", "timeGetOn"})
    private String timeGetOn;//上车时间
    @RecognitionConvert(keys = {"time_getoff", "timeGetOff"})
    private String timeGetOff;//下车时间
    /**
     * From here on, fields have no RecognitionConvert key list and are known only by their Java
     * names.
     */
    private String mileage;//里程
    private String price;//单价
    private String place;//地点
    private String fare;//车费
    private String surcharge;//附加费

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

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public String getTimeGetOn() {
        return timeGetOn;
    }

    public void setTimeGetOn(String timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    public String getTimeGetOff() {
        return timeGetOff;
    }

    public void setTimeGetOff(String timeGetOff) {
        this.timeGetOff = timeGetOff;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public String getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(String surcharge) {
        this.surcharge = surcharge;
    }
}
