// 替身自有：字段元数据的补充。替身无模式（属性由记录推断，都是 DynamicProperty）；代码按字段的属性类型转型处
// （如 rim_invoice.invoice_info 为多选下拉 MulComboProp），由各模块随主代码发布的 metadata/fields.json 声明：
// {"实体或表单（分录为“实体.分录”）": {"字段": "kd.bos.entity.property 下的属性类名"}}；设到日期、小数字段上的值按其类型转换，
// 未设值的文本、小数字段读作 ""、0（平台字段的缺省值）；下拉字段可带下拉项 {"type": "ComboProp", "items": {值: 名称}}。
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static JSONObject fields;

    private Metadata() {
    }

    private static synchronized JSONObject fields() {
        if (fields == null) {
            fields = new JSONObject();
            try {
                Enumeration<URL> all = Metadata.class.getClassLoader().getResources("metadata/fields.json");
                while (all.hasMoreElements()) {
                    try (InputStream in = all.nextElement().openStream()) {
                        fields.putAll(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("读不到字段元数据", e);
            }
        }
        return fields;
    }

    /** 设到声明了类型的字段上的值转为该类型：日期字段为日期，小数字段为小数（空为 0）；其余原样。 */
    public static Object convert(IDataEntityProperty property, Object value) {
        if (property instanceof DateTimeProp && !(value instanceof Date)) {
            return Values.toDate(value);
        }
        if (property instanceof DecimalProp && !(value instanceof BigDecimal)) {
            BigDecimal d = Values.toBigDecimal(value);
            return d == null ? BigDecimal.ZERO : d;
        }
        return value;
    }

    /** 未设值的声明了类型的字段读作该类型的缺省值：文本为 ""，小数为 0；其余为 null。 */
    public static Object defaultValue(IDataEntityProperty property) {
        return property instanceof TextProp ? "" : property instanceof DecimalProp ? BigDecimal.ZERO : null;
    }

    /** 给类型登记声明过属性类型的字段；返回该类型。 */
    public static <T extends DynamicObjectType> T declare(T type) {
        return declare(type, type.getName());
    }

    /** 给类型登记 fields.json 中以 key 声明的字段（分录的键为“实体.分录”）；返回该类型。 */
    public static <T extends DynamicObjectType> T declare(T type, String key) {
        JSONObject declared = fields().getJSONObject(key);
        if (declared != null) {
            declared.forEach((field, decl) -> {
                // 下拉字段可声明为 {"type": "ComboProp", "items": {值: 名称}}
                JSONObject items = decl instanceof JSONObject ? ((JSONObject) decl).getJSONObject("items") : null;
                String cls = decl instanceof JSONObject ? ((JSONObject) decl).getString("type") : (String) decl;
                try {
                    DynamicProperty p = (DynamicProperty) Class.forName("kd.bos.entity.property." + cls)
                        .getConstructor(String.class, Class.class).newInstance(field, null);
                    if (items != null) {
                        items.forEach((value, name) -> {
                            ValueMapItem item = new ValueMapItem();
                            item.setValue(value);
                            item.setName(new LocaleString((String) name));
                            ((ComboProp) p).getComboItems().add(item);
                        });
                    }
                    type.declareProperty(p);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("字段元数据有误: " + type.getName() + "." + field, e);
                }
            });
        }
        return type;
    }
}
