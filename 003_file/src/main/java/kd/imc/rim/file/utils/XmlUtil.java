/*
 * Parses XML with dom4j readers that have external general and parameter entities and external DTD
 * loading turned off. It turns the root's children into nested insertion-ordered maps, and writes
 * documents out as compact UTF-8 bytes. Both loadXML overloads build their reader with newReader,
 * so Dom2Map and XmlUtil2 parse the same way. add is shared with XmlUtil2 to merge repeated keys.
 */
package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * xml工具(dom4j)
 */
public class XmlUtil {

    public static Document loadXML(byte[] bytes) throws DocumentException {
        return newReader().read(new ByteArrayInputStream(bytes));
    }

    public static Document loadXML(String xml) throws DocumentException {
        return newReader().read(new StringReader(xml));
    }

    /**
     * A fresh reader is built on each call. A SAXException from setFeature is rethrown as
     * DocumentException, so callers handle only one checked type.
     */
    private static SAXReader newReader() throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        return reader;
    }

    /**
     * xml转Map：根元素的子元素按本地名(不含前缀)为键，叶子取文本，含子元素的取Map，同名重复的取List
     */
    public static Map<String, Object> Dom2Map(String xml) throws DocumentException {
        return elementToMap(loadXML(xml).getRootElement());
    }

    /**
     * 文档转UTF-8字节
     */
    public static byte[] toByteArray(Document document) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The compact format drops indentation, and the encoding setting makes both the
            // declaration and the bytes UTF-8.
            OutputFormat format = OutputFormat.createCompactFormat();
            format.setEncoding("UTF-8");
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            // The writer is flushed before the buffer is copied so no output is left pending, and
            // the copy is taken before try-with-resources closes the stream.
            writer.flush();
            return out.toByteArray();
        }
    }

    /**
     * Only child elements become entries, keyed by local name without the prefix, so the element's
     * attributes are lost. A child with no element children contributes its trimmed text;
     * otherwise it recurses. For example, <r><a>1</a><a>2</a><b><c>x</c></b></r> gives {a=[1, 2],
     * b={c=x}}.
     */
    private static Map<String, Object> elementToMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : element.elements()) {
            add(map, child.getName(), child.elements().isEmpty() ? child.getTextTrim() : elementToMap(child));
        }
        return map;
    }

    /**
     * 键第一次出现时取值，再出现时与已有的值合为List
     */
    @SuppressWarnings("unchecked")
    static void add(Map<String, Object> map, String key, Object value) {
        // On the second occurrence a two-element List replaces the value, and later occurrences
        // append to it. If the first value was already a List, as XmlUtil2 stores for tuples,
        // every later value appends to that List.
        Object old = map.get(key);
        if (old == null) {
            map.put(key, value);
        } else if (old instanceof List) {
            ((List<Object>) old).add(value);
        } else {
            List<Object> list = new ArrayList<>();
            list.add(old);
            list.add(value);
            map.put(key, list);
        }
    }
}
