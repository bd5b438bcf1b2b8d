/*
 * Holds overseas invoice fields as a plain bean with one getter and one setter per field.
 * invoiceNo is the only field with annotations, NullValidate and a number key pair, while currency
 * and due date are set only through their accessors.
 */
package kd.imc.rim.common.invoice.model.type;

import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海外发票
 */
public class OverSeaInvoice extends Invoice {

    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String invoiceNo;
    /**
     * currencyId and currencyName are stored separately, and nothing here keeps the two in step.
     */
    private String currencyId;
    private String currencyName;
    /**
     * A Date whose setter stores the given reference as is; null is accepted.
     */
    private Date dueDate;//到期日

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }
}
