/*
 * Lists the four reimbursement statuses as string codes with display names; there is no lookup
 * from code to constant, so callers compare getCode() themselves.
 */
package kd.imc.rim.common.constant;

/**
 * 发票报销状态，编码同 ExpenseConstant 的 EXPENS_STATUS_*
 */
public enum ExpenseStatusEnum {

    NOT_REIMBURSED("1", "待报销"),
    UNDER_REVIEW("30", "审批中"),
    REIMBURSED("60", "已报销"),
    RECORDED("65", "已入账");

    private String code;
    private String name;

    ExpenseStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
