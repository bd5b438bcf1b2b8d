/*
 * Defines one OpenAPI business error, code 2003, whose text tells callers to split batches of more
 * than 100 invoices.
 */
package kd.imc.rim.common.message.error;

/**
 * 开放接口（OpenAPI）业务错误
 */
public enum OpenAPIErrorContant {

    INVOICECOUNT_OVER("2003", "传入发票数量超过100，请分批导入");

    private String code;
    private String name;

    OpenAPIErrorContant(String code, String name) {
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
