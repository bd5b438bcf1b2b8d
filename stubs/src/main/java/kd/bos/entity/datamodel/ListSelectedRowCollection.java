// 苍穹平台(Cosmic)的替身：列表中选中的行。
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** 选中行的主键（同一单据的多行只算一次）。 */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    /** 按单据的选中行：这里每行即一张单据。 */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }
}
