/*
 * Builds audit history rows for an invoice record by comparing its field values as text before and
 * after a change. dynamicObjectToMap takes a snapshot of a saved record. createDynamicObject later
 * compares the changed record with that snapshot and returns one rim_invoice_his row per field
 * that differs. Both walk the entity's property list, skip the same fields through notHis and turn
 * values into text through getString, so the snapshot and the comparison use the same form. The
 * rows are only created here, not saved; the caller persists them.
 */
package kd.imc.rim.common.invoice.save.impl;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.MetadataUtil;

/**
 * 功能：审计-保存发票数据修改记录服务
 */
public class InvoiceHisSaveService {
 
    /**
     * 比较两个发票记录,记录差异列
     */
    public static  List<DynamicObject> createDynamicObject(Map<String, String> oldMap,DynamicObject newObj){
        DynamicObjectType type = newObj.getDynamicObjectType();
        DataEntityPropertyCollection propertyCollection = type.getProperties();
        // newObj must already have a primary key, because getPkValue() is dereferenced here.
        String pk=newObj.getPkValue().toString();
        String table=type.getName();
        // One timestamp, trace id and user id are shared by every row built in this call, so the
        // rows from one save can be grouped.
        Date now=new Date();
        RequestContext requestContext = RequestContext.get();
        String traceid = requestContext.getTraceId();
        String creater = requestContext.getUserId();
        List<DynamicObject> objSet=new ArrayList<>(8);
        for (IDataEntityProperty property : propertyCollection) {
            String key = property.getName();
            if(notHis(key)){
                continue;
            }
            String new_value=getString(newObj,type.getName(),key);
            String old_value=null;
            if (oldMap != null) {
                old_value=oldMap.get(key);
            }
            // String.valueOf turns a missing old value into "null", and getString never returns
            // null, so a null or empty oldMap records every audited field with old_value left
            // null.
            if(! String.valueOf(new_value).equals(String.valueOf(old_value))){
                DynamicObject itemObj =BusinessDataServiceHelper.newDynamicObject("rim_invoice_his");
                itemObj.set("data_table",table);
                itemObj.set("data_pk",pk);
                itemObj.set("field_name",key);
                itemObj.set("old_value",old_value );
                itemObj.set("new_value",new_value);
                itemObj.set("traceid",traceid);
                itemObj.set("creater",creater);
                itemObj.set("create_time",now);
                objSet.add(itemObj);
            }
        }
        return objSet;
    }

    /**
     * 创建初始化Map
     */
    public static Map<String,String> dynamicObjectToMap(DynamicObject obj){
        Map<String,String> map=new HashMap<>(8);
        Object pkValue = obj.getPkValue();
        // A null or "0" key marks a record that has not been saved yet; the empty map then makes
        // createDynamicObject log every audited field as new.
        if(pkValue==null||"0".equals(pkValue.toString())){
            return map;
        }
        DynamicObjectType type = obj.getDynamicObjectType();
        DataEntityPropertyCollection propertyCollection = type.getProperties();
        for (IDataEntityProperty property : propertyCollection) {
            String key = property.getName();
            if(notHis(key)){
                continue;
            }
            String value=getString(obj,type.getName(),key);
            map.put(key,value);
        }
        return map;
    }

    /**
     * Null becomes "", a Date uses the field's format from MetadataUtil, and other values use
     * toString; a Date or BigDecimal for which no format is found also yields "".
     */
    private static String getString(DynamicObject obj,String entityId,String fieldId){
        Object value = obj.get(fieldId);
        if(value instanceof Date){
          Format dateFormat = MetadataUtil.getDateFormat(entityId, fieldId);
          if(null!=dateFormat){
              return dateFormat.format(value);
          }
        }else if(value instanceof BigDecimal){
            Format decimalFormat = MetadataUtil.getDateFormat(entityId, fieldId);
            if(null!=decimalFormat){
                return decimalFormat.format(value);
            }
        }else if(null!=value){
            return value.toString();
        }
        return "";
    }

    /**
     * Returns true for the fields left out of the history: the item entry, the id, the two
     * timestamps and the two collect entries.
     */
    private static boolean notHis(String field_name){
        //非发票主表没审计价值的字段
        return  field_name.equals("items")
                ||field_name.equals("id")
                ||field_name.equals("update_time")
                ||field_name.equals("create_time")
                ||field_name.equals("collect_user_entry")
                ||field_name.equals("collect_org_entry");
    }
}
