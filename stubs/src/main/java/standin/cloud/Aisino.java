// 替身自有：航信(Aisino)税务接口的本地替代，挂在外部服务替代的 /aisino 下。
// /aisino/login：{username, timestamp, signtype, signature=HMAC-SHA256(username+timestamp+signtype, secret) 大写十六进制}，
// 账号与密钥取脚本数据的配置 rim_deduction 的 aisino_username/aisino_secret；
// /aisino/invoice/jx.invoiceCheck：核对 access_token 与报文签名（aisino_encrypt_key），以 aisino_3des_key 解开 3DES 报文，
// 在发票库中查票，结果同样 3DES 加密放在 content 中。其余 jx.* 接口由用到它们的工作加入 INTERFACES。
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Aisino {
    static final String PATH = "/aisino";
    private static final String INVOICE_PATH = PATH + "/invoice/";

    /** 一个 jx.* 接口：解密后的请求报文 -> {code, msg, data} */
    public interface Interface {
        JSONObject handle(String taxpayerId, JSONObject body);
    }

    public static final Map<String, Interface> INTERFACES = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private Aisino() {
    }

    static void register() {
        CloudServer.route(PATH + "/login", Aisino::login);
        add("jx.invoiceCheck", Aisino::invoiceCheck);
    }

    /** 注册一个 jx.* 接口。 */
    public static void add(String interfaceCode, Interface handler) {
        INTERFACES.put(interfaceCode, handler);
        CloudServer.route(INVOICE_PATH + interfaceCode, Aisino::invoice);
    }

    private static String conf(String field) {
        return CloudServer.config("rim_deduction", field);
    }

    static JSONObject reply(String code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    private static Object login(Request req) throws Exception {
        JSONObject p = req.json();
        String username = p.getString("username");
        if (username == null || !username.equals(conf("aisino_username"))) {
            return reply("1007", "用户不存在:" + username);
        }
        String sign = hmac(username + p.getString("timestamp") + p.getString("signtype"), conf("aisino_secret"));
        if (!sign.equals(p.getString("signature"))) {
            return reply("1007", "签名错误，鉴权失败");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, username);
        JSONObject o = reply("0000", "登录成功");
        o.put("access_token", token);
        return o;
    }

    private static Object invoice(Request req) throws Exception {
        JSONObject p = req.json();
        String code = p.getString("interfaceCode");
        if (!TOKENS.containsKey(String.valueOf(p.getString("access_token")))) {
            return reply("1007", "access_token无效");
        }
        String message = code + p.getString("zipCode") + p.getString("encryptCode") + p.getString("userName")
            + p.getString("access_token") + p.getString("taxpayerId") + p.getString("signtype") + p.getString("qqlsh")
            + p.getString("content");
        if (!hmac(message, conf("aisino_encrypt_key")).equals(p.getString("signature"))) {
            return reply("1007", "报文签名错误");
        }
        String desKey = conf("aisino_3des_key");
        JSONObject body = JSON.parseObject(new String(des3(Cipher.DECRYPT_MODE, desKey,
            Base64.getMimeDecoder().decode(p.getString("content"))), StandardCharsets.UTF_8));
        JSONObject result = INTERFACES.get(code).handle(p.getString("taxpayerId"), body);
        JSONObject out = reply(result.getString("code"), result.getString("msg"));
        out.put("interfaceCode", code);
        out.put("qqlsh", p.getString("qqlsh"));
        out.put("taxpayerId", p.getString("taxpayerId"));
        out.put("zipCode", "0");
        if (result.get("data") != null) {
            out.put("content", Base64.getEncoder().encodeToString(des3(Cipher.ENCRYPT_MODE, desKey,
                JSON.toJSONString(result.get("data")).getBytes(StandardCharsets.UTF_8))));
        }
        return out;
    }

    /** jx.invoiceCheck：fpdm/fphm/kprq 与 je 或 jym 在发票库中查票，返回 invoiceList[0].invoiceInfo（税盘类型、detailList 明细）。 */
    private static JSONObject invoiceCheck(String taxpayerId, JSONObject body) {
        Registry.Match m = Registry.check(body.getString("fpdm"), body.getString("fphm"), body.getString("kprq"),
            body.getBigDecimal("je"), null, body.getString("jym"));
        if (m.invoice == null) {
            return reply(m.errcode, "0006".equals(m.errcode) ? "发票信息不一致" : "所查发票不存在");
        }
        JSONObject info = m.invoice;
        String awsType = info.getString("invoiceType");
        CloudServer.TAX_TO_AWS.forEach((tax, aws) -> {
            if (aws.equals(awsType)) {
                info.put("invoiceType", tax);
            }
        });
        info.put("detailList", info.remove("items"));
        // 税务端不给发票云的流水号
        info.remove("serialNo");
        info.putIfAbsent("cancellationMark", "N");
        JSONObject entry = new JSONObject();
        entry.put("invoiceInfo", info);
        JSONArray list = new JSONArray();
        list.add(entry);
        JSONObject data = new JSONObject();
        data.put("invoiceList", list);
        JSONObject out = reply("0000", "查验成功");
        out.put("data", data);
        return out;
    }

    static String hmac(String message, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] des3(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DESede")
            .generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher.doFinal(data);
    }
}
