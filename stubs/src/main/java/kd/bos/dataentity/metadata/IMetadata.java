// 苍穹平台(Cosmic)的替身：元数据（有名称）。
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
