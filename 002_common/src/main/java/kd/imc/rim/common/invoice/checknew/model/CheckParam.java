/*
 * Holds the inputs for checking one invoice: code, number, type, date, amount, check code and an
 * extension map, plus a cache-date setting. Both constructors normalise the values the same way
 * before storing them. They blank the invoice code in the cases isPutEmptyInvoiceCode picks, and
 * reduce the date to an eight-character string. They also put the amount into exactly one of
 * invoiceMoney or totalAmount, chosen by the invoice number's length. After construction every
 * field can still be overwritten through its setter without any of these rules being reapplied.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public class CheckParam {
    private String invoiceCode;
    private String invoiceNo;
    private Long invoiceType;
    private String invoiceDate;
    /**
     * Only one of invoiceMoney and totalAmount is filled by a constructor; the other stays null.
     */
    private BigDecimal invoiceMoney;
    private BigDecimal totalAmount;
    private String checkCode;
    private Map<String, Object> extMap;
    /**
     * No constructor sets this, so it stays 0 unless setCacheDate is called.
     */
    private int cacheDate = 0;

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal invoiceMoney, String checkCode, Map<String, Object> extMap) {
        // The incoming code is replaced, not this.invoiceCode, so a blanked code is stored as the
        // empty string rather than null.
        if (isPutEmptyInvoiceCode(invoiceCode, invoiceNo, invoiceType)) {
            invoiceCode = "";
        }
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        // Removes every dash and keeps the first eight characters, so a yyyy-MM-dd value with or
        // without a time part becomes yyyyMMdd; at least eight characters must remain after the
        // dashes are removed or substring throws.
        if (StringUtils.isNotEmpty(invoiceDate) && invoiceDate.contains("-")) {
            invoiceDate = invoiceDate.replaceAll("-", "").substring(0, 8);
        }
        this.invoiceDate = invoiceDate;
        // A 20-character invoice number routes the amount to totalAmount; any other number,
        // including null or empty, routes it to invoiceMoney.
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
            this.totalAmount = invoiceMoney;
        } else {
            this.invoiceMoney = invoiceMoney;
        }

        this.checkCode = checkCode;
        this.extMap = extMap;
    }

    /**
     * Returns true when the code is null or the literal text "null", when the number is empty or
     * exactly 20 characters long, or when the type equals the ELECTRIC_ORDINARY or
     * ELECTRIC_SPECIAL code; any one of these is enough.
     */
    private boolean isPutEmptyInvoiceCode(String invoiceCode, String invoiceNo, Long invoiceType) {
        //定额发票、数电非专票去除发票代码
        if (invoiceCode == null
                || "null".equals(invoiceCode)
                || (StringUtils.isEmpty(invoiceNo) || invoiceNo.length() == 20)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)){
            return true;
        }
        return false;
    }


    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, Date invoiceDate, BigDecimal invoiceMoney, String checkCode, Map<String, Object> extMap) {
        if (isPutEmptyInvoiceCode(invoiceCode, invoiceNo, invoiceType)) {
            invoiceCode = "";
        }
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;

        // 解析日期
        this.invoiceDate = "";
        if (invoiceDate != null) {
            // A null date leaves invoiceDate as the empty string set just above; otherwise the
            // date is formatted directly as yyyyMMdd.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String invoiceDateStr = formatter.format(invoiceDate);
            if (invoiceDateStr.contains("-")) {
                invoiceDateStr = invoiceDateStr.replaceAll("-", "").substring(0, 8);
            }
            this.invoiceDate = invoiceDateStr;
        }
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
            this.totalAmount = invoiceMoney;
        } else {
            this.invoiceMoney = invoiceMoney;
        }

        this.checkCode = checkCode;
        this.extMap = extMap;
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

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceMoney() {
        return invoiceMoney;
    }

    public void setInvoiceMoney(BigDecimal invoiceMoney) {
        this.invoiceMoney = invoiceMoney;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    @Override
    public String toString() {
        // Builds a JSON-like text in which string fields are quoted and numeric fields are not;
        // extMap and cacheDate are left out, and null values appear as null.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"invoiceCode\":\"")
            .append(invoiceCode).append('\"');
        sb.append(",\"invoiceNo\":\"")
            .append(invoiceNo).append('\"');
        sb.append(",\"invoiceType\":")
            .append(invoiceType);
        sb.append(",\"invoiceDate\":\"")
            .append(invoiceDate).append('\"');
        sb.append(",\"invoiceMoney\":")
            .append(invoiceMoney);
        sb.append(",\"totalAmount\":")
            .append(totalAmount);
        sb.append(",\"checkCode\":\"")
            .append(checkCode).append('\"');
        sb.append('}');
        return sb.toString();
    }

    public int getCacheDate() {
        return cacheDate;
    }

    public void setCacheDate(int cacheDate) {
        this.cacheDate = cacheDate;
    }
}
