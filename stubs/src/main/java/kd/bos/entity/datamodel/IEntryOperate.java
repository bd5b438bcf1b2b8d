// 苍穹平台(Cosmic)的替身：分录的行操作。
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {

    DynamicObject getEntryRowEntity(String entryKey, int row);
}
