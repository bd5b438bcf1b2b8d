/*
 * Thin wrappers over SaveServiceHelper that take a single entity or a List and convert it to the
 * array form the inherited save and update calls require.
 */
package kd.imc.rim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImcSaveServiceHelper extends SaveServiceHelper {

    public static Object save(DynamicObject dynamicObject) {

        // Saves the one entity and returns the first element of the result array as its id.
        Object[] objects = save(new DynamicObject[]{dynamicObject});
        Object saveId = objects[0];
        return saveId;
    }


    public static Object[] save(List<DynamicObject> dynamicObjectList) {
        return SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    public static void update(List<DynamicObject> dynamicObjectList) {
        SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
    }
}
