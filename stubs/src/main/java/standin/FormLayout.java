// 替身自有：表单布局中替身用到的部分——随主代码发布的 forms/<表单>.json：
// {"defaults": {字段: 缺省值}, "items": {容器: [其中的控件, ...]}, "basedata": {基础资料字段: 所引用的实体},
//  "controls": {控件: {属性: 值}}, "absent": [不在表单上的控件标识的前缀]}；没有该文件的表单字段无缺省值、容器为空、控件没有设计时的属性（如单据列表控件所列的
// 单据 entityId）。字段的属性类型另见 standin.Metadata（metadata/fields.json）。
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class FormLayout {
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private FormLayout() {
    }

    private static JSONObject of(String formId) {
        return CACHE.computeIfAbsent(formId == null ? "" : formId, id -> {
            try (InputStream in = FormLayout.class.getClassLoader().getResourceAsStream("forms/" + id + ".json")) {
                return in == null ? new JSONObject()
                    : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException("读不到表单布局 " + id, e);
            }
        });
    }

    /** 字段的缺省值。 */
    public static Map<String, Object> defaults(String formId) {
        JSONObject d = of(formId).getJSONObject("defaults");
        return d == null ? new JSONObject() : d;
    }

    /** 容器中的控件标识。 */
    public static List<String> items(String formId, String container) {
        JSONObject items = of(formId).getJSONObject("items");
        JSONArray keys = items == null ? null : items.getJSONArray(container);
        return keys == null ? new ArrayList<>() : keys.toJavaList(String.class);
    }

    /** 基础资料字段所引用的实体，不是基础资料字段时 null。 */
    public static String basedata(String formId, String field) {
        JSONObject basedata = of(formId).getJSONObject("basedata");
        return basedata == null ? null : basedata.getString(field);
    }

    /** 控件不在表单上（平台的 getControl 为 null）：布局的 "absent" 列出这些控件标识的前缀。 */
    public static boolean absent(String formId, String key) {
        JSONArray prefixes = of(formId).getJSONArray("absent");
        return prefixes != null && prefixes.stream().anyMatch(p -> key.startsWith((String) p));
    }

    /** 控件在设计时设好的属性，没有时 null。 */
    public static Object control(String formId, String key, String property) {
        JSONObject controls = of(formId).getJSONObject("controls");
        JSONObject control = controls == null ? null : controls.getJSONObject(key);
        return control == null ? null : control.get(property);
    }
}
