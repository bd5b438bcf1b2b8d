/*
 * Holds the outcome of one invoice check: an error code, a description and an untyped payload that
 * callers cast or convert. toString prints all three fields for logging.
 */
package kd.imc.rim.common.invoice.checknew.model;

/**
 * 发票查验结果：errcode 为 0000 时 data 为发票实体或其 JSON
 */
public class CheckResult {

    private String errcode;
    private String description;
    private Object data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{errcode=" + errcode + ", description=" + description + ", data=" + data + '}';
    }
}
