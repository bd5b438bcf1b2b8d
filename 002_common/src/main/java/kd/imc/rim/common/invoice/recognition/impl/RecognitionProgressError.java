/*
 * Records one file's error during recognition progress: the file url, an error description and a
 * separate tip text that does not count as an error.
 */
package kd.imc.rim.common.invoice.recognition.impl;

/**
 * 识别进度中单个文件的错误
 */
public class RecognitionProgressError {

    private String url;
    private String description;
    private String tipDescription;// 提示信息（非错误）

    public RecognitionProgressError() {
    }

    /**
     * tipDescription stays null here and must be set separately when a tip applies.
     */
    public RecognitionProgressError(String url, String description) {
        this.url = url;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTipDescription() {
        return tipDescription;
    }

    public void setTipDescription(String tipDescription) {
        this.tipDescription = tipDescription;
    }
}
