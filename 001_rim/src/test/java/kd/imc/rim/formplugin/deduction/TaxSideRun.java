/*
 * Builds, through chained calls, one JSON script for Host: a context for tenant t1, user 1001 and
 * org 1, store rows grouped by entity, the cloud flag, tax-side registry invoices and other
 * tax-side settings. run and open clear cached config and login state for the tax number before
 * passing the script to Host. The static helpers then work on whatever store and registry the last
 * run left. They open further views, fire events in order, run scheduled tasks and look up records
 * in Store or invoices in Registry, so the builder calls must all come before run or open.
 */
package kd.imc.rim.formplugin.deduction;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import standin.DataModel;
import standin.Host;
import standin.Runs;
import standin.Store;
import standin.cloud.Registry;

/**
 * 抵扣与下载作业测试的输入：组织 1（税号 taxNo，企业信息里的抵扣平台 dkType），发票云、航信授权与电子税务局账号，
 * 发票池的票（rim_invoice，专票）与税务端发票库里的票；运行前清掉按类型缓存的参数与该税号的所属期、登录状态。
 */
final class TaxSideRun {
    /**
     * Written as invoice_type on every pool invoice that invoice() builds.
     * FpzsCollectTest.collected uses the same literal.
     */
    static final long SPECIAL = 961640097369875456L;
    /**
     * The same seller tax number goes into pool and registry records, so both sides describe the
     * same invoices.
     */
    static final String SALER = "91440300MA5SALE01X";

    final String taxNo;
    /**
     * The ordered JSONObject keeps keys in insertion order. data, registry and taxSide are put
     * into script by reference in the constructor, so later add, registry and taxSide calls show
     * up in script without being put again.
     */
    private final JSONObject script = new JSONObject(true);
    private final JSONObject data = new JSONObject(true);
    private final JSONArray registry = new JSONArray();
    private final JSONObject taxSide = new JSONObject(true);

    TaxSideRun(String taxNo, String dkType) {
        this.taxNo = taxNo;
        // Org 1 in the context matches the id of the bos_org and bdm_org rows added below.
        script.put("context", JSON.parseObject("{\"tenant\": \"t1\", \"user\": 1001, \"org\": 1}"));
        script.put("data", data);
        script.put("cloud", true);
        script.put("registry", registry);
        script.put("taxSide", taxSide);
        add("bos_org", "{\"id\": 1, \"number\": \"A01\", \"name\": \"测试组织\"}");
        // The bdm_org row links through epinfo id 11 to the enterprise baseinfo row, whose number
        // is the tax number and whose dktype is the given dkType.
        add("bdm_org", "{\"id\": 1, \"number\": \"A01\", \"name\": \"测试组织\", \"epinfo\": {\"_entity\": \"bdm_enterprise_baseinfo\","
            + " \"id\": 11, \"number\": \"" + taxNo + "\", \"name\": \"测试组织\"}}");
        add("bdm_enterprise_baseinfo", "{\"id\": 11, \"number\": \"" + taxNo + "\", \"name\": \"测试组织\", \"dktype\": \"" + dkType
            + "\", \"username\": \"etax-user\", \"password\": \"etax-pass\"}");
        // Each call adds one row with config_key type + "_" + field. For example,
        // ("rim_deduction", "aisino_username") gives the key "rim_deduction_aisino_username".
        config("dim_imc_config_fpy", "clientid", "rim-client").config("dim_imc_config_fpy", "clientsecret", "rim-secret")
            .config("dim_imc_config_fpy", "encryptkey", "rim-encrypt-key1")
            .config("rim_deduction", "aisino_username", "rim-aisino").config("rim_deduction", "aisino_secret", "aisino-secret")
            .config("rim_deduction", "aisino_encrypt_key", "aisino-sign-key")
            .config("rim_deduction", "aisino_3des_key", "0123456789abcdefghijklmn");
        // The tax-side account uses the same user name and password as the enterprise baseinfo
        // row.
        taxSide.put("accounts", JSON.parseArray("[{\"taxNo\": \"" + taxNo + "\", \"account\": \"etax-user\", \"password\": \"etax-pass\"}]"));
    }

