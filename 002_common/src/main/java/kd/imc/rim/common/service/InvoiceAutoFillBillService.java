/*
 * Copies invoices returned by an invoice-collection form into the invoice and item entries of the
 * parent bill form. autoFill acts only when the isOperation custom parameter is Boolean true. It
 * maps each invoice and its items to bill field names through the optional headKeyMap and
 * itemKeyMap, then passes the mapped list to fillEntry. fillEntry first lets updateExists
 * overwrite rows whose serialno is already on the bill and drop those invoices from the list. It
 * then appends head rows with newly generated ids and item rows linked to them through
 * invoiceheadentryid. Every value reaches the model through fillEntryField.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 收票操作后自动回填单据
 */
public class InvoiceAutoFillBillService {
    /**
     * @param view 收票表单视图
     * @param returnData 收票的数据
     */
    public void autoFill(IFormView view, JSONObject returnData) {
        if (!isInvoiceOperate(view)) {
            return;
        }
        JSONArray invoiceData = returnData.getJSONArray("invoiceData");
        if (invoiceData == null) {
            return;
        }
        // The entry keys and the two mapping objects arrive as custom parameters of the form that
        // was opened.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String billInvoiceHeadKey = (String) customParams.get("billInvoiceHeadKey");
        JSONObject headKeyMap = new JSONObject();
        if (StringUtils.isNotBlank(billInvoiceHeadKey) && customParams.get("headKeyMap") != null) {
            // The mapping is round-tripped through a JSON string, so any stored map shape becomes
            // a JSONObject; it is used only when the matching entry key is non-blank.
            headKeyMap = JSONObject.parseObject(JSONObject.toJSONString(customParams.get("headKeyMap")));
        }
        String billInvoiceItemKey = (String) customParams.get("billInvoiceItemKey");
        JSONObject itemKeyMap = new JSONObject();
        if (StringUtils.isNotBlank(billInvoiceItemKey) && customParams.get("itemKeyMap") != null) {
            itemKeyMap = JSONObject.parseObject(JSONObject.toJSONString(customParams.get("itemKeyMap")));

        }

        JSONArray toBillInvoiceArr = new JSONArray();
        for (int i = 0; i < invoiceData.size(); i++) {
            JSONObject invoice = invoiceData.getJSONObject(i);
            JSONObject entryInvoice = autoFillJson(billInvoiceHeadKey, headKeyMap, invoice);
            toBillInvoiceArr.add(entryInvoice);
            JSONArray items = invoice.getJSONArray("items");
            JSONArray entryInvoiceItems = new JSONArray();
            // items is always set, possibly to an empty array, so fillItemEntryField and
            // updateItemEntryField can read it.
            entryInvoice.put("items", entryInvoiceItems);
            if (items != null) {
                for (int j = 0; j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    JSONObject entryInvoiceItem = autoFillJson(billInvoiceItemKey, itemKeyMap, item);
                    entryInvoiceItems.add(entryInvoiceItem);
                }
            } else {
                // Used only when the invoice has no items array; a null result adds no item.
                JSONObject item = createItemOfHead(itemKeyMap, entryInvoice);
                if (item != null) {
                    entryInvoiceItems.add(item);
                }
            }
        }
        fillEntry(view, toBillInvoiceArr);
    }

