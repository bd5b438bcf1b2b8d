// 苍穹平台(Cosmic)的替身：列表列的公共设置（记下设的值）。
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private String className;
    private boolean hyperlink;
    private String textAlign;
    private String parentViewKey;
    private String seqColumnType;
    private int seq;
    private LocaleString width;
    private int visible;
    private boolean columnOrderAndFilter;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public void setSeqColumnType(String seqColumnType) {
        this.seqColumnType = seqColumnType;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }
}
