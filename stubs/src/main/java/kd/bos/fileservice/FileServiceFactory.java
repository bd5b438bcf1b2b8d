// 苍穹平台(Cosmic)的替身：文件服务工厂；附件与归档都落在 standin.files 指定的目录（默认系统临时目录下）。
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new LocalFileService("attachment");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** 文件服务的根目录。 */
    public static Path root() {
        return Paths.get(System.getProperty("standin.files", System.getProperty("java.io.tmpdir") + "/standin-files"));
    }

    /** 替身自有：文件服务某区域（attachment、image...）中的存放路径对应的本机文件。 */
    public static Path path(String area, String path) {
        String p = path == null ? "" : path.replace("..", "");
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return root().resolve(area).resolve(p);
    }

    static class LocalFileService implements FileService {
        private final String area;

        LocalFileService(String area) {
            this.area = area;
        }

        /** 存放路径在本服务的目录下；上传控件给出的本机 file: 地址（临时文件）原样读取。 */
        private Path resolve(String path) {
            if (path != null && path.startsWith("file:")) {
                return Paths.get(java.net.URI.create(path));
            }
            return path(area, path);
        }

        public String upload(FileItem item) {
            Path target = resolve(item.getPath());
            try {
                Files.createDirectories(target.getParent());
                Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            standin.WrittenFiles.add(target);
            return item.getPath();
        }

        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public boolean exists(String path) {
            return Files.isRegularFile(resolve(path));
        }

        public void delete(String path) {
            try {
                Files.deleteIfExists(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
