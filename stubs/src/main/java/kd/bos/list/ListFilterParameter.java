// 苍穹平台(Cosmic)的替身：打开列表时的过滤参数。
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
    private static final long serialVersionUID = 1L;
}
