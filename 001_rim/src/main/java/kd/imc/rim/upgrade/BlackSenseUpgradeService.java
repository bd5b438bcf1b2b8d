/*
 * Runs as an upgrade step that copies the blacklist and sensitive-word values stored as JSON
 * string arrays in t_rim_verify into their own config tables. It reads both columns from every row
 * and removes duplicate raw strings. It then parses each non-empty string into a list and merges
 * the results, removing duplicate words. Each remaining word is batch-inserted as one row with a
 * random 19-digit id, enable flag "1", status "C" and the current user as creator. When the verify
 * table has no rows, the initial log is returned and nothing is written.
 */
package kd.imc.rim.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

public class BlackSenseUpgradeService implements IUpgradeService {
    public BlackSenseUpgradeService() {
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade blackList and sensitive words");
        long startTime = System.currentTimeMillis();
        // Identical JSON strings from several rows are parsed only once because they collapse in
        // these sets.
        Set<String> hasSensitiveWords = new HashSet<>(16);
        Set<String> hasBlackList = new HashSet<>(16);
        String repeatSql = "select fblack_list,fsensitive_word from t_rim_verify";
        DB.query(DBRoute.of("taxc"), repeatSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet result) throws Exception {
                while (result.next()) {
                    hasBlackList.add(result.getString(1));
                    hasSensitiveWords.add(result.getString(2));
                }
                return null;
            }
        });
        // Only an empty table returns here; rows with null columns still add a null element, so
        // the method continues and skips those nulls below.
        if (CollectionUtils.isEmpty(hasBlackList) && CollectionUtils.isEmpty(hasSensitiveWords)) {
            return result;
        }
        List<String> blackList = new ArrayList<>(16);
        List<String> sensitiveWordsList = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(hasSensitiveWords)) {
            for (String sensitiveWords : hasSensitiveWords) {
                if (StringUtils.isEmpty(sensitiveWords)) {
                    continue;
                }
                // Each value must be a JSON array of strings; ["a","b"] in one row and ["b","c"]
                // in another give a, b, b, c here, which becomes three words after the set below.
                List<String> billSensitiveList = SerializationUtils.fromJsonStringToList(sensitiveWords, String.class);
                if (!CollectionUtils.isEmpty(billSensitiveList)) {
                    sensitiveWordsList.addAll(billSensitiveList);
                }
            }

        }
        if (!CollectionUtils.isEmpty(hasBlackList)) {
            for (String blackListWords : hasBlackList) {
                if (StringUtils.isEmpty(blackListWords)) {
                    continue;
                }
                List<String> billBlackList = SerializationUtils.fromJsonStringToList(blackListWords, String.class);
                if (!CollectionUtils.isEmpty(billBlackList)) {
                    blackList.addAll(billBlackList);
                }
            }

        }
        // Duplicates are removed only among the words gathered in this run.
        Set<String> blackListSet = new HashSet<>(blackList);
        Set<String> sensitiveWordsSet = new HashSet<>(sensitiveWordsList);
        List<Object[]> blackListParam = new ArrayList<>(blackListSet.size());
        List<Object[]> sensitivWordsParam = new ArrayList<>(sensitiveWordsSet.size());
        Date date = new Date();
        // The user id is parsed as a long, so a non-numeric id throws NumberFormatException before
        // anything is inserted.
        Long user = Long.parseLong(RequestContext.get().getUserId());
        DateUtils.format(date, "yyyy-MM-dd HH:mm:ss");
        // 黑名单入库
        if (!CollectionUtils.isEmpty(blackListSet)) {
            String blackListSql = "insert into t_bdm_blacklist_config(fid, fname, fcreatetime, fmodifytime, fenable, fmasterid, fstatus, fcreatorid) values(?, ?,?, ?, ?, ?, ?, ?)";
            for (String blackListword : blackListSet) {
                if (StringUtils.isEmpty(blackListword)) {
                    continue;
                }
                // The same random id fills both fid and fmasterid of the new row.
                Long id = Long.parseLong(UUID.getRandomNum(19));
                Object[] array = {id, blackListword, new Date(), new Date(), "1", id, "C", user};
                blackListParam.add(array);
            }
            // Every blacklist word is written in one batch call, before the sensitive words.
            DB.executeBatch(DBRoute.of("taxc"), blackListSql, blackListParam);
        }
        // 敏感字入库
        if (!CollectionUtils.isEmpty(sensitiveWordsSet)) {
            String sensitiveWordSql = "insert into t_bdm_sensitive_wordlist(fid, fname, fcreatetime, fmodifytime, fenable, fmasterid, fstatus, fcreatorid) values(?, ?,?, ?, ?, ?, ?, ?)";
            for (String sensitiveWord : sensitiveWordsSet) {
                if (StringUtils.isEmpty(sensitiveWord)) {
                    continue;
                }
                Long id = Long.parseLong(UUID.getRandomNum(19));
                Object[] array = {id, sensitiveWord, new Date(), new Date(), "1", id, "C", user};
                sensitivWordsParam.add(array);
            }
            DB.executeBatch(DBRoute.of("taxc"), sensitiveWordSql, sensitivWordsParam);
        }
        // The final log carries the elapsed milliseconds appended directly to the text, with no
        // separator.
        long endQIdTime = System.currentTimeMillis();
        result.setLog("end upgrade blackList and sensitive words" + (endQIdTime - startTime));
        return result;

    }


}
