// 苍穹平台(Cosmic)的替身：多语言文本（这里只有一种语言）。
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

public class LocaleString {
    private final String value;

    /** 序列化为 {"localeValue": 文本} 后可读回（菜单信息经页面缓存传递）。 */
    @JSONCreator
    public LocaleString(@JSONField(name = "localeValue") String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
