// 苍穹平台(Cosmic)的替身：临时文件缓存，文件落在文件服务根目录的 tempfile 下。URL 同平台一样是 http 地址
// （tempfile/download.do?...&id=tempfile-<编号>/<文件名>），由本进程回环地址上的一个小 HttpServer 供下载，同一次运行可读回。
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.fileservice.FileServiceFactory;
import standin.WrittenFiles;

public class TempFileCache {
    private static final String PATH = "/tempfile/download.do";
    private static final String ID = "id=tempfile-";
    private static HttpServer server;

    TempFileCache() {
    }

    /** 保存并返回可下载的 URL（超时秒数在这里不清除文件）。 */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID() + "/" + Paths.get(fileName).getFileName();
        Path target = dir().resolve(id);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        WrittenFiles.add(target);
        return base() + PATH + "?configKey=redis.serversForCache&" + ID + id;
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

    private static Path dir() {
        return FileServiceFactory.root().resolve("tempfile");
    }

    private static Path path(String url) {
        int i = url.indexOf(ID);
        if (i >= 0) {
            return dir().resolve(url.substring(i + ID.length()).replace("..", ""));
        }
        return url.startsWith("file:") ? Paths.get(URI.create(url)) : Paths.get(url);
    }

    /** 下载服务的地址（首次使用时启动）。 */
    private static synchronized String base() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext(PATH, TempFileCache::download);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-tempfile");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private static void download(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        Path p = query == null ? null : path(query);
        byte[] bytes = p != null && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (bytes != null) {
                os.write(bytes);
            }
        }
    }
}
