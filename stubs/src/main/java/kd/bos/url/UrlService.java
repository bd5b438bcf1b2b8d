// 苍穹平台(Cosmic)的替身：文件服务路径转为完整 URL（本机 file: 地址，同一次运行可读回）；已是 URL 的原样返回。
package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return url("attachment", path);
    }

    public static String getAttachmentPreviewUrl(String path) {
        return url("attachment", path);
    }

    public static String getImageFullUrl(String path) {
        return url("image", path);
    }

    private static String url(String area, String path) {
        if (path == null || path.matches("(?i)^(https?|file):.*")) {
            return path;
        }
        return FileServiceFactory.path(area, path).toUri().toString();
    }
}
