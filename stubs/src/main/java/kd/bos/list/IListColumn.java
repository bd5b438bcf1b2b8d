// 苍穹平台(Cosmic)的替身：列表的一列。
package kd.bos.list;

public interface IListColumn {

    String getKey();
}
