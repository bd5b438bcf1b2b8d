// 苍穹平台(Cosmic)的替身：删除服务，按条件或主键从内存存储删除记录。
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject r : Query.records(entityName, filters, null, -1)) {
            n += Store.delete(entityName, r.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    /** 按主键删除；分录类型时删除其所属单据中的这些分录行。 */
    public static void delete(DynamicObjectType type, Object[] pks) {
        if (type.getParent() != null) {
            Store.deleteRows(type, Arrays.asList(pks));
            return;
        }
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
