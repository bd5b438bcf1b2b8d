/*
 * Mutable holder for one uploaded file: its location, name, type, hash and size, a success flag
 * with a message, invoice data already taken from the file, and optional child files. A new
 * instance starts with success true and signatureFlag false. subFileList stays null until
 * addSubFile or setSubFileList is called, so readers must check getSubFileList for null.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 待识别的上传文件；pdf 切分后每页为一个子文件
 */
public class FormFileEntity {

    private String fileUrl;
    private String fileName;
    private String fileType;
    private String fileHash;
    private Long fileSize;
    private Boolean signatureFlag = Boolean.FALSE;// 是否需要签章/原件
    /**
     * Defaults to true, so a file counts as successful unless a caller sets it false.
     */
    private Boolean success = Boolean.TRUE;
    private String message;
    private JSONObject invoiceInfo;// 文件自带的发票数据（全电 pdf 解析结果）
    private List<FormFileEntity> subFileList;

    public FormFileEntity() {
    }

    public FormFileEntity(String fileUrl, String fileName) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public void addSubFile(FormFileEntity subFile) {
        // The list is created on the first add; an instance without children keeps null, not an
        // empty list.
        if (subFileList == null) {
            subFileList = new ArrayList<>();
        }
        subFileList.add(subFile);
    }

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

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Boolean getSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(Boolean signatureFlag) {
        this.signatureFlag = signatureFlag;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(JSONObject invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public List<FormFileEntity> getSubFileList() {
        return subFileList;
    }

    /**
     * Stores the caller's list itself, so later addSubFile calls append to that same list.
     */
    public void setSubFileList(List<FormFileEntity> subFileList) {
        this.subFileList = subFileList;
    }
}
