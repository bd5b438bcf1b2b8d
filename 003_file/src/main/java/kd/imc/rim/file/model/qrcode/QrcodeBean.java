/*
 * Plain mutable holder for twelve String values taken from an invoice QR code: the check URL, the
 * format version, a ciphertext field and nine EXPRESS fields such as type, code, number, date,
 * amounts, tax numbers and check code. There is no constructor, so every field starts as null
 * until its setter is called. Getters and setters only read and write the fields, with no parsing,
 * trimming or validation.
 */
package kd.imc.rim.file.model.qrcode;

/**
 * @Description 发票二维码静态类
 */
public class QrcodeBean {

    /**
     * 二维码校验地址
     */
    private String URL_checkEInvoice;

    /**
     * 发票格式版本
     */
    private String HEAD_version;

    /**
     * 密文数据
     */
    private String CIPHERTEXT_data;

    /**
     * 发票类型
     */
    private String EXPRESS_eInvoiceType;

    /**
     * 发票代码
     */
    private String EXPRESS_eInvoiceCode;

    /**
     * 发票号码
     */
    private String EXPRESS_EInvoiceNo;

    /**
     * 开票日期
     */
    private String EXPRESS_billingDate;

    /**
     * 不含税金额
     */
    private String EXPRESS_billingAmount;

    /**
     * 总金额
     */
    private String EXPRESS_totalTax;

    /**
     * 销方纳税人识别号
     */
    private String EXPRESS_sellerTaxNo;

    /**
     * 购方纳税人识别号
     */
    private String EXPRESS_buyerTaxNo;

    /**
     * 校验码
     */
    private String EXPRESS_checkCode;

    public String getURL_checkEInvoice() {
        return URL_checkEInvoice;
    }

    /**
     * Stores the value exactly as given, so null or blank input is kept.
     */
    public void setURL_checkEInvoice(String uRL_checkEInvoice) {
        URL_checkEInvoice = uRL_checkEInvoice;
    }

    public String getHEAD_version() {
        return HEAD_version;
    }

    public void setHEAD_version(String hEAD_version) {
        HEAD_version = hEAD_version;
    }

    public String getCIPHERTEXT_data() {
        return CIPHERTEXT_data;
    }

    public void setCIPHERTEXT_data(String cIPHERTEXT_data) {
        CIPHERTEXT_data = cIPHERTEXT_data;
    }

    public String getEXPRESS_eInvoiceCode() {
        return EXPRESS_eInvoiceCode;
    }

    public void setEXPRESS_eInvoiceCode(String eXPRESS_eInvoiceCode) {
        EXPRESS_eInvoiceCode = eXPRESS_eInvoiceCode;
    }

    /**
     * The capital E makes the property name EXPRESS_EInvoiceNo, unlike EXPRESS_eInvoiceCode, so
     * any code that maps properties by name must use this exact spelling.
     */
    public String getEXPRESS_EInvoiceNo() {
        return EXPRESS_EInvoiceNo;
    }

    public void setEXPRESS_EInvoiceNo(String eXPRESS_EInvoiceNo) {
        EXPRESS_EInvoiceNo = eXPRESS_EInvoiceNo;
    }

    /**
     * The date stays text, and no format is checked here, so any string is accepted.
     */
    public String getEXPRESS_billingDate() {
        return EXPRESS_billingDate;
    }

    public void setEXPRESS_billingDate(String eXPRESS_billingDate) {
        EXPRESS_billingDate = eXPRESS_billingDate;
    }

    /**
     * Amounts are held as strings, so no rounding or numeric check happens in this class.
     */
    public String getEXPRESS_billingAmount() {
        return EXPRESS_billingAmount;
    }

    public void setEXPRESS_billingAmount(String eXPRESS_billingAmount) {
        EXPRESS_billingAmount = eXPRESS_billingAmount;
    }

    public String getEXPRESS_totalTax() {
        return EXPRESS_totalTax;
    }

    public void setEXPRESS_totalTax(String eXPRESS_totalTax) {
        EXPRESS_totalTax = eXPRESS_totalTax;
    }

    public String getEXPRESS_sellerTaxNo() {
        return EXPRESS_sellerTaxNo;
    }

    public void setEXPRESS_sellerTaxNo(String eXPRESS_sellerTaxNo) {
        EXPRESS_sellerTaxNo = eXPRESS_sellerTaxNo;
    }

    public String getEXPRESS_buyerTaxNo() {
        return EXPRESS_buyerTaxNo;
    }

    public void setEXPRESS_buyerTaxNo(String eXPRESS_buyerTaxNo) {
        EXPRESS_buyerTaxNo = eXPRESS_buyerTaxNo;
    }

    public String getEXPRESS_checkCode() {
        return EXPRESS_checkCode;
    }

    /**
     * The check code is stored unchanged, so leading zeros survive.
     */
    public void setEXPRESS_checkCode(String eXPRESS_checkCode) {
        EXPRESS_checkCode = eXPRESS_checkCode;
    }

    public String getEXPRESS_eInvoiceType() {
        return EXPRESS_eInvoiceType;
    }

    public void setEXPRESS_eInvoiceType(String eXPRESS_eInvoiceType) {
        EXPRESS_eInvoiceType = eXPRESS_eInvoiceType;
    }

}
