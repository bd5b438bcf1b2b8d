/*
 * Invoice is a plain mutable bean for the fields that every invoice type in this model shares,
 * with getters and setters and no logic of its own. The field annotations carry the mapping data.
 * @RecognitionConvert lists the keys a recognition result may use for a field, @CheckConvert
 * carries a separate key list, and @NullValidate marks required fields, with exclude naming type
 * ids that are exempt. Subclasses add fields for their own type. Where a subclass redeclares a
 * field of the same name, it hides the base private field and overrides that field's accessors.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 发票实体基类：各类发票共有的字段，识别/查验转换时按注解映射（子类只反射到这一层）
 */
public class Invoice {

    private String serialNo;//发票流水号
    private String awsSerialNo;
    private Long invoiceType;//发票类型
    /**
     * The exclude ids are written as strings, while invoiceType is a Long. The second id here also
     * appears on totalAmount below, so that type is exempt from both the date check and the total
     * check.
     */
    @NullValidate(exclude = {"961642274356212736", "961641254855173120"})//定额发票、其他票无开票日期
    @RecognitionConvert(keys = {"date", "invoiceDate"})
    private Date invoiceDate;//开票日期
    /**
     * This list excludes only one type id. The first id exempted from the date check above is
     * still required to carry a total amount.
     */
    @NullValidate(exclude = {"961641254855173120"})
    @RecognitionConvert(keys = {"total", "totalAmount"})
    private BigDecimal totalAmount;//价税合计
    /**
     * The check key list and the recognition key list differ. Only the recognition list also has
     * the short key tax.
     */
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount"})
    @RecognitionConvert(keys = {"tax", "totalTaxAmount", "taxAmount"})
    private BigDecimal totalTaxAmount;//税额
    private String creator;
    private String auditor;
    private Long orgId;
    private Long taxOrgId;
    private String resource;//来源
    private String expenseStatus;//报销状态
    private String originalState;//原件状态
    private String accountDate;//入账期间
    /**
     * This is filled from either orientation or rotationAngle. It is kept as a BigDecimal, so the
     * field type itself does not round a fractional angle.
     */
    @RecognitionConvert(keys = {"orientation", "rotationAngle"})
    private BigDecimal rotationAngle;//旋转角度
    private String region;
    private String pixel;
    private String localUrl;
    private String snapshotUrl;
    private String downloadUrl;
    /**
     * The setters and getters for barcode and qrcode hand over the same JSONArray instance without
     * copying it. Edits made through a returned array therefore change this invoice's state.
     */
    private JSONArray barcode;
    private JSONArray qrcode;
    /**
     * The seal flag is kept as a String, so whatever text the source sends is stored as is. No
     * boolean parsing happens here.
     */
    @RecognitionConvert(keys = {"company_seal", "companySeal"})
    private String companySeal;//是否有印章
    /**
     * The list accepts both the camelCase and the snake_case spelling of the key.
     */
    @RecognitionConvert(keys = {"continuousNo", "continuous_no"})
    private String continuousNo;//是否连号

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAwsSerialNo() {
        return awsSerialNo;
    }

    public void setAwsSerialNo(String awsSerialNo) {
        this.awsSerialNo = awsSerialNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public void setTaxOrgId(Long taxOrgId) {
        this.taxOrgId = taxOrgId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getExpenseStatus() {
        return expenseStatus;
    }

    public void setExpenseStatus(String expenseStatus) {
        this.expenseStatus = expenseStatus;
    }

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    public String getAccountDate() {
        return accountDate;
    }

    public void setAccountDate(String accountDate) {
        this.accountDate = accountDate;
    }

    public BigDecimal getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(BigDecimal rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPixel() {
        return pixel;
    }

    public void setPixel(String pixel) {
        this.pixel = pixel;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * This returns the stored array itself, not a copy.
     */
    public JSONArray getBarcode() {
        return barcode;
    }

    public void setBarcode(JSONArray barcode) {
        this.barcode = barcode;
    }

    public JSONArray getQrcode() {
        return qrcode;
    }

    public void setQrcode(JSONArray qrcode) {
        this.qrcode = qrcode;
    }

    public String getCompanySeal() {
        return companySeal;
    }

    public void setCompanySeal(String companySeal) {
        this.companySeal = companySeal;
    }

    public String getContinuousNo() {
        return continuousNo;
    }

    /**
     * The setters do not trim or normalise their input. An empty string is stored as given and is
     * not turned into null here.
     */
    public void setContinuousNo(String continuousNo) {
        this.continuousNo = continuousNo;
    }
}
