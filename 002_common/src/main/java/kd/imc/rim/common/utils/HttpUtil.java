/*
 * Sends HTTP GET, JSON POST and multipart POST requests through Apache HttpClient. Each call
 * builds a light client over one static pooling connection manager (200 connections in total, 50
 * per route), with per-call timeouts, redirect handling and an optional proxy. execute reads the
 * body as UTF-8 and releases the connection to the pool. The request methods handle errors
 * differently: doGet logs and returns null, doPostJson passes IOException on, and postFormData
 * wraps it in a MsgException with a code.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * http请求工具：GET、JSON POST、multipart 表单 POST，可设代理(host:port)与超时。本类不含任何地址，地址由调用方从配置取得。
 */
public class HttpUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

    /** 默认连接超时20秒、读取超时60秒 */
    private static final int CONNECT_TIMEOUT = 20 * 1000;
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    /**
     * Shared by every client built here, so concurrent requests to one host are capped by the
     * per-route limit below.
     */
    private static final PoolingHttpClientConnectionManager POOL = new PoolingHttpClientConnectionManager();

    static {
        POOL.setMaxTotal(200);
        POOL.setDefaultMaxPerRoute(50);
    }

    public static HttpClient getConnection(String proxy) {
        return getConnection(proxy, true);
    }

    /**
     * @param proxy 代理 host:port，空为直连
     * @param redirect 是否自动跟随重定向（为 false 时调用方自己处理302）
     */
    public static HttpClient getConnection(String proxy, boolean redirect) {
        return client(proxy, redirect, CONNECT_TIMEOUT, SOCKET_TIMEOUT);
    }

    private static CloseableHttpClient client(String proxy, boolean redirect, int connectTimeout, int socketTimeout) {
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout).setSocketTimeout(socketTimeout).setRedirectsEnabled(redirect);
        if (StringUtils.isNotBlank(proxy)) {
            // HttpHost.create parses "host:port" and also accepts a scheme prefix, so the proxy
            // string needs no separate parsing.
            config.setProxy(HttpHost.create(proxy.trim()));
        }
        // A shared manager means that closing a client built here does not shut down the pool that
        // other calls use.
        return HttpClients.custom().setConnectionManager(POOL).setConnectionManagerShared(true)
                .setDefaultRequestConfig(config.build()).build();
    }

    /**
     * GET 请求
     *
     * @return 响应内容；连接失败返回 null，无内容返回 ""
     */
    public static String doGet(String url, String proxy) {
        HttpGet get = new HttpGet(url);
        try {
            // Only IOException is caught, so an invalid URL still throws IllegalArgumentException
            // from the HttpGet constructor.
            return execute(client(proxy, true, CONNECT_TIMEOUT, SOCKET_TIMEOUT), get);
        } catch (IOException e) {
            LOGGER.error("HttpUtil.doGet失败:" + url, e);
            return null;
        }
    }

    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body) throws IOException {
        return doPostJson(url, proxy, headers, body, CONNECT_TIMEOUT, SOCKET_TIMEOUT);
    }

    /**
     * JSON POST 请求
     */
    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body,
            int connectTimeout, int socketTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json;charset=UTF-8");
        post.setHeader("Accept", "application/json");
        // Caller headers are applied after the defaults, and setHeader replaces headers of the
        // same name, so a caller can override Content-Type or Accept.
        setHeaders(post, headers);
        // A null body is sent as an empty string.
        post.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
        return execute(client(proxy, true, connectTimeout, socketTimeout), post);
    }

    /**
     * multipart/form-data POST 请求：文件(可无)与表单字段
     *
     * @throws MsgException 连接失败 1022（描述含“连接”，调用方据此重试），读取超时 1021，其他错误 1132
     */
    public static String postFormData(String url, String proxy, Map<String, String> headers, InputStream file,
            String fileName, Map<String, Object> form, int connectTimeout, int readTimeout) {
        HttpPost post = new HttpPost(url);
        setHeaders(post, headers);
        // RFC6532 mode writes part headers, such as file names, as raw UTF-8, so non-ASCII file
        // names keep their characters.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532)
                .setCharset(StandardCharsets.UTF_8);
        if (file != null) {
            builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, fileName);
        }
        if (form != null) {
            ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
            for (Map.Entry<String, Object> entry : form.entrySet()) {
                // Null form values are skipped rather than sent as the text "null"; other values
                // go through String.valueOf.
                if (entry.getValue() != null) {
                    builder.addTextBody(entry.getKey(), String.valueOf(entry.getValue()), text);
                }
            }
        }
        post.setEntity(builder.build());
        try {
            return execute(client(proxy, true, connectTimeout, readTimeout), post);
        } catch (ConnectException | ConnectTimeoutException e) {
            throw new MsgException(e, "1022", "接口服务连接失败:" + e.getMessage());
        } catch (SocketTimeoutException e) {
            throw new MsgException(e, "1021", "接口服务读取超时:" + e.getMessage());
        } catch (IOException e) {
            throw new MsgException(e, "1132", "调用接口服务错误:" + e.getMessage());
        }
    }

    private static void setHeaders(HttpRequestBase request, Map<String, String> headers) {
        if (headers != null) {
            headers.forEach(request::setHeader);
        }
    }

    private static String execute(CloseableHttpClient client, HttpRequestBase request) throws IOException {
        try (CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read in full before the response closes; a missing entity gives "".
            String result = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            // Non-200 responses are only logged and their body is still returned, so callers must
            // judge the content themselves.
            if (status != 200) {
                LOGGER.info("HttpUtil请求{}返回状态{}:{}", request.getURI(), status, result);
            }
            return result;
        } finally {
            // Releases the pooled connection even when reading the body failed.
            request.releaseConnection();
        }
    }
}
