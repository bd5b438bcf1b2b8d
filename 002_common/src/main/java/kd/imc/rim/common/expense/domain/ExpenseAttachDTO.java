/*
 * Data holder for one expense attachment: where the file is, its name, type and remark, and which
 * record it links to. The field comments tie relationType to serialNo or attachNo. There are only
 * getters and setters and no checks.
 */
package kd.imc.rim.common.expense.domain;

public class ExpenseAttachDTO {

    private String attachUrl;

    private String attachName;

    /**
     * Free text, with no fixed set of values enforced here.
     */
    private String attachType;

    private String attachRemark;

    // 附件关联方式1为发票，2为报销单
    private String relationType;

    // relationType为1时
    private String serialNo;

    // relationType为2时
    private String attachNo;

    private String attachId;

    /**
     * Boxed Integer, so it stays null until set rather than reading as 0.
     */
    private Integer rowIndex;

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachRemark() {
        return attachRemark;
    }

    public void setAttachRemark(String attachRemark) {
        this.attachRemark = attachRemark;
    }

    public String getRelationType() {
        return relationType;
    }

    /**
     * Stored as text, so the linking values are the strings "1" and "2", not numbers, and nothing
     * here rejects other values.
     */
    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getSerialNo() {
        return serialNo;
    }

    /**
     * Nothing here compares this with relationType, so serialNo and attachNo can both be set at
     * once.
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }
}
