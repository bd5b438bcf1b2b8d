/*
 * Carries the outcome of recognizing one file to an IRecognitionListener: its url and name, an
 * index and size, and the recognized invoices. The full constructor fills those five fields.
 * importFailInvoice and errDescription stay null until their setters are called.
 */
package kd.imc.rim.common.invoice.recognition.listener;

import com.alibaba.fastjson.JSONArray;

public class RecognitionListenerResult {

    /**
     * Leaves object fields null and int fields zero, for setter-based filling.
     */
    public RecognitionListenerResult() {
    }

    public RecognitionListenerResult(String fileUrl, String fileName, int recognitionIndex, int recognitionSize,
                                     JSONArray recognitionInvoice) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.recognitionIndex = recognitionIndex;
        this.recognitionSize = recognitionSize;
        this.recognitionInvoice = recognitionInvoice;
    }

    private String fileUrl;

    private String fileName;

    /**
     * Nothing ties recognitionIndex to recognitionSize; the class does not check that the index
     * falls within the size.
     */
    private int recognitionIndex;

    private int recognitionSize;

    /**
     * May be null, because both constructors and the setter pass it through unchecked.
     */
    private JSONArray recognitionInvoice;

    /**
     * Not set by either constructor; stays null unless setImportFailInvoice is called.
     */
    private JSONArray importFailInvoice;

    /**
     * Not set by either constructor; stays null unless setErrDescription is called.
     */
    private String errDescription;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getRecognitionIndex() {
        return recognitionIndex;
    }

    public void setRecognitionIndex(int recognitionIndex) {
        this.recognitionIndex = recognitionIndex;
    }

    public int getRecognitionSize() {
        return recognitionSize;
    }

    public void setRecognitionSize(int recognitionSize) {
        this.recognitionSize = recognitionSize;
    }

    public JSONArray getRecognitionInvoice() {
        return recognitionInvoice;
    }

    public void setRecognitionInvoice(JSONArray recognitionInvoice) {
        this.recognitionInvoice = recognitionInvoice;
    }

    public JSONArray getImportFailInvoice() {
        return importFailInvoice;
    }

    public void setImportFailInvoice(JSONArray importFailInvoice) {
        this.importFailInvoice = importFailInvoice;
    }

    public String getErrDescription() {
        return errDescription;
    }

    public void setErrDescription(String errDescription) {
        this.errDescription = errDescription;
    }
}
