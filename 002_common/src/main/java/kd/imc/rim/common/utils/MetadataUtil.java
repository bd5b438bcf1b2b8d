/*
 * Reads entity metadata from EntityMetadataCache and turns its properties into lookup structures
 * for display and export. getFieldMap builds a flat map from each field name to its display name,
 * property class name, date or decimal Format and combo value-to-name items, and getField,
 * getFieldType, getDateFormat and getComboItemName each rebuild that map on every call, since
 * nothing is cached here. getFeildFormatMap builds a nested JSON of coarse format tags, and
 * getFields builds a select-field string. getRealValue turns one raw grid cell value into display
 * text, and for basedata values it searches the grid's edit controls for the field's display
 * pattern.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextBasedataEdit;

/**
 * <p>描述: 数据库元数据工具</p>
 */

public class MetadataUtil {


    /**
     * Keys of the per-field map built by setFiledMap; KEY_FORMAT holds a DateFormat for date-time
     * fields or a DecimalFormat for decimal fields.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_FORMAT = "format";

    public static final String KEY_NAME = "name";
    public static final String KEY_ITEMS = "items";
    public static final String KEY_SCALE = "scale";
    /**
     * Tag values written by setObject into the JSON returned by getFeildFormatMap.
     */
    public static final String FORMAT_DECIMAL = "decimal";
    public static final String FORMAT_DATE = "date";
    public static final String FORMAT_STRING = "string";
    public static final String FORMAT_COMBO = "combo";


    /**
     * Returns null when the entity is unknown (the map is then empty) or when the field is neither
     * a main field nor a field of any entry.
     */
    public static Map<String, Object> getField(String entityid, String fieldId) {
        return getFieldMap(entityid).get(fieldId);
    }

    public static String getFieldType(String entityid, String fieldId) {
        Map<String, Object> filedMap = getFieldMap(entityid).get(fieldId);
        if (filedMap != null) {
            return (String) filedMap.get(KEY_TYPE);
        }
        return null;
    }

    public static Format getDateFormat(String entityid, String fieldId) {
        Map<String, Object> filedMap = getFieldMap(entityid).get(fieldId);
        if (filedMap != null) {
            return (Format) filedMap.get(KEY_FORMAT);
        }
        return null;
    }

    /**
     * Returns "" when the field is not found or has no items (any non-combo field), but null when
     * it is a combo and the value matches no item.
     */
    public static String getComboItemName(String entityid, String fieldId, String value) {
        Map<String, Object> filedMap = getFieldMap(entityid).get(fieldId);

        if (filedMap != null) {
            Map<String, String> valueMap = (Map<String, String>)filedMap.get(KEY_ITEMS);
            if (valueMap != null) {
                return valueMap.get(value);
            }
        }
        return "";
    }



