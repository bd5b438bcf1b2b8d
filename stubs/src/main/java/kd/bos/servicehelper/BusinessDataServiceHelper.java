// 苍穹平台(Cosmic)的替身：业务数据服务——新建、按主键或条件读取完整的实体对象（含分录与引用对象），均为存储中记录的副本。
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        o.set("id", 0L);
        return o;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = Store.find(entityName, pk);
        if (o == null) {
            throw new KDException(new ErrorCode("bos.dataNotFound", "数据不存在或已被删除：%s %s"), entityName, pk);
        }
        return o;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // selectProperties is ignored and the whole object is loaded, while the platform fills
        // only the listed fields.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // No cache is consulted here; the platform serves this from its data cache.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** 读取单据头；这里连同分录一起读出，保存时不丢分录。 */
    public static DynamicObject loadHead(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        List<DynamicObject> out = new ArrayList<>();
        Query.records(entityName, filters, orderBy, top).forEach(r -> out.add(Store.copy(r)));
        return out.toArray(new DynamicObject[0]);
    }

    /** 按主键读取；不存在的主键略过。 */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.find(type.getName(), pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }
}
