/*
 * Loads invoices for a mobile list and renders them into a card entry on the plugin's form.
 * queryData reads main invoice rows, then the type-specific body rows for the current tenant, then
 * attachment relations, and merges each invoice into one flat map kept in invoiceData.
 * fillEntryEntity reads that shared list, clears the entry, writes one row per invoice and styles
 * that row's tag labels, so invoiceData must be filled first by queryData, loadList or
 * setInvoiceData. orderListByFields can reorder the list between loading and filling. fieldSuffix
 * is appended to every entry field and label key, so one service can drive differently suffixed
 * field sets.
 */
package kd.imc.rim.common.h5;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 发票识别移动端公共分录信息处理<br/>
 *
 */
public class H5InvoiceListService {

    private static Log LOGGER = LogFactory.getLog(H5InvoiceListService.class);

    /**
     * Used both as keys of the merged invoice maps and, with fieldSuffix appended, as entry field
     * keys.
     */
    public static final String ID = "id";
    public static final String SERIAL_NO = "serial_no";
    /**
     * Base keys of the label controls inside each card entry row; fieldSuffix is appended wherever
     * they reach the view.
     */
    public static final String TAG_INVOICE_TYPE = "invoice_type_tag";
    public static final String TAG_INVOICE_STATUS = "invoice_status_tag";
    public static final String TAG_EXPENSE_STATUS = "expense_status_tag";
    public static final String TAG_CHECK_STATUS = "check_status_tag";
    public static final String TAG_ORIGINAL_STATUS = "original_status_tag";
    public static final String TAG_AUTHENTICATE_STATUS = "authenticate_status_tag";
    public static final String TAG_MODIFY_STATUS = "modify_status_tag";
    // 带出发票附件字段标签
    public static final String TAG_ATTACH = "inv_attach_label";
    public static final String TAG_ATTACH_COUNT = "inv_attach_cnt";

    /**
     * Selectors passed to createTagStyle to pick a branch; each equals the invoice map key that
     * its branch reads.
     */
    public static final String TAG_TYPE_INVOICE_TYPE = "invoice_type";
    public static final String TAG_TYPE_INVOICE_STATUS = "invoice_status";
    public static final String TAG_TYPE_EXPENSE_STATUS = "expense_status";
    public static final String TAG_TYPE_CHECK_STATUS = "check_status";
    public static final String TAG_TYPE_ORIGINAL_STATUS = "original_status";
    public static final String TAG_TYPE_AUTHENTICATE_FLAG = "authenticate_flag";
    public static final String TAG_TYPE_IS_REVISE = "is_revise";

    /**
     * Keys of the small style maps built by the private createTagStyle and read back in createTag.
     */
    public static final String STYLE_TEXT = "text";
    public static final String STYLE_FORE_COLOR = "foreColor";
    public static final String STYLE_BACK_COLOR = "backColor";
    public static final String STYLE_BORDER_COLOR = "borderColor";

    /**
     * Each value is an invoice map key and, with fieldSuffix appended, the matching entry field
     * key; getFieldMap pairs them up.
     */
    public static final String ENTITY_TOTAL_AMOUNT = "total_amount";
    public static final String ENTITY_PAYER_PARTY_NAME = "payer_party_name";
    public static final String ENTITY_BUYER_NAME = "buyer_name";
    public static final String ENTITY_SALER_NAME = "saler_name";
    public static final String ENTITY_STATION_GET_ON = "station_get_on";
    public static final String ENTITY_STATION_GET_OFF = "station_get_off";
    public static final String ENTITY_PLACE = "place";
    public static final String ENTITY_EXIT = "exit";
    public static final String ENTITY_REMARK = "remark";
    public static final String ENTITY_TAX_AUTHORITY_NAME = "tax_authority_name";
    public static final String ENTITY_INVOICE_DATE = "invoice_date";

    // 当前列表的发票数据
    private List<Map<String, Object>> invoiceData;
    /**
     * Defaults to empty so keys are used unchanged; a null suffix passed to the constructor keeps
     * this empty value.
     */
    private String fieldSuffix = "";
    /**
     * Key of the card entry control. The one-argument constructor leaves it null, which is only
     * harmless for the methods that never touch the entry: queryData, orderListByFields,
     * arrayToListMap, convertField, getFieldMap and the five-argument setTagStyle.
     */
    private String entityName;
    protected AbstractFormPlugin plugin;

    /**
     * Use this form whenever rows are written to or styled in the card entry.
     */
    public H5InvoiceListService(AbstractFormPlugin plugin, String entityName, String fieldSuffix) {
        this.plugin = plugin;
        this.entityName = entityName;
        if (fieldSuffix != null) {
            this.fieldSuffix = fieldSuffix;
        }
    }

