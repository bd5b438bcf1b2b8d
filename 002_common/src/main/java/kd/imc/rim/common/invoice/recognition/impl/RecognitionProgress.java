/*
 * Holds progress state for a batch of urls under recognition, plus a list of per-url errors.
 * setUrls is the only method that derives a value: it sets handleSize to the array length when the
 * array is not null. handleSize has no setter of its own. Every other field is plain get and set
 * state that callers must keep consistent themselves.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import java.util.List;

public class RecognitionProgress {

    private Object[] urls;

    /**
     * Set independently; it is never recomputed from urls or handleSize.
     */
    private int unHandleSize;

    private int handleSize;

    /**
     * No range is enforced; callers decide its scale.
     */
    private int progress;

    private String handleUrl;

    private int handleUrlIndex;

    private String handleUrlErrorDescription;

    private int handleUrlSize;

    private List<RecognitionProgressError> recognitionProgressErrors;

    public Object[] getUrls() {
        return urls;
    }

    /**
     * Passing null leaves handleSize at its previous value rather than resetting it to zero.
     */
    public void setUrls(Object[] urls) {
        this.urls = urls;
        if(this.urls != null) {
            this.handleSize = urls.length;
        }
    }

    public int getUnHandleSize() {
        return unHandleSize;
    }

    public void setUnHandleSize(int unHandleSize) {
        this.unHandleSize = unHandleSize;
    }

    public int getHandleSize() {
        return handleSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getHandleUrl() {
        return handleUrl;
    }

    public void setHandleUrl(String handleUrl) {
        this.handleUrl = handleUrl;
    }

    public int getHandleUrlIndex() {
        return handleUrlIndex;
    }

    public void setHandleUrlIndex(int handleUrlIndex) {
        this.handleUrlIndex = handleUrlIndex;
    }

    public String getHandleUrlErrorDescription() {
        return handleUrlErrorDescription;
    }

    public void setHandleUrlErrorDescription(String handleUrlErrorDescription) {
        this.handleUrlErrorDescription = handleUrlErrorDescription;
    }

    public int getHandleUrlSize() {
        return handleUrlSize;
    }

    public void setHandleUrlSize(int handleUrlSize) {
        this.handleUrlSize = handleUrlSize;
    }

    public List<RecognitionProgressError> getRecognitionProgressErrors() {
        return recognitionProgressErrors;
    }

    public void setRecognitionProgressErrors(List<RecognitionProgressError> recognitionProgressErrors) {
        this.recognitionProgressErrors = recognitionProgressErrors;
    }
}
