// 替身自有：航信(Aisino)抵扣与下载接口 jx.rz.* 的本地替代（经 Aisino 的登录、签名与 3DES 报文），报文转到税务端状态 TaxSide。
// 勾选、统计与确认是“申请 + 按批次号查询结果”：申请时即改变税务端状态，结果按批次号记下（failReason 01 成功，其余为失败原因）。
// 查票：mainQuery.new 按开票日期与勾选状态、invoicesStateQuery 按开票或勾选时间、invoicesQuery 全票面（带明细，发票状态 status），分页 100 张。
package standin.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class AisinoTax {
    private static final int PAGE = 100;
    /** 发票云类型 -> 税控(合力中税)发票类型 */
    private static final Map<String, String> AWS_TO_TAX = new HashMap<>();
    /** 批次号 -> 申请的结果 */
    private static final Map<String, Object> BATCHES = new ConcurrentHashMap<>();

    static {
        String[][] types = {{"1", "10"}, {"2", "08"}, {"3", "04"}, {"4", "01"}, {"5", "11"}, {"12", "03"}, {"13", "15"},
            {"21", "17"}, {"15", "14"}, {"27", "08xdp"}, {"26", "10xdp"}};
        for (String[] t : types) {
            AWS_TO_TAX.put(t[0], t[1]);
        }
    }

    private AisinoTax() {
    }

    static void reset() {
        BATCHES.clear();
    }

    private static JSONObject ok(Object data) {
        JSONObject o = Aisino.reply("0000", "成功");
        o.put("data", data);
        return o;
    }

    static void register() {
        Aisino.add("jx.rz.info.timeQuery", (t, b) -> {
            TaxSide.Period p = TaxSide.period(t);
            JSONObject data = new JSONObject(true);
            data.put("dqssq", p.period);
            data.put("gxkssj", p.period + "01");
            data.put("ssqjssj", TaxSide.today().replace("-", ""));
            return ok(data);
        });
        Aisino.add("jx.rz.select.request", AisinoTax::select);
        Aisino.add("jx.rz.select.query", (t, b) -> {
            JSONObject data = new JSONObject(true);
            Object rows = BATCHES.get(String.valueOf(b.getString("batchNo")));
            data.put("invoicesData", rows instanceof JSONArray ? rows : new JSONArray());
            return ok(data);
        });
        Aisino.add("jx.rz.info.stateQuery", (t, b) -> ok(state(t)));
        Aisino.add("jx.rz.cert.statRequest", (t, b) -> {
            String failure = "0".equals(b.getString("tjbz")) ? TaxSide.cancel(t) : TaxSide.create(t);
            BATCHES.put(String.valueOf(b.getString("batchNo")), failure == null ? "01"
                : failure.startsWith("没有") ? "05" : failure.startsWith("未生成") ? "04" : failure.contains("已生成") ? "02" : "99");
            return Aisino.reply("0000", "申请成功");
        });
        Aisino.add("jx.rz.cert.statQuery", (t, b) -> {
            JSONObject data = state(t);
            JSONObject out = new JSONObject(true);
            out.put("ssq", data.getString("dqssq"));
            out.put("tjjg", data.getString("tjjg"));
            out.put("tjsj", data.getString("tjwcsj"));
            out.put("tjzt", "00".equals(data.getString("tjbz")) ? "0" : "1");
            out.put("failReason", BATCHES.getOrDefault(String.valueOf(b.getString("batchNo")), "99"));
            return ok(out);
        });
        Aisino.add("jx.rz.cert.certRequest", (t, b) -> {
            String failure = TaxSide.confirm(t, b.getString("qrmm"));
            BATCHES.put(String.valueOf(b.getString("batchNo")), failure == null ? "01"
                : failure.contains("密码") ? "08" : failure.startsWith("请先") ? "05" : "99");
            return Aisino.reply("0000", "申请成功");
        });
        Aisino.add("jx.rz.cert.certQuery", (t, b) -> {
            JSONObject out = new JSONObject(true);
            out.put("failReason", BATCHES.getOrDefault(String.valueOf(b.getString("batchNo")), "99"));
            return ok(out);
        });
        Aisino.add("jx.rz.invoices.mainQuery.new", AisinoTax::mainQuery);
        Aisino.add("jx.rz.invoicesStateQuery", (t, b) -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject inv : TaxSide.invoices(t, true, null)) {
                String selectTime = inv.getString("selectTime");
                if (TaxSide.dateIn(inv, b.getString("startDate"), b.getString("endDate")) || selectTime != null
                    && Registry.digits(selectTime).compareTo(Registry.digits(b.getString("startDate"))) >= 0) {
                    list.add(inv);
                }
            }
            return page(list, b, false);
        });
        Aisino.add("jx.rz.invoicesQuery", (t, b) -> {
            String type = taxType(b.getString("fplx"));
            List<JSONObject> list = TaxSide.invoices(t, true, type);
            // status 1 只要正常的票（作废、红冲的不给），其余为全部
            list.removeIf(inv -> !TaxSide.dateIn(inv, b.getString("startDate"), b.getString("endDate"))
                || "1".equals(b.getString("status")) && !"0".equals(TaxSide.view(inv).getString("invoiceStatus")));
            return page(list, b, true);
        });
    }

    /** 税控类型 -> 发票云类型；00 或空为全部（null） */
    private static String taxType(String fplx) {
        for (Map.Entry<String, String> e : AWS_TO_TAX.entrySet()) {
            if (e.getValue().equals(fplx)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** 勾选申请：data[{fpdm, fphm|jkshm, yxse, gxzt 1 勾选/0 撤销, yt 1 抵扣/2 不抵扣, bdkyy}]，结果按批次号记下 */
    private static JSONObject select(String taxNo, JSONObject b) {
        JSONArray rows = new JSONArray();
        JSONArray data = b.getJSONArray("data") == null ? new JSONArray() : b.getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            JSONObject in = data.getJSONObject(i);
            String no = in.getString("jkshm") != null ? in.getString("jkshm") : in.getString("fphm");
            JSONObject inv = TaxSide.find(taxNo, in.getString("fpdm"), no);
            String purpose = "2".equals(in.getString("yt")) ? "4" : "1";
            String mode = "1".equals(in.getString("gxzt")) ? purpose : "-" + purpose;
            String failure = TaxSide.select(taxNo, inv, mode, in.getBigDecimal("yxse"), in.getString("bdkyy"));
            JSONObject r = (JSONObject) in.clone();
            r.put("wcsj", TaxSide.now());
            r.put("failReason", failure == null ? "01" : inv == null ? "02" : "99");
            r.put("failMsg", failure);
            rows.add(r);
        }
        BATCHES.put(String.valueOf(b.getString("batchNo")), rows);
        return Aisino.reply("0000", "申请成功");
    }

    /** 当期状态：tjbz 00 未统计/04 已统计，qmbz 00 未确认/01 已确认，tjjg 为“类型=份数=金额=税额=不抵扣份数=金额=税额;…” */
    private static JSONObject state(String taxNo) {
        TaxSide.Period p = TaxSide.period(taxNo);
        JSONObject data = new JSONObject(true);
        data.put("dqssq", p.period);
        data.put("tjbz", TaxSide.NONE.equals(p.status) ? "00" : "04");
        data.put("qmbz", TaxSide.CONFIRMED.equals(p.status) ? "01" : "00");
        data.put("sqtjsj", p.updateTime);
        data.put("tjwcsj", p.updateTime);
        data.put("qrqmsj", TaxSide.CONFIRMED.equals(p.status) ? p.updateTime : "");
        StringBuilder tjjg = new StringBuilder();
        if (!TaxSide.NONE.equals(p.status)) {
            JSONArray stats = TaxSide.statistics(taxNo, p.period);
            for (int i = 0; i < stats.size(); i++) {
                JSONObject s = stats.getJSONObject(i);
                String type = "99".equals(s.getString("invoiceType")) ? "99" : AWS_TO_TAX.get(s.getString("invoiceType"));
                tjjg.append(type).append('=').append(s.get("deductibleNum")).append('=').append(s.get("deductibleAmount"))
                    .append('=').append(s.get("deductibleTax")).append('=').append(s.get("unDeductibleNum")).append('=')
                    .append(s.get("unDeductibleAmount")).append('=').append(s.get("unDeductibleTax")).append(';');
            }
        }
        data.put("tjjg", tjjg.toString());
        return data;
    }

    /** 主信息查询 {fplx, gxzt -1/空 全部、1 已勾选、0 未勾选, kprqq, kprqz, pageNum} */
    private static JSONObject mainQuery(String taxNo, JSONObject b) {
        String gxzt = Registry.trim(b.getString("gxzt"));
        List<JSONObject> list = TaxSide.invoices(taxNo, true, taxType(b.getString("fplx")));
        list.removeIf(inv -> !TaxSide.dateIn(inv, b.getString("kprqq"), b.getString("kprqz"))
            || ("0".equals(gxzt) || "1".equals(gxzt)) && !gxzt.equals(TaxSide.view(inv).getString("checkFlag")));
        return page(list, b, false);
    }

    private static JSONObject page(List<JSONObject> list, JSONObject b, boolean full) {
        int pages = (list.size() + PAGE - 1) / PAGE;
        int from = Math.min((Math.max(b.getIntValue("pageNum"), 1) - 1) * PAGE, list.size());
        JSONArray rows = new JSONArray();
        for (JSONObject inv : list.subList(from, Math.min(from + PAGE, list.size()))) {
            rows.add(full ? full(inv) : main(inv));
        }
        JSONObject data = new JSONObject(true);
        data.put("totalPages", pages);
        data.put("invoicesData", rows);
        return ok(data);
    }

    /** 航信的发票主信息 */
    private static JSONObject main(JSONObject inv) {
        JSONObject v = TaxSide.view(inv);
        JSONObject m = new JSONObject(true);
        String type = v.getString("invoiceType");
        m.put("fplx", AWS_TO_TAX.get(type));
        m.put("fpdm", v.getString("invoiceCode"));
        m.put("21".equals(type) ? "jkshm" : "fphm", v.getString("invoiceNo"));
        m.put("kprq", v.getString("invoiceDate"));
        m.put("nsrsbh", v.getString("buyerTaxNo"));
        m.put("buyerName", v.getString("buyerName"));
        m.put("xfsbh", v.getString("salerTaxNo"));
        m.put("xfnsrmc", v.getString("salerName"));
        m.put("fpje", v.get("invoiceAmount"));
        m.put("fpse", v.get("totalTaxAmount"));
        m.put("yxse", v.get("effectiveTaxAmount"));
        m.put("fpzt", v.getString("invoiceStatus"));
        m.put("glzt", v.getString("manageStatus"));
        m.put("gxzt", v.getString("checkFlag"));
        m.put("rzzt", "1".equals(v.getString("checkAuthenticateFlag")) ? "1" : "0");
        m.put("gxsj", v.getString("selectTime"));
        m.put("rzrq", v.getString("selectAuthenticateTime"));
        m.put("ssq", v.getString("taxPeriod"));
        m.put("rzlx", "2".equals(v.getString("deductionPurpose")) ? "4" : "1".equals(v.getString("deductionPurpose")) ? "1" : "");
        m.put("yt", v.getString("deductionPurpose"));
        m.put("bdkyy", v.getString("notDeductibleType"));
        return m;
    }

    /** 全票面：发票库的票（detailList 明细）加上主信息的勾选字段，fplxs 为税控类型 */
    private static JSONObject full(JSONObject inv) {
        JSONObject v = TaxSide.view(inv);
        JSONObject m = main(inv);
        for (String k : new String[]{"gxzt", "rzzt", "gxsj", "rzrq", "rzlx", "yt", "bdkyy", "jkshm"}) {
            if (m.get(k) != null) {
                v.put(k, m.get(k));
            }
        }
        v.put("fplxs", m.getString("fplx"));
        v.put("detailList", v.remove("items"));
        v.put("cancellationMark", "0".equals(v.getString("invoiceStatus")) ? "N" : "Y");
        return v;
    }
}
