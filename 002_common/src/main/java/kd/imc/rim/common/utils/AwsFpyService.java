/*
 * Client for the invoice cloud service. newInstance reads the base url and proxy from the
 * dim_imc_config_fpy parameter group. A keyed call resolves credentials (global parameters first,
 * otherwise the org's enabled cloud config), gets a token through getAccessToken, builds the
 * address with getUrl, and posts JSON through HttpUtil. getAccessToken caches each token per
 * client id and secret. postAppJson(key, orgId, body) turns MsgException and other exceptions into
 * an {errcode, description} object, whereas the token and address methods throw MsgException. An
 * instance keeps only the url, the proxy and a label for logs.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;

/**
 * 金蝶发票云(aws)接口客户端：token、按 AwsFpyConstant 的键拼地址、JSON 请求。
 * 地址、代理与授权信息取参数配置 dim_imc_config_fpy（url、proxy、clientid、clientsecret、encryptkey），
 * 未配置全局授权时取组织的发票云配置 er_bd_kdinvoicecloudcfg。
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    private static final String CONFIG_TYPE = "dim_imc_config_fpy";
    private static final String TOKEN_PATH = "/base/oauth/token";
    /**
     * Prefix of the token cache key; the full key adds the client id and an MD5 of the secret.
     */
    private static final String TOKEN_CACHE = "rim_aws_token:";
    /** token 未返回有效期时缓存的秒数 */
    private static final int TOKEN_CACHE_TIME = 3600;

    private final String baseUrl;
    private final String proxy;
    /** 调用方用途（如 sync_his），只用于日志 */
    private final String useType;

    private AwsFpyService(String baseUrl, String proxy, String useType) {
        // Trims the url, turns null into an empty string and removes one trailing slash. For
        // example, host/ becomes host, so TOKEN_PATH, which starts with a slash, joins without a
        // doubled slash.
        this.baseUrl = StringUtils.removeEnd(StringUtils.trimToEmpty(baseUrl), "/");
        this.proxy = proxy;
        this.useType = useType;
    }

    public static AwsFpyService newInstance() {
        return newInstance(null);
    }

    public static AwsFpyService newInstance(String useType) {
        // Reads the parameter group on every newInstance; since the fields are final, an instance
        // created before a change keeps its old url and proxy.
        Map<String, String> config = ImcConfigUtil.getValue(CONFIG_TYPE);
        return new AwsFpyService(getValue(config, "dim_imc_config_fpy_url", "url"),
                getValue(config, "dim_imc_config_fpy_proxy", "proxy"), useType);
    }

    /**
     * 先取全名键，无值时取短名键
     */
    public static String getValue(Map<String, String> config, String key, String shortKey) {
        if (config == null) {
            return null;
        }
        String value = config.get(key);
        // An empty full-key value also falls back to the short key. For example, an empty
        // dim_imc_config_fpy_url with url set to h gives h; a null map gives null.
        return StringUtils.isEmpty(value) ? config.get(shortKey) : value;
    }

    /**
     * 获取 token（优先读缓存）：POST {url}/base/oauth/token {client_id, sign=MD5(client_id+client_secret+timestamp), timestamp}
     *
     * @throws MsgException 未配置授权信息或发票云拒绝
     */
    public String getAccessToken(String clientId, String clientSecret) throws IOException {
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret)) {
            throw new MsgException("0001", "未配置发票云授权信息(client_id/client_secret)");
        }
        // 按授权信息缓存：同一 client_id 换了密钥时不沿用旧 token
        String cacheKey = TOKEN_CACHE + clientId + ":" + MD5.md5Hex(clientSecret);
        // A cached, non-empty token is returned without contacting the service.
        String token = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject param = new JSONObject();
        param.put("client_id", clientId);
        // The sign is the MD5 of client id, secret and millisecond timestamp concatenated in that
        // order; the same timestamp is sent next to it.
        param.put("sign", MD5.md5Hex(clientId + clientSecret + timestamp));
        param.put("timestamp", timestamp);
        JSONObject result = postAppJson(baseUrl + TOKEN_PATH, param.toJSONString());
        // Fails when the response is not JSON, is not a success, or has no data. A non-JSON
        // response throws 1132; the other two cases pass on the service's own code and
        // description.
        if (!ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            LOGGER.info("获取发票云token失败:{} {}", clientId, result);
            if (result == null) {
                throw new MsgException("1132", "获取发票云token失败");
            }
            throw new MsgException(result.getString(ResultContant.CODE), result.getString(ResultContant.DESCRIPTION));
        }
        JSONObject data = result.getJSONObject("data");
        token = data.getString("access_token");
        int expires = data.getIntValue("expires_in");
        // Caches for expires_in minus 60 seconds when expires_in is above 120; for example, 7200
        // gives 7140. Otherwise, including a missing value that fastjson reads as 0, the token is
        // cached for 3600 seconds.
        CacheHelper.put(cacheKey, token, expires > 120 ? expires - 60 : TOKEN_CACHE_TIME);
        return token;
    }

    /**
     * 按组织的发票云配置获取 token
     */
    public String getAccessToken(Long orgId) throws IOException {
        // Throws instead of returning null when no credentials are found, so this method either
        // yields a token or an exception.
        JSONObject config = getAwsConfig(orgId);
        if (config == null) {
            throw new MsgException("0001", "当前组织未配置发票云接口参数，请先配置发票云接口参数");
        }
        return getAccessToken(config.getString("client_id"), config.getString("client_secret"));
    }

    /**
     * 接口地址；没有固定路径的键走事件接口，地址带 eventType
     */
    public String getUrl(String key) {
        // A key with a fixed path uses that path. Otherwise its event type is appended to the
        // event endpoint, and a key with neither throws MsgException 0001.
        String path = AwsFpyConstant.getUrl(key);
        if (path == null) {
            String eventType = AwsFpyConstant.getEventType(key);
            if (eventType == null) {
                throw new MsgException("0001", "未知的发票云接口:" + key);
            }
            path = AwsFpyConstant.EVENT_TYPE_URL + "?eventType=" + eventType;
        }
        return baseUrl + path;
    }

    /**
     * 带 access_token 的接口地址（已含“?”，调用方可继续拼 &key=value）
     */
    public String getUrl(String key, String token) {
        String url = getUrl(key);
        // Uses ? or & depending on whether the address already has a query. For example, an event
        // address ending in ?eventType=X gets &access_token=T.
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "access_token=" + token;
    }

    public String getProxy() {
        return proxy;
    }

    /**
     * 授权信息 {client_id, client_secret}：全局配置优先，其次组织的发票云配置；都没有时返回 null
     */
    public JSONObject getAwsConfig(Long orgId) {
        // Global parameters win over every org config, even when an org id is given.
        JSONObject config = readGlobalConfig();
        if (config != null) {
            return config;
        }
        if (orgId == null) {
            return null;
        }
        // Loads only the org's enabled record, through the cached loader; a record with an empty
        // client_id counts as unconfigured.
        QFilter[] filters = {new QFilter("org.id", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("er_bd_kdinvoicecloudcfg", filters);
        if (obj == null || StringUtils.isEmpty(obj.getString("client_id"))) {
            return null;
        }
        config = new JSONObject();
        config.put("client_id", obj.getString("client_id"));
        config.put("client_secret", obj.getString("client_secret"));
        config.put("encrypt_key", obj.getString("encrypt_key"));
        return config;
    }

    /**
     * 全局授权信息 {client_id, client_secret, encrypt_key}；未配置全局参数时取当前组织的发票云配置，都没有时返回 null
     */
    public JSONObject getGlobalConfig() {
        JSONObject config = readGlobalConfig();
        // Uses the current request's org when no global client id exists; can still return null.
        return config != null ? config : getAwsConfig(RequestContext.get().getOrgId());
    }

    private JSONObject readGlobalConfig() {
        Map<String, String> map = ImcConfigUtil.getValue(CONFIG_TYPE);
        String clientId = getValue(map, "dim_imc_config_fpy_clientid", "clientid");
        // Only the client id decides whether global credentials exist. A missing secret still
        // yields a config, and getAccessToken then throws 0001.
        if (StringUtils.isEmpty(clientId)) {
            return null;
        }
        JSONObject config = new JSONObject();
        config.put("client_id", clientId);
        config.put("client_secret", getValue(map, "dim_imc_config_fpy_clientsecret", "clientsecret"));
        config.put("encrypt_key", getValue(map, "dim_imc_config_fpy_encryptkey", "encryptkey"));
        return config;
    }

    /**
     * 报文加密：AES/ECB/PKCS5Padding，密钥取 key 的 UTF-8 字节前16位（不足补0），结果 Base64
     */
    public String encrypt(String content, String key) {
        try {
            // copyOf truncates or pads with zero bytes to exactly 16, giving AES-128. For example,
            // the key abc keeps its 3 bytes plus padding, and a 20-byte key loses its last 4. A
            // non-ASCII character counts as several UTF-8 bytes.
            byte[] keyBytes = Arrays.copyOf(StringUtils.defaultString(key).getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            // PKCS5 padding always adds bytes, so the cipher text is the next multiple of 16 above
            // the input length before Base64: 10 bytes become 16, and 16 bytes become 32.
            return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any cipher failure becomes MsgException 0001, with the original exception kept as
            // its cause.
            throw new MsgException(e, "0001", "报文加密失败");
        }
    }

    /**
     * POST JSON 到完整地址，返回解析后的响应；响应不是 JSON 时返回 null
     */
    public JSONObject postAppJson(String url, String body) throws IOException {
        String response = HttpUtil.doPostJson(url, proxy, null, body);
        try {
            // Parse failures are logged with the raw response and returned as null, which the
            // keyed postAppJson turns into errcode 1132.
            return JSONObject.parseObject(response);
        } catch (Exception e) {
            LOGGER.error("发票云响应不是JSON:" + response, e);
            return null;
        }
    }

    /**
     * 以组织的授权（orgId 为空时用全局授权）取 token，POST 到键对应的接口；出错时返回 {errcode, description}
     */
    public JSONObject postAppJson(String key, Long orgId, Map<String, Object> body) {
        try {
            // With a null org, credentials come from global parameters, then the current org; with
            // a given org, getAwsConfig still prefers global ones.
            JSONObject config = orgId == null ? getGlobalConfig() : getAwsConfig(orgId);
            if (config == null) {
                return ResultContant.createJSONObject("0001", "当前组织未配置发票云接口参数，请先配置发票云接口参数");
            }
            // Token and address errors throw MsgException and are converted below, so this method
            // returns an errcode object rather than throwing.
            String token = getAccessToken(config.getString("client_id"), config.getString("client_secret"));
            String url = getUrl(key, token);
            // Logs the full request body, with the use label when one was given, before sending.
            LOGGER.info("请求发票云{}{}:{}", key, useType == null ? "" : "(" + useType + ")", body);
            JSONObject result = postAppJson(url, JSON.toJSONString(body));
            return result != null ? result : ResultContant.createJSONObject("1132", "调用发票云接口服务错误，请稍后再试");
        } catch (MsgException e) {
            // Keeps the code and text of configuration or service errors, such as 0001 for an
            // unknown key or missing secret.
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("请求发票云失败:" + key, e);
            return ResultContant.createJSONObject("1132", "调用发票云接口服务错误，请稍后再试");
        }
    }

    /**
     * 发票查验：查验要素与组织(extMap.orgId)交给 postAppJson(key, orgId, body)
     */
    public JSONObject postCheckInvoice(String key, CheckParam checkParam) {
        Map<String, Object> extMap = checkParam.getExtMap();
        // extMap may be null; then no org, taxNo or eid is sent, and the current request's org is
        // used.
        Object orgId = extMap == null ? null : extMap.get("orgId");
        JSONObject body = new JSONObject();
        body.put("invoiceCode", checkParam.getInvoiceCode());
        body.put("invoiceNo", checkParam.getInvoiceNo());
        body.put("invoiceDate", checkParam.getInvoiceDate());
        body.put("invoiceMoney", checkParam.getInvoiceMoney());
        body.put("totalAmount", checkParam.getTotalAmount());
        body.put("checkCode", checkParam.getCheckCode());
        if (extMap != null) {
            body.put("taxNo", extMap.get("taxNo"));
            body.put("eid", extMap.get("eid"));
        }
        // The org id is parsed from its text, so a Long and a numeric string both work. A
        // non-numeric value makes Long.valueOf throw here, outside postAppJson's error handling.
        return postAppJson(key, orgId == null ? Long.valueOf(RequestContext.get().getOrgId())
                : Long.valueOf(orgId.toString()), body);
    }
}
