/*
 * Carries the outcome of one invoice save back from InvoiceSaveCallable: serial numbers, tenant,
 * ids, entity name, type and the JSON that was saved. It holds no logic, and every field stays
 * null until its setter runs.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

public class InvoiceSaveResult {
    private String serialNo;
    private String awsSerialNo;
    private String tenantNo;
    private String invoiceInfo;
    /**
     * Boxed, so a null here means the flag was never set rather than false.
     */
    private Boolean newFlag;
    /**
     * The three ids are typed Object, so callers must cast them to whatever type the saving code
     * stored.
     */
    private Object mainId;
    private Object invoiceId;
    private Object unCheckId;

    private String invoiceEntity;
    /**
     * Held as a Long, while InvoiceSaveCallable reads invoiceType from the JSON as a string.
     */
    private Long invoiceType;
    /**
     * The setter stores the reference it is given, so later edits to that JSONObject show through
     * here.
     */
    private JSONObject invoiceJson;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    public String getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(String invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public Boolean getNewFlag() {
        return newFlag;
    }

    public void setNewFlag(Boolean newFlag) {
        this.newFlag = newFlag;
    }

    public Object getMainId() {
        return mainId;
    }

    public void setMainId(Object mainId) {
        this.mainId = mainId;
    }

    public Object getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Object invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Object getUnCheckId() {
        return unCheckId;
    }

    public void setUnCheckId(Object unCheckId) {
        this.unCheckId = unCheckId;
    }

    public JSONObject getInvoiceJson() {
        return invoiceJson;
    }

    public void setInvoiceJson(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
    }

    public String getInvoiceEntity() {
        return invoiceEntity;
    }

    public void setInvoiceEntity(String invoiceEntity) {
        this.invoiceEntity = invoiceEntity;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getAwsSerialNo() {
        return awsSerialNo;
    }

    public void setAwsSerialNo(String awsSerialNo) {
        this.awsSerialNo = awsSerialNo;
    }
}
