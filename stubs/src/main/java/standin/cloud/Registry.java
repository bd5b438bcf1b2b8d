// 替身自有：外部服务替代的发票库——税务端知道的发票（由脚本的 "registry" 给出，字段同发票云查验结果：
// invoiceType(发票云类型)、invoiceCode、invoiceNo、invoiceDate、invoiceAmount、totalTaxAmount、totalAmount、checkCode、
// 购销方、items 明细、流水号 serialNo），按代码/号码/日期/金额或校验码查找。
package standin.cloud;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Registry {
    private static volatile List<JSONObject> invoices = new ArrayList<>();

    private Registry() {
    }

    static void set(JSONArray list) {
        List<JSONObject> l = new ArrayList<>();
        if (list != null) {
            // 发票云给每张票一个流水号 serialNo（脚本未给时在此分配）
            list.forEach(o -> {
                JSONObject inv = (JSONObject) o;
                inv.putIfAbsent("serialNo", UUID.randomUUID().toString().replace("-", ""));
                l.add(inv);
            });
        }
        invoices = l;
    }

    public static List<JSONObject> invoices() {
        return invoices;
    }

    /** 查验结果：找到的发票（副本），或无此票(0009)、要素不符(0006)的错误码。 */
    public static final class Match {
        public final JSONObject invoice;
        public final String errcode;

        Match(JSONObject invoice, String errcode) {
            this.invoice = invoice;
            this.errcode = errcode;
        }
    }

    /**
     * 按代码+号码找票，再比开票日期与金额（不含税金额，或价税合计）或校验码后6位；金额与校验码至少给一个。
     */
    public static Match check(String code, String no, String date, BigDecimal amount, BigDecimal total, String checkCode) {
        for (JSONObject inv : invoices) {
            if (!trim(inv.getString("invoiceNo")).equals(trim(no)) || !trim(inv.getString("invoiceCode")).equals(trim(code))) {
                continue;
            }
            boolean dateOk = digits(inv.getString("invoiceDate")).equals(digits(date));
            boolean amountOk = amount != null && same(amount, inv.getBigDecimal("invoiceAmount"))
                || total != null && same(total, inv.getBigDecimal("totalAmount"));
            boolean checkCodeOk = !trim(checkCode).isEmpty() && last6(inv.getString("checkCode")).equals(last6(checkCode));
            if (dateOk && (amountOk || checkCodeOk)) {
                return new Match((JSONObject) inv.clone(), "0000");
            }
            return new Match(null, "0006");
        }
        return new Match(null, "0009");
    }

    private static boolean same(BigDecimal a, BigDecimal b) {
        return b != null && a.compareTo(b) == 0;
    }

    static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    static String digits(String s) {
        String d = trim(s).replaceAll("\\D", "");
        return d.length() > 8 ? d.substring(0, 8) : d;
    }

    private static String last6(String s) {
        String t = trim(s);
        return t.length() > 6 ? t.substring(t.length() - 6) : t;
    }
}
