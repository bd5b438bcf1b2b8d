/*
 * Serves both as a column definition and as a cell: the constructors set title, field and style
 * plus at most one of value, encrypt or fixed. clone turns a definition into a cell carrying the
 * row's text, so one definition list is reused for every row.
 */
package kd.imc.rim.common.datagrid;

/**
 * 发票预览表格（自定义控件）的列定义及单元格：列表按 clomuns 输出列头，每行用 clone 带出单元格内容
 */
public class Column {

    private String title;
    private String field;// 取值字段，多个以逗号分隔时取第一个有值的
    private String style;
    private String value;// 单元格内容（html）
    private boolean encrypt;// 是否脱敏显示
    private int fixed;// 1 固定列

    public Column(String title, String field, String style) {
        this.title = title;
        this.field = field;
        this.style = style;
    }

    public Column(String title, String field, String style, String value) {
        this(title, field, style);
        this.value = value;
    }

    public Column(String title, String field, String style, boolean encrypt) {
        this(title, field, style);
        this.encrypt = encrypt;
    }

    public Column(String title, String field, String style, int fixed) {
        this(title, field, style);
        this.fixed = fixed;
    }

    /**
     * 以本列定义生成一个单元格
     */
    public Column clone(String text) {
        Column cell = new Column(title, field, style, text);
        cell.encrypt = encrypt;
        cell.fixed = fixed;
        return cell;
    }

    public String getTitle() {
        return title;
    }

    public String getField() {
        return field;
    }

    public String getStyle() {
        return style;
    }

    public String getValue() {
        return value;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public int getFixed() {
        return fixed;
    }
}
