/*
 * Data holder for one invoice inside an expense. It keeps the invoice serial number, deduction
 * flag, amount and purpose, output and expense amounts, entry id, original state, organization and
 * remark. A free-form JSON object carries extra fields for the front end, and a row index is
 * included. Amounts use BigDecimal, and no field is checked or computed here.
 */
package kd.imc.rim.common.expense.domain;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

public class ExpenseInvoiceDTO {
    /**
     * Key of the invoice within the expense, the same number the callback service sends back to
     * business documents.
     */
    private String        serialNo;
    private String        deductionFlag;
    /**
     * BigDecimal keeps exact decimal money. Compare with compareTo, because equals also checks
     * scale: 1.0 and 1.00 are not equal under equals.
     */
    private BigDecimal    deductionAmount;
    private BigDecimal    outputAmount;
    private String        remark;
    private String        entryId;
    /**
     * Held apart from deductionAmount and outputAmount, and no relation among the three is
     * enforced here.
     */
    private BigDecimal    expenseAmount;
    private String        originalState;
    /**
     * Per-invoice organization, separate from the expense-level orgId on ExpenseDTO.
     */
    private Long          orgId;
    private String        deductionPurpose;
    /** 前端场景扩展字段 **/
    private JSONObject    extInfo;

    /**
     * Boxed Integer, so null when unset.
     */
    private Integer rowIndex;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public BigDecimal getDeductionAmount() {
        return deductionAmount;
    }

    public void setDeductionAmount(BigDecimal deductionAmount) {
        this.deductionAmount = deductionAmount;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDeductionPurpose() {
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    /**
     * Returns the live JSONObject, so a caller's puts change this DTO directly; null unless set.
     */
    public JSONObject getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(JSONObject extInfo) {
        this.extInfo = extInfo;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

}