    private void fillEntry(IFormView view, JSONArray toBillInvoiceArr) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String billInvoiceHeadKey = (String) customParams.get("billInvoiceHeadKey");
        String billInvoiceItemKey = (String) customParams.get("billInvoiceItemKey");
        // Changes are made on the parent page's model, and sendFormAction then pushes them to that
        // page.
        String pPageId = view.getFormShowParameter().getParentPageId();
        IFormView pView = view.getViewNoPlugin(pPageId);
        IDataModel model = pView.getModel();
        DynamicObject bill = model.getDataEntity(true);
        //单据没有发票分录时直接跳过
        if (bill.getDynamicObjectType().getProperty(billInvoiceHeadKey) == null) {
            return;
        }
        // Must run before new rows are created, because it removes the invoices it updated from
        // toBillInvoiceArr; otherwise those invoices would also be appended as duplicates.
        updateExists(model, toBillInvoiceArr, billInvoiceHeadKey, billInvoiceItemKey);
        // When every invoice matched an existing row, only the updates are sent to the parent
        // page.
        if (toBillInvoiceArr.isEmpty()) {
            view.sendFormAction(pView);
            return;
        }
        DynamicObjectCollection headColl = bill.getDynamicObjectCollection(billInvoiceHeadKey);
        DataEntityPropertyCollection collProp = headColl.getDynamicObjectType().getProperties();
        // One new row and one new id are made for each remaining invoice, and indexs[i] is the row
        // of the i-th invoice. The id is written to the row if the entry has an id property, and
        // it links the item rows.
        int[] indexs = model.batchCreateNewEntryRow(billInvoiceHeadKey, toBillInvoiceArr.size());
        long[] headIds = ORM.create().genLongIds(headColl.getDynamicObjectType(), toBillInvoiceArr.size());
        for (int i = 0; i < toBillInvoiceArr.size(); i++) {
            JSONObject invoice = toBillInvoiceArr.getJSONObject(i);
            invoice.put("id", headIds[i]);
            fillEntryField(model, collProp, indexs[i], invoice);

            fillItemEntryField(model, billInvoiceItemKey, invoice);
        }
        view.sendFormAction(pView);
    }

    /**
     * @param model
     * @param toBillInvoiceArr 更新已存在的发票，并且从该数组移除
     */
    private void updateExists(IDataModel model, JSONArray toBillInvoiceArr, String billInvoiceHeadKey, String billInvoiceItemKey) {
        // Matching uses the invoice key serialNo against the row field serialno.
        DynamicObjectCollection headColl = model.getDataEntity(true).getDynamicObjectCollection(billInvoiceHeadKey);
        DataEntityPropertyCollection collProp = headColl.getDynamicObjectType().getProperties();
        Set<String> serialnoSet = headColl.stream().map(v -> v.getString("serialno")).collect(Collectors.toSet());
        JSONObject updateInvoiceArr = new JSONObject();
        for (int i = 0; i < toBillInvoiceArr.size(); i++) {
            JSONObject invoice = toBillInvoiceArr.getJSONObject(i);
            String serialNo = invoice.getString("serialNo");
            if (serialnoSet.contains(serialNo)) {
                // remove(i--) keeps the loop aligned: for [A,B,C] with B matched at index 1, i
                // falls back to 0 and the next pass reads C at index 1. Invoices sharing a serial
                // number are all removed, and only the last one is kept for updating.
                updateInvoiceArr.put(serialNo, toBillInvoiceArr.remove(i--));
            }
        }
        for (int i = 0; i < headColl.size(); i++) {
            String serialno = (String) model.getValue("serialno", i);
            JSONObject updateInvoice = updateInvoiceArr.getJSONObject(serialno);
            if (updateInvoice != null) {
                fillEntryField(model, collProp, i, updateInvoice);
                // The primary key of the existing head row becomes the link id for its item rows.
                long id = (Long) model.getEntryRowEntity(billInvoiceHeadKey, i).getPkValue();
                updateItemEntryField(model, billInvoiceItemKey, updateInvoice, id);
            }
        }
    }

    /**
     * Item rows whose invoiceheadentryid equals id are overwritten in row order, each taking the
     * first remaining item, because i stays 0. For example, with items [x,y,z] and two linked
     * rows, the rows receive x and y, and z is appended as a new linked row.
     */
    private void updateItemEntryField(IDataModel model, String itemKey, JSONObject invoice, long id) {
        if (model.getDataEntity(true).getDynamicObjectType().getProperty(itemKey) == null) {
            return;
        }
        JSONArray items = invoice.getJSONArray("items");
        if (items == null || items.isEmpty()) {
            return;
        }
        DynamicObjectCollection itemColl = model.getDataEntity(true).getDynamicObjectCollection(itemKey);
        DataEntityPropertyCollection itemCollProp = itemColl.getDynamicObjectType().getProperties();
        for (int i = 0, j = 0; j < itemColl.size() && !items.isEmpty(); j++) {
            long invoiceheadentryid = (Long) model.getValue("invoiceheadentryid", j);
            if (id == invoiceheadentryid) {
                fillEntryField(model, itemCollProp, j, (JSONObject) items.remove(i));
            }
        }
        if (!items.isEmpty()) {
            invoice.put("id", id);
            fillItemEntryField(model, itemKey, invoice);
        }
    }

    /**
     * Skips bills without the item entry and invoices without items; otherwise it adds one new row
     * per item and stamps the head id into each item's invoiceheadentryid.
     */
    private void fillItemEntryField(IDataModel model, String itemKey, JSONObject invoice) {
        if (model.getDataEntity(true).getDynamicObjectType().getProperty(itemKey) == null) {
            return;
        }
        JSONArray items = invoice.getJSONArray("items");
        if (items == null || items.isEmpty()) {
            return;
        }
        Object headId = invoice.get("id");
        DataEntityPropertyCollection itemCollProp = model.getDataEntity(true).getDynamicObjectCollection(itemKey).getDynamicObjectType().getProperties();
        int[] indexs = model.batchCreateNewEntryRow(itemKey, items.size());
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("invoiceheadentryid", headId);
            fillEntryField(model, itemCollProp, indexs[i], item);
        }
    }

    /**
     * Null values and keys with no matching property are skipped. A key matches after lowercasing,
     * so invoiceDate fills the invoicedate property. A non-blank string for a date-time property
     * is converted with DateUtils.stringToDate.
     */
    private void fillEntryField(IDataModel model, DataEntityPropertyCollection collProp, int index, JSONObject invoice) {
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            key = key.toLowerCase();
            IDataEntityProperty prop = collProp.get(key);
            if (prop == null) {
                continue;
            }
            if (prop instanceof DateTimeProp && StringUtils.isNotBlank(value.toString())) {
                value = DateUtils.stringToDate(value.toString());
            }
            model.setValue(key, value, index);
        }
    }

    /**
     * @param keyMap
     * @param invoice
     * @return 没有发票明细时补充的明细，目前不创建，始终返回null
     */
    private JSONObject createItemOfHead(JSONObject keyMap, JSONObject invoice) {
        new JSONObject();
        return null;
    }

    /**
     * @param billEntryKey
     * @param keyMap
     * @param invoice
     * @return 根据映射关系自动填充json，json的key为表单字段名
     */
    private JSONObject autoFillJson(String billEntryKey, JSONObject keyMap, JSONObject invoice) {
        // Each keyMap entry maps a bill field to comma-separated invoice keys, and a value is
        // taken only when exactly one of them is non-null. For "amount" → "total,amount",
        // {total:10} gives amount=10, while two non-null keys give no mapped value. Every keyMap
        // value must be a String, or the cast fails.
        JSONObject entryItemJson = new JSONObject();
        if (keyMap != null) {
            for (Map.Entry<String, Object> entry : keyMap.entrySet()) {
                String billKey = entry.getKey();
                String invoiceKeys = (String) entry.getValue();
                String[] invoicekeyArr = invoiceKeys.split(",");
                Object value = null;
                for (String invoiceKey : invoicekeyArr) {
                    Object tempValue = invoice.get(invoiceKey);
                    if (tempValue != null) {
                        if (value != null) {
                            value = null;
                            break;
                        }
                        value = tempValue;
                    }
                }
                if (value != null) {
                    entryItemJson.put(billKey, value);
                }
            }
        }
        // Every original invoice key is then copied unless a mapped value already holds that key,
        // so mapped values win when keys clash.
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            String billKey = entry.getKey();
            Object value = entryItemJson.get(billKey);
            if (value == null) {
                entryItemJson.put(billKey, entry.getValue());
            }
        }
        return entryItemJson;
    }

    public static boolean isInvoiceOperate(IFormView view) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        return isInvoiceOperate(customParams);
    }

    private static boolean isInvoiceOperate(Map<String, Object> customParams) {
        Object isOperation = customParams.get("isOperation");
        // Only a real Boolean true counts; a string such as "true" returns false.
        if (isOperation instanceof Boolean && (Boolean) isOperation) {
            return true;
        }
        return false;
    }

}
