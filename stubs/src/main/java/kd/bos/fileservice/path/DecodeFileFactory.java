// 苍穹平台(Cosmic)的替身：文件服务的解密。替身的文件服务不加密存储，解密即原样返回。
package kd.bos.fileservice.path;

import java.io.InputStream;

public class DecodeFileFactory {
    private static final DecodeService SERVICE = new DecodeService();

    public static DecodeService getDecodeService() {
        return SERVICE;
    }

    public static class DecodeService {

        public String getDecodeFilePath(String path) {
            return path;
        }

        public InputStream getDecodeFileStream(InputStream in) {
            return in;
        }
    }
}
