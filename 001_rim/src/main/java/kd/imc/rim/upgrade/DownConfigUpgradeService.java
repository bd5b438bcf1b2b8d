/*
 * Runs as an upgrade step that gives each download-config header with no entry row exactly one
 * entry, holding its org, tax number and name, and assigns the header a generated number. A left
 * join finds the headers whose fid has no row in t_rim_down_init_userorg. For each header it
 * prepares an update setting fnumber and fname to the same generated value, and an entry insert
 * with fseq 1. Both batches run after the loop, the header updates first. When no header lacks
 * entries, nothing is written.
 */
package kd.imc.rim.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imc.rim.common.utils.DateUtils;

public class DownConfigUpgradeService implements IUpgradeService {
    public DownConfigUpgradeService() {
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade DownConfig to items");
        long startTime = System.currentTimeMillis();
        // Each header appears once, because the join keeps only headers that have no entry row.
        Set<Map<String, Object>> taxNos = new HashSet<>(16);
        String repeatSql = "select a.fid,a.ftax_no ,a.ftax_name,a.forg from t_rim_down_init a left join t_rim_down_init_userorg b on a.fid =b.fid where b.fid is null";
        DB.query(DBRoute.of("taxc"), repeatSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet result) throws Exception {
                while (result.next()) {
                    Map<String, Object> map = new HashMap<>(4);
                    map.put("id", result.getLong(1));
                    map.put("taxNo", result.getString(2));
                    map.put("name", result.getString(3));
                    // JDBC getLong returns 0 for a SQL NULL, so a header with no org yields an
                    // entry with org 0.
                    map.put("orgId", result.getLong(4));
                    taxNos.add(map);
                }
                return null;
            }
        });
        if (CollectionUtils.isEmpty(taxNos)) {
            return result;
        }
        List<Object[]> initParams = new ArrayList<>(taxNos.size());
        List<Object[]> itemsParams = new ArrayList<>(taxNos.size());
        String itemsSql = "INSERT INTO t_rim_down_init_userorg (fid, fentryid, fseq, ftaxpayer_org, ftaxpayer_tax_no, ftaxpayer_name) VALUES(?, ?, ?, ?, ?, ?)";
        String initSql = "update t_rim_down_init set fnumber =?,fname =? where fid =?";
        String numberPre = "FPYDW" + DateUtils.format(new Date(), "yyyyMMdd");
        // The first header gets "FPYDW" plus today's yyyyMMdd plus 1001, the next 1002, and so on;
        // the order follows HashSet iteration, not table order.
        int seq = 1001;
        for (Map<String, Object> map : taxNos) {
            Long fid = (Long) map.get("id");
            Long orgId = (Long) map.get("orgId");
            String taxNo = (String) map.get("taxNo");
            String name = (String) map.get("name");
            // Only the entry id is newly generated; the entry shares fid with its header.
            Long fentryid = ID.genLongId();
            // fseq is fixed at 1 because each header receives a single entry.
            Object[] array = {fid, fentryid,1, orgId, taxNo, name};
            itemsParams.add(array);
            String number = numberPre + seq;
            Object[] initParam = {number, number,fid};
            initParams.add(initParam);
            seq++;
        }
        // Numbers are assigned only to the headers that also get an entry in the following batch.
        DB.executeBatch(DBRoute.of("taxc"), initSql, initParams);
        DB.executeBatch(DBRoute.of("taxc"), itemsSql, itemsParams);
        long endQIdTime = System.currentTimeMillis();
        result.setLog("end upgrade DownConfig to items" + (endQIdTime - startTime));
        return result;

    }



}
