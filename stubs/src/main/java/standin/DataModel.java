// 替身自有：表单数据模型的实现。数据包是以表单 id 为实体的 DynamicObject，分录是其中的 DynamicObjectCollection。
// 没有表单元数据：字段属于哪个分录，按已有行中的字段、脚本声明的分录字段或最近操作的分录判断；
// 值改变时（beginInit/endInit 之外）像平台一样触发插件的 propertyChanged；多选基础资料设一组主键时存为其行的集合。
// 新建数据包时取表单布局的字段缺省值，基础资料字段设主键时值为所引用的记录（standin.FormLayout）。
// 声明了类型的字段（standin.Metadata）设值时转为该类型，如日期字段的 "2023-06-02" 转为日期。
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final List<IFormPlugin> listeners;
    private DynamicObject data;
    private final Map<String, String> fieldEntry = new LinkedHashMap<>();
    private final Map<String, Integer> currentRow = new HashMap<>();
    private String lastEntry;
    private final Set<String> trees = new HashSet<>();
    private final Map<DynamicObject, DynamicObject> parents = new IdentityHashMap<>();
    private int initDepth;

    public DataModel(String entityId, List<IFormPlugin> listeners) {
        this.type = EntityMetadataCache.getDataEntityType(entityId == null ? "" : entityId);
        this.listeners = listeners;
        this.data = new DynamicObject(type);
    }

    /** 新建数据包（插件在 createNewData 中给出的，或一个空的）。 */
    public void createNewData(Object dataEntity) {
        data = dataEntity instanceof DynamicObject ? (DynamicObject) dataEntity : new DynamicObject(type);
        if (!(dataEntity instanceof DynamicObject)) {
            FormLayout.defaults(type.getName()).forEach((k, v) -> data.set(k, v));
        }
    }

    /** 声明分录的字段（脚本的 "entries"）。 */
    public void declareEntry(String entryKey, List<String> fields) {
        fields.forEach(f -> fieldEntry.put(f, entryKey));
        data.getDynamicObjectCollection(entryKey);
    }

    /** 分录声明过的字段（按声明的顺序）。 */
    public List<String> declaredFields(String entryKey) {
        List<String> fields = new ArrayList<>();
        fieldEntry.forEach((f, e) -> {
            if (e.equals(entryKey)) {
                fields.add(f);
            }
        });
        return fields;
    }

    /** 声明基础资料字段及其实体（脚本的 "basedata"）：设值为主键时像平台一样换成该实体的记录。 */
    public void declareBasedata(String field, String entity) {
        String entry = entryOf(field);
        (entry == null ? type : type.getEntryType(entry))
            .registerProperty(field, new DynamicObject(EntityMetadataCache.getDataEntityType(entity)));
    }

    /** 字段所在的分录；单据头字段为 null。 */
    public String entryOf(String key) {
        if (fieldEntry.containsKey(key) || data.values().containsKey(key)) {
            return fieldEntry.get(key);
        }
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.values().containsKey(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private String entryFor(String key) {
        String entry = entryOf(key);
        return entry != null ? entry : lastEntry;
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? typed(data.get(key)) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        String entry = entryFor(key);
        if (entry == null) {
            return typed(data.get(key));
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return typed(row >= 0 && row < rows.size() ? rows.get(row).get(key) : null);
    }

    /** 没有字段类型：调用处转成文本、布尔、金额、日期时，像平台的各类字段一样给出该类型的值（空文本的金额、日期为 null）。 */
    private static Object typed(Object v) {
        Class<?> wanted = CastSite.expected();
        if (wanted == null || wanted.isInstance(v)) {
            return v;
        }
        if (wanted == String.class) {
            return Values.toString(v);
        }
        if (wanted == Boolean.class) {
            return Values.toBoolean(v);
        }
        if (wanted == java.math.BigDecimal.class) {
            return Values.toBigDecimal(v);
        }
        return wanted == java.util.Date.class ? Values.toDate(v) : v;
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            change(data, key, Metadata.convert(getProperty(key), value), -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    public void setValue(String key, Object value, int row) {
        value = Metadata.convert(getProperty(key), value);
        String entry = entryFor(key);
        if (entry == null) {
            change(data, key, value, -1);
            return;
        }
        fieldEntry.putIfAbsent(key, entry);
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            change(rows.get(row), key, value, row);
        }
    }

    /** 子分录的行：这里分录不嵌套，按 row 设值。 */
    public void setValue(String key, Object value, int row, int parentRow) {
        setValue(key, value, row);
    }

    private void change(DynamicObject target, String key, Object value, int row) {
        DynamicProperty prop = target.getDataEntityType().getProperty(key);
        if (value != null && !(value instanceof DynamicObject) && prop != null && prop.getRefType() != null) {
            DynamicObject ref = Store.find(prop.getRefType().getName(), value);
            value = ref != null ? ref : value;
        }
        Object old = target.get(key);
        if (value instanceof Object[]) {
            value = multiBasedata(target, key, (Object[]) value);
        }
        String ref = FormLayout.basedata(type.getName(), key);
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            // 基础资料字段设主键：值为所引用的记录（存储中没有时只含主键）
            DynamicObject found = Store.find(ref, value);
            if (found == null) {
                found = new DynamicObject(EntityMetadataCache.getDataEntityType(ref));
                found.set("id", value);
            }
            value = found;
        }
        target.set(key, value);
        if (initDepth > 0 || Values.same(old, value)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key),
            new ChangeData[]{new ChangeData(target, row, old, value)});
        for (IFormPlugin p : listeners) {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).propertyChanged(args);
            }
        }
    }

    /** 多选基础资料字段按主键数组设值：每个主键一行，行上的 fbasedataid_id 为主键（像平台一样）。 */
    private static DynamicObjectCollection multiBasedata(DynamicObject target, String key, Object[] pks) {
        DynamicObjectCollection rows = new DynamicObjectCollection(target.getDataEntityType().getEntryType(key), target);
        for (Object pk : pks) {
            DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
            r.set("fbasedataid_id", pk);
            rows.add(r);
        }
        return rows;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored and entry rows are in data either way; the platform includes entry
     * data only when it is true.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        DynamicProperty p = (entry == null ? type : type.getEntryType(entry)).getProperty(key);
        return p != null ? p : new DynamicProperty(key, null);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return Math.min(currentRow.getOrDefault(entryKey, 0), getEntryRowCount(entryKey) - 1);
    }

    /** 分录的当前行（表格中点中、选中的行）。 */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRow.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** 树形分录（由其表格控件 TreeEntryGrid 声明）：插入的行是 row 行的下级行。 */
    public void declareTree(String entryKey) {
        trees.add(entryKey);
    }

    /** 插入行：普通分录插在 row 行的位置；树形分录插为 row 行的下级行，排在它已有的下级行之后。 */
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        DynamicObject parent = null;
        if (trees.contains(entryKey) && row >= 0 && row < rows.size()) {
            parent = rows.get(row);
            at = row + 1;
            while (at < rows.size() && isUnder(rows.get(at), parent)) {
                at++;
            }
        }
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        if (parent != null) {
            parents.put(newRow, parent);
        }
        newRow.set("id", 0L);
        rows.add(at, newRow);
        lastEntry = entryKey;
        currentRow.put(entryKey, at);
        return at;
    }

    private boolean isUnder(DynamicObject row, DynamicObject ancestor) {
        for (DynamicObject p = parents.get(row); p != null; p = parents.get(p)) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
