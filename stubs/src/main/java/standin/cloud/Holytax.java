// 替身自有：合力中税(Holytax)抵扣与下载接口的本地替代（发票云 /m3/bill/firmament/img/holytax/…，经 token 校验），
// 报文转到税务端状态 TaxSide：所属期、查票（synctype 03 所属期已勾选、04 开票日期区间、06 增量表头、07 增量回执）、
// 统计表查询/生成/撤销/确认、勾选、进销项下载申请与按任务号下载。新电子税务局(NewEtax)沿用这里的统计表、勾选与查票报文。
package standin.cloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Holytax {
    private static final String PATH = "/m3/bill/firmament/img/holytax/";
    /** 增量表头：已回执的票（税号|代码|号码）、未回执的任务号 -> 票 */
    private static final Set<String> RECEIPTED = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<String>> HEAD_TASKS = new ConcurrentHashMap<>();
    /** 进销项下载申请：任务号 -> 申请报文 */
    private static final Map<String, JSONObject> DOWN_TASKS = new ConcurrentHashMap<>();

    private Holytax() {
    }

    interface Handler {
        Object handle(String taxNo, JSONObject body);
    }

    static void route(String path, Handler h) {
        CloudServer.route(path, r -> CloudServer.authorized(r, req -> {
            JSONObject body = req.json();
            String taxNo = body.getString("taxNo");
            if (Registry.trim(taxNo).isEmpty()) {
                return CloudServer.answer("0201", "税号不能为空", null);
            }
            return h.handle(taxNo, body);
        }));
    }

    static void register() {
        route(PATH + "period/query", (t, b) -> period(t));
        route(PATH + "invoices/query", Holytax::query);
        route(PATH + "statistics/query", (t, b) -> table(t));
        route(PATH + "statistics/create", (t, b) -> result(TaxSide.create(t), t));
        route(PATH + "statistics/cancel", (t, b) -> result(TaxSide.cancel(t), t));
        route(PATH + "statistics/confirm", (t, b) -> result(TaxSide.confirm(t, password(b)), t));
        route(PATH + "invoices/gx", Holytax::gx);
        route(PATH + "download/invoices/apply", Holytax::apply);
        route(PATH + "download/invoices/query", Holytax::download);
    }

    static void reset() {
        RECEIPTED.clear();
        HEAD_TASKS.clear();
        DOWN_TASKS.clear();
    }

    static String password(JSONObject b) {
        return b.getString("confirmSecret") != null ? b.getString("confirmSecret") : b.getString("password");
    }

    static Object period(String taxNo) {
        JSONObject data = new JSONObject(true);
        data.put("skssq", TaxSide.period(taxNo).period);
        data.put("taxPeriod", TaxSide.period(taxNo).period);
        return CloudServer.answer("0000", "获取成功", data);
    }

    /** 当前所属期的统计表：状态、可否撤销/确认/继续勾选，生成后带按类型的统计 tjxx */
    static JSONObject table(String taxNo) {
        TaxSide.Period p = TaxSide.period(taxNo);
        JSONObject data = new JSONObject(true);
        data.put("taxPeriod", p.period);
        data.put("skssq", p.period);
        data.put("createTjbbStatus", p.status);
        data.put("updateTime", p.updateTime);
        data.put("isAllowQxTj", TaxSide.CREATED.equals(p.status));
        data.put("isAllowQrtj", TaxSide.CREATED.equals(p.status));
        data.put("isAllowGxInvoice", TaxSide.NONE.equals(p.status));
        data.put("tjxx", TaxSide.NONE.equals(p.status) ? new JSONArray() : TaxSide.statistics(taxNo, p.period));
        return CloudServer.answer("0000", "查询成功", data);
    }

    static JSONObject result(String failure, String taxNo) {
        return failure == null ? table(taxNo) : CloudServer.answer("0205", failure, null);
    }

    /** 勾选/撤销：invoices[{invoiceCode, invoiceNo, effectiveTaxAmount, notDeductibleType}]，deductibleMode 1/4/-1/-4 */
    static Object gx(String taxNo, JSONObject b) {
        JSONArray invoices = b.getJSONArray("invoices");
        if (invoices == null || invoices.isEmpty()) {
            return CloudServer.answer("0201", "勾选发票不能为空", null);
        }
        String mode = b.getString("deductibleMode");
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject in = invoices.getJSONObject(i);
            JSONObject inv = TaxSide.find(taxNo, in.getString("invoiceCode"), in.getString("invoiceNo"));
            String failure = TaxSide.select(taxNo, inv, mode, in.getBigDecimal("effectiveTaxAmount"),
                in.getString("notDeductibleType"));
            JSONObject r = new JSONObject(true);
            r.put("invoiceCode", in.getString("invoiceCode"));
            r.put("invoiceNo", in.getString("invoiceNo"));
            if (failure == null) {
                r.put("deductiblePurpose", inv.getString("deductionPurpose"));
                r.put("effectiveTaxAmount", inv.get("effectiveTaxAmount") != null ? inv.get("effectiveTaxAmount")
                    : in.get("effectiveTaxAmount"));
                r.put("taxPeriod", TaxSide.period(taxNo).period);
                r.put("selectDate", inv.getString("selectTime") != null ? inv.getString("selectTime") : TaxSide.now());
                r.put("notDeductibleType", inv.getString("notDeductibleType"));
                success.add(r);
            } else {
                r.put("selectResult", inv == null ? "2" : "34");
                r.put("description", failure);
                fail.add(r);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("taxPeriod", TaxSide.period(taxNo).period);
        data.put("success", success);
        data.put("fail", fail);
        return CloudServer.answer("0000", "勾选完成", data);
    }

    /** 查票的条件：synctype 03 所属期（synccondition yyyy-MM 或 searchOpt.taxPeriod）内已勾选的，其余按开票日期与类型 */
    static List<JSONObject> select(String taxNo, JSONObject b, String awsType) {
        JSONObject opt = b.getJSONObject("searchOpt") == null ? new JSONObject() : b.getJSONObject("searchOpt");
        if ("03".equals(b.getString("synctype"))) {
            String period = opt.getString("taxPeriod") != null ? opt.getString("taxPeriod") : b.getString("synccondition");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject inv : TaxSide.selectedIn(taxNo, period)) {
                if (awsType == null || awsType.equals(inv.getString("invoiceType"))) {
                    list.add(inv);
                }
            }
            return list;
        }
        String[] range = String.valueOf(b.getString("synccondition")).split(",");
        String start = opt.getString("startTime") != null ? opt.getString("startTime") : range.length > 1 ? range[0] : null;
        String end = opt.getString("endTime") != null ? opt.getString("endTime") : range.length > 1 ? range[1] : null;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject inv : TaxSide.invoices(taxNo, true, awsType)) {
            if (TaxSide.dateIn(inv, start, end) && match(inv, "invoiceStatus", opt.getString("invoiceStatus"))
                && match(inv, "manageStatus", opt.getString("manageStatus"))) {
                list.add(inv);
            }
        }
        return list;
    }

    private static boolean match(JSONObject inv, String key, String want) {
        return Registry.trim(want).isEmpty() || want.equals(TaxSide.view(inv).getString(key));
    }

    /** searchOpt 的发票类型（发票云类型），空为全部（null） */
    static String type(JSONObject b) {
        JSONObject opt = b.getJSONObject("searchOpt");
        String t = opt == null ? null : opt.getString("invoiceType");
        return Registry.trim(t).isEmpty() ? null : t;
    }

    /** fpdk_queryInvoices：03/04 查票，06 取未回执的票（任务号 taskNo），07 对任务号 synccondition 回执 */
    static Object query(String taxNo, JSONObject b) {
        String syncType = b.getString("synctype");
        if ("07".equals(syncType)) {
            List<String> keys = HEAD_TASKS.remove(String.valueOf(b.getString("synccondition")));
            if (keys == null) {
                return CloudServer.answer("0202", "任务号不存在", null);
            }
            RECEIPTED.addAll(keys);
            return CloudServer.answer("0000", "回执成功", new JSONArray());
        }
        List<JSONObject> list;
        JSONObject out;
        if ("06".equals(syncType)) {
            list = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            for (JSONObject inv : TaxSide.invoices(taxNo, true, null)) {
                String key = taxNo + "|" + inv.getString("invoiceCode") + "|" + inv.getString("invoiceNo");
                if (!RECEIPTED.contains(key)) {
                    list.add(inv);
                    keys.add(key);
                }
            }
            out = CloudServer.answer("0000", "查询成功", TaxSide.views(list));
            if (!keys.isEmpty()) {
                String taskNo = UUID.randomUUID().toString().replace("-", "");
                HEAD_TASKS.put(taskNo, keys);
                out.put("taskNo", taskNo);
            }
        } else {
            out = CloudServer.answer("0000", "查询成功", TaxSide.views(select(taxNo, b, type(b))));
        }
        out.put("continueFlag", "N");
        return out;
    }

    /** 进销项下载申请 {fplxs 发票云类型, sjlxs 1 进项/2 销项, kprqq, kprqz} -> 任务号 rwh */
    static Object apply(String taxNo, JSONObject b) {
        String rwh = "RW" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JSONObject task = new JSONObject(true);
        task.put("taxNo", taxNo);
        task.put("rwh", rwh);
        task.put("invoiceType", b.getString("fplxs"));
        task.put("sjlx", b.getString("sjlxs"));
        task.put("kprqq", b.getString("kprqq"));
        task.put("kprqz", b.getString("kprqz"));
        task.put("sqrq", TaxSide.today());
        task.put("requuid", UUID.randomUUID().toString());
        DOWN_TASKS.put(rwh, task);
        JSONArray data = new JSONArray();
        data.add(task);
        return CloudServer.answer("0000", "申请成功", data);
    }

    /** 按任务号下载 {rwh, step, fpsl}：第 step 页的票，applyData {applyStatus 3 有票/4 无票, continueFlag, pch} */
    static Object download(String taxNo, JSONObject b) {
        JSONObject task = DOWN_TASKS.get(String.valueOf(b.getString("rwh")));
        if (task == null || !taxNo.equals(task.getString("taxNo"))) {
            return CloudServer.answer("0202", "任务号不存在:" + b.getString("rwh"), null);
        }
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject inv : TaxSide.invoices(taxNo, "1".equals(task.getString("sjlx")), task.getString("invoiceType"))) {
            if (TaxSide.dateIn(inv, task.getString("kprqq"), task.getString("kprqz"))) {
                all.add(inv);
            }
        }
        int size = Math.max(b.getIntValue("fpsl"), 1);
        int step = Math.max(b.getIntValue("step"), 1);
        int from = Math.min((step - 1) * size, all.size());
        int to = Math.min(from + size, all.size());
        JSONObject apply = new JSONObject(true);
        apply.put("applyStatus", all.isEmpty() ? "4" : "3");
        apply.put("continueFlag", to < all.size() ? "Y" : "N");
        apply.put("pch", task.getString("rwh") + "-" + (step + 1));
        JSONObject out = CloudServer.answer("0000", "下载成功", TaxSide.views(all.subList(from, to)));
        out.put("applyData", apply);
        return out;
    }
}
