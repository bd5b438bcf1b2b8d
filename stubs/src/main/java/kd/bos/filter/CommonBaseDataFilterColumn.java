// 苍穹平台(Cosmic)的替身：基础资料类型的常用过滤。
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
}
