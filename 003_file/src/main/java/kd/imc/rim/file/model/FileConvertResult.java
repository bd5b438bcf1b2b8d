/*
 * Mutable holder for the outcome of a file conversion: the converter sets the URLs it produced and
 * the success flag, and callers read them back. URLs that were never set stay null, and success
 * defaults to false.
 */
package kd.imc.rim.file.model;

/**
 * 文件转换结果：PDF、OFD或图片转换并上传后得到的各文件地址
 */
public class FileConvertResult {

    // OFD文件地址
    private String ofdUrl;
    // PDF文件地址
    private String pdfUrl;
    // 图片地址
    private String imageUrl;
    // 快照地址
    private String snapshotUrl;
    // 是否转换成功
    private boolean success;

    public String getOfdUrl() {
        return ofdUrl;
    }

    public void setOfdUrl(String ofdUrl) {
        this.ofdUrl = ofdUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    /**
     * The flag is independent of the URLs, so a result with URLs set but success never set still
     * reports failure.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Puts the success flag first and prints null for every URL that was never set.
     */
    @Override
    public String toString() {
        return "FileConvertResult{success=" + success + ", ofdUrl=" + ofdUrl + ", pdfUrl=" + pdfUrl
                + ", imageUrl=" + imageUrl + ", snapshotUrl=" + snapshotUrl + '}';
    }
}
