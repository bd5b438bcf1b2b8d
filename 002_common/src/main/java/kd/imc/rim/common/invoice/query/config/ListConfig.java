/*
 * Holds the result of one list definition: ordered column configs, common filter columns, a
 * field→related-field map and the set of encrypted field keys. The constructor starts every
 * collection empty and the add methods append to it. The getters return the live collections, so
 * callers can also add through them, as the export-config loader does.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.filter.FilterColumn;

public class ListConfig {
    /**
     * 列表配置
     */
    private List<ColumnConfig> listColumn;

    private List<FilterColumn> listFilterColumn;
    /**
     * 列表中需要取数 关联取值字段
     */
    private Map<String, String> refMap;

    private Set<String> encryptFieldSet;

    public ListConfig() {
        this.listColumn = new ArrayList<>(4);
        this.listFilterColumn = new ArrayList<>(4);
        this.refMap = new HashMap<>(4);
        this.encryptFieldSet = new HashSet<>(4);
    }

    public void addListColumn(ColumnConfig listColumnConfig) {
        this.listColumn.add(listColumnConfig);
    }

    /**
     * put overwrites, so a repeated column key keeps only its last related field.
     */
    public void addRef(String column, String refColumn) {
        refMap.put(column, refColumn);
    }

    public List<ColumnConfig> getListColumn() {
        return listColumn;
    }

    public void setListColumn(List<ColumnConfig> listColumn) {
        this.listColumn = listColumn;
    }

    public Map<String, String> getRefMap() {
        return refMap;
    }

    public void setRefMap(Map<String, String> refMap) {
        this.refMap = refMap;
    }

    public List<FilterColumn> getListFilterColumn() {
        return listFilterColumn;
    }

    public void setListFilterColumn(List<FilterColumn> listFilterColumn) {
        this.listFilterColumn = listFilterColumn;
    }

    public void addFilterColumn(FilterColumn listFilterColumn) {
        this.listFilterColumn.add(listFilterColumn);
    }

    public Set<String> getEncryptFieldSet() {
        return encryptFieldSet;
    }

    /**
     * Being a set, a field added twice is stored once.
     */
    public void addEncryptField(String field) {
        encryptFieldSet.add(field);
    }

    public void setEncryptFieldSet(Set<String> encryptFieldMap) {
        this.encryptFieldSet = encryptFieldMap;
    }
}
