// 替身自有：外部服务替代中“税务端”的状态——每个税号的当前所属期、统计表状态与勾选状态（记在发票库的票上：
// checkFlag/authenticateFlag/taxPeriod/selectTime/deductionPurpose/effectiveTaxAmount…）。勾选与撤销改变它，统计表由它算出，
// 确认签名锁定所属期（该期的票置为已认证，不能再勾选、撤销或重新统计）。下载按税号与期间从发票库取票（购方为进项、销方为销项）。
// 合力中税(Holytax)、新电子税务局(NewEtax)与航信(AisinoTax)的接口把各自的报文转到这里。
// 脚本的 "taxSide" 给出税务端另外知道的：{"periods": {税号: "yyyyMM"}（缺省为上月）, "accounts": [{taxNo, account, password}]
// （电子税务局账号）, "blacklist": [{nsrsbh, qymc, ...}]（黑名单企业）}。
// 另有发票云的黑名单下载 download_blackList、历史发票同步 query_invoice（按 token 的 client 所属税号从发票库取票，按更新时间或流水号）
// 与报销单关联的发票 msg_getInvoiceByExpense（发票库中 expenseArray 含该报销单的票）。
package standin.cloud;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class TaxSide {
    /** 统计表状态：01 未生成、02 已生成可确认、05 已确认签名 */
    static final String NONE = "01";
    static final String CREATED = "02";
    static final String CONFIRMED = "05";

    /** 一个税号当前所属期的统计表 */
    static final class Period {
        String period;
        String status = NONE;
        String updateTime = "";
    }

    private static final Map<String, Period> PERIODS = new ConcurrentHashMap<>();
    private static final Map<String, String> SEED_PERIODS = new ConcurrentHashMap<>();
    private static volatile JSONArray accounts = new JSONArray();
    private static volatile JSONArray blacklist = new JSONArray();

    private TaxSide() {
    }

    static void register() {
        CloudServer.route("/m3/bill/firmament/img/invoice/blackList/query", r -> CloudServer.authorized(r, TaxSide::blackList));
        CloudServer.route("/m6/bill/invoice/query/v2", r -> CloudServer.authorized(r, TaxSide::history));
        CloudServer.route("/m4/bill/expense/message/query/expenseId/thirdparty", r -> CloudServer.authorized(r, TaxSide::expense));
        Holytax.register();
        NewEtax.register();
        AisinoTax.register();
    }

    /** 本次运行：清空税务端状态，取脚本的 "taxSide"。 */
    public static void open(JSONObject seed) {
        PERIODS.clear();
        SEED_PERIODS.clear();
        JSONObject s = seed == null ? new JSONObject() : seed;
        if (s.getJSONObject("periods") != null) {
            s.getJSONObject("periods").forEach((k, v) -> SEED_PERIODS.put(k, String.valueOf(v)));
        }
        accounts = s.getJSONArray("accounts") == null ? new JSONArray() : s.getJSONArray("accounts");
        blacklist = s.getJSONArray("blacklist") == null ? new JSONArray() : s.getJSONArray("blacklist");
        Holytax.reset();
        AisinoTax.reset();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** 税号的当前所属期（未给出时为上月） */
    static Period period(String taxNo) {
        return PERIODS.computeIfAbsent(String.valueOf(taxNo), t -> {
            Period p = new Period();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -1);
            p.period = SEED_PERIODS.getOrDefault(t, new SimpleDateFormat("yyyyMM").format(c.getTime()));
            return p;
        });
    }

    /** 电子税务局账号密码是否相符 */
    static boolean login(String taxNo, String account, String password) {
        for (Object o : accounts) {
            JSONObject a = (JSONObject) o;
            if (Registry.trim(taxNo).equals(a.getString("taxNo")) && Registry.trim(account).equals(a.getString("account"))
                && Registry.trim(password).equals(a.getString("password"))) {
                return true;
            }
        }
        return false;
    }

    /** 进项（购方为该税号）或销项（销方为该税号）的票；invoiceType 为发票云类型，空为全部 */
    static List<JSONObject> invoices(String taxNo, boolean input, String awsType) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject inv : Registry.invoices()) {
            String owner = input ? inv.getString("buyerTaxNo") : inv.getString("salerTaxNo");
            if (Registry.trim(taxNo).equals(Registry.trim(owner))
                && (Registry.trim(awsType).isEmpty() || awsType.equals(inv.getString("invoiceType")))) {
                list.add(inv);
            }
        }
        return list;
    }

    /** 开票日期在 [start, end]（yyyy-MM-dd 或带时间，空为不限）内 */
    static boolean dateIn(JSONObject inv, String start, String end) {
        String d = Registry.digits(inv.getString("invoiceDate"));
        return (Registry.trim(start).isEmpty() || d.compareTo(Registry.digits(start)) >= 0)
            && (Registry.trim(end).isEmpty() || d.compareTo(Registry.digits(end)) <= 0);
    }

    /** 税号的进项票中按代码+号码（海关缴款书只有号码）找票 */
    static JSONObject find(String taxNo, String code, String no) {
        for (JSONObject inv : invoices(taxNo, true, null)) {
            if (Registry.trim(no).equals(Registry.trim(inv.getString("invoiceNo")))
                && (Registry.trim(code).isEmpty() || Registry.trim(code).equals(Registry.trim(inv.getString("invoiceCode"))))) {
                return inv;
            }
        }
        return null;
    }

    static boolean selected(JSONObject inv) {
        return "1".equals(inv.getString("checkFlag"));
    }

    /**
     * 勾选（mode 1 抵扣、4 不抵扣）或撤销（-1、-4）一张票；成功时 null，否则失败原因。
     */
    static synchronized String select(String taxNo, JSONObject inv, String mode, BigDecimal effective, String notDeductibleType) {
        if (inv == null) {
            return "税局无此发票";
        }
        Period p = period(taxNo);
        if (CONFIRMED.equals(p.status)) {
            return "所属期" + p.period + "已确认签名，不能再勾选或撤销";
        }
        if (CREATED.equals(p.status)) {
            return "已生成统计表，请先撤销统计表";
        }
        String status = Registry.trim(inv.getString("invoiceStatus"));
        if (!status.isEmpty() && !"0".equals(status)) {
            return "发票状态不正常";
        }
        boolean cancel = String.valueOf(mode).startsWith("-");
        if (cancel) {
            if (!selected(inv) || !p.period.equals(inv.getString("taxPeriod"))) {
                return "发票未在当期勾选";
            }
            for (String k : new String[]{"selectTime", "taxPeriod", "deductionPurpose", "effectiveTaxAmount", "notDeductibleType"}) {
                inv.remove(k);
            }
            inv.put("checkFlag", "0");
            inv.put("authenticateFlag", "0");
            return null;
        }
        if (selected(inv)) {
            return "发票已勾选";
        }
        BigDecimal tax = inv.getBigDecimal("totalTaxAmount");
        BigDecimal eff = effective == null ? tax : effective;
        if (eff == null || tax != null && eff.compareTo(tax) > 0) {
            return "有效税额大于发票税额";
        }
        inv.put("checkFlag", "1");
        inv.put("authenticateFlag", "1");
        inv.put("selectTime", now());
        inv.put("taxPeriod", p.period);
        inv.put("deductionPurpose", "4".equals(mode) ? "2" : "1");
        inv.put("effectiveTaxAmount", eff);
        if ("4".equals(mode)) {
            inv.put("notDeductibleType", notDeductibleType);
        }
        return null;
    }

    /** 所属期内勾选的票 */
    static List<JSONObject> selectedIn(String taxNo, String period) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject inv : invoices(taxNo, true, null)) {
            if (selected(inv) && Registry.digits(period).equals(inv.getString("taxPeriod"))) {
                list.add(inv);
            }
        }
        return list;
    }

    /** 按发票云类型汇总的统计：[{invoiceType, deductibleNum/Amount/Tax, unDeductibleNum/Amount/Tax}]，末行 99 为合计 */
    static JSONArray statistics(String taxNo, String period) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject inv : selectedIn(taxNo, period)) {
            add(rows.computeIfAbsent(inv.getString("invoiceType"), TaxSide::row), inv);
            add(rows.computeIfAbsent("99", TaxSide::row), inv);
        }
        JSONObject total = rows.remove("99");
        JSONArray list = new JSONArray();
        list.addAll(rows.values());
        if (total != null) {
            list.add(total);
        }
        return list;
    }

    private static JSONObject row(String type) {
        JSONObject r = new JSONObject(true);
        r.put("invoiceType", type);
        for (String k : new String[]{"deductible", "unDeductible"}) {
            r.put(k + "Num", 0);
            r.put(k + "Amount", BigDecimal.ZERO);
            r.put(k + "Tax", BigDecimal.ZERO);
        }
        return r;
    }

    private static void add(JSONObject r, JSONObject inv) {
        String k = "2".equals(inv.getString("deductionPurpose")) ? "unDeductible" : "deductible";
        r.put(k + "Num", r.getIntValue(k + "Num") + 1);
        r.put(k + "Amount", r.getBigDecimal(k + "Amount").add(amount(inv, "invoiceAmount")));
        r.put(k + "Tax", r.getBigDecimal(k + "Tax").add(amount(inv, "effectiveTaxAmount")));
    }

    static BigDecimal amount(JSONObject inv, String key) {
        BigDecimal v = inv.getBigDecimal(key);
        return v == null ? BigDecimal.ZERO : v;
    }

    /** 生成统计表：当期须有勾选的票；成功时 null，否则原因 */
    static synchronized String create(String taxNo) {
        Period p = period(taxNo);
        if (!NONE.equals(p.status)) {
            return CONFIRMED.equals(p.status) ? "当期已确认签名" : "统计表已生成";
        }
        if (selectedIn(taxNo, p.period).isEmpty()) {
            return "没有符合条件的记录，请先勾选发票";
        }
        p.status = CREATED;
        p.updateTime = now();
        return null;
    }

    /** 撤销统计表 */
    static synchronized String cancel(String taxNo) {
        Period p = period(taxNo);
        if (!CREATED.equals(p.status)) {
            return CONFIRMED.equals(p.status) ? "当期已确认签名，不能撤销" : "未生成统计表，撤销无效";
        }
        p.status = NONE;
        p.updateTime = now();
        return null;
    }

    /** 确认签名：锁定所属期，期内勾选的票置为已认证 */
    static synchronized String confirm(String taxNo, String password) {
        Period p = period(taxNo);
        if (!CREATED.equals(p.status)) {
            return CONFIRMED.equals(p.status) ? "当期已确认签名" : "请先生成统计表";
        }
        // Any non-empty password passes here; the tax bureau checks the confirmation password
        // itself.
        if (Registry.trim(password).isEmpty()) {
            return "确认签名密码不能为空";
        }
        p.status = CONFIRMED;
        p.updateTime = now();
        for (JSONObject inv : selectedIn(taxNo, p.period)) {
            inv.put("authenticateFlag", "2");
            inv.put("checkAuthenticateFlag", "1");
            inv.put("selectAuthenticateTime", p.updateTime);
        }
        return null;
    }

    /** 一张票给出去的样子（副本，补上勾选状态的缺省值；税额另以表头下载所读的 taxAmount 给出） */
    static JSONObject view(JSONObject inv) {
        JSONObject v = (JSONObject) inv.clone();
        v.putIfAbsent("taxAmount", v.get("totalTaxAmount"));
        v.putIfAbsent("invoiceStatus", "0");
        v.putIfAbsent("manageStatus", "0");
        v.putIfAbsent("checkFlag", "0");
        v.putIfAbsent("authenticateFlag", "0");
        if (v.get("totalAmount") == null) {
            v.put("totalAmount", amount(v, "invoiceAmount").add(amount(v, "totalTaxAmount")));
        }
        return v;
    }

    static JSONArray views(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        list.forEach(inv -> a.add(view(inv)));
        return a;
    }

    /** 合力中税黑名单：分页 {pageNum, pageSize} */
    private static Object blackList(Request req) {
        JSONObject p = req.json();
        int size = Math.max(p.getIntValue("pageSize"), 1);
        int from = (Math.max(p.getIntValue("pageNum"), 1) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(from + size, blacklist.size()); i++) {
            page.add(blacklist.get(i));
        }
        return CloudServer.answer("0000", "查询成功", page);
    }

    /**
     * 历史发票同步：token 所属 client 的税号（er_bd_kdinvoicecloudcfg 的 taxregnum）的进项票，
     * 按 updateTime（无则开票日期）在 [updateTimeStart, updateTimeEnd] 内，分页 {pageNo, pageSize}。
     */
    private static Object history(Request req) {
        JSONObject p = req.json();
        JSONArray serialNos = p.getJSONArray("serialNo");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject inv : invoices(clientTaxNo(req), true, null)) {
            if (serialNos != null) {
                if (serialNos.contains(inv.getString("serialNo"))) {
                    all.add(inv);
                }
                continue;
            }
            String t = Registry.digits(inv.getString("updateTime") != null ? inv.getString("updateTime") : inv.getString("invoiceDate"));
            if ((p.getString("updateTimeStart") == null || t.compareTo(Registry.digits(p.getString("updateTimeStart"))) >= 0)
                && (p.getString("updateTimeEnd") == null || t.compareTo(Registry.digits(p.getString("updateTimeEnd"))) <= 0)) {
                all.add(inv);
            }
        }
        int size = serialNos != null ? Math.max(all.size(), 1) : Math.max(p.getIntValue("pageSize"), 1);
        int from = (Math.max(p.getIntValue("pageNo"), 1) - 1) * size;
        return CloudServer.answer("0000", "查询成功", views(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))));
    }

    /** token 所属 client 的税号（er_bd_kdinvoicecloudcfg 的 taxregnum） */
    private static String clientTaxNo(Request req) {
        return CloudServer.clientConfig(CloudServer.client(req), null, "taxregnum");
    }

    /** 报销单关联的发票：client 税号的票中 expenseArray 含 {expenseId} 的，返回 {invoice: [{serialNo, invoiceCode, invoiceNo}]} */
    private static Object expense(Request req) {
        String expenseId = req.json().getString("expenseId");
        JSONArray list = new JSONArray();
        for (JSONObject inv : invoices(clientTaxNo(req), true, null)) {
            JSONArray expenses = inv.getJSONArray("expenseArray");
            for (int i = 0; expenses != null && i < expenses.size(); i++) {
                if (Registry.trim(expenseId).equals(expenses.getJSONObject(i).getString("expenseId"))) {
                    JSONObject r = new JSONObject(true);
                    r.put("serialNo", inv.getString("serialNo"));
                    r.put("invoiceCode", inv.getString("invoiceCode"));
                    r.put("invoiceNo", inv.getString("invoiceNo"));
                    list.add(r);
                    break;
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("expenseId", expenseId);
        data.put("invoice", list);
        return CloudServer.answer("0000", "查询成功", data);
    }
}
