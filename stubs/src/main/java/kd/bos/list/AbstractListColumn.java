// 苍穹平台(Cosmic)的替身：列表列的公共设置（列标识与列表字段；其余设的值没有谁读）。
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractListColumn implements IListColumn {
    private String key;
    private String listFieldKey;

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

    public void setFieldName(String fieldName) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setClassName(String className) {
    }

    public void setHyperlink(boolean hyperlink) {
    }

    public void setTextAlign(String textAlign) {
    }

    public void setParentViewKey(String parentViewKey) {
    }

    public void setSeqColumnType(String seqColumnType) {
    }

    public void setSeq(int seq) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setVisible(int visible) {
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
    }
}
