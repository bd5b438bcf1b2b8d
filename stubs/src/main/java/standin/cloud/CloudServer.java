// 替身自有：外部服务的本地替代——金蝶发票云、航信税务接口(Aisino)与睿琪 OCR 无法获得，由本进程内一个 JDK HttpServer
// （回环地址、随机端口、每个进程一个）代替。open() 登记脚本的发票库，并把地址写进代码读取的参数配置
// invsm_param_configuration（dim_imc_config_fpy_url/_proxy、rim_deduction_aisino_url/_proxy、rim_recog_check_rposturl）。
// 授权信息不由这里给出：token 请求的签名按脚本数据中的配置（dim_imc_config_fpy 的 clientid/clientsecret，
// 或 er_bd_kdinvoicecloudcfg 的 client_id/client_secret）核对。
// 发票云的接口：/base/oauth/token、aws_check（/m3/bill/firmament/img/invoice/check）、
// 事件接口 /m3/bill/firmament/img/handle?eventType=35（pure_recognition），发票助手扫码采集（FpzsCollect）；
// 其余的键由用到它们的工作加入 route()/event()。
package standin.cloud;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.Store;

public final class CloudServer {
    private static final Log LOG = LogFactory.getLog(CloudServer.class);
    private static final String CONFIG = "invsm_param_configuration";
    public static final String EVENT_PATH = "/m3/bill/firmament/img/handle";

    /** 下载的 PNG 图片：带文件名（Content-Disposition）。 */
    public static final class Download {
        final String name;
        final byte[] bytes;

