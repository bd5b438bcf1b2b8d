// 苍穹平台(Cosmic)的替身：压缩文件（可带密码），由 zip4j 实现。
package kd.bos.zip;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.UnzipParameters;

public class ZipFile {
    private final net.lingala.zip4j.ZipFile zip;

    public ZipFile(String path) {
        zip = new net.lingala.zip4j.ZipFile(path);
    }

    public boolean isValidZipFile() {
        return zip.isValidZipFile();
    }

    public boolean isEncrypted() throws ZipException {
        return zip.isEncrypted();
    }

    public void setPassword(char[] password) {
        zip.setPassword(password);
    }

    public void extractAll(String destPath, UnzipParameters parameters) throws ZipException {
        zip.extractAll(destPath, parameters == null ? new UnzipParameters() : parameters);
    }
}
