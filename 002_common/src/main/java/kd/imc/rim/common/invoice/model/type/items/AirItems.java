/*
 * Holds one flight itinerary entry: flight number, departure and destination, seat class, carrier,
 * travel date and departure time. Access is through plain getters and setters that neither
 * validate nor convert. Each field carries a RecognitionConvert annotation whose keys include the
 * field's own name alongside other spellings, such as a snake_case and a capitalised form. The
 * class itself never reads these keys.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * @apiNote 航空电子行程单和普票行程单字段对照
 */
public class AirItems {
    
    @RecognitionConvert(keys = {"flight_number", "entryFlightNum", "Flight"})
    private String entryFlightNum; // 行程单航班号字段
    @RecognitionConvert(keys = {"from", "entryDeparture", "DepartureStation"})
    private String entryDeparture; // 行程单起点
    @RecognitionConvert(keys = {"to", "entryDestination", "DestinationStation"})
    private String entryDestination; // 行程单终点
	@RecognitionConvert(keys = { "class_name", "entrySeatGrade", "Class" })
	private String entrySeatGrade; ; //座位等级
    
    /**
     * Unlike the other fields, the carrier lists only two keys and has no capitalised form.
     */
    @RecognitionConvert(keys = {"carrier", "entryCarrier"})
    private String entryCarrier;// 运营商
    /**
     * Only this field is typed as Date; the time of day is kept separately as free text in
     * entryTime.
     */
    @RecognitionConvert(keys = {"date", "entryDate", "CarrierDate"})
    private Date entryDate; // 行程日期
    @RecognitionConvert(keys = {"time", "entryTime", "DepartureTime"})
    private String entryTime; // 行程时间

    public String getEntryFlightNum() {
        return entryFlightNum;
    }

    public void setEntryFlightNum(String entryFlightNum) {
        this.entryFlightNum = entryFlightNum;
    }

    public String getEntryDeparture() {
        return entryDeparture;
    }

    public void setEntryDeparture(String entryDeparture) {
        this.entryDeparture = entryDeparture;
    }

    public String getEntryDestination() {
        return entryDestination;
    }

    public void setEntryDestination(String entryDestination) {
        this.entryDestination = entryDestination;
    }

    public String getEntrySeatGrade() {
        return entrySeatGrade;
    }

    public void setEntrySeatGrade(String entrySeatGrade) {
        this.entrySeatGrade = entrySeatGrade;
    }

    public String getEntryCarrier() {
        return entryCarrier;
    }

    public void setEntryCarrier(String entryCarrier) {
        this.entryCarrier = entryCarrier;
    }

    /**
     * Returns the stored Date object itself, so changing it through the returned reference also
     * changes this entry.
     */
    public Date getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(String entryTime) {
        this.entryTime = entryTime;
    }
}
