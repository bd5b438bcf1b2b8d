/*
 * Reads receive-side parameters from invsm_param_configuration. Typed lookups go through
 * ImcConfigUtil and its cache, while key-only lookups query the table on every call.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收票参数：与 ImcConfigUtil 同存于 invsm_param_configuration。
 * 按类型取时键为“类型_字段”（也可只写字段）；只按键取的参数（unit_test_flag、verify_save 等）以键本身为 config_key。
 */
public class RimConfigUtils {

    private static final String ENTITY = "invsm_param_configuration";

    public static String getConfig(String type, String key) {
        return ImcConfigUtil.getValue(type, key);
    }

    /**
     * Matches config_key exactly, with no type filter; when no row matches, the result is null.
     */
    public static String getConfig(String key) {
        DynamicObject obj = QueryServiceHelper.queryOne(ENTITY, "config_value",
                new QFilter[]{new QFilter("config_key", "=", key)});
        return obj == null ? null : obj.getString("config_value");
    }

    /**
     * 单元测试模式（unit_test_flag 为 1）
     */
    public static boolean isUnitTest() {
        // Any value other than the exact string "1", including a missing row, means false.
        return "1".equals(getConfig("unit_test_flag"));
    }
}
