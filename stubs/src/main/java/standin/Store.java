// 替身自有：平台数据库的替代——按实体编码存放记录的内存存储，并记下本次运行保存与删除了什么。
// 事务（kd.bos.db.tx）按线程记下其中各次写之前的状态，标记回滚的事务结束时放回。
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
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

/**
 * Stands in for the platform database with static in-memory tables keyed by entity name and then
 * primary key. It also keeps sets of the keys saved and deleted in the current run. Transactions
 * only collect undo snapshots, which end restores when the transaction was marked for rollback.
 */
public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Set<Object>> SAVED = new LinkedHashMap<>();
    private static final Map<String, Set<Object>> DELETED = new LinkedHashMap<>();
    /** 本线程开着的事务，最内层的在前；TX.required 在已有事务中时加入它（同一个 Tx）。 */
    private static final ThreadLocal<Deque<Tx>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** 一个事务：其中各次写之前的状态（实体、主键、原记录、是否已记为保存、删除）。 */
    public static final class Tx {
        private final List<Object[]> undo = new ArrayList<>();
        private boolean rollback;

        public void markRollback() {
            rollback = true;
        }
    }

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
        OPEN.remove();
    }

    /** 开始事务：requiresNew 或本线程还没有事务时新开一个，否则加入当前的。 */
    public static Tx begin(boolean requiresNew) {
        Deque<Tx> open = OPEN.get();
        Tx tx = requiresNew || open.isEmpty() ? new Tx() : open.peek();
        open.push(tx);
        return tx;
    }

    /** 句柄关闭：开启事务的句柄关闭时，标记过回滚的事务倒序放回其中各次写之前的状态。 */
    public static synchronized void end(Tx tx) {
        OPEN.get().pop();
        if (tx.rollback && !OPEN.get().contains(tx)) {
            for (int i = tx.undo.size() - 1; i >= 0; i--) {
                Object[] u = tx.undo.get(i);
                write((String) u[0], u[1], (DynamicObject) u[2]);
                journal(SAVED, (String) u[0], u[1], (Boolean) u[3]);
                journal(DELETED, (String) u[0], u[1], (Boolean) u[4]);
            }
        }
    }

    /** 写之前记下原状态，供本线程当前的事务回滚。 */
    private static void remember(String entity, Object pk) {
        Tx tx = OPEN.get().peek();
        if (tx != null) {
            DynamicObject old = TABLES.getOrDefault(entity, new LinkedHashMap<>()).get(pk);
            tx.undo.add(new Object[]{entity, pk, old == null ? null : copy(old),
                SAVED.getOrDefault(entity, new HashSet<>()).contains(pk), DELETED.getOrDefault(entity, new HashSet<>()).contains(pk)});
        }
    }

    /** 放入记录（stored 为 null 时去掉）；原生 SQL 所读的同一张表随之（Database.write）。 */
    private static void write(String entity, Object pk, DynamicObject stored) {
        // Writes go straight into the shared static tables, so other threads see them before the
        // transaction ends. A database would keep uncommitted changes hidden from them.
        Map<Object, DynamicObject> t = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        if (stored == null) {
            t.remove(pk);
        } else {
            t.put(pk, stored);
        }
        Database.write(entity, pk, stored);
    }

    private static void journal(Map<String, Set<Object>> log, String entity, Object pk, boolean in) {
        if (in) {
            log.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(pk);
        } else if (log.containsKey(entity) && log.get(entity).remove(pk) && log.get(entity).isEmpty()) {
            log.remove(entity);
        }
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
        remember(entity, pk);
        write(entity, pk, copy(obj, EntityMetadataCache.getDataEntityType(entity)));
        if (journal) {
            journal(SAVED, entity, pk, true);
        }
        return pk;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        if (t == null || !t.containsKey(key(pk))) {
            return false;
        }
        remember(entity, key(pk));
        write(entity, key(pk), null);
        journal(DELETED, entity, key(pk), true);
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
            DynamicObject c = copy(r);
            if (removeRows(c, entryType.getName(), keys)) {
                put(root.getName(), c, true);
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
