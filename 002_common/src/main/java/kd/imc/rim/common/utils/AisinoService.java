/*
 * Wraps calls to a remote invoice HTTP service. newInstance reads the base URL, proxy and timeouts
 * from the rim_deduction config group. postAppJson(interfaceCode, ...) takes credentials from the
 * same group, reuses a cached access token or logs in for a new one, 3DES-encrypts and
 * Base64-encodes the JSON body, signs the request with an upper-cased HMAC-SHA256 and posts it.
 * convertResult turns the reply into errcode, description and decrypted data fields. msgType is
 * instance state set by each interface call and read by getUnitTestResult, so in unit-test mode a
 * canned reply cached for that interface code replaces every HTTP call, including the login call.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;

public class AisinoService {
    private static Log LOGGER = LogFactory.getLog(AisinoService.class);
    private String baseUrl;
    private String proxy;
    /**
     * The constructor always overwrites this default with RimConfigUtils.isUnitTest.
     */
    private boolean unitTest = false;    //创建单元测试桩
    /**
     * Holds the last interface code requested; getUnitTestResult uses it to pick the cached test
     * reply.
     */
    private String msgType;
    //连接超时设置
    private int connectTimeout = 20*1000;//20秒
    private int socketTimeout = 60*1000;//60秒

    private static final String LOGIN_PATH = "/login";
    private static final String INVOICE_PATH = "/invoice/";
    private static final String TOKEN_CACHE = "rim_aisino_token:";
    /**
     * 3600 * 23 = 82800, the lifetime passed to CacheHelper.put for a fetched token.
     */
    private static final int CACHE_TIME_OUT = 3600 * 23;
    private static final String SIGN_TYPE = "HMacSHA256";
    /**
     * Both codes are sent as request fields and are also concatenated into the signed string, so
     * changing either one changes the signature. ENCRYPT_CODE "1" matches the 3DES encryption that
     * postAppJson always applies.
     */
    private static final String ZIP_CODE = "0";//0：不压缩，1：压缩
    private static final String ENCRYPT_CODE = "1";//0表示不加密，1表示3des加密

    /**
     * Timeouts arrive in seconds and are stored in milliseconds, so 20 becomes 20000.
     */
    private AisinoService(String baseUrl, String proxy, int connectTimeoutSecond, int socketTimeoutSecond){
        this.baseUrl = baseUrl;
        this.proxy = proxy;
        this.connectTimeout = connectTimeoutSecond * 1000;
        this.socketTimeout = socketTimeoutSecond * 1000;
        this.unitTest = RimConfigUtils.isUnitTest();
    }

    /**
     * 从配置中心读取航信连接参数创建实例
     */
    public static AisinoService newInstance() {
        Map<String, String> map = ImcConfigUtil.getValue("rim_deduction");
        String url = map.get("aisino_url");
        String proxy = map.get("aisino_proxy");
        // Values below 1 after intValue truncation, such as 0 or 0.5 (which becomes 0), fall back
        // to 20 seconds for connect and 60 seconds for socket.
        int conSec = BigDecimalUtil.transDecimal(map.get("connect")).intValue();

        //未配置时默认20秒
        if(conSec<1)
            conSec = 20;

        int socketSec = BigDecimalUtil.transDecimal(map.get("socket")).intValue();

        if(socketSec<1)
            socketSec = 60;

        return new AisinoService(url, proxy, conSec, socketSec);
    }

    /**
     * Builds, encrypts, signs and sends one request for interfaceCode and returns the converted
     * reply. Failures come back as an errcode/description object rather than being thrown.
     */
    public JSONObject postAppJson (String interfaceCode, Long orgId, String taxNo, Map<String, Object> body) {
        String url= null;
        // This must be set before any HTTP call so that getUnitTestResult, which is also reached
        // through getAccessToken, finds the reply cached for this interface.
        msgType = interfaceCode;
        JSONObject result = new JSONObject();
        try {
            // 查询组织的航信配置参数，判空
            long startTime = System.currentTimeMillis();
            JSONObject configResult = getAisinoConfig(orgId);
            LOGGER.info("获取航信参数配置耗时：{}", System.currentTimeMillis() - startTime);
            if (null == configResult) {
                LOGGER.error("当前组织未配置航信接口参数，请先配置航信接口参数");
                // A missing username or secret returns code 0001 without making any HTTP call.
                return ResultContant.createJSONObject("0001","当前组织未配置航信接口参数，请先配置航信接口参数");
            }

            String username = configResult.getString("username");
            String secret = configResult.getString("secret");
            String des_key = configResult.getString("des_key");
            String encrypt_key = configResult.getString("encrypt_key");
            // Throws MsgException when login fails; the catch below turns it into the service's
            // own code.
            String token = getAccessToken(username,secret);
            url = baseUrl + INVOICE_PATH + interfaceCode;
            String qqlsh = UUID.getBatchNoForAisino(taxNo);  //交易流水号
            String checkStr = JSONObject.toJSONString(body);

            // The serialized body is 3DES-ECB encrypted with the UTF-8 bytes of des_key and then
            // Base64-encoded. A null des_key fails here and ends in code 1132.
            byte[] encodeByte = DES3Util.des3EncodeECB(des_key.getBytes(StandardCharsets.UTF_8), checkStr.getBytes(StandardCharsets.UTF_8));
            String content = Base64.getEncoder().encodeToString(encodeByte);   //报文

            // The fields are joined in this fixed order with no separators, and the same values
            // are also sent as separate parameters below. Any change to one of them must keep the
            // signed string and the parameters in step.
            String message = interfaceCode + ZIP_CODE + ENCRYPT_CODE + username + token + taxNo + SIGN_TYPE + qqlsh + content; //加签字符串
            String signature = getSignature(message,encrypt_key); //报文签名
            JSONObject param = new JSONObject();
            param.put("interfaceCode",interfaceCode);
            param.put("zipCode",ZIP_CODE);
            param.put("encryptCode",ENCRYPT_CODE);
            param.put("userName",username);
            param.put("access_token",token);
            param.put("taxpayerId",taxNo);
            param.put("signtype",SIGN_TYPE);
            param.put("signature",signature);
            param.put("qqlsh",qqlsh);
            param.put("content",content);
            LOGGER.info("请求航信原始参数:{} body:{}", url, body);
            // This resolves to the String overload below, which can return null. convertResult
            // passes a null on, so the caller can receive null.
            JSONObject aisinoResult = postAppJson(url, JSONObject.toJSONString(param));
            aisinoResult = convertResult(aisinoResult, des_key);
            return aisinoResult;
        } catch (MsgException e) {
            // MsgException keeps its own error code; only the description gets a prefix.
            result.put("errcode", e.getErrorCode());
            result.put("description", "查验接口失败-" + e.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("请求航信error:" + url, e);
            // Any other failure, including encryption, decryption or parse errors, gives the fixed
            // code 1132.
            result.put("errcode", "1132");
            result.put("description", "调用查验接口服务错误，请稍后再试");
        }
        return result;
    }

    /**
     * 调用http服务
     */
    public JSONObject postAppJson (String url, String body) throws IOException {
        String testResult = getUnitTestResult();
        // In unit-test mode a non-empty cached reply replaces the HTTP call entirely.
        if(!StringUtils.isEmpty(testResult)){
            return JSONObject.parseObject(testResult);
        }
        String response = HttpUtil.doPostJson(url, proxy, null, body, connectTimeout, socketTimeout);
        try {
            // A reply that does not parse is logged with the raw response, and the method returns
            // null.
            return JSONObject.parseObject(response);
        }catch (Exception e){
            LOGGER.error("postAppJson-Exception:" + response, e);
        }
        return null;
    }

    /**
     * 获取航信accessToken，优先读缓存
     */
    public String getAccessToken(String username,String secret) throws IOException {

        // The cache key depends only on username, so every instance using the same username shares
        // one token.
        String key = TOKEN_CACHE + username;
        long startTime = System.currentTimeMillis();
        String token = CacheHelper.get(key);
        LOGGER.info("获取缓存的航信token,耗时：{}",System.currentTimeMillis()-startTime);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        JSONObject param = new JSONObject();
        String url = baseUrl + LOGIN_PATH;
        String timestamp = DateUtils.format(new Date(), "yyyyMMddHHmmss");
        // The timestamp has one-second resolution; the login signature covers username, timestamp
        // and sign type in that order and is keyed with secret.
        String sign = getSignature(username + timestamp + SIGN_TYPE,secret);
        param.put("username",username);
        param.put("timestamp",timestamp);
        param.put("signtype",SIGN_TYPE);
        param.put("signature",sign);
        LOGGER.info("请求航信token:" + url + " param:" + param.toJSONString());
        startTime = System.currentTimeMillis();
        JSONObject resultObj = postAppJson(url, param.toJSONString());
        LOGGER.info("获取接口的航信token：{},耗时：{}",resultObj == null ? null : resultObj.getString("code"),System.currentTimeMillis()-startTime);
        // Only code "0000" counts as success, and that token is cached for CACHE_TIME_OUT. Any
        // other code throws MsgException carrying the service's code and msg.
        if("0000".equals(resultObj.get("code"))){
            token = resultObj.getString("access_token");
            CacheHelper.put(key, token, CACHE_TIME_OUT);
            return token;
        }else{
            LOGGER.info("请求航信token失败:" + resultObj);
            throw new MsgException(resultObj.getString("code"), resultObj.getString("msg"));
        }
    }

    /**
     * 转换请求结果
     */
    private JSONObject convertResult(JSONObject result, String desKey) throws Exception {
        if(result == null)
            return null;
        JSONObject resultJson = new JSONObject();
        resultJson.put("errcode", result.getString("code"));
        resultJson.put("description", result.getString("msg"));
        resultJson.put("interfaceCode", result.getString("interfaceCode"));
        resultJson.put("qqlsh", result.getString("qqlsh"));
        resultJson.put("taxpayerId", result.getString("taxpayerId"));
        String zipCode = result.getString("zipCode");
        resultJson.put("zipCode", zipCode);
        String content = result.getString("content");

        JSONObject data = null;
        // data stays null when the reply has no content.
        if (StringUtils.isNotEmpty(content)) {
            String encoded = "";
            // zipCode "1" selects the zip-aware decoder; any other value, including the "0" this
            // class always sends, uses plain decryption.
            if("1".equals(zipCode)){
                encoded = DES3Util.ees3DecodeECBzip(desKey,content);
            }else{
                encoded = DES3Util.ees3DecodeECB(desKey,content);
            }
            data = JSONObject.parseObject(encoded);
        }
        resultJson.put("data",data);
        // For errcode 3502 the service's msg is replaced by a message naming the tax number from
        // the reply.
        if("3502".equals(resultJson.getString("errcode"))){
            resultJson.put("description", String.format("税号:%s未获得航信授权", result.getString("taxpayerId")));
        }

        LOGGER.info("请求航信返回结果(转换后):"+ resultJson);
        return resultJson;
    }

    /**
     * 获取航信配置参数
     */
    public JSONObject getAisinoConfig(Long orgId) {
        // Reads the same config group as newInstance and returns credentials only when username
        // and secret are both non-empty. encrypt_key, des_key and tax_no may still be null in the
        // result.
        Map<String, String> configMap = ImcConfigUtil.getValue("rim_deduction");

        if(configMap != null) {
            String username = configMap.get("aisino_username");
            String secret = configMap.get("aisino_secret");
            String encrypt_key = configMap.get("aisino_encrypt_key");
            String des_key = configMap.get("aisino_3des_key");
            String tax_no = configMap.get("aisino_tax_no");

            if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(secret)) {
                JSONObject result = new JSONObject();
                result.put("username", username);
                result.put("secret", secret);
                result.put("encrypt_key", encrypt_key);
                result.put("des_key", des_key);
                result.put("tax_no", tax_no);
                return result;
            }
        }
        return null;
    }

    public String getProxy(){
        return proxy;
    }

    private String getSignature(String message,String secret){
        // The HMAC-SHA256 result from Sha256HMACUtil is upper-cased before use, for both login and
        // request signatures.
        return Sha256HMACUtil.sha256HMAC(message,secret).toUpperCase();
    }

    /**
     * 获取单元测试返回值
     */
    private String getUnitTestResult(){
        // Looks up the cache only when unitTest is on and msgType is non-empty, using the key
        // "Aision-" followed by msgType; otherwise returns null.
        if(unitTest && !StringUtils.isEmpty(msgType)) {
            return CacheHelper.get("Aision-" + msgType);
        }
        return null;
    }
}
