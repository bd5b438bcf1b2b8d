// 苍穹平台(Cosmic)的替身：列表的DynamicTextListColumn。
package kd.bos.list;

public class DynamicTextListColumn extends AbstractListColumn {
}
