// 苍穹平台(Cosmic)的替身：基础资料查询。这里没有基础资料的组织控制：按条件查该基础资料的记录。
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static DynamicObjectCollection queryBaseData(String entityId, Long orgId, QFilter filter,
                                                        String selectFields) {
        return QueryServiceHelper.query(entityId, selectFields, filter == null ? new QFilter[0] : new QFilter[]{filter});
    }
}
