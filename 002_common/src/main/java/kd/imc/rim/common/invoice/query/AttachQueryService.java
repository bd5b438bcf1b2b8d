/*
 * Keeps the attachment list of an expense in a cache entry holding a JSON array, and reconciles it
 * with the rim_attach and rim_attach_relation tables. Every cache method builds its key through
 * getAttachKey, so callers must pass the same expenseId, entityId and resource to read, extend,
 * trim or rewrite the same list. queryFpzsAttach reads the cached array and can append database
 * attachments missing from it; addFpzsAttach merges new entries over the cached ones;
 * deleteFpzsAttach drops entries from the cache and their relation rows. cacheFpzsAttach is the
 * only method that writes or removes the cache entry.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class AttachQueryService {
    private static Log LOGGER = LogFactory.getLog(AttachQueryService.class);

    /**
     * Column list shared by the two rim_attach lookups below.
     */
    private static final String MAIN_FIELDS =
            "id, attach_name, create_time, remark, attach_url, icon_url, snapshot_url, attach_type, attach_hash_value";

    /**
     * Reads rim_attach rows matching the single filter as plain query results, sorted by orderBys
     * and capped at top rows.
     */
    public DynamicObjectCollection queryByFilter(QFilter filter, String orderBys, int top) {
        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_attach", MAIN_FIELDS, new QFilter[] {filter}, orderBys, top);
        return collection;
    }

    /**
     * Same table and columns as queryByFilter, but through BusinessDataServiceHelper.load,
     * returning entity objects with no row limit.
     */
    public DynamicObject[] loadByFilterOrderBy(QFilter filter, String orderBys) {
        DynamicObject[] collection =
                BusinessDataServiceHelper.load("rim_attach", MAIN_FIELDS, new QFilter[] {filter}, orderBys);
        return collection;
    }

    /**
     * Returns only the attach_id column of the rim_attach_relation rows that match the filter.
     */
    public DynamicObjectCollection findByFilter(QFilter filter) {
        return QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[] {filter});
    }

    /**
     * 查询附件缓存，同时查询可能存在的遗漏的附件
     */
    public JSONArray queryFpzsAttach(String expenseId, String entityId, String resource, boolean queryDb) {
        // With queryDb false only the cache is read, and an absent or empty cache entry yields an
        // empty array.
        String key = getAttachKey(expenseId, entityId, resource);
        String cacheStr = CacheHelper.get(key);
        JSONArray attachCacheArray = new JSONArray();
        if (!StringUtils.isEmpty(cacheStr)) {
            attachCacheArray = JSONArray.parseArray(cacheStr);
        }
        if (!queryDb) {
            return attachCacheArray;
        }

        // Relations are selected by expense alone, ordered by id; entityId and resource only
        // choose the cache key, so every relation of the expense takes part in the merge.
        QFilter expesneFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection relationCollection = QueryServiceHelper.query("rim_attach_relation",
                "attach_id,expense_id,relation_id", new QFilter[] {expesneFilter}, "id");

        List<Long> attachIdList = new ArrayList<>(relationCollection.size());
        Map<Long, String> serialMap = new HashMap<>(relationCollection.size());
        for (DynamicObject relation : relationCollection) {
            // attach_id is read as text and converted to a number; rows whose value is not
            // positive are skipped entirely.
            Long id = BigDecimalUtil.transDecimal(relation.getString("attach_id")).longValue();
            if (id > 0) {
                attachIdList.add(id);
                String serialNo = relation.getString("relation_id");
                // A relation with an empty relation_id still adds the attachment, but without a
                // serialNo; when several relations share one attach_id, the last one read with a
                // non-empty relation_id sets the serial number.
                if (!StringUtils.isEmpty(serialNo)) {
                    serialMap.put(id, serialNo);
                }
            }
        }
        // 排序单据的附件，此排序仅用于本次查询，不写入缓存
        List<Long> attIndex = Lists.newArrayList(attachIdList);
        // Order key for the final sort: database ids in relation order, then cached ids. Sorting
        // uses the first occurrence, so an attachment found in both places takes its database
        // position; e.g. database [5, 3] and cache [3, 9] give [5, 3, 3, 9] and the result order
        // 5, 3, 9.
        attIndex.addAll(
                (List<Long>)attachCacheArray.stream().map(v -> ((JSONObject)v).getLong("attachId")).collect(Collectors.toList()));
        LOGGER.info("附件顺序：" + attIndex);

        if (!attachIdList.isEmpty()) {
            // Cached entries take precedence: a database row whose id is already cached is
            // skipped, so the cached JSON for it is returned unchanged.
            Map<Long, JSONObject> cacheAtt = new HashMap<>(8);
            for (int i = 0; i < attachCacheArray.size(); i++) {
                JSONObject dataJson = attachCacheArray.getJSONObject(i);
                cacheAtt.put(dataJson.getLong("attachId"), dataJson);
            }
            QFilter idFilter = new QFilter("id", "in", attachIdList);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_attach", "", new QFilter[] {idFilter});
            // i counts every returned row, skipped ones included, so the suffix on attachNo is the
            // row's 1-based position in this result; the third row with attach_no A becomes A3.
            int i = 0;
            for (DynamicObject att : collection) {
                i++;
                Long id = att.getLong("id");
                if (cacheAtt.containsKey(id)) {
                    continue;
                }
                JSONObject dataJson = new JSONObject();
                // serialNo is null here when the relation had no relation_id.
                dataJson.put("serialNo", serialMap.get(id));
                dataJson.put("attachId", att.get("id"));
                dataJson.put("attachUrl", att.get("attach_url"));
                dataJson.put("attachType", att.get("attach_type"));
                dataJson.put("attachNo", att.getString("attach_no") + i);
                dataJson.put("attachName", att.get("attach_name"));
                dataJson.put("remark", att.get("remark"));
                dataJson.put("attachCategory", att.get("attach_category"));
                dataJson.put("snapshotUrl", att.get("snapshot_url"));
                dataJson.put("originalFileName", att.get("original_name"));
                dataJson.put("fileExtension", att.get("file_extension"));
                dataJson.put("attachIcon", att.get("icon_url"));
                dataJson.put("attachSize", att.get("size"));
                dataJson.put("createTime", DateUtils.format(att.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
                attachCacheArray.add(dataJson);
            }
        }
        // 需要重新排序，把数据库查询结果放到前面
        attachCacheArray.sort((o1, o2) -> {
            return attIndex.indexOf(((JSONObject)o1).getLong("attachId"))
                    - attIndex.indexOf(((JSONObject)o2).getLong("attachId"));
        });
        LOGGER.info("附件信息：" + attachCacheArray);
        return attachCacheArray;
    }

    /**
     * 添加附件缓存
     */
    public void addFpzsAttach(String expenseId, String entityId, String resource, JSONArray array) {
        // An empty array leaves the cache as it is.
        if (CollectionUtils.isEmpty(array)) {
            return;
        }
        String key = getAttachKey(expenseId, entityId, resource);
        String cacheStr = CacheHelper.get(key);
        if (StringUtils.isEmpty(cacheStr)) {
            // Nothing is cached yet, so the new array becomes the list after cacheFpzsAttach has
            // numbered any duplicate attachNo values.
            cacheFpzsAttach(expenseId, entityId, resource, array);
        } else {
            JSONArray attachCacheArray = JSONArray.parseArray(cacheStr);
            List<Long> attIndex = Lists.newArrayListWithExpectedSize(attachCacheArray.size() + array.size());
            // 增加附件需要覆盖已存在的附件
            Map<String, JSONObject> map = new HashMap<>(array.size());
            // map holds the new entries by attachId text and map2 the cached ones; a new entry
            // with an already cached attachId replaces the cached one in place, keeping its
            // position.
            Map<String, JSONObject> map2 = new HashMap<>(attachCacheArray.size());
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                map.put(obj.getString("attachId"), obj);
            }
            for (int i = 0; i < attachCacheArray.size(); i++) {
                JSONObject obj = attachCacheArray.getJSONObject(i);
                attIndex.add(obj.getLong("attachId"));
                String attachId = obj.getString("attachId");
                JSONObject newValue = map.get(attachId);
                if (newValue != null) {
                    attachCacheArray.set(i, newValue);
                }
                map2.put(attachId, obj);
            }
            // 增加附件在后面
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // New ids go after the cached ones in attIndex; putting them into map again
                // changes nothing, since the same objects were stored above.
                attIndex.add(obj.getLong("attachId"));
                map.put(obj.getString("attachId"), obj);
            }
            // HashMap order is arbitrary here, but the sort below restores attIndex order. E.g.
            // cache [A, B] plus new [B2, C], where B2 has B's id, gives attIndex [A, B, B, C] and
            // the stored list A, B2, C. If the new array repeats an id, only its last entry is
            // kept.
            for (Entry<String, JSONObject> entry : map.entrySet()) {
                if (!map2.containsKey(entry.getKey())) {
                    attachCacheArray.add(entry.getValue());
                }
            }
            attachCacheArray.sort((o1, o2) -> {
                return attIndex.indexOf(((JSONObject)o1).getLong("attachId"))
                        - attIndex.indexOf(((JSONObject)o2).getLong("attachId"));
            });
            // Writing through cacheFpzsAttach applies its attachNo and createTime adjustments to
            // the merged list.
            cacheFpzsAttach(expenseId, entityId, resource, attachCacheArray);
        }
    }

    /**
     * 删除数据库记录和缓存
     * 
     * @param expenseId
     * @param entityId
     * @param resource
     * @param attachIds
     */
    public void deleteFpzsAttach(String expenseId, String entityId, String resource, List<String> attachIds) {
        // Cache and database are handled independently: the cache step is skipped when nothing is
        // cached, while the relation rows are deleted in every case.
        String key = getAttachKey(expenseId, entityId, resource);
        String cacheStr = CacheHelper.get(key);
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray attachCacheArray = JSONArray.parseArray(cacheStr);
            for (Iterator<Object> it = attachCacheArray.iterator(); it.hasNext();) {
                JSONObject value = (JSONObject)it.next();
                // Matching compares each cached attachId as text against the given strings.
                if (attachIds.contains(value.getString("attachId"))) {
                    it.remove();
                }
            }
            // If every entry was removed, cacheFpzsAttach deletes the cache key instead of storing
            // an empty list.
            cacheFpzsAttach(expenseId, entityId, resource, attachCacheArray);
        }

        QFilter expesneFilter = new QFilter("expense_id", "=", expenseId);
        QFilter idFilter = new QFilter("attach_id", "in", attachIds);
        // Only the links between this expense and the given attachments are deleted; the
        // rim_attach rows and links to other expenses remain.
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[]{expesneFilter,idFilter});
    }

    /**
     * 写入附件缓存，数组为空时清除缓存
     */
    public void cacheFpzsAttach(String expenseId, String entityId, String resource, JSONArray array) {
        String key = getAttachKey(expenseId, entityId, resource);
        // An empty array clears the entry, so an empty list is never stored.
        if (CollectionUtils.isEmpty(array)) {
            CacheHelper.remove(key);
        } else {
            String dateStr = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            Set<String> attachNos = new HashSet<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                // attachNo 重复时追加序号，避免编号重复
                JSONObject obj = array.getJSONObject(i);
                // Only the second and later duplicates change, gaining their array index: attachNo
                // X at indexes 0 and 2 leaves the first as X and turns the second into X2. The
                // objects are edited in place, so the caller's array changes too.
                if (!attachNos.add(obj.getString("attachNo"))) {
                    obj.put("attachNo", obj.getString("attachNo") + i);
                    array.set(i, obj);
                }
                // Entries without createTime get the time of this write, so one call stamps all of
                // them with the same second.
                if (obj.get("createTime") == null) {
                    obj.put("createTime", dateStr);
                    array.set(i, obj);
                }
            }
            // The key and the JSON text are stored with 7200 passed as the third argument.
            CacheHelper.put(key, array.toJSONString(), 7200);
        }
    }

    public String getAttachUrl(DynamicObject attachObj) {
        String attachType = attachObj.getString("attach_type");
        String snapshotUrl = attachObj.getString("snapshot_url");
        String iconUrl = attachObj.getString("icon_url");
        String attachUrl = attachObj.getString("attach_url");
        return getAttachUrl(attachType, snapshotUrl, iconUrl, attachUrl);
    }

    public String getAttachUrl(String attachType, String snapshotUrl, String iconUrl, String attachUrl) {
        // Type 2 with a file path returns the file itself; otherwise the snapshot is used, and
        // with no snapshot the icon, which may be null. E.g. type 2 with an empty attachUrl and
        // snapshot s returns s.
        if ("2".equals(attachType) && !StringUtils.isEmpty(attachUrl)) {
            // 附件类型为2，并且有文件路径
            return attachUrl;
        }
        if (!StringUtils.isEmpty(snapshotUrl)) {
            return snapshotUrl;
        }
        return iconUrl;
    }

    /**
     * A non-empty entityId takes precedence and resource is ignored; otherwise resource is used.
     * The chosen value is trimmed and appended straight after expenseId, so expense 100 with
     * entity er gives CACHE_INVOICE_ATTACH100er.
     */
    private String getAttachKey(String expenseId, String entityId, String resource) {
        if (StringUtils.isNotEmpty(entityId)) {
            return "CACHE_INVOICE_ATTACH" + expenseId + StringUtils.trimToEmpty(entityId);
        }
        return "CACHE_INVOICE_ATTACH" + expenseId + StringUtils.trimToEmpty(resource);
    }

}
