// 苍穹平台(Cosmic)的替身：文件服务，存放在本机的一个临时目录里。
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** 保存文件，返回其存放路径，同一次运行中可再读回。 */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    boolean exists(String path);

    void delete(String path);
}
