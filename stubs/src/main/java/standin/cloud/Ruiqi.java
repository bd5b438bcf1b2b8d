// 替身自有：睿琪 OCR 识别接口（rim_recog_check 的 rposturl）的本地替代，挂在外部服务替代的 /ruiqi/recognize。
// 表单 {app_key, token=MD5(app_key+"+"+timestamp+"+"+app_secret), timestamp, image_data=文件Base64}，
// app_key/app_secret 取脚本数据的配置 rim_recog_check 的 rappkey/rappsecret；读文件中的发票二维码，按睿琪的结构返回。
package standin.cloud;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Ruiqi {
    static final String PATH = "/ruiqi/recognize";
    /** 二维码的发票类型 -> {睿琪类型, electronic_mark, transit_mark} */
    private static final Map<String, String[]> TYPES = new HashMap<>();

    static {
        String[][] types = {{"01", "10100", "0", "0"}, {"08", "10100", "1", "0"}, {"04", "10101", "0", "0"},
            {"10", "10102", "1", "0"}, {"14", "10102", "1", "1"}, {"11", "10103", "0", "0"}, {"03", "10104", "0", "0"},
            {"15", "10105", "0", "0"}};
        for (String[] t : types) {
            TYPES.put(t[0], new String[]{t[1], t[2], t[3]});
        }
    }

    private Ruiqi() {
    }

    static void register() {
        CloudServer.route(PATH, Ruiqi::recognize);
    }

    private static JSONObject error(String error, String message) {
        JSONObject o = new JSONObject(true);
        o.put("error", error);
        o.put("message", message);
        return o;
    }

    private static Object recognize(Request req) {
        String appKey = req.field("app_key");
        if (appKey == null || !appKey.equals(CloudServer.config("rim_recog_check", "rappkey"))
            || !CloudServer.md5(appKey + "+" + req.field("timestamp") + "+"
                + CloudServer.config("rim_recog_check", "rappsecret")).equals(req.field("token"))) {
            return error("0307", "无效App Key");
        }
        String image = req.field("image_data");
        QrReader.InvoiceQr qr = image == null ? null : QrReader.read(Base64.getMimeDecoder().decode(image));
        String[] type = qr == null ? null : TYPES.get(qr.type);
        if (type == null) {
            return error("0305", "未识别到发票");
        }
        JSONObject details = new JSONObject(true);
        details.put("code", qr.code);
        details.put("number", qr.no);
        details.put("date", qr.date);
        details.put("pretax_amount", qr.amount);
        details.put("check_code", qr.checkCode);
        details.put("electronic_mark", type[1]);
        details.put("transit_mark", type[2]);
        JSONObject result = new JSONObject(true);
        result.put("type", type[0]);
        result.put("details", details);
        result.put("orientation", "0");
        JSONArray results = new JSONArray();
        results.add(result);
        JSONObject data = new JSONObject(true);
        data.put("identify_results", results);
        JSONObject response = new JSONObject(true);
        response.put("data", data);
        JSONObject out = new JSONObject(true);
        out.put("response", response);
        return out;
    }
}
