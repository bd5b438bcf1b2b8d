/*
 * Builds list-column and filter configuration for invoice query lists. The user's saved export
 * configuration in rim_export_config is tried first; if it yields nothing, a default definition is
 * read from an XML resource under invoice_list/. That text is cached, parsed into a ListConfig of
 * columns and common filters, and passed through InvoiceQueryEkService, whose return value becomes
 * the final config. createListColumn then turns each ColumnConfig into a platform IListColumn,
 * choosing the concrete column class from the column type name.
 */
package kd.imc.rim.common.invoice.query.config;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DateListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ListConfigUtil {

    private static Log LOGGER = LogFactory.getLog(ListConfigUtil.class);


    /**
     * Computed once when the class loads. Prefixed to a template name, it forms the cache key that
     * getListDefConfig reads and loadFile writes, so both must use this same prefix.
     */
    private static String  uuid = UUID.randomUUIDZero();

    /**
     * Resolves the config for the current request user (export config first, then the XML default)
     * and converts it. The result is null whenever no config or no columns exist.
     */
    public static List<IListColumn> getListColumn(String fileName, String listMetaId) {
        ListConfig listConfig = getListConfig(fileName, listMetaId);
        return getListColumn(listConfig);
    }

    /**
     * Returns null, not an empty list, for a null config or one without columns; otherwise one
     * column per ColumnConfig in list order.
     */
    public static List<IListColumn> getListColumn(ListConfig listConfig) {
        if (listConfig == null || CollectionUtils.isEmpty(listConfig.getListColumn())) {
            return null;
        }
        List<ColumnConfig> listColumn = listConfig.getListColumn();
        List<IListColumn> list = new ArrayList<>(16);
        for (ColumnConfig column : listColumn) {
            list.add(createListColumn(column));
        }
        return list;
    }

    /**
     * A non-null per-user export config always wins. Only when it is null is the XML default used,
     * and that can itself be null.
     */
    public static ListConfig getListConfig(String fileName, String listMetaId, Long userId) {
        ListConfig listConfig = getExportConfigFromDb(fileName, listMetaId, userId);
        if (listConfig != null) {
            return listConfig;
        }
        return getListDefConfig(fileName, listMetaId);
    }

    public static ListConfig getListConfig(String fileName, String listMetaId) {
        // The request user id arrives as a string; Long.valueOf throws NumberFormatException if it
        // is not numeric.
        String userId = RequestContext.get().getUserId();
        return getListConfig(fileName, listMetaId, Long.valueOf(userId));
    }

    public static ListConfig getListDefConfig(String fileName, String listMetaId) {
        // On a cache miss loadFile reads the classpath file and also stores the text in the cache
        // for later calls.
        String key = uuid + fileName;
        String result = CacheHelper.get(key);
        if (result == null) {
            result = loadFile(fileName);
        }
        InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
        // With no XML text at all, the service receives a null config and its result is returned
        // as is.
        if (result == null) {
            return ekService.getListConfig(fileName, listMetaId, null);
        }
        try (ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes("utf-8"))) {
            //create a SAXReader object
            SAXReader sax = new SAXReader();
            // DOCTYPE declarations are rejected, so a template containing one fails to parse. The
            // exception is caught below, logged, and null is returned.
            sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            //读取XML文件，获得document对象
            Document document = sax.read(in);
            //获取根节点
            Element rootElement = document.getRootElement();
            //获取根节点下所有ListMeta节点
            List<Element> listMeta = rootElement.elements("ListMeta");
            // Picks the ListMeta whose id equals listMetaId, following its ref attribute one step
            // when present.
            Element element = getElement(listMetaId, listMeta);
            if (element == null) {
                // An unknown listMetaId returns null without consulting the service, unlike the
                // missing-file case.
                return null;
            }
            ListConfig listConfig = new ListConfig();
            //获取列配置
            loadItems(element, listConfig);
            //获取常用过滤配置
            loadCommonFilters(element, listConfig);
            // The locally parsed config is handed to the service, and whatever it returns is the
            // result.
            return ekService.getListConfig(fileName, listMetaId, listConfig);
        } catch (Exception e) {
            LOGGER.error(String.format("解析文件[%s]失败", fileName), e);
        }
        return null;
    }

    /**
     * Scans ListMeta elements in order, mapping each id to its element, with a later duplicate id
     * replacing an earlier one. For the element matching sceneId, no ref returns it at once, and a
     * ref to an id already seen returns that element. Otherwise scanning finishes and the ref is
     * looked up in the complete map; if it never resolves, the matching element itself is
     * returned, and no match gives null. sceneId must be non-null. Example: [A id=x ref=y, B id=y]
     * with sceneId x returns B after the loop.
     */
    private static Element getElement(String sceneId, List<Element> listMeta) {
        Map<String, Element> map = new HashMap<>(listMeta.size());
        Element moduleElement = null;
        String ref = null;
        for (Element element : listMeta) {
            String id = element.attributeValue("id");
            map.put(id, element);
            if (sceneId.equals(id)) {
                moduleElement = element;
                ref = element.attributeValue("ref");
                if (StringUtils.isEmpty(ref)) {
                    return element;
                } else {
                    Element e = map.get(ref);
                    if (null != e) {
                        return e;
                    }
                }

            }
        }
        if (!StringUtils.isEmpty(ref)) {
            Element e = map.get(ref);
            if (null != e) {
                return e;
            }
        }
        return moduleElement;
    }

    /**
     * Each child of CommonFilters becomes a filter column chosen by its element name. CommonFilter
     * gives a multi-select filter with every default item preselected; CommonDate gives a date
     * filter that allows custom ranges and uses only the first default. Other element names are
     * parsed but dropped. Items become combo options in document order, and a missing
     * CommonFilters element leaves the filter list untouched.
     */
    private static void loadCommonFilters(Element element, ListConfig listConfig) {
        Element e = element.element("CommonFilters");
        if (e == null) {
            return;
        }
        List<Element> elements = e.elements();
        for (Element filters : elements) {
            String type = filters.getName();
            String name = filters.attributeValue("name");
            String fieldId = filters.attributeValue("key");
            List<Element> items = filters.elements("item");
            List<ComboItem> comboItems = new ArrayList<>(16);
            List<Object> defaultValues = new ArrayList<>();
            for (Element item : items) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(item.attributeValue("value"));
                comboItem.setCaption(new LocaleString(item.attributeValue("name")));
                // Only the exact string "true" marks a default, and the value is kept as a raw
                // string.
                if ("true".equals(item.attributeValue("default"))) {
                    defaultValues.add(item.attributeValue("value"));
                }
                comboItems.add(comboItem);
            }
            if ("CommonFilter".equals(type)) {
                Boolean multi = Boolean.TRUE;
                CommonFilterColumn commonFilterColumn = new CommonFilterColumn();
                commonFilterColumn.setFieldName(fieldId);
                commonFilterColumn.setCaption(new LocaleString(name));
                commonFilterColumn.setComboItems(comboItems);
                commonFilterColumn.setMulti(multi);
                if (!CollectionUtils.isEmpty(defaultValues)) {
                    commonFilterColumn.setDefaultValues(defaultValues);
                }
                listConfig.addFilterColumn(commonFilterColumn);
            }
            if ("CommonDate".equals(type)) {
                Boolean custom = Boolean.TRUE;
                CommonDateFilterColumn commonDateFilterColumn = new CommonDateFilterColumn();
                commonDateFilterColumn.setFieldName(fieldId);
                commonDateFilterColumn.setCaption(new LocaleString(name));
                commonDateFilterColumn.setComboItems(comboItems);
                commonDateFilterColumn.setCustom(custom);
                if (!CollectionUtils.isEmpty(defaultValues)) {
                    // Only the first default survives; for example, defaults "1" and "3" give "1".
                    commonDateFilterColumn.setDefaultValue(defaultValues.get(0).toString());
                }
                listConfig.addFilterColumn(commonDateFilterColumn);
            }
        }
    }

    /**
     * Turns each child of Items into a ColumnConfig, using the element name as the column type.
     * seq starts at 1 and advances only for kept items, so a skipped audit_result column leaves no
     * gap. Boolean attributes compare against exact strings: hyperlink and encrypt are on only for
     * "true", while columnOrderAndFilter and visibility stay on unless the value is "false".
     */
    private static void loadItems(Element element, ListConfig listConfig) {
        Element e = element.element("Items");
        List<Element> items = e.elements();
        int seq = 1;
        for (Element item : items) {
            String type = item.getName();
            String name = item.attributeValue("name");
            String fieldId = item.attributeValue("key");
            // The audit result column is dropped unless the irew_audit_result metadata exists.
            if ("audit_result".equals(fieldId) && !MetadataUtil.exists("irew_audit_result")) {
                continue;
            }
            String format = item.attributeValue("format");
            String hyper = item.attributeValue("hyperlink");
            String visible = item.attributeValue("visible");
            String width = item.attributeValue("width");
            String parentId = item.attributeValue("parentId");
            String textAlign = item.attributeValue("textAlign");
            String encrypt = item.attributeValue("encrypt");
            String refField = item.attributeValue("refField");
            String showStyle = item.attributeValue("showStyle");
            String columnOrderAndFilter = item.attributeValue("columnOrderAndFilter");
            ColumnConfig columnConfig = new ColumnConfig();
            columnConfig.setColumnType(type);
            columnConfig.setName(name);
            columnConfig.setFieldKey(fieldId);
            columnConfig.setHyperlink("true".equals(hyper));
            columnConfig.setWidth(width);
            columnConfig.setVisible(11);
            columnConfig.setEncrypt("true".equals(encrypt));
            columnConfig.setColumnOrderAndFilter(true);
            if ("false".equals(columnOrderAndFilter)) {
                columnConfig.setColumnOrderAndFilter(false);
            }
            if ("false".equals(visible)) {
                columnConfig.setVisible(0);
            }
            // Date columns without a format get yyyy-MM-dd; other types keep whatever format
            // attribute they had, possibly null.
            if ("DateListColumn".equals(type) && StringUtils.isEmpty(format)) {
                format = "yyyy-MM-dd";
            }
            columnConfig.setDisplayFormatString(format);
            columnConfig.setParentId(parentId);
            columnConfig.setTextAlign(textAlign);
            columnConfig.setSeq(seq++);
            columnConfig.setRefField(refField);
            // The default show style is 1. A present attribute must parse as an integer, or
            // NumberFormatException aborts the whole parse.
            columnConfig.setShowStyle(1);
            if (StringUtils.isNotEmpty(showStyle)) {
                columnConfig.setShowStyle(Integer.parseInt(showStyle));
            }
            listConfig.addListColumn(columnConfig);
            // Columns with a refField are also recorded in the ref map, and encrypted ones in the
            // encrypted-field set, both keyed by the column's field key.
            if (StringUtils.isNotEmpty(refField)) {
                listConfig.addRef(fieldId, refField);
            }
            if (columnConfig.isEncrypt()) {
                listConfig.addEncryptField(columnConfig.getFieldKey());
            }
        }
    }

    /**
     * Chooses the concrete column from the type name. DynamicTextListColumn, DecimalListColumn
     * (zero values shown, summary 1, optional format), DateListColumn (optional format) and
     * ComboListColumn (show style) are recognized; any other or null type yields a plain
     * ListColumn. The shared properties follow, with defaults for empty values: text align "left",
     * parent view "gridview" and width "100px".
     */
    public static IListColumn createListColumn(ColumnConfig listConfig) {
        AbstractListColumn column = null;
        if ("DynamicTextListColumn".equals(listConfig.getColumnType())) {
            column = new DynamicTextListColumn();
        } else if ("DecimalListColumn".equals(listConfig.getColumnType())) {
            DecimalListColumn decimalListColumn = new DecimalListColumn();
            Boolean showZero = Boolean.TRUE;
            decimalListColumn.setZeroShow(showZero);
            if (StringUtils.isNotEmpty(listConfig.getDisplayFormatString())) {
                decimalListColumn.setDisplayFormatString(listConfig.getDisplayFormatString());
            }
            decimalListColumn.setSummary(1);
            column = decimalListColumn;
        } else if ("DateListColumn".equals(listConfig.getColumnType())) {
            DateListColumn dateColumn = new DateListColumn();
            if (StringUtils.isNotEmpty(listConfig.getDisplayFormatString())) {
                dateColumn.setDisplayFormatString(listConfig.getDisplayFormatString());
            }
            column = dateColumn;
        } else if ("ComboListColumn".equals(listConfig.getColumnType())) {
            ComboListColumn dateColumn = new ComboListColumn();
            dateColumn.setShowStyle(listConfig.getShowStyle());
            column = dateColumn;
        } else {
            column = new ListColumn();
        }
        column.setCaption(new LocaleString(listConfig.getName()));
        column.setClassName("className");
        column.setFieldName(listConfig.getFieldKey());
        column.setHyperlink(false);
        column.setKey(listConfig.getFieldKey());
        if (StringUtils.isNotEmpty(listConfig.getTextAlign())) {
            column.setTextAlign(listConfig.getTextAlign());
        } else {
            column.setTextAlign("left");
        }
        if (StringUtils.isNotEmpty(listConfig.getParentId())) {
            column.setParentViewKey(listConfig.getParentId());
        } else {
            column.setParentViewKey("gridview");
        }
        // The fseq field is marked as an entity sequence column.
        if ("fseq".equals(listConfig.getFieldKey())) {
            column.setSeqColumnType("EntitySeq");
        }
        column.setListFieldKey(listConfig.getFieldKey());
        column.setSeq(listConfig.getSeq());
        column.setFieldName(listConfig.getName());
        if (StringUtils.isNotEmpty(listConfig.getWidth())) {
            column.setWidth(new LocaleString(listConfig.getWidth()));
        } else {
            column.setWidth(new LocaleString("100px"));
        }
        column.setHyperlink(listConfig.isHyperlink());
        column.setVisible(listConfig.getVisible());
        column.setColumnOrderAndFilter(listConfig.isColumnOrderAndFilter());
        return column;
    }

    /**
     * Reads invoice_list/<template>.xml from the classpath as UTF-8 and caches the text under the
     * uuid-prefixed key with timeout 3600 * 24 = 86400. A missing resource or an I/O error returns
     * null and caches nothing.
     */
    private static synchronized String loadFile(String template) {
        try (InputStream inStream = ListConfigUtil.class.getClassLoader().getResourceAsStream("invoice_list/" + template + ".xml")) {
            if (null != inStream) {
                String result = IOUtils.toString(inStream, "utf-8");
                CacheHelper.put(uuid + template, result, 3600 * 24);
                return result;
            }
        } catch (IOException e) {
            LOGGER.error("加载invoice_list/{}.xml失败", template, e);
        }
        return null;
    }

    /**
     * Loads the user's saved export columns for a query type and invoice type. The query type is
     * the file name before "_export", which must start at index 2 or later: "invoice_export" gives
     * "invoice", while "a_export" (index 1) or a name without "_export" (index -1) returns null. A
     * null or non-positive user id also returns null. Each row with a known entity adds one
     * column, or several when exportpropkey is set. The result is null when no row has a
     * resolvable entity.
     */
    private static ListConfig getExportConfigFromDb(String fileName, String listMetaId, Long userId) {
        int index = fileName.indexOf("_export");
        if (index <= 1) {
            return null;
        }
        if (userId == null || userId <= 0) {
            return null;
        }
        String queryType = fileName.substring(0, index);
        QFilter queryTypeFilter = new QFilter("query_type", "=", queryType);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", listMetaId);
        QFilter createrFilter = new QFilter("creater", "=", userId);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_export_config",
                "item.entity_key,item.field_key,item.field_name,item.colwidth,item.exportpropkey",
                new QFilter[]{queryTypeFilter, invoiceTypeFilter, createrFilter});
        if (CollectionUtils.isEmpty(collect)) {
            return null;
        }
        // Metadata found for an entity key is reused for later rows with the same key.
        Map<String, MainEntityType> entityTypeMap = new HashMap<>(2);
        ListConfig listConfig = new ListConfig();
        int count = 0;
        for (DynamicObject configObject : collect) {
            String entity_key = configObject.getString("item.entity_key");
            if (StringUtils.isEmpty(entity_key)) {
                continue;
            }
            MainEntityType entityType = entityTypeMap.get(entity_key);
            if (entityType == null) {
                entityType = EntityMetadataCache.getDataEntityType(entity_key);
                entityTypeMap.put(entity_key, entityType);
            }
            if (entityType == null) {
                continue;
            }
            // count includes rows that resolve an entity even when they only add expanded columns;
            // it alone decides whether null is returned.
            count++;
            List<ColumnConfig> baseConfigs = createBaseDataColumn(configObject);
            // A row with exportpropkey entries contributes those expanded columns instead of a
            // single one, appended straight to the live column list.
            if (!baseConfigs.isEmpty()) {
                listConfig.getListColumn().addAll(baseConfigs);
                continue;
            }
            ColumnConfig config = new ColumnConfig();
            String fieldKey = null;
            String field = configObject.getString("item.field_key");
            // Fields of entities other than rim_invoice become dynamic text under
            // "dynamictext_<field>", with refField holding the raw key; for example, field amount
            // gives dynamictext_amount.
            if (!"rim_invoice".equals(entity_key)) {
                config.setColumnType("DynamicTextListColumn");
                fieldKey = "dynamictext_" + field;
                config.setRefField(field);
                DynamicProperty dynamicProperty = entityType.getProperty(field);
                setValueMap(dynamicProperty, config);
            } else {
                DynamicProperty dynamicProperty = entityType.getProperty(field);
                // For rim_invoice the property class picks the type: combo properties get a
                // drop-down column with a value map, and date-time properties get a date column.
                // Anything else, including a missing property since instanceof is false on null,
                // gets a plain column.
                if (dynamicProperty instanceof ComboProp) {
                    config.setColumnType("ComboListColumn");
                    setValueMap(dynamicProperty, config);
                } else if (dynamicProperty instanceof DateTimeProp) {
                    config.setColumnType("DateListColumn");
                } else {
                    config.setColumnType("ListColumn");
                }
                fieldKey = configObject.getString("item.field_key");
            }
            String fieldName = configObject.getString("item.field_name");

            config.setName(fieldName);
            config.setFieldKey(fieldKey);
            config.setHyperlink(false);
            // The width is the stored integer as text, with no unit appended; for example, 120
            // becomes "120".
            config.setWidth("" + configObject.getInt("item.colwidth"));
            config.setVisible(11);
            listConfig.addListColumn(config);
        }
        if (count > 0) {
            return listConfig;
        }
        return null;
    }

    /**
     * Expands the exportpropkey JSON object into one column per entry, keyed "<field_key>.<entry
     * key>" and captioned with the entry value as text. Example: field_key supplier with
     * {"name":"Supplier name"} gives supplier.name, and a null entry value becomes the caption
     * "null". The type is dynamic text unless the entity is rim_invoice. An empty exportpropkey
     * returns an empty list, telling the caller to build a single column instead.
     */
    private static List<ColumnConfig> createBaseDataColumn(DynamicObject configObject) {
        List<ColumnConfig> list = new ArrayList<>(4);
        String exportpropkey = configObject.getString("item.exportpropkey");
        if (StringUtils.isEmpty(exportpropkey)) {
            return list;
        }
        JSONObject json = JSONObject.parseObject(exportpropkey);
        Iterator<Map.Entry<String, Object>> iterator = json.entrySet().iterator();
        while (iterator.hasNext()) {
            ColumnConfig config = new ColumnConfig();
            Map.Entry<String, Object> entry = iterator.next();
            String entity_key = configObject.getString("item.entity_key");
            if (!"rim_invoice".equals(entity_key)) {
                config.setColumnType("DynamicTextListColumn");
            } else {
                config.setColumnType("ListColumn");
            }
            configObject.getString("item.field_name");
            String fieldKey = configObject.getString("item.field_key");

            String fkey = fieldKey + '.' + entry.getKey();
            String fname = "" + entry.getValue();

            config.setName(fname);
            config.setFieldKey(fkey);
            config.setHyperlink(false);
            config.setWidth("" + configObject.getInt("item.colwidth"));
            config.setVisible(11);
            list.add(config);
        }
        return list;
    }

    /**
     * Only a combo property with a non-null item list sets a value map. The map links each item
     * value to its locale caption in item order, and a repeated value keeps its last caption.
     * Other properties, including null, leave the map unset.
     */
    private static void setValueMap(DynamicProperty dynamicProperty, ColumnConfig config) {
        if (dynamicProperty instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) dynamicProperty).getComboItems();
            if (comboItems != null) {
                Map<String, String> items = new LinkedHashMap<>(8);
                for (ValueMapItem item : comboItems) {
                    items.put(item.getValue(),item.getName().getLocaleValue());
                }
                config.setValueMap(items);
            }
        }
    }

}
