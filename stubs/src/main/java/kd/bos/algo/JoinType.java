// 苍穹平台(Cosmic)的替身：数据集关联方式。
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT
}
