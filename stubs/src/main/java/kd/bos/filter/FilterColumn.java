// 苍穹平台(Cosmic)的替身：列表的一个过滤字段（记下设的值）。
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;

public class FilterColumn {
    private String fieldName;
    private MainEntityType entityType;
    private Object context;
    private String entryEntity;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * The caption is dropped here, whereas the platform's filter column keeps it for display.
     */
    public void setCaption(LocaleString caption) {
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }
}
