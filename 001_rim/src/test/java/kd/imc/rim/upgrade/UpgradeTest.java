/*
 * Runs three upgrade services through Host, each against tables filled by its own insert
 * statements before the run, and reads the outcome through a select. The first test moves legacy
 * download settings into entries, the second merges scheme blacklist names into the system list,
 * and the third copies invoices of certain types into t_rim_invoice_a.
 */
package kd.imc.rim.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import standin.Host;

/** J48 升级服务：原生 SQL（路由 taxc）在随附建表脚本的表上迁移旧数据。 */
class UpgradeTest {

    /**
     * Builds one Host script from three parts: sql is a JSON array of statements run first, args
     * go to the upgrade service as given, and the select result comes back under "selected".
     * Callers take the first value of that object as the row array.
     */
    private static JSONObject upgrade(String service, String sql, String select) {
        return Host.run(JSON.parseObject("{'context': {'tenant': 't1', 'user': 1001, 'org': 1}, 'sql': " + sql
            + ", 'run': {'upgrade': 'kd.imc.rim.upgrade." + service + "', 'args': ['1.0', '1', 'taxc', 'rim.sql']},"
            + " 'select': ['" + select + "']}"), Paths.get(".")).getJSONObject("selected");
    }

    @Test
    void upgradesMoveLegacyDataIntoTheNewTables() {
        // 旧的下载设置补上纳税主体分录与编码；已有分录的不动
        JSONObject down = upgrade("DownConfigUpgradeService", "[\"insert into t_rim_down_init (fid, ftax_no, ftax_name, forg)"
            + " values (11, 'T1', '总部', 1), (12, 'T2', '分公司', 2)\", \"insert into t_rim_down_init_userorg (fentryid, fid, fseq,"
            + " ftaxpayer_org) values (99, 12, 1, 2)\"]", "select a.fid, a.fnumber, b.ftaxpayer_tax_no from t_rim_down_init a"
            + " join t_rim_down_init_userorg b on a.fid = b.fid order by a.fid");
        // Rows are ordered by fid. Row 11 gained an entry carrying its tax number T1, and row 12
        // kept its single existing entry with fnumber left null.
        String rows = down.values().iterator().next().toString();
        assertEquals(2, JSON.parseArray(rows).size());
        assertEquals("T1", JSON.parseArray(rows).getJSONObject(0).getString("ftaxpayer_tax_no"));
        assertEquals(null, JSON.parseArray(rows).getJSONObject(1).getString("fnumber"));

        // 合规方案里的黑名单、敏感词并入系统名单（去重）
        JSONObject black = upgrade("BlackSenseUpgradeService", "[\"insert into t_rim_verify (fid, fblack_list, fsensitive_word)"
            + " values (1, '[\\\"甲\\\", \\\"乙\\\"]', '[\\\"烟花\\\"]'), (2, '[\\\"甲\\\"]', null)\"]",
            "select fname from t_bdm_blacklist_config order by fname");
        // Scheme 1 lists 甲 and 乙 and scheme 2 lists 甲 again, yet each name appears once. The
        // sensitive word 烟花 does not enter this blacklist table.
        assertEquals("[{\"fname\":\"乙\"},{\"fname\":\"甲\"}]", black.values().iterator().next().toString());

        // 指定票种的发票补进 t_rim_invoice_a，已有的不重复
        JSONObject inv = upgrade("InvoiceUpgradeService", "[\"insert into t_rim_invoice (fid, finvoice_type) values"
            + " (1, 961634333825754112), (2, 961640926684439552), (3, 961640097369875456)\","
            + " \"insert into t_rim_invoice_a (fid) values (2)\"]", "select fid from t_rim_invoice_a order by fid");
        // fid 1 is added and fid 2 was already present, so it is not duplicated; fid 3, of a third
        // type, is not added.
        assertEquals("[{\"fid\":1},{\"fid\":2}]", inv.values().iterator().next().toString());
    }
}
