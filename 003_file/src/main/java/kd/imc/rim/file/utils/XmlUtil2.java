/*
 * Converts prefixed XML, such as XBRL, into nested maps using XmlUtil's reader and its add for
 * repeated keys. Each child is stored under its qualified name, and also under its local name when
 * it has a prefix, so either name finds it. Children that contain elements always start a List, so
 * one tuple reads the same way as several.
 */
package kd.imc.rim.file.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * xml转Map(用于XBRL等带命名空间前缀的xml)
 */
public class XmlUtil2 {

    /**
     * xml转Map：键为带前缀的限定名(如 rai:xxx)，有前缀时同时以本地名为键；叶子取文本(同名重复的取List)，
     * 含子元素的(如XBRL元组)总是取Map的List
     *
     * @param needRootKey 是否以根元素名包一层
     */
    public static Map<String, Object> xmlToMap(String xml, boolean needRootKey) throws DocumentException {
        Element root = XmlUtil.loadXML(xml).getRootElement();
        Map<String, Object> map = elementToMap(root);
        if (!needRootKey) {
            return map;
        }
        Map<String, Object> rootMap = new LinkedHashMap<>();
        // The wrapper key keeps the root's prefix.
        rootMap.put(root.getQualifiedName(), map);
        return rootMap;
    }

    private static Map<String, Object> elementToMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : element.elements()) {
            Object value = child.elements().isEmpty() ? child.getTextTrim() : elementToMap(child);
            // The same value object goes under both keys, so a tuple map is shared and not copied.
            put(map, child.getQualifiedName(), value, !child.elements().isEmpty());
            // The two names differ only when the element has a prefix, so unprefixed children get
            // a single key.
            if (!child.getQualifiedName().equals(child.getName())) {
                put(map, child.getName(), value, !child.elements().isEmpty());
            }
        }
        return map;
    }

    private static void put(Map<String, Object> map, String key, Object value, boolean tuple) {
        // The first tuple under a key becomes a one-element List, and add then appends later
        // tuples to it. For example, two rai:t tuples give rai:t=[m1, m2] and t=[m1, m2]. A
        // repeated leaf still becomes a List only on its second occurrence.
        if (tuple && map.get(key) == null) {
            List<Object> list = new ArrayList<>();
            list.add(value);
            map.put(key, list);
        } else {
            XmlUtil.add(map, key, value);
        }
    }
}
