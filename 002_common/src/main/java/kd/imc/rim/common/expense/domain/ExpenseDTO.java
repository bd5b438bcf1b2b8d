/*
 * Carries one expense and everything linked to it: its number, id, type, status and source, plus
 * lists of invoices, covers and attachments. It also holds the billing entity, page, user,
 * reimbursement record, source app and organization. Lists are stored and returned as the same
 * objects, with no copying and no empty-list default, so readers must allow for null. The
 * allowRepeat and deleteAttachRelation flags are primitives set to false at construction.
 */
package kd.imc.rim.common.expense.domain;

import java.util.List;

public class ExpenseDTO {
    private String        expenseNum;

    /**
     * Kept separate from expenseNum; this class links the two in no way.
     */
    private String        expenseId;

    /**
     * 处理类型
     */
    private String        expenseType;

    /**
     * 状态
     */
    private String        status;

    /**
     * 来源
     */
    private String        resource;

    /**
     * 发票
     */
    private List<ExpenseInvoiceDTO> invoiceList;

    /**
     * 封面
     */
    private List<ExpenseCoverDTO> coverDTOList;

    /**
     * Attachment rows. Each ExpenseAttachDTO picks its own link target through its relationType.
     */
    private List<ExpenseAttachDTO> attachDTOList;

    /**
     * 开单主体
     */
    private String        entityId;

    /**
     * 单据页面标识
     */
    private String        viewPage;

    /**
     * 开单人id
     */
    private String        billUser;

    /**
     * 报销记录id, 报销单id
     */
    private String        reimbursingId;

    /**
     * 费用在源应用id
     */
    private String        appId;

    /**
     * 发票所属组织
     */
    private Long          orgId;

    /**
     * 是否允许重复，默认为false
     */
    private boolean       allowRepeat = false;

    /**
     * 是否删除附件关联，默认为false
     */
    private boolean       deleteAttachRelation = false;

    /**
     * Boxed Integer left null unless set, like the rowIndex fields of the invoice and attachment
     * DTOs.
     */
    private Integer rowIndex;

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes items changes this object;
     * null if never set.
     */
    public List<ExpenseInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes by the caller show up
     * here.
     */
    public void setInvoiceList(List<ExpenseInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<ExpenseCoverDTO> getCoverDTOList() {
        return coverDTOList;
    }

    public void setCoverDTOList(List<ExpenseCoverDTO> coverDTOList) {
        this.coverDTOList = coverDTOList;
    }

    public List<ExpenseAttachDTO> getAttachDTOList() {
        return attachDTOList;
    }

    public void setAttachDTOList(List<ExpenseAttachDTO> attachDTOList) {
        this.attachDTOList = attachDTOList;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * A primitive boolean, so an unset value reads as false, never null.
     */
    public boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Also a primitive boolean, false unless a caller sets it to true.
     */
    public boolean isDeleteAttachRelation() {
        return deleteAttachRelation;
    }

    public void setDeleteAttachRelation(boolean deleteAttachRelation) {
        this.deleteAttachRelation = deleteAttachRelation;
    }
}
