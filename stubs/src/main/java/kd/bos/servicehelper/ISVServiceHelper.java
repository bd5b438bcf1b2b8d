// 苍穹平台(Cosmic)的替身：当前环境的开发商，取存储中 bos_isv 的记录（标识为其 number），没有为 null。
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ISVInfo;
import standin.Store;

public final class ISVServiceHelper {

    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        List<DynamicObject> isv = Store.records("bos_isv");
        return isv.isEmpty() ? null : new ISVInfo(isv.get(0).getString("number"), isv.get(0).getString("name"));
    }
}
