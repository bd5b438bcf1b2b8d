/*
 * Carries one recognition response: an error code, a description, and a data list whose element
 * type the caller chooses when reading it.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.util.List;

/**
 * 发票识别结果：data 为识别出的发票实体（销货清单识别时为 JSONObject）
 */
public class RecognitionResult {

    private String errcode;
    private String description;
    private List<?> data;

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

    /**
     * The cast is unchecked. Asking for the wrong element type still compiles, but fails with
     * ClassCastException when an element is first used as that type.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getData() {
        return (List<T>) data;
    }

    public void setData(List<?> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{errcode=" + errcode + ", description=" + description + ", data=" + data + '}';
    }
}
