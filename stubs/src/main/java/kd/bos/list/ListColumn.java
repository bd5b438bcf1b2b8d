// 苍穹平台(Cosmic)的替身：列表的ListColumn。
package kd.bos.list;

public class ListColumn extends AbstractListColumn {
}
