// 替身自有：外部服务替代中移动端取票的接口（发票云的事件接口与 /m4/fpzs 下的接口），在脚本给出的状态上做实际的处理：
// 区块链发票：block_chain_check(18) 凭 get_user_key 发出的 userKey（见 FpzsCollect），按通行证的 txHash、号码、价税合计在发票库中找票（发票库中的票带 txHash），返回其查验要素。
// 邮箱取票：脚本 "mailbox": [{openId, mailUser, messages: [{subject, from, status?, attachments: [相对脚本的文件]}]}]；
//   mymail_list(24) 给出 openId 绑定的邮箱，mail_task(26) 处理各邮件的附件（读二维码、在发票库查验）：查到的票进 finishInfo，
//   读不出或查不到的进 failInfo，status 为 running 的邮件进 runningInfo。
// 短信取票：脚本 "sms": {links: {短信中的链接: 相对脚本的文件}, tasks: [{id, openId, content, status?}]}；
//   msg_collect_confirm(30) 由短信内容建任务并处理其中的链接，msg_task_list(31) 按任务状态列出，msg_task_retry(32) 重新处理，
//   msg_task_del(33) 删除。
// 微信卡包：脚本 "wxcard": [{card_id, encrypt_code, app_id, 票面: invoiceCode, invoiceNo, invoiceDate, invoiceAmount, ...}]
//   为用户卡包中的卡券；wx_card_invoice 按 card_id、encrypt_code、app_id 找到卡券，给出其票面（查验由调用方另做）。
package standin.cloud;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class MobileCollect {
    private static final Pattern LINK = Pattern.compile("https?://[^\\s，。；,;]+");
    private static volatile List<JSONObject> mailboxes = new ArrayList<>();
    private static final Map<String, byte[]> SMS_LINKS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> SMS_TASKS = new LinkedHashMap<>();
    private static volatile JSONArray wxCards = new JSONArray();

    private MobileCollect() {
    }

    static void register() {
        CloudServer.event("18", MobileCollect::blockChainCheck);
        CloudServer.event("24", MobileCollect::mailList);
        CloudServer.event("26", MobileCollect::mailTask);
        CloudServer.event("30", MobileCollect::smsConfirm);
        CloudServer.event("31", MobileCollect::smsTaskList);
        CloudServer.event("32", MobileCollect::smsTaskRetry);
        CloudServer.event("33", MobileCollect::smsTaskDel);
        CloudServer.route("/m4/fpzs/wxcard/invoice", req -> CloudServer.authorized(req, MobileCollect::wxCardInvoice));
    }

    /** 本次运行的邮箱、短信与卡包（文件相对 baseDir）。 */
    public static void seed(JSONObject script, Path baseDir) {
        List<JSONObject> boxes = new ArrayList<>();
        JSONArray mail = script.getJSONArray("mailbox");
        for (int i = 0; mail != null && i < mail.size(); i++) {
            JSONObject box = (JSONObject) mail.getJSONObject(i).clone();
            JSONArray messages = box.getJSONArray("messages");
            for (int m = 0; messages != null && m < messages.size(); m++) {
                JSONArray files = messages.getJSONObject(m).getJSONArray("attachments");
                JSONArray loaded = new JSONArray();
                for (int f = 0; files != null && f < files.size(); f++) {
                    JSONObject file = new JSONObject(true);
                    file.put("fileName", baseDir.resolve(files.getString(f)).getFileName().toString());
                    file.put("content", read(baseDir.resolve(files.getString(f))));
                    loaded.add(file);
                }
                messages.getJSONObject(m).put("attachments", loaded);
            }
            boxes.add(box);
        }
        mailboxes = boxes;
        SMS_LINKS.clear();
        synchronized (SMS_TASKS) {
            SMS_TASKS.clear();
        }
        JSONObject sms = script.getJSONObject("sms");
        if (sms != null && sms.getJSONObject("links") != null) {
            sms.getJSONObject("links").forEach((url, file) -> SMS_LINKS.put(url, read(baseDir.resolve(file.toString()))));
        }
        JSONArray tasks = sms == null ? null : sms.getJSONArray("tasks");
        for (int i = 0; tasks != null && i < tasks.size(); i++) {
            JSONObject task = (JSONObject) tasks.getJSONObject(i).clone();
            task.putIfAbsent("updateTime", now());
            if (!"running".equals(task.getString("status"))) {
                process(task);
            }
            synchronized (SMS_TASKS) {
                SMS_TASKS.put(task.getString("id"), task);
            }
        }
        wxCards = script.getJSONArray("wxcard") == null ? new JSONArray() : script.getJSONArray("wxcard");
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("读不到文件 " + file, e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** 文件中的发票：读二维码，在发票库中查验；查到时为其票面（带发票云的流水号），否则 failReason 说明原因。 */
    static JSONObject invoiceOf(byte[] file) {
        QrReader.InvoiceQr qr = QrReader.read(file);
        JSONObject out = new JSONObject(true);
        if (qr == null) {
            out.put("failReason", "未识别到发票");
            return out;
        }
        BigDecimal amount = qr.amount.isEmpty() ? null : new BigDecimal(qr.amount);
        boolean digital = qr.no.length() == 20;
        Registry.Match m = Registry.check(qr.code, qr.no, qr.date, digital ? null : amount, digital ? amount : null,
            qr.checkCode);
        if (m.invoice == null) {
            out.put("failReason", "0006".equals(m.errcode) ? "发票信息与查验结果不一致" : "所查发票不存在");
            return out;
        }
        return m.invoice;
    }

    private static Object blockChainCheck(Request req) {
        JSONObject p = req.json();
        if (FpzsCollect.linkKey(p.getString("userKey")) == null) {
            return CloudServer.answer("1007", "userKey无效", null);
        }
        for (JSONObject inv : Registry.invoices()) {
            if (Registry.trim(p.getString("txHash")).equals(Registry.trim(inv.getString("txHash")))
                && Registry.trim(p.getString("invoiceNo")).equals(Registry.trim(inv.getString("invoiceNo")))
                && p.getBigDecimal("totalAmount") != null && inv.getBigDecimal("totalAmount") != null
                && p.getBigDecimal("totalAmount").compareTo(inv.getBigDecimal("totalAmount")) == 0) {
                JSONObject data = new JSONObject(true);
                data.put("invoiceCode", inv.getString("invoiceCode"));
                data.put("invoiceNo", inv.getString("invoiceNo"));
                data.put("invoiceDate", inv.getString("invoiceDate"));
                data.put("amount", inv.getBigDecimal("invoiceAmount"));
                data.put("totalAmount", inv.getBigDecimal("totalAmount"));
                data.put("checkCode", inv.getString("checkCode"));
                return CloudServer.answer("0000", "查验成功", data);
            }
        }
        return CloudServer.answer("0009", "区块链发票不存在", null);
    }

    private static List<JSONObject> boxesOf(String openId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject box : mailboxes) {
            if (Registry.trim(openId).equals(box.getString("openId"))) {
                list.add(box);
            }
        }
        return list;
    }

    private static Object mailList(Request req) {
        JSONArray data = new JSONArray();
        for (JSONObject box : boxesOf(req.json().getString("openId"))) {
            JSONObject mail = new JSONObject(true);
            mail.put("mailUser", box.getString("mailUser"));
            data.add(mail);
        }
        return CloudServer.answer("0000", "成功", data);
    }

    private static Object mailTask(Request req) {
        JSONArray running = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray finish = new JSONArray();
        for (JSONObject box : boxesOf(req.json().getString("openId"))) {
            JSONArray messages = box.getJSONArray("messages");
            for (int m = 0; messages != null && m < messages.size(); m++) {
                JSONObject msg = messages.getJSONObject(m);
                if ("running".equals(msg.getString("status"))) {
                    running.add(mailInfo(box, msg, null, null));
                    continue;
                }
                JSONArray files = msg.getJSONArray("attachments");
                for (int f = 0; f < files.size(); f++) {
                    JSONObject inv = invoiceOf(files.getJSONObject(f).getBytes("content"));
                    if (inv.containsKey("failReason")) {
                        fail.add(mailInfo(box, msg, files.getJSONObject(f).getString("fileName"), inv.getString("failReason")));
                    } else {
                        finish.add(inv);
                    }
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("runningInfo", running);
        data.put("failInfo", fail);
        data.put("finishInfo", finish);
        return CloudServer.answer("0000", "成功", data);
    }

    private static JSONObject mailInfo(JSONObject box, JSONObject msg, String fileName, String failReason) {
        JSONObject o = new JSONObject(true);
        o.put("mailUser", box.getString("mailUser"));
        o.put("subject", msg.getString("subject"));
        o.put("from", msg.getString("from"));
        o.put("fileName", fileName);
        o.put("failReason", failReason);
        return o;
    }

    /** 处理一个短信任务：短信中的链接所指的文件里读票、查验；结果写在任务上（finish 带票面，fail 带原因）。 */
    private static void process(JSONObject task) {
        Matcher m = LINK.matcher(String.valueOf(task.getString("content")));
        byte[] file = m.find() ? SMS_LINKS.get(m.group()) : null;
        JSONObject inv = file == null ? null : invoiceOf(file);
        task.put("updateTime", now());
        if (inv == null || inv.containsKey("failReason")) {
            task.put("status", "fail");
            task.put("failReason", inv == null ? "短信中的链接无法获取发票" : inv.getString("failReason"));
            task.remove("invoice");
        } else {
            task.put("status", "finish");
            task.remove("failReason");
            task.put("invoice", inv);
        }
    }

    private static Object smsConfirm(Request req) {
        JSONObject p = req.json();
        if (Registry.trim(p.getString("content")).isEmpty()) {
            return CloudServer.answer("0001", "短信内容为空", null);
        }
        JSONObject task = new JSONObject(true);
        task.put("id", UUID.randomUUID().toString().replace("-", ""));
        task.put("openId", p.getString("openId"));
        task.put("content", p.getString("content"));
        process(task);
        synchronized (SMS_TASKS) {
            SMS_TASKS.put(task.getString("id"), task);
        }
        JSONObject data = new JSONObject(true);
        data.put("id", task.getString("id"));
        return CloudServer.answer("0000", "生成取票任务成功", data);
    }

    private static Object smsTaskList(Request req) {
        String openId = req.json().getString("openId");
        JSONArray running = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray finish = new JSONArray();
        synchronized (SMS_TASKS) {
            for (JSONObject task : SMS_TASKS.values()) {
                if (!Registry.trim(openId).equals(task.getString("openId"))) {
                    continue;
                }
                if ("finish".equals(task.getString("status"))) {
                    finish.add(task.getJSONObject("invoice"));
                    continue;
                }
                JSONObject info = new JSONObject(true);
                info.put("id", task.getString("id"));
                info.put("content", task.getString("content"));
                info.put("updateTime", task.getString("updateTime"));
                info.put("failReason", task.getString("failReason"));
                ("fail".equals(task.getString("status")) ? fail : running).add(info);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("runningInfo", running);
        data.put("failInfo", fail);
        data.put("finishInfo", finish);
        return CloudServer.answer("0000", "成功", data);
    }

    private static JSONObject task(JSONObject p) {
        JSONObject task = SMS_TASKS.get(Registry.trim(p.getString("id")));
        return task != null && Registry.trim(p.getString("openId")).equals(task.getString("openId")) ? task : null;
    }

    private static Object smsTaskRetry(Request req) {
        synchronized (SMS_TASKS) {
            JSONObject task = task(req.json());
            if (task == null) {
                return CloudServer.answer("0009", "取票任务不存在", null);
            }
            process(task);
        }
        return CloudServer.answer("0000", "重试成功", null);
    }

    private static Object smsTaskDel(Request req) {
        synchronized (SMS_TASKS) {
            JSONObject task = task(req.json());
            if (task == null) {
                return CloudServer.answer("0009", "取票任务不存在", null);
            }
            SMS_TASKS.remove(task.getString("id"));
        }
        return CloudServer.answer("0000", "删除成功", null);
    }

    private static Object wxCardInvoice(Request req) {
        JSONObject p = req.json();
        for (int i = 0; i < wxCards.size(); i++) {
            JSONObject card = wxCards.getJSONObject(i);
            if (Registry.trim(p.getString("cardId")).equals(card.getString("card_id"))
                && Registry.trim(p.getString("encryptCode")).equals(card.getString("encrypt_code"))
                && Registry.trim(p.getString("appId")).equals(Registry.trim(card.getString("app_id")))) {
                JSONObject face = (JSONObject) card.clone();
                face.remove("card_id");
                face.remove("encrypt_code");
                face.remove("app_id");
                return CloudServer.answer("0000", "成功", face);
            }
        }
        return CloudServer.answer("0009", "卡券不存在或已失效", null);
    }
}
