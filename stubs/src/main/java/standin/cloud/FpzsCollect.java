// 替身自有：外部服务替代中发票助手的扫码采集（发票云）。PC 端以 linkKey 取 userKey（/m4/fpzs/getUserKey，核对签名）
// 并取二维码图片（/m4/fpzs/expense/mini/program/qrcode，二维码内容为手机端的提交地址）；手机扫码后把要交的票提交到
// 该地址（/m4/fpzs/h5/collect?userKey=），发票云在发票库中查验这些票，查到的整张票面放进 PC 端的收件箱（键为
// linkKey + "pc"）；PC 端长轮询收件箱（/polling/fpzs/invoice/data/v2，没有消息时挂起至多 HOLD_MS 后回空），
// 处理后回执（/polling/fpzs/portal/receipt）才删掉该消息。
package standin.cloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import kd.bos.cache.CacheFactory;
import kd.bos.threads.ThreadPools;

public final class FpzsCollect {
    static final String COLLECT_PATH = "/m4/fpzs/h5/collect";
    private static final long HOLD_MS = 20000L;
    /** userKey -> linkKey */
    private static final Map<String, String> USER_KEYS = new HashMap<>();
    /** 收件箱：键 -> 未回执的消息 */
    private static final Map<String, Deque<String>> INBOX = new HashMap<>();
    /** 正挂起等消息的长轮询（键 -> 各轮询的记号） */
    private static final Map<String, Set<Object>> WAITING = new HashMap<>();

    private FpzsCollect() {
    }

    static void register() {
        CloudServer.route("/m4/fpzs/getUserKey", FpzsCollect::userKey);
        CloudServer.route("/m4/fpzs/expense/mini/program/qrcode", FpzsCollect::qrcode);
        CloudServer.route(COLLECT_PATH, FpzsCollect::collect);
        CloudServer.route("/polling/fpzs/invoice/data/v2", req -> CloudServer.authorized(req, FpzsCollect::poll));
        CloudServer.route("/polling/fpzs/portal/receipt", req -> CloudServer.authorized(req, FpzsCollect::receipt));
    }

    /** 核对签名（同 token），给 linkKey 发一个 userKey。 */
    private static Object userKey(Request req) {
        JSONObject p = req.json();
        if (!CloudServer.signed(p)) {
            return CloudServer.answer("1007", "签名错误，鉴权失败", null);
        }
        String userKey = UUID.randomUUID().toString().replace("-", "");
        synchronized (FpzsCollect.class) {
            USER_KEYS.put(userKey, p.getString("linkKey"));
        }
        JSONObject data = new JSONObject();
        data.put("userKey", userKey);
        return CloudServer.answer("0000", "成功", data);
    }

    static synchronized String linkKey(String userKey) {
        return userKey == null ? null : USER_KEYS.get(userKey);
    }

    /** 二维码图片：内容为手机端提交地址（带 userKey）。 */
    private static Object qrcode(Request req) throws WriterException, IOException {
        String userKey = req.query.get("userKey");
        String linkKey = linkKey(userKey);
        if (linkKey == null || !linkKey.equals(req.query.get("linkKey"))) {
            return CloudServer.answer("1007", "userKey无效", null);
        }
        String url = CloudServer.start() + COLLECT_PATH + "?userKey=" + userKey;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 240, 240), "png", png);
        return new CloudServer.Download("qrcode.png", png.toByteArray());
    }

    /** 手机端提交 {"invoices": [{invoiceCode, invoiceNo, invoiceDate, invoiceAmount|totalAmount|checkCode}]}：查验后放进收件箱。 */
    private static Object collect(Request req) {
        String linkKey = linkKey(req.query.get("userKey"));
        if (linkKey == null) {
            return CloudServer.answer("1007", "userKey无效", null);
        }
        JSONArray found = new JSONArray();
        JSONArray failed = new JSONArray();
        for (Object o : req.json().getJSONArray("invoices")) {
            JSONObject q = (JSONObject) o;
            Registry.Match m = Registry.check(q.getString("invoiceCode"), q.getString("invoiceNo"), q.getString("invoiceDate"),
                q.getBigDecimal("invoiceAmount"), q.getBigDecimal("totalAmount"), q.getString("checkCode"));
            if (m.invoice != null) {
                found.add(m.invoice);
            } else {
                q.put("errcode", m.errcode);
                failed.add(q);
            }
        }
        if (!found.isEmpty()) {
            JSONObject invoiceData = new JSONObject();
            invoiceData.put("invoiceData", found);
            JSONObject message = new JSONObject();
            message.put("data", invoiceData);
            deliver(linkKey + "pc", message.toJSONString());
        }
        JSONObject data = new JSONObject();
        data.put("accepted", found.size());
        data.put("failed", failed);
        return CloudServer.answer("0000", "提交成功", data);
    }

    /** 放进收件箱；挂起等这个键的长轮询随即不再算作挂起（提交者返回前），并被唤醒。 */
    private static synchronized void deliver(String key, String message) {
        INBOX.computeIfAbsent(key, k -> new ArrayDeque<>()).add(message);
        Set<Object> waiting = WAITING.remove(key);
        if (waiting != null) {
            ThreadPools.parked(-waiting.size());
        }
        FpzsCollect.class.notifyAll();
    }

    /** 长轮询：有消息时给出最早的一条（回执前不删），否则挂起至多 HOLD_MS，仍没有时回空。 */
    private static Object poll(Request req) throws InterruptedException {
        String key = req.query.get("key");
        synchronized (FpzsCollect.class) {
            long until = System.currentTimeMillis() + HOLD_MS;
            while (INBOX.getOrDefault(key, new ArrayDeque<>()).isEmpty() && System.currentTimeMillis() < until) {
                Object token = new Object();
                WAITING.computeIfAbsent(key, k -> new HashSet<>()).add(token);
                ThreadPools.parked(1);
                FpzsCollect.class.wait(Math.max(1L, until - System.currentTimeMillis()));
                // 不是被提交唤醒的（超时）：自己不再算作挂起
                if (WAITING.getOrDefault(key, new HashSet<>()).remove(token)) {
                    ThreadPools.parked(-1);
                }
            }
            String message = INBOX.getOrDefault(key, new ArrayDeque<>()).peek();
            if (message == null) {
                return new byte[0];
            }
            JSONObject data = new JSONObject();
            data.put("data", message);
            return CloudServer.answer("0000", "成功", data);
        }
    }

    private static synchronized Object receipt(Request req) {
        Deque<String> box = INBOX.get(req.query.get("key"));
        if (box != null) {
            box.poll();
        }
        return CloudServer.answer("0000", "成功", null);
    }

    /** 手机端：读页面上二维码图片（临时文件）中的提交地址，把要交的票提交过去，返回发票云的应答。 */
    public static JSONObject phoneSubmit(String qrImageUrl, JSONArray invoices) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(qrImageUrl)) {
            BufferedImage img = ImageIO.read(in);
            String target = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(img)))).getText();
            JSONObject body = new JSONObject();
            body.put("invoices", invoices);
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream r = c.getInputStream()) {
                return JSONObject.parseObject(new String(r.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | NotFoundException | ChecksumException | FormatException e) {
            throw new IllegalStateException("手机扫不出二维码或提交失败: " + qrImageUrl, e);
        }
    }
}
