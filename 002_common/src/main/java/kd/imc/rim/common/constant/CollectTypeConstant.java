/*
 * Gathers the field keys and source values that describe how an invoice was collected, plus the
 * display names once used for collection sources; getOldResouceName turns an old source value into
 * such a name.
 */
package kd.imc.rim.common.constant;

/**
 * 收票方式常量类
 */
public class CollectTypeConstant {

    /**
     * 收票来源
     */
    public static final String KEY_COLLECT_TYPE = "collect_type";
    /**
     * 来源系统
     */
    public static final String KEY_SOURCE_SYS = "resource";
    /**
     * 发票池-接口采集
     */
    public static final String RESOURCE4 = "4";

    /**------------------------------旧值-------------------------------**/
    /**
     * 收票管理
     */
    public static final String ticket_management = "收票管理";
    /**
     * 发票助手
     */
    public static final String fpzs = "发票助手";
    /**
     * 税盘
     */
    public static final String shuipan = "税盘";
    /**
     * 云票
     */
    public static final String yunpiao = "云票";
    /**
     * 微信卡包
     */
    public static final String wechatcard = "微信卡包";
    /**
     * 第三方
     */
    public static final String open_api = "第三方";

    /**
     * Null yields an empty string; 9 maps to the tax-disk name and 2 to PC上传, and any other value
     * is returned unchanged, so an unmapped value shows its raw code.
     */
    public static String getOldResouceName(String resource) {
        if (resource == null) {
            return "";
        }
        String name = resource;
        switch (resource) {
            case "9":
                name = CollectTypeConstant.shuipan;
                break;
            case "2":
                name = "PC上传";
                break;
        }
        return name;
    }
}
