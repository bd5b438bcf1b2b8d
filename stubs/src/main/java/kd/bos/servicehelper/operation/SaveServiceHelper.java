// 苍穹平台(Cosmic)的替身：保存服务——新对象分配主键，整条记录（含分录）写入内存存储。
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    /** 返回保存后的对象（已带主键）。 */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.put(o.getDataEntityType().getName(), o, true);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }
}
