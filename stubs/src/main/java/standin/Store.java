// 替身自有：平台数据库的替代——按实体编码存放记录的内存存储，并记下本次运行保存与删除了什么。
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Set<Object>> SAVED = new LinkedHashMap<>();
    private static final Map<String, Set<Object>> DELETED = new LinkedHashMap<>();

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        clearJournal();
    }

    /** 从头记保存与删除（记录留着）。 */
    public static synchronized void clearJournal() {
        SAVED.clear();
        DELETED.clear();
    }

    /** 主键规整：数值或数字串都当作 Long。 */
    public static Object key(Object pk) {
        pk = Values.plain(pk);
        if (pk instanceof Number || pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Values.toLong(pk);
        }
        return pk;
    }

    private static boolean isNew(Object pk) {
        return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    /** 实体的全部记录（存储中的对象本身，只读用）。 */
    public static synchronized List<DynamicObject> records(String entity) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        return t == null ? new ArrayList<>() : new ArrayList<>(t.values());
    }

    /** 按主键取记录的副本，无则 null。 */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        DynamicObject o = t == null ? null : t.get(key(pk));
        return o == null ? null : copy(o);
    }

    /** 放入记录（新记录及新分录行分配主键），存副本；返回主键。journal 为真时记入“已保存”。 */
    public static synchronized Object put(String entity, DynamicObject obj, boolean journal) {
        assignIds(obj);
        Object pk = key(obj.getPkValue());
        DynamicObject stored = copy(obj, EntityMetadataCache.getDataEntityType(entity));
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(pk, stored);
        if (journal) {
            SAVED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(pk);
        }
        return pk;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        if (t == null || t.remove(key(pk)) == null) {
            return false;
        }
        DELETED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(key(pk));
        return true;
    }

    /** 删除分录行：在分录所属实体的各记录中去掉主键在 pks 中的行。 */
    public static synchronized void deleteRows(DynamicObjectType entryType, Collection<Object> pks) {
        DynamicObjectType root = entryType.getParent();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Set<Object> keys = new HashSet<>();
        pks.forEach(pk -> keys.add(key(pk)));
        for (DynamicObject r : records(root.getName())) {
            if (removeRows(r, entryType.getName(), keys)) {
                put(root.getName(), r, true);
            }
        }
    }

    private static boolean removeRows(DynamicObject obj, String entry, Set<Object> keys) {
        boolean removed = false;
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                if (e.getKey().equals(entry)) {
                    removed |= rows.removeIf(row -> keys.contains(key(row.getPkValue())));
                } else {
                    for (DynamicObject row : rows) {
                        removed |= removeRows(row, entry, keys);
                    }
                }
            }
        }
        return removed;
    }

    private static void assignIds(DynamicObject obj) {
        if (isNew(obj.getPkValue())) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    /** 本次运行保存过的记录（按实体，取存储中的最终状态）。 */
    public static synchronized Map<String, List<DynamicObject>> saved() {
        Map<String, List<DynamicObject>> out = new LinkedHashMap<>();
        SAVED.forEach((entity, pks) -> {
            List<DynamicObject> list = new ArrayList<>();
            for (Object pk : pks) {
                DynamicObject o = TABLES.getOrDefault(entity, new LinkedHashMap<>()).get(pk);
                if (o != null) {
                    list.add(o);
                }
            }
            out.put(entity, list);
        });
        return out;
    }

    /** 本次运行删除过的主键（按实体）。 */
    public static synchronized Map<String, List<Object>> deleted() {
        Map<String, List<Object>> out = new LinkedHashMap<>();
        DELETED.forEach((entity, pks) -> out.put(entity, new ArrayList<>(pks)));
        return out;
    }

    public static DynamicObject copy(DynamicObject src) {
        return copy(src, src.getDataEntityType());
    }

    /** 深拷贝：分录逐行拷贝，引用的基础资料对象也拷贝。 */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject to = new DynamicObject(type);
        src.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(k);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, rows.getDynamicObjectType()));
                }
            } else {
                to.set(k, v instanceof DynamicObject ? copy((DynamicObject) v) : v);
            }
        });
        return to;
    }
}
