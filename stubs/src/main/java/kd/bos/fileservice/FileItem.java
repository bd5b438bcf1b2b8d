// 苍穹平台(Cosmic)的替身：待上传到文件服务的文件（存放路径与内容；文件名没有谁读）。
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private String path;
    private InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
