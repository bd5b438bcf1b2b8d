/*
 * Models a tax payment certificate as an Invoice subclass. Only the certificate number is marked
 * required, and it and the taxpayer fields carry recognition key mappings. The tax authority name
 * and remark have no mapping.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 完税证明
 */
public class TaxProofInvoice extends Invoice {

    /**
     * The recognition key "number" also feeds OrdinaryInvoice.invoiceNo; here it lands on the
     * certificate number.
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "taxPaidProofNo"})
    private String taxPaidProofNo;//完税证明号码
    /**
     * The taxpayer is held in buyerName and buyerTaxNo and mapped with the same keys as an
     * ordinary invoice's buyer.
     */
    @RecognitionConvert(keys = {"buyer", "buyerName"})
    private String buyerName;//纳税人名称
    @RecognitionConvert(keys = {"buyer_tax_id", "buyerTaxNo"})
    private String buyerTaxNo;//纳税人识别号
    private String taxAuthorityName;//税务机关
    private String remark;

    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getTaxAuthorityName() {
        return taxAuthorityName;
    }

    public void setTaxAuthorityName(String taxAuthorityName) {
        this.taxAuthorityName = taxAuthorityName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