    /** 记录（JSON 对象文本）加入实体 */
    TaxSideRun add(String entity, String json) {
        // The array for an entity is created on first use, and rows keep the order of the calls.
        JSONArray rows = data.getJSONArray(entity);
        if (rows == null) {
            rows = new JSONArray();
            data.put(entity, rows);
        }
        rows.add(JSON.parseObject(json));
        return this;
    }

    TaxSideRun config(String type, String field, String value) {
        return add("invsm_param_configuration", "{\"config_type\": \"" + type + "\", \"config_key\": \"" + type + "_" + field
            + "\", \"config_value\": \"" + value + "\"}");
    }

    /** 发票池的一张专票（未勾选、可抵扣、查验成功，有效税额为 0），extra 覆盖或补充字段 */
    TaxSideRun invoice(long id, String no, String date, int amount, int tax, String extra) {
        // Defaults are authenticate_flag 0, deduction_flag 1, check_status 1, delete 1 and
        // effective_tax_amount 0, and the buyer is this tax number.
        JSONObject r = JSON.parseObject("{\"tenant_no\": \"t1\", \"org\": 1, \"tax_org\": 1, \"invoice_code\": \"4403191130\","
            + " \"buyer_tax_no\": \"" + taxNo + "\", \"saler_name\": \"深圳测试销售有限公司\", \"saler_tax_no\": \"" + SALER + "\","
            + " \"authenticate_flag\": \"0\", \"deduction_flag\": \"1\", \"deduction_purpose\": \"\", \"invoice_status\": \"0\","
            + " \"check_status\": \"1\", \"delete\": \"1\", \"cancel_select_type\": \"0\", \"effective_tax_amount\": 0}");
        r.put("id", id);
        r.put("serial_no", "S" + id);
        r.put("invoice_type", SPECIAL);
        r.put("invoice_no", no);
        r.put("invoice_date", date);
        r.put("invoice_amount", amount);
        r.put("total_tax_amount", tax);
        // The total is amount plus tax, for example 100 + 13 = 113.
        r.put("total_amount", amount + tax);
        // extra is applied last, so it overrides both the defaults and the fields set above, for
        // example authenticate_flag "4".
        r.putAll(extra == null ? new JSONObject() : JSON.parseObject(extra));
        // 金额字段是 BigDecimal
        for (String k : new String[]{"invoice_amount", "total_tax_amount", "total_amount", "effective_tax_amount"}) {
            // Only Integer values are converted, 13 becoming 13.00. A decimal literal in extra is
            // parsed as a non-Integer and left as it is.
            if (r.get(k) instanceof Integer) {
                r.put(k, new BigDecimal(r.getIntValue(k)).setScale(2));
            }
        }
        // The object goes back through text because add takes JSON text.
        return add("rim_invoice", r.toJSONString());
    }

    /** 税务端发票库里的一张专票（购方为本税号，带一行明细），extra 覆盖或补充字段（如勾选状态） */
    TaxSideRun registry(String no, String date, int amount, int tax, String extra) {
        // Registry records use camelCase fields, unlike the snake_case pool rows.
        JSONObject r = JSON.parseObject("{\"invoiceType\": \"4\", \"invoiceCode\": \"4403191130\", \"salerName\": \"深圳测试销售有限公司\","
            + " \"salerTaxNo\": \"" + SALER + "\", \"buyerName\": \"测试组织\", \"buyerTaxNo\": \"" + taxNo + "\"}");
        r.put("invoiceNo", no);
        r.put("invoiceDate", date);
        r.put("invoiceAmount", amount);
        r.put("totalTaxAmount", tax);
        r.put("totalAmount", amount + tax);
        // One item line repeats the header amount and tax with a fixed 0.13 rate.
        r.put("items", JSON.parseArray("[{\"goodsName\": \"软件服务\", \"detailAmount\": " + amount + ", \"taxRate\": 0.13,"
            + " \"taxAmount\": " + tax + "}]"));
        r.putAll(extra == null ? new JSONObject() : JSON.parseObject(extra));
        registry.add(r);
        return this;
    }

    TaxSideRun taxSide(String key, Object value) {
        // Strings are parsed as JSON, so "{...}" becomes an object. Other values are stored as
        // given.
        taxSide.put(key, value instanceof String ? JSON.parse((String) value) : value);
        return this;
    }