    /**
     * Leaves entityName null and fieldSuffix empty, which is enough for querying, converting and
     * form-level labels.
     */
    public H5InvoiceListService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 加载数据
     *
     * @param filterList 查询条件
     * @param sortField 排序字段
     * @return 发票数据
     */
    public List<Map<String, Object>> loadList(List<QFilter> filterList, String sortField) {
        // queryData has to run first because fillEntryEntity reads the invoiceData field it sets;
        // the returned list is that same field, so later reordering or setInvoiceData calls are
        // not reflected in this return value.
        List<Map<String, Object>> invoices = queryData(filterList, sortField);
        // 填充分录，设置分录标签
        fillEntryEntity();
        return invoices;
    }

    /**
     * 查询发票主表、子表及附件信息
     *
     * @param filterList 查询条件
     * @param orderBys 排序字段
     * @return 合并后的发票数据
     */
    public List<Map<String, Object>> queryData(List<QFilter> filterList, String orderBys) {
        // 查询主表信息
        String selectFields = MetadataUtil.getFields("rim_invoice");
        // Main rows come from rim_invoice with every field MetadataUtil lists, filtered by the
        // caller's conditions and sorted by orderBys, and 500 is passed with the sort as the row
        // bound. filterList must be non-null because it is turned into an array here.
        DynamicObjectCollection mainCollection = QueryServiceHelper
                .query("rim_invoice", selectFields, filterList.toArray(new QFilter[]{}), orderBys, 500);
        // typeSerialMap groups serial numbers by the body entity that invoice_type maps to, so two
        // taxi invoices and one train invoice give two keys and two body queries. allSerialList
        // keeps every serial in main-row order for the attachment lookup.
        Map<String, List<String>> typeSerialMap = new HashMap<>(8);
        List<String> allSerialList = new ArrayList<>(mainCollection.size());
        for (DynamicObject obj : mainCollection) {
            Long invoiceType = obj.getLong("invoice_type");
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            List<String> list = typeSerialMap.get(entity);
            // A group list is created on the first serial of its entity and put back after every
            // add, which keeps the map entry current.
            if (list == null) {
                list = new ArrayList<>(8);
            }
            list.add(obj.getString(SERIAL_NO));
            allSerialList.add(obj.getString(SERIAL_NO));
            typeSerialMap.put(entity, list);
        }
        // The tenant filter applies only to the body queries below; the main query uses just the
        // caller's filters and the attachment query uses neither.
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // 查询发票子表
        Map<String, DynamicObject> bodyMap = new HashMap<>(16);
        // One query runs per body entity. Results from all entities go into a single map keyed by
        // serial number, so if two body rows share a serial the later one replaces the earlier.
        for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
            String bodyFields = MetadataUtil.getFields(entry.getKey());
            QFilter serialFilter = new QFilter(SERIAL_NO, "in", entry.getValue());
            DynamicObjectCollection bodyCollection = QueryServiceHelper.query(entry.getKey(), bodyFields, new QFilter[]{serialFilter, tenantFilter});
            if (bodyCollection != null) {
                for (DynamicObject obj : bodyCollection) {
                    bodyMap.put(obj.getString(SERIAL_NO), obj);
                }
            }
        }

