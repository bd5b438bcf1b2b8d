/*
 * Data holder for one expense cover: its content as Base64 text with a numeric file type, its
 * cover number, and its local download and snapshot addresses. There is no logic beyond getters
 * and setters.
 */
package kd.imc.rim.common.expense.domain;

public class ExpenseCoverDTO {
    /**
     * Encoded content is kept as given, with no decoding or length check in this class.
     */
    private String  base64;

    /**
     * Boxed, so null means the type was not given.
     */
    private Integer fileType;
    /**
     * 封面号码
     */
    private String  coverNo;
    /**
     * 封面在本地文件的下载地址
     */
    private String  localUrl;
    /**
     * 封面快照地址
     */
    private String  snapshotUrl;

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public Integer getFileType() {
        return fileType;
    }

    public void setFileType(Integer fileType) {
        this.fileType = fileType;
    }

    public String getCoverNo() {
        return coverNo;
    }

    public void setCoverNo(String coverNo) {
        this.coverNo = coverNo;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }
}
