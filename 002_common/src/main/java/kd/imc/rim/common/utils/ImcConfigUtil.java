/*
 * Reads the parameter rows of one config_type into a key-to-value map. It serves the map from
 * CacheHelper, where it is stored as JSON text, and otherwise queries invsm_param_configuration
 * and caches the result for an hour. The two-argument getValue tries the exact key first and then
 * the type-prefixed key, so callers may pass either form.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置（invsm_param_configuration：config_type、config_key、config_value）。
 * config_key 为“类型_字段”，取出的配置同时以全名与去掉类型前缀的短名为键；按类型缓存，
 * 修改配置后 CacheHelper.remove(类型) 即失效。
 */
public class ImcConfigUtil {

    private static final String ENTITY = "invsm_param_configuration";

    /**
     * Cache lifetime in seconds; after a row changes, readers keep the old map until this expires
     * unless removeCache is called.
     */
    private static final int CACHE_SECONDS = 3600;

    public static Map<String, String> getValue(String type) {
        String cache = CacheHelper.get(type);
        if (cache != null) {
            // Every cache hit parses a fresh HashMap, so a caller that changes the returned map
            // does not alter the cached text.
            return JSON.parseObject(cache, new TypeReference<HashMap<String, String>>() {
            });
        }
        Map<String, String> map = new HashMap<>(16);
        QFilter filter = new QFilter("config_type", "=", type);
        for (DynamicObject obj : QueryServiceHelper.query(ENTITY, "config_key,config_value", new QFilter[]{filter})) {
            String key = obj.getString("config_key");
            String value = obj.getString("config_value");
            if (key == null) {
                continue;
            }
            map.put(key, value);
            if (key.startsWith(type + "_")) {
                // A direct put always wins over this putIfAbsent. With type "ocr", the row
                // ocr_url=A adds both "ocr_url" and "url"=A, but a separate row url=B leaves
                // "url"=B whichever row is read first.
                map.putIfAbsent(key.substring(type.length() + 1), value);
            }
        }
        CacheHelper.put(type, JSON.toJSONString(map), CACHE_SECONDS);
        return map;
    }

    public static String getValue(String type, String key) {
        Map<String, String> map = getValue(type);
        String value = map.get(key);
        return value != null ? value : map.get(type + "_" + key);
    }

    public static void removeCache(String type) {
        CacheHelper.remove(type);
    }
}