    private void clearCaches() {
        // Without this removal, config cached by an earlier test for these types would be reused.
        for (String type : new String[]{"dim_imc_config_fpy", "rim_deduction", "rim_config", "rim_recog_check"}) {
            ImcConfigUtil.removeCache(type);
        }
        for (String key : new String[]{"rim_deduction_skssq_", "Login", "down_login_"}) {
            // The keys are per tax number, for example "Login9144030000ACCOUNTX".
            CacheHelper.remove(key + taxNo);
        }
    }

    /** 运行脚本（run 为 JSON 文本），返回 Host 的结果 */
    JSONObject run(String run) {
        clearCaches();
        // "run" goes on a copy, so the shared script never holds a run key, and later open or run
        // calls start without it.
        JSONObject s = (JSONObject) script.clone();
        s.put("run", JSON.parseObject(run));
        // The current directory is passed to Host as the file root.
        return Host.run(s, Paths.get("."));
    }

    /** 越过许可检查打开表单：按数据准备好存储与外部服务，建视图（声明分录与基础资料字段）后直接 openForm */
    FormView open(String run) {
        clearCaches();
        // The script is run without a run key only to load the store and tax side. The view is
        // then built on top of that state.
        Host.run(script, Paths.get("."));
        return view(run);
    }

    /** 在当前存储与外部服务上（不重置）越过许可检查再打开一个表单 */
    static FormView view(String run) {
        JSONObject r = JSON.parseObject(run);
        // A "plugins" array takes precedence over the single "plugin" entry.
        FormView view = Host.createView(Host.showParameter(r), r.containsKey("plugins")
            ? r.getJSONArray("plugins").toArray(new String[0]) : new String[]{r.getString("plugin")});
        DataModel model = (DataModel) view.getModel();
        JSONObject entries = r.getJSONObject("entries") == null ? new JSONObject() : r.getJSONObject("entries");
        // Each entries key is an entry name and its value the list of column fields. Both entries
        // and basedata must be declared before openForm.
        entries.forEach((e, f) -> model.declareEntry(e, ((JSONArray) f).toJavaList(String.class)));
        JSONObject basedata = r.getJSONObject("basedata") == null ? new JSONObject() : r.getJSONObject("basedata");
        // The basedata map goes from field name to the referenced entity.
        basedata.forEach((f, e) -> model.declareBasedata(f, (String) e));
        Host.openForm(view);
        return view;
    }

    /** 依次触发事件（JSON 数组文本） */
    static void fire(FormView view, String events) {
        for (Object e : JSON.parseArray(events)) {
            // Events fire in array order on the same view, so later events see the state earlier
            // ones left.
            Host.fire(view, (JSONObject) e, Paths.get("."));
        }
    }

    /** 在当前存储上（不重置）运行一个调度任务，等后台任务结束 */
    static void task(String cls) {
        Runs.run(JSON.parseObject("{\"task\": \"" + cls + "\"}"));
        // Waiting for the thread pools lets work started in the background by the task finish
        // before the caller asserts.
        ThreadPools.awaitAll();
    }

    /** 存储中实体的记录（按主键顺序不定） */
    static List<JSONObject> records(String entity) {
        List<JSONObject> list = new ArrayList<>();
        // Each stored DynamicObject is converted to JSON through Host.toJson.
        Store.records(entity).forEach(r -> list.add((JSONObject) Host.toJson(r)));
        return list;
    }

    static JSONObject record(String entity, String field, Object value) {
        for (JSONObject r : records(entity)) {
            // String forms are compared, so the value 101 matches the stored "101". The first
            // match is returned, or null if none.
            if (String.valueOf(value).equals(r.getString(field))) {
                return r;
            }
        }
        return null;
    }

    /** 税务端发票库中号码为 no 的票（含勾选状态） */
    static JSONObject taxSideInvoice(String no) {
        for (JSONObject inv : Registry.invoices()) {
            // Returns the first registry invoice with that number, or null.
            if (no.equals(inv.getString("invoiceNo"))) {
                return inv;
            }
        }
        return null;
    }
}
