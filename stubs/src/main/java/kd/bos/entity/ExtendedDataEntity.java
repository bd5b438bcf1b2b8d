// 苍穹平台(Cosmic)的替身：操作校验时的一张单据（数据包）。
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
