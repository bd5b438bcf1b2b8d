// 苍穹平台(Cosmic)的替身：表格当前绑定的数据（各行与末行的位置）。
package kd.bos.form.control;

public class EntryData {
    private final Object[] dataEntitys;

    public EntryData(Object[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public Object[] getDataEntitys() {
        return dataEntitys;
    }

    /** 当前页末行之后的位置：替身不分页，即行数。 */
    public int getEndIndex() {
        return dataEntitys.length;
    }
}
