package kd.imc.rim.common.constant;

/**
 *发票删除状态常量
 *
 */
public class DeleteContant {
    /**
     * 发票删除状态:未删除
     */
    public final static String NORMAL = "1";
    /**
     * 发票删除状态:作废
     */
    public final static String DISCARD = "2";
    /**
     * 发票删除状态:删除
     */
    public final static String DELETED = "3";
}