        // 查询发票附件信息
        Map<String, List<String>> invoiceAttach = queryAttach(allSerialList);
        // A new list replaces invoiceData on each call, which discards any earlier contents and
        // any ordering applied by orderListByFields.
        invoiceData = new ArrayList<>(mainCollection.size());
        // 合并发票信息
        for (DynamicObject mainObj : mainCollection) {
            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            String serial_no = mainObj.getString(SERIAL_NO);
            // The main id is taken before the merge and written back after it, so ID always ends
            // up holding the rim_invoice id, whatever putAll copies over from the body map.
            Object mainId = mainMap.get(ID);
            Map<String, Object> body = DynamicObjectUtil.dynamicObjectToMap(bodyMap.get(serial_no));
            InvoiceConvertService.putAll(mainMap, body);
            mainMap.put(ID, mainId);

            // 附件数量信息
            List<String> attachList = invoiceAttach.get(serial_no);
            // With attachments 11 and 12 the map gets attach_ids "11,12" and attach_count 2.
            // Without any, only attach_count 0 is set, and the attach_ids key stays absent.
            if (attachList != null && !attachList.isEmpty()) {
                String attachIds = StringUtils.join(attachList, ",");
                mainMap.put("attach_ids", attachIds);
                mainMap.put("attach_count", attachList.size());
            } else {
                mainMap.put("attach_count", 0);
            }
            invoiceData.add(mainMap);
        }
        return invoiceData;
    }

    /**
     * Maps each serial number to the attach_id values of its rim_attach_relation rows whose
     * relation_type is "3", in query order. Serials without attachments get no entry, and an empty
     * input returns an empty map without running a query.
     */
    private Map<String, List<String>> queryAttach(List<String> allSerialList) {
        // 按流水号分组的发票附件
        Map<String, List<String>> invoiceAttach = new HashMap<>(allSerialList.size());
        if (!allSerialList.isEmpty()) {
            QFilter qFilters = new QFilter("relation_id", "in", allSerialList);
            qFilters.and(new QFilter("relation_type", "=", "3"));
            DynamicObjectCollection attach = QueryServiceHelper.query("rim_attach_relation",
                    "relation_id,attach_id", new QFilter[]{qFilters});
            attach.stream().forEach(c -> {
                String attId = c.getString("attach_id");
                String serial = c.getString("relation_id");
                List<String> list = invoiceAttach.get(serial);
                if (list == null) {
                    list = new ArrayList<>(8);
                }
                list.add(attId);
                invoiceAttach.put(serial, list);
            });
        }
        return invoiceAttach;
    }

    /**
     * Rebuilds invoiceData in the order given by orderedFieldList, matching each entry against the
     * string form of the invoice's orderFieldName value. For invoices with serials A, B and C and
     * the list [C, A, X], the result is [C, A]: unknown values are skipped, unlisted invoices are
     * dropped, and when two invoices share a value only the last one can be picked. An empty
     * invoiceData or an empty order list leaves everything unchanged.
     */
    public void orderListByFields(List<String> orderedFieldList, String orderFieldName) {
        if (CollectionUtils.isEmpty(invoiceData) || CollectionUtils.isEmpty(orderedFieldList)) {
            return;
        }
        Map<String, Map<String, Object>> map = new HashMap<>(invoiceData.size());
        invoiceData.forEach(invocie -> map.put(invocie.get(orderFieldName).toString(), invocie));
        List<Map<String, Object>> list = new ArrayList<>(orderedFieldList.size());
        for (Object field : orderedFieldList) {
            Map<String, Object> invoice = map.get(field);
            if (invoice != null) {
                list.add(invoice);
            }
        }
        invoiceData = list;
    }


    /**
     * 填充分录
     */
    public void fillEntryEntity() {
        // The field map is built once per fill. Its keys are suffixed entry field keys and its
        // values are invoice map keys.
        Map<String, String> map = getFieldMap();
        // 清除旧数据
        clearListData(entityName);
        // All setValue calls sit between beginInit and endInit, and updateView at the end
        // refreshes the rebuilt entry on the client in a single step.
        plugin.getView().getModel().beginInit();
        for (Map<String, Object> invoice : invoiceData) {
            Long invoiceType = MapUtils.getLong(invoice, "invoice_type");
            // Air invoices keep their route under place_of_departure and destination. These values
            // are copied into the station keys so the station fields show them, and the copy also
            // changes the maps held in invoiceData.
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                invoice.put(ENTITY_STATION_GET_ON, invoice.get("place_of_departure"));
                invoice.put(ENTITY_STATION_GET_OFF, invoice.get("destination"));
            }
            // The index returned for the new row is used for every value write and tag call on
            // this invoice.
            int row = plugin.getView().getModel().createNewEntryRow(entityName);
            // Each entry field receives the invoice value under its mapped key; a key missing from
            // the invoice writes null.
            map.entrySet().stream()
                    .forEach(modelEntry -> plugin.getView().getModel().setValue(modelEntry.getKey(), invoice.get(modelEntry.getValue()), row));
            JSONObject invoiceInfo = new JSONObject();
            invoiceInfo.put("invoice_type", invoiceType);
            invoiceInfo.put("invoice_status", invoice.get("invoice_status"));
            invoiceInfo.put("authenticate_flag", invoice.get("authenticate_flag"));
            invoiceInfo.put("check_status", invoice.get("check_status"));
            invoiceInfo.put("expense_status", invoice.get("expense_status"));
            invoiceInfo.put("original_status", invoice.get("original_status"));
            invoiceInfo.put("is_revise", invoice.get("is_revise"));
            invoiceInfo.put(TAG_ATTACH_COUNT, invoice.get("attach_count"));

            // The full merged invoice map, not only the mapped fields, is serialized to JSON and
            // stored in the row's invoice_info field.
            String invoiceStr = JSONObject.toJSONString(invoice);
            plugin.getView().getModel().setValue("invoice_info" + fieldSuffix, invoiceStr, row);
            CardEntry cardEntry = (CardEntry) plugin.getView().getControl(entityName);
            // 超出分录当前页行数的，就不设置标签了。
            if (row < cardEntry.getPageRow()) {
                setTag(invoice, row);
            }
        }
        plugin.getView().getModel().endInit();
        plugin.getView().updateView(entityName);
    }

    /**
     * Every tag label in the row is hidden first, then setCellVisible hides fields that don't
     * apply to the type, and createTag shows again only the labels that get a style, so a row
     * never keeps a label its invoice doesn't warrant. The attachment label and count are shown
     * only when attach_count is above 0; a missing count reads as 0.
     */
    public void setTag(Map<String, Object> invoice, int row) {
        setCardEntryChildVisible(false, row, TAG_INVOICE_TYPE + fieldSuffix, TAG_INVOICE_STATUS + fieldSuffix,
                TAG_EXPENSE_STATUS + fieldSuffix, TAG_ORIGINAL_STATUS + fieldSuffix, TAG_AUTHENTICATE_STATUS + fieldSuffix, TAG_CHECK_STATUS + fieldSuffix,
                TAG_MODIFY_STATUS + fieldSuffix, TAG_ATTACH + fieldSuffix);
        setCellVisible(row, MapUtils.getLong(invoice, "invoice_type"));
        // 设置各类标签
        createTag(invoice, row, TAG_INVOICE_TYPE, TAG_TYPE_INVOICE_TYPE);
        createTag(invoice, row, TAG_INVOICE_STATUS, TAG_TYPE_INVOICE_STATUS);
        createTag(invoice, row, TAG_EXPENSE_STATUS, TAG_TYPE_EXPENSE_STATUS);
        createTag(invoice, row, TAG_ORIGINAL_STATUS, TAG_TYPE_ORIGINAL_STATUS);
        createTag(invoice, row, TAG_AUTHENTICATE_STATUS, TAG_TYPE_AUTHENTICATE_FLAG);
        createTag(invoice, row, TAG_CHECK_STATUS, TAG_TYPE_CHECK_STATUS);
        createTag(invoice, row, TAG_MODIFY_STATUS, TAG_TYPE_IS_REVISE);
        int attachCount = MapUtils.getIntValue(invoice, "attach_count");
        if (attachCount > 0) {
            setCardEntryChildVisible(true, row, TAG_ATTACH + fieldSuffix);
            setCardEntryChildVisible(true, row, TAG_ATTACH_COUNT + fieldSuffix);
        }
    }


    /**
     * Only the label key gets the suffix; tagType stays unsuffixed because it picks a branch in
     * createTagStyle. A null style leaves the label hidden, as setTag left it.
     */
    public void createTag(Map<String, Object> invoice, int row, String tagKey, String tagType) {
        Map<String, String> style = createTagStyle(invoice, tagType);
        if (style != null) {
            setTagStyle(tagKey + fieldSuffix, row, style.get(STYLE_TEXT), style.get(STYLE_BACK_COLOR), style.get(STYLE_FORE_COLOR),
                    style.get(STYLE_BORDER_COLOR));
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, so fillEntryEntity writes the fields in this order.
     * With suffix "_m" the first pair is "total_amount_m" mapped to "total_amount".
     */
    public Map<String, String> getFieldMap() {
        // 构建要填录的数据
        Map<String, String> map = new LinkedHashMap<>(12);
        // 将识别到的数据记录到分录
        map.put(ENTITY_TOTAL_AMOUNT + fieldSuffix, ENTITY_TOTAL_AMOUNT);
        map.put(ENTITY_PAYER_PARTY_NAME + fieldSuffix, ENTITY_PAYER_PARTY_NAME);
        map.put(ENTITY_BUYER_NAME + fieldSuffix, ENTITY_BUYER_NAME);
        map.put(ENTITY_SALER_NAME + fieldSuffix, ENTITY_SALER_NAME);
        map.put(ENTITY_STATION_GET_ON + fieldSuffix, ENTITY_STATION_GET_ON);
        map.put(ENTITY_STATION_GET_OFF + fieldSuffix, ENTITY_STATION_GET_OFF);
        map.put(ENTITY_PLACE + fieldSuffix, ENTITY_PLACE);
        map.put(ENTITY_EXIT + fieldSuffix, ENTITY_EXIT);
        map.put(ENTITY_REMARK + fieldSuffix, ENTITY_REMARK);
        map.put(ENTITY_TAX_AUTHORITY_NAME + fieldSuffix, ENTITY_TAX_AUTHORITY_NAME);
        map.put(ENTITY_INVOICE_DATE + fieldSuffix, ENTITY_INVOICE_DATE);

        map.put(TAG_ATTACH_COUNT + fieldSuffix, "attach_count");
        map.put("attach_ids" + fieldSuffix, "attach_ids");
        map.put(ID + fieldSuffix, ID);
        map.put(SERIAL_NO + fieldSuffix, SERIAL_NO);
        return map;
    }

    /**
     * Values are cast to Long or String, so the invoice maps must hold those types; convertField
     * makes the status fields strings for this reason. The check tag is built only for types that
     * needCheck accepts. Any other type falls through the remaining branches, none of which match
     * check_status, so null is returned.
     */
    public Map<String, String> createTagStyle(Map<String, Object> invoice, String tagType) {
        // 根据标签类型生成标签样式
        if (TAG_TYPE_INVOICE_TYPE.equals(tagType)) {
            return createInvoiceTypeTag((Long) invoice.get("invoice_type"));
        } else if (TAG_TYPE_EXPENSE_STATUS.equals(tagType)) {
            return createExpenseStatusTag((String) invoice.get("expense_status"));
        } else if (TAG_TYPE_CHECK_STATUS.equals(tagType) && InputInvoiceTypeEnum.needCheck((Long) invoice.get("invoice_type"))) {
            return createCheckStatusTag((String) invoice.get("check_status"));
        } else if (TAG_TYPE_INVOICE_STATUS.equals(tagType)) {
            return createInvoiceStatusTag((String) invoice.get("invoice_status"));
        } else if (TAG_TYPE_ORIGINAL_STATUS.equals(tagType)) {
            return createOriginalStatusTag((String) invoice.get("original_status"));
        } else if (TAG_TYPE_AUTHENTICATE_FLAG.equals(tagType)) {
            return createAuthenticateStatusTag((String) invoice.get("authenticate_flag"));
        } else if (TAG_TYPE_IS_REVISE.equals(tagType)) {
            return createModifyStatusTag((String) invoice.get("is_revise"));
        }
        return null;
    }

    /**
     * Each known type code maps to short label text and a single colour used for both background
     * and border, with white text. A type not listed here returns null, and its row shows no type
     * tag.
     */
    private Map<String, String> createInvoiceTypeTag(Long invoiceType) {
        // 设置发票类型标签
        if (invoiceType.equals(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()) || invoiceType.equals(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode())) {
            return createTagStyle("电票", "#276ff5", "#FFFFFF", "#276ff5");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode())) {
            return createTagStyle("纸票", "#276ff5", "#FFFFFF", "#276ff5");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode())) {
            return createTagStyle("专票", "#276ff5", "#FFFFFF", "#276ff5");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.ORDINARY_ROLL.getCode())) {
            return createTagStyle("卷票", "#276ff5", "#FFFFFF", "#276ff5");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.GENERAL_PAPER.getCode())) {
            return createTagStyle("机打", "#5797ff", "#FFFFFF", "#5797ff");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.TAXI_INVOICE.getCode())) {
            return createTagStyle("的士", "#16b8b1", "#FFFFFF", "#16b8b1");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode()) || invoiceType.equals(InputInvoiceTypeEnum.TRAIN_REFUND.getCode())) {
            return createTagStyle("火车", "#16b8b1", "#FFFFFF", "#16b8b1");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.AIR_INVOICE.getCode())) {
            return createTagStyle("飞机", "#16b8b1", "#FFFFFF", "#16b8b1");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.OTHER_INVOICE.getCode())) {
            return createTagStyle("其他", "#ff5257", "#FFFFFF", "#ff5257");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode())) {
            return createTagStyle("机动", "#276ff5", "#FFFFFF", "#276ff5");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode())) {
            return createTagStyle("二手", "#5797ff", "#FFFFFF", "#5797ff");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.QUOTA_INVOICE.getCode())) {
            return createTagStyle("定额", "#FF991C", "#FFFFFF", "#FF991C");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode())) {
            return createTagStyle("通行", "#276ff5", "#FFFFFF", "#276ff5");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode())) {
            return createTagStyle("客运", "#16b8b1", "#FFFFFF", "#16b8b1");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.ROAD_BRIDGE.getCode())) {
            return createTagStyle("过路", "#16b8b1", "#FFFFFF", "#16b8b1");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.BOAT_INVOICE.getCode())) {
            return createTagStyle("轮船", "#16b8b1", "#FFFFFF", "#16b8b1");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.HGJKS.getCode())) {
            return createTagStyle("海关", "#5797ff", "#FFFFFF", "#5797ff");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode())) {
            return createTagStyle("机打", "#16b8b1", "#FFFFFF", "#16b8b1");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode())) {
            return createTagStyle("财政", "#5797ff", "#FFFFFF", "#5797ff");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.TAX_PROOF.getCode())) {
            return createTagStyle("完税", "#FF991C", "#FFFFFF", "#FF991C");
        } else if (invoiceType.equals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()) || invoiceType.equals(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode())) {
            return createTagStyle("全电票", "#276ff5", "#FFFFFF", "#276ff5");
        }
        return null;
    }

    /**
     * Only the codes "1", "30", "60" and "65" produce a tag; any other value, including null, gets
     * none.
     */
    private Map<String, String> createExpenseStatusTag(String expenseStatus) {
        //设置发票报销状态标签
        if ("1".equals(expenseStatus)) {
            return createTagStyle("未用", "#666666", "#FFFFFF", "#666666");
        } else if ("30".equals(expenseStatus)) {
            return createTagStyle("在用","#3987ed", "#FFFFFF", "#3987ed");
        } else if ("60".equals(expenseStatus)) {
            return createTagStyle("已用","#16b8b1", "#FFFFFF", "#16b8b1");
        } else if ("65".equals(expenseStatus)) {
            return createTagStyle("已入账","#16b8b1", "#FFFFFF", "#16b8b1");
        }
        return null;
    }

    /**
     * "1" gives the verified label, and any other non-empty value gives the unverified one. Null
     * or an empty string shows no check tag.
     */
    private Map<String, String> createCheckStatusTag(String checkStatus) {
        if ("1".equals(checkStatus)) {
            return createTagStyle("已验","#3987ed", "#FFFFFF", "#3987ed");
        } else if (!StringUtils.isEmpty(checkStatus)) {
            return createTagStyle("未验","#666666", "#FFFFFF", "#666666");
        }
        return null;
    }

    /**
     * "2" gets a grey label and "3", "7" or "8" share one red label. Every other status shows no
     * tag.
     */
    private Map<String, String> createInvoiceStatusTag(String invoiceStatus) {
        if ("2".equals(invoiceStatus)) {
            return createTagStyle("作废","#666666", "#FFFFFF", "#666666");
        } else if ("3".equals(invoiceStatus) || "7".equals(invoiceStatus) || "8".equals(invoiceStatus)) {
            return createTagStyle("红冲", "#fb2323", "#FFFFFF", "#fb2323");
        }
        return null;
    }

    /**
     * This never returns null: anything other than "1", null included, gets the unsigned label, so
     * this tag is always shown on tagged rows.
     */
    private Map<String, String> createOriginalStatusTag(String originalStatus) {
        if ("1".equals(originalStatus)) {
            return createTagStyle("已签收","#40bd6e", "#FFFFFF", "#40bd6e");
        } else {
            return createTagStyle("未签收", "#FF991C", "#FFFFFF", "#FF991C");
        }
    }

    /**
     * Only "1" gets a tag; every other value leaves the modify label hidden.
     */
    private Map<String, String> createModifyStatusTag(String modifyStatus) {
        if ("1".equals(modifyStatus)) {
            return createTagStyle("已改","#40bd6e", "#FFFFFF", "#40bd6e");
        }
        return null;
    }

    /**
     * "2" and "3" share one label, while "0", "1" and "4" each get their own. Other values return
     * null.
     */
    private Map<String, String> createAuthenticateStatusTag(String authenticateStatus) {
        if ("0".equals(authenticateStatus)) {
            return createTagStyle("未勾选", "#666666", "#FFFFFF", "#666666");
        } else if ("1".equals(authenticateStatus)) {
            return createTagStyle("已勾选", "#40bd6e", "#FFFFFF", "#40bd6e");
        } else if ("2".equals(authenticateStatus) || "3".equals(authenticateStatus)) {
            return createTagStyle("已抵扣", "#40bd6e", "#FFFFFF", "#40bd6e");
        } else if ("4".equals(authenticateStatus)) {
            return createTagStyle("预勾选","#40bd6e", "#FFFFFF", "#40bd6e");
        }
        return null;
    }

    /**
     * Builds a new four-key style map on each call; the colours are hex strings passed through
     * unchanged to the client.
     */
    private Map<String, String> createTagStyle(String text, String backColor, String foreColor, String borderColor) {
        Map<String, String> map = new HashMap<>(4);
        map.put(STYLE_TEXT, text);
        map.put(STYLE_BACK_COLOR, backColor);
        map.put(STYLE_FORE_COLOR, foreColor);
        map.put(STYLE_BORDER_COLOR, borderColor);
        return map;
    }

    public List<Map<String, Object>> getInvoiceData() {
        return invoiceData;
    }

    /**
     * Lets a caller supply invoices, for example from arrayToListMap, and then call
     * fillEntryEntity without querying.
     */
    public void setInvoiceData(List<Map<String, Object>> invoiceData) {
        this.invoiceData = invoiceData;
    }

    /**
     * Only hides fields and never shows any. total_amount and invoice_date are hidden for no type.
     * For example, a train invoice hides buyer, seller, place, exit, remark, tax authority and
     * payer, but keeps both stations visible. The final branch covers ordinary invoices and keeps
     * buyer and seller while hiding the rest.
     */
    public void setCellVisible(int row, Long invoiceType) {
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            setCardEntryChildVisible(false, row, ENTITY_BUYER_NAME + fieldSuffix,
                    ENTITY_SALER_NAME + fieldSuffix, ENTITY_PLACE + fieldSuffix, ENTITY_EXIT + fieldSuffix,
                    ENTITY_REMARK + fieldSuffix, ENTITY_TAX_AUTHORITY_NAME + fieldSuffix, ENTITY_PAYER_PARTY_NAME + fieldSuffix);
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            setCardEntryChildVisible(false, row, ENTITY_BUYER_NAME + fieldSuffix,
                    ENTITY_SALER_NAME + fieldSuffix, ENTITY_STATION_GET_ON + fieldSuffix, ENTITY_STATION_GET_OFF + fieldSuffix, ENTITY_PLACE + fieldSuffix, ENTITY_EXIT + fieldSuffix,
                    ENTITY_REMARK + fieldSuffix, ENTITY_TAX_AUTHORITY_NAME + fieldSuffix, ENTITY_PAYER_PARTY_NAME + fieldSuffix);
        } else if (Arrays.asList(InputInvoiceTypeEnum.TAXI_INVOICE.getCode(), InputInvoiceTypeEnum.QUOTA_INVOICE.getCode()).contains(invoiceType)) {
            setCardEntryChildVisible(false, row, ENTITY_BUYER_NAME + fieldSuffix,
                    ENTITY_SALER_NAME + fieldSuffix, ENTITY_STATION_GET_ON + fieldSuffix,
                    ENTITY_STATION_GET_OFF + fieldSuffix, ENTITY_EXIT + fieldSuffix,
                    ENTITY_REMARK + fieldSuffix, ENTITY_TAX_AUTHORITY_NAME + fieldSuffix, ENTITY_PAYER_PARTY_NAME + fieldSuffix);
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            setCardEntryChildVisible(false, row, ENTITY_BUYER_NAME + fieldSuffix,
                    ENTITY_SALER_NAME + fieldSuffix, ENTITY_STATION_GET_ON + fieldSuffix, ENTITY_STATION_GET_OFF + fieldSuffix, ENTITY_PLACE + fieldSuffix,
                    ENTITY_REMARK + fieldSuffix, ENTITY_TAX_AUTHORITY_NAME + fieldSuffix,
                    ENTITY_PAYER_PARTY_NAME + fieldSuffix);
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            setCardEntryChildVisible(false, row, ENTITY_BUYER_NAME + fieldSuffix, ENTITY_SALER_NAME + fieldSuffix, ENTITY_STATION_GET_ON + fieldSuffix, ENTITY_STATION_GET_OFF + fieldSuffix,
                    ENTITY_PLACE + fieldSuffix, ENTITY_EXIT + fieldSuffix, ENTITY_TAX_AUTHORITY_NAME + fieldSuffix, ENTITY_PAYER_PARTY_NAME + fieldSuffix);
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            setCardEntryChildVisible(false, row, ENTITY_BUYER_NAME + fieldSuffix, ENTITY_SALER_NAME + fieldSuffix, ENTITY_STATION_GET_ON + fieldSuffix, ENTITY_STATION_GET_OFF + fieldSuffix,
                    ENTITY_PLACE + fieldSuffix, ENTITY_EXIT + fieldSuffix, ENTITY_REMARK + fieldSuffix, ENTITY_PAYER_PARTY_NAME + fieldSuffix);
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            setCardEntryChildVisible(false, row, ENTITY_BUYER_NAME + fieldSuffix, ENTITY_SALER_NAME + fieldSuffix, ENTITY_STATION_GET_ON + fieldSuffix, ENTITY_STATION_GET_OFF + fieldSuffix,
                    ENTITY_PLACE + fieldSuffix, ENTITY_EXIT + fieldSuffix, ENTITY_REMARK + fieldSuffix, ENTITY_TAX_AUTHORITY_NAME + fieldSuffix);
        } else {
            setCardEntryChildVisible(false, row, ENTITY_STATION_GET_ON + fieldSuffix,
                    ENTITY_STATION_GET_OFF + fieldSuffix, ENTITY_PLACE + fieldSuffix, ENTITY_EXIT + fieldSuffix,
                    ENTITY_REMARK + fieldSuffix, ENTITY_TAX_AUTHORITY_NAME + fieldSuffix, ENTITY_PAYER_PARTY_NAME + fieldSuffix);
        }
    }

    /**
     * Makes the label visible in the given row, then sends setCustomProperties to the card entry
     * on the client, passing the row index and a map from the label key to its text, background
     * (bc), foreground (fc), followTheme flag and an empty style map (s).
     */
    private void setTagStyle(String key, int rowIndex, String text, String backColor, String foreColor, String borderColor) {
        CardEntry cardEntry = (CardEntry) plugin.getView().getControl(entityName);
        cardEntry.setChildVisible(true, rowIndex, new String[]{key});
        // 设置标签
        Map<String, Object> activeItem = new HashMap<>(1);
        Map<String, Object> propertiesMap = new HashMap<>(4);
        propertiesMap.put("followTheme", Boolean.TRUE);
        propertiesMap.put("text", text);
        propertiesMap.put("bc", backColor);
        propertiesMap.put("fc", foreColor);
        Map<String, Object> style = new HashMap<>(1);
        propertiesMap.put("s", style);
        activeItem.put(key, propertiesMap);
        ((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).invokeControlMethod(entityName, "setCustomProperties",
                new Object[]{rowIndex, activeItem});
    }

    /**
     * Unlike the row form, this works on a form-level Label: it shows the control named by key and
     * sets its text.
     */
    public void setTagStyle(String key, String text, String backColor, String foreColor, String borderColor) {
        plugin.getView().setVisible(Boolean.TRUE, new String[]{key});
        Label invToastLabelap = (Label) plugin.getControl(key);
        invToastLabelap.setText(text);
    }


    /**
     * 设置卡片分录字段的可见性
     *
     * @param value 是否可见
     * @param rowIndex 行号
     * @param fileds 字段标识
     */
    public void setCardEntryChildVisible(boolean value, int rowIndex, String... fileds) {
        // Issues one setChildVisible call per field for the given row, so an empty field list
        // changes nothing.
        CardEntry cardEntry = (CardEntry) plugin.getView().getControl(entityName);
        Arrays.stream(fileds).forEach(c -> cardEntry.setChildVisible(value, rowIndex, new String[]{c}));
    }

    /**
     * jsonArray 转 List<Map>
     *
     * @param invoiceArray 发票数组
     * @param needConvert 是否需要转换字段名
     * @return 发票列表
     */
    public List<Map<String, Object>> arrayToListMap(JSONArray invoiceArray, Boolean needConvert) {
        // Null or empty input gives a new empty list. Null or empty elements are skipped. Each
        // kept element can have its fields converted first and is then added as the JSONObject's
        // own inner map, so later changes through either one show in both.
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return new ArrayList<>(1);
        }
        List<Map<String, Object>> invoiceList = new ArrayList<>(invoiceArray.size());
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoiceInfo = invoiceArray.getJSONObject(i);
            if (ObjectUtils.isEmpty(invoiceInfo)) {
                continue;
            }
            if (needConvert) {
                convertField(invoiceInfo);
            }
            Map<String, Object> invoiceMap = invoiceInfo.getInnerMap();
            invoiceList.add(invoiceMap);
        }
        return invoiceList;
    }

    public void convertField(JSONObject invoiceInfo) {
        // Copies camelCase keys onto the snake_case keys that getFieldMap and createTagStyle read,
        // and leaves the original keys in place. invoice_type comes from the enum lookup, and the
        // status fields go through getString so they become the strings the tag casts expect; the
        // other values are copied as they are.
        invoiceInfo.put("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType")));
        invoiceInfo.put("check_status", invoiceInfo.getString("checkStatus"));
        invoiceInfo.put("is_revise", invoiceInfo.getString("isRevise"));
        invoiceInfo.put("original_status", invoiceInfo.getString("originalStatus"));
        invoiceInfo.put("expense_status", invoiceInfo.getString("expenseStatus"));
        invoiceInfo.put("authenticate_flag", invoiceInfo.getString("authenticateFlag"));
        invoiceInfo.put("invoice_status", invoiceInfo.getString("invoiceStatus"));
        invoiceInfo.put("buyer_name", invoiceInfo.get("buyerName"));
        invoiceInfo.put("invoice_date", invoiceInfo.get("invoiceDate"));
        invoiceInfo.put("payer_party_name", invoiceInfo.get("payerPartyName"));
        invoiceInfo.put("saler_name", invoiceInfo.get("salerName"));
        invoiceInfo.put("exit", invoiceInfo.get("exit"));
        invoiceInfo.put("station_get_off", invoiceInfo.get("stationGetOff"));
        invoiceInfo.put("station_get_on", invoiceInfo.get("stationGetOn"));
        invoiceInfo.put("tax_authority_name", invoiceInfo.get("taxAuthorityName"));
        invoiceInfo.put("total_amount", invoiceInfo.get("totalAmount"));
        invoiceInfo.put("place_of_departure", invoiceInfo.get("placeOfDeparture"));
        invoiceInfo.put("serial_no", invoiceInfo.get("serialNo"));

    }

    private void clearListData(String entryKey) {
        // Removes all existing rows of the entry, so a fill replaces the list instead of appending
        // to it.
        plugin.getView().getModel().deleteEntryData(entryKey);
    }

}