        public Download(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    /** 一个接口：返回 JSON 对象（或 byte[] 原样返回，或 Download） */
    public interface Route {
        Object handle(Request req) throws Exception;
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, Route> EVENTS = new ConcurrentHashMap<>();
    /** 已发的发票云 token -> client_id */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** 税务端发票类型(二维码/税盘) -> 发票云类型 */
    static final Map<String, String> TAX_TO_AWS = new ConcurrentHashMap<>();
    private static HttpServer server;

    static {
        String[][] types = {{"01", "4"}, {"04", "3"}, {"10", "1"}, {"11", "5"}, {"14", "15"}, {"08", "2"},
            {"03", "12"}, {"15", "13"}, {"31", "27"}, {"32", "26"}};
        for (String[] t : types) {
            TAX_TO_AWS.put(t[0], t[1]);
        }
        ROUTES.put("/base/oauth/token", CloudServer::token);
        ROUTES.put("/m3/bill/firmament/img/invoice/check", req -> authorized(req, CloudServer::check));
        ROUTES.put(EVENT_PATH, req -> authorized(req, r -> {
            Route event = EVENTS.get(String.valueOf(r.query.get("eventType")));
            return event == null ? answer("0404", "不支持的事件类型" + r.query.get("eventType"), null) : event.handle(r);
        }));
        EVENTS.put("35", CloudServer::recognition);
        Aisino.register();
        Ruiqi.register();
        FpzsCollect.register();
        TaxSide.register();
        MobileCollect.register();
    }

    private CloudServer() {
    }

    /** 加一个接口（路径）。 */
    public static void route(String path, Route route) {
        ROUTES.put(path, route);
    }

    /** 加一个事件接口（eventType），经 token 校验后调用。 */
    public static void event(String eventType, Route route) {
        EVENTS.put(eventType, route);
    }

    /** 启动（每个进程一次），返回地址 http://127.0.0.1:端口。 */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("外部服务替代无法启动", e);
            }
            server.createContext("/", CloudServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-cloud");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** 本次运行：登记发票库（税务端知道的发票），把地址写进参数配置，返回地址。 */
    public static String open(JSONArray registry) {
        String base = start();
        Registry.set(registry);
        setConfig("dim_imc_config_fpy", "url", base);
        setConfig("dim_imc_config_fpy", "proxy", "");
        setConfig("rim_deduction", "aisino_url", base + Aisino.PATH);
        setConfig("rim_deduction", "aisino_proxy", "");
        setConfig("rim_recog_check", "rposturl", base + Ruiqi.PATH);
        return base;
    }

    /** 写一条参数配置（config_key 为“类型_字段”；已有全名或短名的记录时改其值）。 */
    public static void setConfig(String type, String field, String value) {
        DynamicObject obj = null;
        for (DynamicObject r : Store.records(CONFIG)) {
            if (type.equals(r.getString("config_type"))
                && ((type + "_" + field).equals(r.getString("config_key")) || field.equals(r.getString("config_key")))) {
                obj = Store.copy(r);
            }
        }
        if (obj == null) {
            obj = new DynamicObject(EntityMetadataCache.getDataEntityType(CONFIG));
            obj.set("config_type", type);
            obj.set("config_key", type + "_" + field);
        }
        obj.set("config_value", value);
        Store.put(CONFIG, obj, false);
    }

    /** 读脚本数据中的一条参数配置（全名或短名），无则 null。 */
    public static String config(String type, String field) {
        for (DynamicObject r : Store.records(CONFIG)) {
            if (type.equals(r.getString("config_type"))
                && ((type + "_" + field).equals(r.getString("config_key")) || field.equals(r.getString("config_key")))) {
                return r.getString("config_value");
            }
        }
        return null;
    }

    private static void serve(HttpExchange ex) throws IOException {
        Object out;
        int status = 200;
        try {
            Request req = new Request(ex);
            Route route = ROUTES.get(req.path);
            if (route == null) {
                status = 404;
                out = answer("0404", "接口不存在:" + req.path, null);
            } else {
                out = route.handle(req);
            }
        } catch (Exception e) {
            LOG.error("外部服务替代处理出错", e);
            status = 500;
            out = answer("0301", "服务异常:" + e, null);
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out instanceof Download ? ((Download) out).bytes
            : JSON.toJSONString(out, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream"
            : out instanceof Download ? "image/png" : "application/json;charset=UTF-8");
        if (out instanceof Download) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + ((Download) out).name + "\"");
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** 发票云的应答 {errcode, description, data}。 */
    public static JSONObject answer(String errcode, String description, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("errcode", errcode);
        o.put("description", description);
        o.put("data", data);
        return o;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 发票云 client 的一项授权配置（脚本数据）：client 为全局配置 dim_imc_config_fpy 的 clientid 时取其 globalField
     * （globalField 为 null 时不看全局配置），否则取组织的发票云配置 er_bd_kdinvoicecloudcfg 中该 client 的 orgField；无此 client 时 null。
     */
    static String clientConfig(String clientId, String globalField, String orgField) {
        if (clientId == null) {
            return null;
        }
        if (globalField != null && clientId.equals(config("dim_imc_config_fpy", "clientid"))) {
            return config("dim_imc_config_fpy", globalField);
        }
        for (DynamicObject r : Store.records("er_bd_kdinvoicecloudcfg")) {
            if (clientId.equals(r.getString("client_id"))) {
                return r.getString(orgField);
            }
        }
        return null;
    }

    /** client_id 的密钥，无此 client 时 null。 */
    static String clientSecret(String clientId) {
        return clientConfig(clientId, "clientsecret", "client_secret");
    }

    /** 报文的签名 sign 为 MD5(client_id + client_secret + timestamp)，client 已知。 */
    static boolean signed(JSONObject p) {
        String secret = clientSecret(p.getString("client_id"));
        return secret != null
            && md5(p.getString("client_id") + secret + p.getString("timestamp")).equals(p.getString("sign"));
    }

    /** token：须有签名。 */
    private static Object token(Request req) {
        JSONObject p = req.json();
        String clientId = p.getString("client_id");
        if (clientSecret(clientId) == null) {
            return answer("1007", "client_id不存在:" + clientId, null);
        }
        if (!signed(p)) {
            return answer("1007", "签名错误，鉴权失败", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens are kept for the whole run and never expire in this stub, although the reply
        // gives expires_in 7200. Under OAuth, a token lapses after that many seconds.
        TOKENS.put(token, clientId);
        JSONObject data = new JSONObject(true);
        data.put("access_token", token);
        data.put("expires_in", 7200);
        return answer("0000", "获取token成功", data);
    }

    /** 请求地址上的 access_token 所属的 client_id，未发出过时 null。 */
    public static String client(Request req) {
        return TOKENS.get(String.valueOf(req.query.get("access_token")));
    }

    /** 先校验地址上的 access_token 是本服务发出的。 */
    public static Object authorized(Request req, Route route) throws Exception {
        if (!TOKENS.containsKey(String.valueOf(req.query.get("access_token")))) {
            return answer("1007", "access_token无效，鉴权失败", null);
        }
        return route.handle(req);
    }

    /** aws_check：在发票库中按代码/号码/日期/金额（或校验码）查票，命中时返回发票及明细。 */
    private static Object check(Request req) {
        JSONObject p = req.json();
        Registry.Match m = Registry.check(p.getString("invoiceCode"), p.getString("invoiceNo"), p.getString("invoiceDate"),
            p.getBigDecimal("invoiceMoney"), p.getBigDecimal("totalAmount"), p.getString("checkCode"));
        switch (m.errcode) {
            case "0000":
                return answer("0000", "查验成功", m.invoice);
            case "0006":
                return answer("0006", "发票信息与查验结果不一致", null);
            default:
                return answer("0009", "所查发票不存在", null);
        }
    }

    /** pure_recognition：读上传文件中的发票二维码，返回其中的要素（发票云识别结果的结构）。 */
    private static Object recognition(Request req) {
        QrReader.InvoiceQr qr = QrReader.read(req.file());
        if (qr == null || !TAX_TO_AWS.containsKey(qr.type)) {
            // 不是发票：带条码的单页（如单据封面）识别为其他票（类型 11），条码内容放在 barcode
            String barcode = qr == null ? QrReader.readBarcode(req.file()) : null;
            if (barcode == null) {
                return answer("0305", "未识别到发票:" + req.fileName(), null);
            }
            JSONObject other = new JSONObject(true);
            other.put("serialNo", UUID.randomUUID().toString().replace("-", ""));
            other.put("invoiceType", "11");
            other.put("barcode", new JSONArray().fluentAdd(barcode));
            JSONObject data = new JSONObject(true);
            data.put("recoginitionData", new JSONArray().fluentAdd(other));
            return answer("0000", "识别成功", data);
        }
        JSONObject inv = new JSONObject(true);
        inv.put("serialNo", UUID.randomUUID().toString().replace("-", ""));
        inv.put("invoiceType", TAX_TO_AWS.get(qr.type));
        inv.put("invoiceCode", qr.code);
        inv.put("invoiceNo", qr.no);
        inv.put("invoiceDate", qr.date);
        // 数电票的二维码金额为价税合计，其余为不含税金额
        if (!qr.amount.isEmpty()) {
            inv.put(qr.no.length() == 20 ? "totalAmount" : "invoiceAmount", new BigDecimal(qr.amount));
        }
        inv.put("checkCode", qr.checkCode);
        JSONArray list = new JSONArray();
        list.add(inv);
        JSONObject data = new JSONObject(true);
        data.put("recoginitionData", list);
        return answer("0000", "识别成功", data);
    }
}
