// 苍穹平台(Cosmic)的替身：临时文件缓存，文件落在文件服务根目录的 tempfile 下，URL 为本机 file: 地址（末段为未转义的原文件名），同一次运行可读回。
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;
import standin.WrittenFiles;

public class TempFileCache {

    TempFileCache() {
    }

    /** 保存并返回可下载的 URL（超时秒数在这里不清除文件）。 */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        Path target = FileServiceFactory.root().resolve("tempfile").resolve(UUID.randomUUID().toString())
            .resolve(Paths.get(fileName).getFileName().toString());
        try {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        WrittenFiles.add(target);
        // 地址末段是原文件名（不转义），调用方可从地址取文件名
        return "file:" + target.toAbsolutePath();
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return Files.isRegularFile(path(url));
    }

    public void remove(String url) {
        try {
            Files.deleteIfExists(path(url));
        } catch (IOException | IllegalArgumentException e) {
            // 不是本缓存的地址时不做什么
        }
    }

    /** 替身自有：地址对应的文件（file: 地址可以是转义的 URI，也可以是未转义的路径）。 */
    public static Path path(String url) {
        if (!url.startsWith("file:")) {
            return Paths.get(url);
        }
        try {
            return Paths.get(URI.create(url));
        } catch (IllegalArgumentException e) {
            return Paths.get(url.substring("file:".length()));
        }
    }
}
