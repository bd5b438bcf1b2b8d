/*
 * Lists OpenAPI result codes with their display names; only success (0000) and empty parameter
 * (2001) are defined here.
 */
package kd.imc.rim.common.message.constant;

/**
 * 开放接口（OpenAPI）错误码，编码与 kd.imc.rim.common.constant.ErrorType 一致
 */
public enum ErrorType {

    SUCCESS("0000", "成功"),
    EMPTY_PARAM("2001", "参数为空");

    private String code;
    private String name;

    ErrorType(String code, String name) {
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
