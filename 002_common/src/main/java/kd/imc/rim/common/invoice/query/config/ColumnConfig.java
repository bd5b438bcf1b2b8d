/*
 * Mutable bean that describes one list column: its caption, field key, type name, width,
 * visibility, display format, alignment, parent view, order and drop-down settings. It holds no
 * logic of its own. ListConfigUtil fills it from the XML definition or from the stored export
 * configuration, and createListColumn later reads it to build a platform list column.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.Map;

public class ColumnConfig {

    /**
     * 列名
     */
    private String name;

    /**
     * 字段key
     */
    private String fieldKey;

    /**
     * Key of a related field. The XML loader also records the pair fieldKey→refField in the owning
     * ListConfig's ref map, and the export-config path sets it to the raw field key of a
     * dynamic-text column.
     */
    private String refField;

    /**
     * 列宽
     */
    private String width;

    /**
     * 是否显示（0 为隐藏）
     */
    private int visible = 11;


    /**
     * 列类型
     */
    private String columnType;

    /**
     * 结果集key
     */
    private String linkkey;

    /**
     * 是否超链接，默认false
     */
    private boolean isHyperlink = false;
    /**
     * 视图ID
     */
    private String parentId = "gridview";

    /**
     * 对齐方式，可空
     */
    private String textAlign;

    /**
     * 列数据格式化（日期，或数字）
     */
    private String displayFormatString;

    /**
     * 下拉列的显示样式
     */
    private int showStyle;

    /**
     * 显示排序 seq
     */
    private int seq;

    /**
     * 是否加载字段排序、筛选
     */
    private boolean columnOrderAndFilter;

    /**
     * 是否加密
     */
    private boolean encrypt;

    /**
     * 下拉项的值与名称映射
     */
    private Map<String, String>  valueMap;

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public int getVisible() {
        return visible;
    }

    /**
     * The value is passed unchanged to the platform column's setVisible. The loaders write 11 for
     * shown columns and 0 for hidden ones, and 11 is also this field's default.
     */
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isHyperlink() {
        return isHyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        isHyperlink = hyperlink;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * The field starts as "gridview", but the XML loader overwrites it with the raw parentId
     * attribute, which may be null; createListColumn then falls back to "gridview" itself.
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }


    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * The XML loader numbers kept columns 1, 2, 3… in document order.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public int getShowStyle() {
        return showStyle;
    }

    /**
     * Only read when the column type is ComboListColumn. The XML loader sets 1 unless a showStyle
     * attribute gives another integer.
     */
    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    public String getLinkkey() {
        return linkkey;
    }

    public void setLinkkey(String linkkey) {
        this.linkkey = linkkey;
    }

    public boolean isColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }

    /**
     * Maps each drop-down value to its localized caption in the property's item order. It is only
     * set for combo properties on the export-config path; otherwise it stays null.
     */
    public void setValueMap(Map<String, String> valueMap) {
        this.valueMap = valueMap;
    }
}
