// 苍穹平台(Cosmic)的替身：开放接口（web-API 插件）的返回结果。
package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiResult {
    private boolean success = true;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult fail(String message) {
        return fail(message, null);
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setMessage(message);
        r.setErrorCode(errorCode);
        return r;
    }

    /** 结果转为 Map：success、errorCode、message、data。 */
    public static Map<String, Object> toMap(ApiResult r) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", r.getSuccess());
        map.put("errorCode", r.getErrorCode());
        map.put("message", r.getMessage());
        map.put("data", r.getData());
        return map;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