    /**
     * Maps each field name to "date", "combo", "decimal" or "string", with an entry's fields
     * nested as a child JSON object under the entry's name; an unknown entity gives an empty
     * object.
     */
    public static JSONObject getFeildFormatMap(String entityId)  {
        JSONObject feildFormat = new JSONObject();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);

        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            setObject(mainPros, feildFormat);
        }
        return feildFormat;
    }
    /**
     * Entry fields are flattened into this same map, so a child field sharing a name with another
     * field overwrites it, and the later put wins.
     */
    public static Map<String, Map<String, Object>> getFieldMap(String entityid) {
        Map<String, Map<String, Object>> typeMap = new HashMap<String, Map<String, Object>>(16);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            setFiledMap(mainPros, typeMap, mainEntityType);
        }
        return typeMap;
    }

    /**
     * Recurses into entry properties with the same typeMap and the same main entity type, so every
     * level writes into one flat map.
     */
    private static void setFiledMap(DataEntityPropertyCollection pros, Map<String, Map<String, Object>> typeMap, MainEntityType mainEntityType) {
        for (IDataEntityProperty property : pros) {
            Map<String, Object> filedMap = new HashMap<>(8);
            if (property.getDisplayName() != null) {
                filedMap.put(KEY_NAME, property.getDisplayName().getLocaleValue());
            }
            filedMap.put(KEY_TYPE, property.getClass().getSimpleName());

            if (property instanceof DateTimeProp) {
                DateTimeProp pop = (DateTimeProp) property;
                pop.createFilterFields(mainEntityType);
                DateFormat format = ((DateTimeProp) property).getDateFormat();
                filedMap.put(KEY_FORMAT, format);
            } else if (property instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                if (comboItems != null) {
                    // LinkedHashMap keeps the combo items in metadata order; if two items share a
                    // value, the later item's name wins.
                    Map<String, String> items = new LinkedHashMap<>(8);
                    for (ValueMapItem item : comboItems) {
                        items.put(item.getValue(), item.getName().getLocaleValue());
                    }
                    filedMap.put(KEY_ITEMS, items);

                }
            }else if (property instanceof DecimalProp) {
                DecimalProp decProp = ((DecimalProp) property);
                // The pattern comes from getFormatByScale, so scale 0 formats 1234.6 as "1235" and
                // scale 2 formats 1234.5 as "1234.50".
                filedMap.put("format", new DecimalFormat(getFormatByScale(decProp.getScale())));
            } else if (property instanceof EntryProp) {
                EntryProp entryProp = ((EntryProp) property);
                DynamicObjectType dynamicObjectType = entryProp.getDynamicCollectionItemPropertyType();
                if (dynamicObjectType != null) {
                    DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
                    // Child fields are added before the entry property itself is put at the end of
                    // this iteration.
                    setFiledMap(properties, typeMap, mainEntityType);
                }
            }
            // Every property is recorded, including an entry property, which then carries only its
            // name and type.
            typeMap.put(property.getName(), filedMap);
        }
    }
    /**
     * Only two patterns exist: any scale below 1 gives no decimals, and any scale of 1 or more
     * gives exactly two, so scale 4 formats 3.14159 as "3.14".
     */
    public static String getFormatByScale(int scale) {
        if (scale < 1) {
            return "#####0";
        }
        return "#####0.00";
    }

    private static void setObject(DataEntityPropertyCollection mainPros, JSONObject feildFormat) {

        for (IDataEntityProperty property : mainPros) {
            String feildName = property.getName();

            if (property instanceof DateTimeProp) {
                feildFormat.put(feildName, FORMAT_DATE);
            } else if (property instanceof ComboProp) {
                feildFormat.put(feildName, FORMAT_COMBO);
            }else if (property instanceof DecimalProp){
                feildFormat.put(feildName, FORMAT_DECIMAL);
            }else if (property instanceof EntryProp){
                DynamicObjectType dynamicObjectType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection sonProps = dynamicObjectType.getProperties();
                JSONObject sonFeildForm;
                // An existing child object under this name is reused and filled further; otherwise
                // a new one is put first and then filled in place by the recursive call.
                if(ObjectUtils.isEmpty(feildFormat.getJSONObject(feildName))){
                    sonFeildForm = new JSONObject();
                }else{
                    sonFeildForm = feildFormat.getJSONObject(feildName);
                }
                feildFormat.put(property.getName(),sonFeildForm);
                setObject(sonProps,sonFeildForm);
            } else {
                feildFormat.put(feildName, FORMAT_STRING);
            }
        }
    }

    /**
     * Returns false for a null or empty id, for an unknown entity, or when the metadata lookup
     * throws.
     */
    public static Boolean exists(String entityId) {
        if (StringUtils.isEmpty(entityId)) {
            return false;
        }
        try {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return mainEntityType != null ;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds a comma-separated list of main-level fields and skips entries; a basedata field is
     * selected by its id and aliased to its own name, e.g. "billno,org.id as org,amount". Returns
     * "*" for an unknown entity.
     */
    public static String getFields(String entityId) {

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);

        if (mainEntityType != null) {
            StringBuilder sb = new StringBuilder();
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            for (IDataEntityProperty property : mainPros) {
                if(property instanceof EntryProp){
                    continue;
                }
                // The comma is written before each field except the first, so skipped entry
                // properties leave no empty slot.
                if (sb.length() > 0) {
                    sb.append(',');
                }

                if (property instanceof BasedataProp) {
                    sb.append(property.getName()).append(".id").append(" as ").append(property.getName());
                } else {
                    sb.append(property.getName());
                }

            }
            return sb.toString();
        }
        return "*";
    }


    /**
     * Null becomes "", booleans become 是 or 否, combos become item names, and basedata goes through
     * the grid controls. Time values, held as seconds, become HH:mm:ss, dates are formatted with
     * the property's format, and any other value is returned unchanged.
     */
    public static Object getRealValue(EntryGrid grid,IDataEntityProperty prop,Object val) {
        if (null == val) {
            return "";
        }
        if(prop instanceof BooleanProp){
            return Boolean.TRUE.equals(val)?"是":"否";
        }else if (prop instanceof ComboProp) {
            return  getExportComboValue((ComboProp)prop,val);
        }else if(prop instanceof BasedataProp){
            return getDisplayNameFromBasedata(grid,prop,val);
        }else if(prop instanceof TimeProp){
            return formatTimeStr((Integer)val);
        }else if (prop instanceof DateProp) {
            // 会计期间字段取yyyy-MM格式
            String name = prop.getName();
            DateFormat dateFormat = ((DateProp) prop).getDateFormat();
            // Any date field whose name contains "account_date" is shown as year-month only,
            // replacing the property's own format.
            if (StringUtils.contains(name, "account_date")) {
                dateFormat = new SimpleDateFormat("yyyy-MM");
            }
            return formatDateStr((Date)val,dateFormat);
        }else if (prop instanceof DateTimeProp){
            DateFormat dateFormat = ((DateTimeProp) prop).getDateFormat();
            return formatDateStr((Date)val,dateFormat);
        } else  {
            return val;
        }

    }

    /**
     * Seconds become hours, minutes and seconds, e.g. 3725 → 3725 % 60 = 5 s, 62 min → 2 min, 1 h
     * → "01:02:05"; hours wrap at 24, so 90000 gives "01:00:00", and a negative value gives "".
     */
    private static String formatTimeStr(Integer timeObj) {
        if (timeObj == null || timeObj < 0) {
            return "";
        } else {
            int time = (int)timeObj;
            final int second = time % 60;
            time /= 60;
            final int minute = time % 60;
            time /= 60;
            final int hour = time % 24;
            return String.format("%02d:%02d:%02d", hour, minute, second);
        }
    }

    private static String formatDateStr(Date dateObj,DateFormat dateFormat){

       if(dateObj!=null) {
            return dateFormat.format((Date) dateObj);
        }
        return "";
    }

    /**
     * The value is split on commas and each matching item's name is kept, e.g. "A,C" with items
     * A→x, B→y, C→z gives "x z". Output follows item order rather than input order, unmatched
     * values are dropped, and with no items the raw value is returned.
     */
    private static Object getExportComboValue(ComboProp prop, Object param) {
        List<String> values = Arrays.asList(param.toString().split(","));
        List<ValueMapItem> items = prop.getComboItems();
        if(items==null || items.isEmpty()){
            return param;
        }
        List<String> vals = new ArrayList<>();
        for(ValueMapItem item:items){
            if(values.contains(item.getValue())) {
                vals.add(null == item.getName() ? "" : item.getName().toString());
            }
        }
        Object val = String.join(" ",vals);
        return val;
    }

    public static Object getDisplayNameFromBasedata(EntryGrid grid,IDataEntityProperty prop ,Object val){
        // The one-element array is an out parameter that the recursive control search overwrites;
        // it starts as the raw value so that no match leaves the value unchanged.
        final Object[] result = {val};
        replaceValAtBasedataProp(grid.getItems(),prop,val,result);
        val = result[0];
        // Only a DynamicObject result is resolved further, to its localized "name"; strings built
        // from display patterns are returned as they are.
        if (!(result[0] instanceof DynamicObject)) {
            return val;
        }
        DynamicObject base = (DynamicObject) result[0];
        return base.getLocaleString("name").getLocaleValue();
    }

    /**
     * Depth-first walk that descends into containers before checking the container itself. Every
     * matching edit overwrites result[0], so the last match in traversal order wins;
     * TextBasedataEdit controls are never used.
     */
    private static void replaceValAtBasedataProp(List<Control> items,IDataEntityProperty prop,Object valObj,Object[] result){
        Pattern replaceNumber = Pattern.compile("number");
        Pattern replaceName = Pattern.compile("name");
        for (Control item : items) {
            if (item instanceof Container) {
                replaceValAtBasedataProp(((Container)item).getItems(),prop,valObj,result);
            }
            if(item instanceof TextBasedataEdit){
                continue;
            }else if(item instanceof MulBasedataEdit && prop.getName().equals(((BasedataEdit) item).getFieldKey())) {
                String displayProp = ((BasedataEdit) item).getDisplayProp();
                if(displayProp==null || "".equals(displayProp)){
                    // Without a display pattern, an Object[] value is read as holding the display
                    // text at index 1.
                    if (valObj instanceof Object[]) {
                        result[0] = ((Object[])valObj)[1];
                    }
                } else if (valObj instanceof List) {
                    List<String> valStrs = new ArrayList<>();
                    for (Object val : (List)valObj) {
                        if (!(val instanceof Object[])|| !val.getClass().isArray()) {
                            continue;
                        }
                        if (((Object[])val).length < 2) {
                            continue;
                        }
                        // The tokens "number" and "name" in the display pattern are replaced by
                        // elements 0 and 1, e.g. pattern "number-name" with ["001","East"] gives
                        // "001-East"; elements shorter than 2 are skipped, and results are joined
                        // with ";".
                        String resultTmp = replaceNumber.matcher(displayProp).replaceAll(((Object[])val)[0].toString());
                        resultTmp = replaceName.matcher(resultTmp).replaceAll(((Object[])val)[1].toString());
                        valStrs.add(resultTmp);
                    }
                    result[0]  = String.join(";",valStrs);
                }
            }else if(item instanceof BasedataEdit && prop.getName().equals(((BasedataEdit) item).getFieldKey())){
                String displayProp = ((BasedataEdit) item).getDisplayProp();
                if(displayProp==null || "".equals(displayProp)){
                    if (valObj instanceof Object[]) {
                        result[0] = ((Object[])valObj)[1];
                    }
                }else if(valObj instanceof Object[] && valObj.getClass().isArray() && ((Object[])valObj).length>=2){
                    result[0] = displayProp;
                    result[0] = result[0].toString().replaceAll("number",((Object[])valObj)[0].toString());
                    result[0] = result[0].toString().replaceAll("name",((Object[])valObj)[1].toString());
                }
            }
        }
    }


}
