/*
 * Lists the error codes a recognition call can return. Each pairs a four-digit code string with a
 * Chinese description, which the two getters expose.
 */
package kd.imc.rim.common.invoice.recognition.contant;

/**
 * Description:发票识别返回错误码枚举接口
 */
public enum RecognitionCodeEnum {
    /*************************BEGIN*>>接口通用错误码<<*************************/
    SUCCESS("0000", "成功"),
    SERVER_ERROR1("0303", "服务器内部错误"),
    AUTHOR_ERROR("0304", "授权错误"),
    PARAMS_ERROR("1214", "无效参数"),
    /*************************END*>>接口通用错误码<<*************************/

    INVOICE_TYPE_ERROR1("0305", "不支持的发票类型，该种类型发票尚不支持"),
    INVOICE_TYPE_ERROR2("0306", "发票类型不对，没有识别该类型发票的权限"),
    APP_KEY_ERROR("0307", "无效App Key"),
    FILE_TYPE_ERROR("0308", "文件格式"),
    SERVER_ERROR2("0310", "调用识别服务错误，请联系管理员"),

    /**
     * This reuses code 0306 from INVOICE_TYPE_ERROR2, so a lookup by errcode alone cannot tell the
     * two apart.
     */
    SERVER_ERROR3("0306", "抱歉，调用识别服务错误");

    private String errcode;

    private String description;


    RecognitionCodeEnum(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

}
