// 替身自有：外部服务替代收到的一个 HTTP 请求（路径、查询参数、正文；JSON 正文与 multipart 表单的解析）。
package standin.cloud;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public final class Request {
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final byte[] body;
    private final String contentType;

    /** multipart 表单：文本字段与文件（字段名 -> 内容）、文件名 */
    private Map<String, byte[]> parts;
    private final Map<String, String> fileNames = new LinkedHashMap<>();

    Request(HttpExchange ex) throws IOException {
        this.path = ex.getRequestURI().getPath();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                query.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        this.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        this.body = ex.getRequestBody().readAllBytes();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    public JSONObject json() {
        JSONObject o = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        return o == null ? new JSONObject() : o;
    }

    /** multipart 表单字段的文本，无则 null。 */
    public String field(String name) {
        byte[] v = parts().get(name);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    /** multipart 表单中的第一个文件（带文件名的部分，没有时取名为 file 的部分），无则 null。 */
    public byte[] file() {
        Map<String, byte[]> p = parts();
        return fileNames.isEmpty() ? p.get("file") : p.get(fileNames.keySet().iterator().next());
    }

    public String fileName() {
        parts();
        return fileNames.isEmpty() ? null : fileNames.values().iterator().next();
    }

    private Map<String, byte[]> parts() {
        if (parts != null) {
            return parts;
        }
        parts = new LinkedHashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
            .getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next - 2));
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    fileNames.put(name, fileName);
                }
            }
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String attr) {
        int i = headers.indexOf("; " + attr + "=\"");
        if (i < 0) {
            return null;
        }
        int from = i + attr.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
