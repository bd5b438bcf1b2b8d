/*
 * Carries the inputs for one recognition request: the file bytes as a stream and an extension map,
 * both given at construction, plus an optional file name, local and remote storage location, local
 * hash, page order, cache lifetime and recognition interface type set later through setters. It
 * holds no logic, and each getter returns the field its setter last stored.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * 识别参数
 */
public class RecognitionParam {
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 文件数据
     */
    private ByteArrayInputStream fileByteArrayInputStream;
    /**
     * 本地存储地址
     */
    private String localUrl;
    /**
     * 本地存储hash
     */
    private String localHash;
    /**
     * 页序
     */
    private int pageNo;

    /**
     * 远程存储地址
     */
    private String fileUrl;

    /**
     * 缓存有效期
     */
    private int cacheHour;

    /**
     * 智能识别使用的识别接口类型
     */
    private String recogType = "";

    /**
     * 扩展参数
     */
    private Map<String, Object> extMap;

    /**
     * Only the stream and the extension map are required here; pageNo and cacheHour stay 0, and
     * the string fields other than recogType stay null until they are set.
     */
    public RecognitionParam(ByteArrayInputStream fileByteArrayInputStream, Map<String, Object> extMap) {
        this.fileByteArrayInputStream = fileByteArrayInputStream;
        this.extMap = extMap;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    /**
     * The stream is returned as the same object that is held, so reading it through one caller
     * moves its position for every later reader of this parameter.
     */
    public ByteArrayInputStream getFileByteArrayInputStream() {
        return fileByteArrayInputStream;
    }

    public void setFileByteArrayInputStream(ByteArrayInputStream fileByteArrayInputStream) {
        this.fileByteArrayInputStream = fileByteArrayInputStream;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getLocalHash() {
        return localHash;
    }

    public void setLocalHash(String localHash) {
        this.localHash = localHash;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getCacheHour() {
        return cacheHour;
    }

    public void setCacheHour(int cacheHour) {
        this.cacheHour = cacheHour;
    }

    /**
     * Returns an empty string, not null, when setRecogType was never called, because the field
     * starts as an empty string.
     */
    public String getRecogType() {
        return recogType;
    }

    public void setRecogType(String recogType) {
        this.recogType = recogType;
    }
}
