// 替身自有：新电子税务局(NewEtax，/fpdk-gov/fpdk/…?fpdk_type=4，经 token 校验)接口的本地替代。
// 登录 firstLogin 的 data 为以 client 的 encrypt_key 做 AES/ECB 加密的 {taxNo, accout, accoutPasswd}，与脚本 "taxSide" 的
// accounts 核对；所属期、统计表（当期 dqtjcx、往期 wqtjcx、生成、撤销、确认）、勾选（抵扣/不抵扣、海关缴款书）、
// 查票（queryinvoice、customBill/query 海关缴款书、query/ygx* 所属期已勾选）与全量发票下载 queryFullInvoices 交给 TaxSide。
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class NewEtax {
    private static final String PATH = "/fpdk-gov/fpdk/";

    private NewEtax() {
    }

    static void register() {
        CloudServer.route(PATH + "firstLogin", r -> CloudServer.authorized(r, NewEtax::login));
        Holytax.route(PATH + "getSkssq", (t, b) -> Holytax.period(t));
        Holytax.route(PATH + "dkgx/dqtjcx", (t, b) -> Holytax.table(t));
        Holytax.route(PATH + "dkgx/wqtjcx", NewEtax::pastTable);
        Holytax.route(PATH + "dkgx/scdktjbb", (t, b) -> Holytax.result(TaxSide.create(t), t));
        Holytax.route(PATH + "dkgx/qxdktjbb", (t, b) -> Holytax.result(TaxSide.cancel(t), t));
        Holytax.route(PATH + "dkgx/gxConfirm", (t, b) -> Holytax.result(TaxSide.confirm(t, Holytax.password(b)), t));
        for (String p : new String[]{"dkgx/gxInvoices", "bdkgx/gxInvoices", "customBill/dkgx", "customBill/bdkgx"}) {
            Holytax.route(PATH + p, Holytax::gx);
        }
        Holytax.route(PATH + "queryinvoice", (t, b) -> query(t, b, false));
        Holytax.route(PATH + "query/ygxInvoices", (t, b) -> query(t, b, false));
        Holytax.route(PATH + "customBill/query", (t, b) -> query(t, b, true));
        Holytax.route(PATH + "query/ygxCustomBill", (t, b) -> query(t, b, true));
        Holytax.route(PATH + "queryFullInvoices", NewEtax::full);
    }

    /** 登录：解开 data，账号密码与税务端的账号相符时成功 */
    private static Object login(Request req) throws Exception {
        JSONObject b = req.json();
        String key = CloudServer.clientConfig(CloudServer.client(req), "encryptkey", "encrypt_key");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(String.valueOf(key == null ? "" : key)
            .getBytes(StandardCharsets.UTF_8), 16), "AES"));
        JSONObject data;
        try {
            data = JSON.parseObject(new String(cipher.doFinal(Base64.getDecoder().decode(b.getString("data"))),
                StandardCharsets.UTF_8));
        } catch (Exception e) {
            return CloudServer.answer("0103", "登录报文无法解密", null);
        }
        String taxNo = data.getString("taxNo");
        if (!TaxSide.login(taxNo, data.getString("accout"), data.getString("accoutPasswd"))) {
            return CloudServer.answer("95331", "电子税务局账号或密码错误:" + taxNo, null);
        }
        return CloudServer.answer("0000", "登录成功", null);
    }

    /** 往期统计 {taxPeriod yyyyMM} */
    private static Object pastTable(String taxNo, JSONObject b) {
        JSONObject data = new JSONObject(true);
        data.put("taxPeriod", b.getString("taxPeriod"));
        data.put("tjxx", TaxSide.statistics(taxNo, b.getString("taxPeriod")));
        return CloudServer.answer("0000", "查询成功", data);
    }

    /** 查票：海关缴款书（21）带 customDeclarationNo；其余查询不含海关缴款书，除非指定类型 */
    private static Object query(String taxNo, JSONObject b, boolean custom) {
        String type = custom ? "21" : Holytax.type(b);
        JSONArray data = new JSONArray();
        for (JSONObject inv : Holytax.select(taxNo, b, type)) {
            if (custom || type != null || !"21".equals(inv.getString("invoiceType"))) {
                JSONObject v = TaxSide.view(inv);
                if (custom) {
                    v.put("customDeclarationNo", inv.getString("invoiceNo"));
                }
                data.add(v);
            }
        }
        JSONObject out = CloudServer.answer("0000", "查询成功", data);
        out.put("endFlag", "true");
        return out;
    }

    /** 全量发票 {searchOpt: {invoiceType, dataType 1 进项/2 销项, startTime, endTime}} */
    private static Object full(String taxNo, JSONObject b) {
        JSONObject opt = b.getJSONObject("searchOpt") == null ? new JSONObject() : b.getJSONObject("searchOpt");
        List<JSONObject> list = TaxSide.invoices(taxNo, !"2".equals(opt.getString("dataType")), Holytax.type(b));
        list.removeIf(inv -> !TaxSide.dateIn(inv, opt.getString("startTime"), opt.getString("endTime")));
        return CloudServer.answer("0000", "查询成功", TaxSide.views(list));
    }
}
