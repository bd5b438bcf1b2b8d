// 苍穹平台(Cosmic)的替身：移动端列表的搜索框控件。
package kd.bos.list;

import kd.bos.form.control.Control;

public class MobileSearch extends Control {
}
