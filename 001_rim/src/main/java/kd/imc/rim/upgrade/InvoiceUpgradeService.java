/*
 * Runs as an upgrade step that fills t_rim_invoice_A with the fids of invoices whose finvoice_type
 * is one of five fixed type ids. A first query looks for one specific fid and ends the step if it
 * is found. A second query collects fids already in t_rim_invoice_A whose invoice has one of the
 * listed types. The final insert copies matching fids from t_rim_invoice but leaves out those
 * already collected, so they are not inserted twice.
 */
package kd.imc.rim.upgrade;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class InvoiceUpgradeService implements IUpgradeService {
    public InvoiceUpgradeService() {
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade invoice");
        long startTime = System.currentTimeMillis();
        // Holds at most the one fid looked up by the first query; if it is found, the step stops
        // before any insert.
        Set<Long> hasTarge = Sets.newHashSet();
        String repeatSql = "select fid from t_rim_invoice_A where fid = 961640097369875456";
        DB.query(DBRoute.of("taxc"),repeatSql,new ResultSetHandler(){
            @Override
            public Object handle(ResultSet result) throws Exception {
                while (result.next()){
                    hasTarge.add(result.getLong(1));
                }
                return null;
            }
        });
        // skip when the marker row is already present
        if (!hasTarge.isEmpty()) {
            return result;
        }
        String types = "961634333825754112,961640926684439552,961641064953820160,961642651029877760,961642939052733440";
        // The condition on b.finvoice_type removes A rows with no matching invoice, because their
        // joined type is null.
        String sql = "select a.fid from t_rim_invoice_a a left join t_rim_invoice b on a.fid = b.fid where b.finvoice_type in (%s)";
        Set<Long> ids = Sets.newHashSet();
        DB.query(DBRoute.of("taxc"), String.format(sql,types),new ResultSetHandler(){
            @Override
            public Object handle(ResultSet result) throws Exception {
                while (result.next()){
                    ids.add(result.getLong(1));
                }
                return null;
            }
        });
        // The logged time covers only the two queries, not the insert that follows.
        long endQIdTime = System.currentTimeMillis();
        result.setLog("endQIdTime invoice" + (endQIdTime - startTime));
        // Stays empty when nothing matches, so the insert has no exclusion; ids {5, 7} produce
        // "and fid not in (5,7)".
        String fid = "";
        if (!ids.isEmpty()){
            fid= "and fid not in (%s)";
            fid = String.format(fid,ids.stream().map(v->Long.toString(v)).collect(Collectors.joining(",")));
        }
        String insertSql = "insert into t_rim_invoice_A(fid) select fid from t_rim_invoice where finvoice_type in (%s) %s";
        insertSql = String.format(insertSql,types,fid);
        // The copy runs as one INSERT ... SELECT statement, so no rows pass through Java.
        DB.execute(DBRoute.of("taxc"),insertSql);
        return result;
    }

}
