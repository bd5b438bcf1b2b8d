/*
 * Builds expense report views and maintains the rim_expense_relation rows that link an expense
 * report to invoice serial numbers. The main read path is queryExpenseMessage. It resolves serial
 * numbers, either as given or looked up by expense id with optional resource and entity filters,
 * and verifies them through VerifyUtil. It then sums the amounts and sorts the invoices into
 * electronic and paper, and adds covers from rim_cover_relation/rim_cover and attachments from
 * AttachQueryService. Other methods query relations by number, id or serial, set status in bulk,
 * delete by serial and expense number, and derive editability from the status column.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

public class ExpenseRelationService {

    /**
     * 日志
     */
    private static Log LOGGER = LogFactory.getLog(ExpenseRelationService.class);

    /**
     * Columns returned by queryMainExpenseRelation and therefore by queryExpenseRelationData.
     */
    private static final String mainFields = "expense_id, expense_num, create_time, status";

    /**
     * Single column name shared by batchUpdateStatus, which writes it, and canEdit, which reads
     * it, so both stay on the same field.
     */
    private static final String statusField = "status";

    /**
     * Column list used by queryByExpenseId; each returned map carries these keys.
     */
    private static final String Base_Columns = "id, expense_num, expense_id, status, serial_no, create_time, entry_id";

    /**
     * Columns read from rim_cover in queryCover; each one is copied into a differently named JSON
     * key there.
     */
    private static final String cover_field = "cover_no,cover_type,resource,cover_url,snapshot_url,create_time";

    /**
     * Cache key prefix; the page id is appended so each page gets its own cached result.
     */
    private static final String INVOICE_INFO_CACHE = "invoice_info_cache";

    /**
     * One-shot page cache: with a pageId, the first call computes the result, stores it for 300
     * seconds and returns it. The next call with the same pageId gets the stored copy and removes
     * it, so a third call queries again. Without a pageId the query always runs directly.
     */
    public JSONObject queryExpenseMessage(String expenseId, String resurce, String entityId,
                                          List<Object> serialList, Map<String, Object> param, String pageId) {
        JSONObject result = null;

        if (StringUtils.isNotEmpty(pageId)) {
            String cacheData = CacheHelper.get(INVOICE_INFO_CACHE + pageId);
            if (StringUtils.isNotEmpty(cacheData)) {
                result = JSON.parseObject(cacheData);
                // Removed on read so a cached result is served at most once per computation.
                CacheHelper.remove(INVOICE_INFO_CACHE + pageId);
                return result;
            }

            result = this.queryExpenseMessage(expenseId, resurce, entityId, serialList, param);

            // 5 * 60 = 300 seconds; the result is serialized with SerializationUtils and parsed
            // back with fastjson on the next hit.
            CacheHelper.put(INVOICE_INFO_CACHE + pageId, SerializationUtils.toJsonString(result), 5 * 60);

            return result;
        }

        result = this.queryExpenseMessage(expenseId, resurce, entityId, serialList, param);
        return result;
    }

    /**
     * 根据报销单ID查询报销单详细信息，不传入序列号列表 查询全部的发票
     */
    public JSONObject queryExpenseMessage(String expenseId, String resurce, String entityId, List<Object> serialList, Map<String, Object> param) {

        // errcode and description are set to the success values up front and never changed here;
        // an exception from any query below leaves this method uncaught.
        JSONObject result = new JSONObject();
        result.put("errcode", "0000");
        result.put("description", "成功");

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        int invoiceCount = 0;

        JSONArray cover = new JSONArray();
        JSONArray electronicInvoice = new JSONArray();
        JSONArray paperInvoice = new JSONArray();
        JSONArray attachment = new JSONArray();

        // 查询发票信息
        List<String> serialNoList = JSON.parseArray(SerializationUtils.toJsonString(serialList), String.class);

        // Invoices come back in the order of the serial list, and only for serials that
        // verification returned.
        JSONArray invoices = this.queryInvoice(expenseId, resurce, entityId, serialNoList, param);

        if (!CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                // Counts every returned invoice, including those whose amounts are empty.
                invoiceCount++;
                JSONObject invoiceJson = invoices.getJSONObject(i);
                // Empty or missing amounts are skipped instead of parsed; for example, totals of
                // 100.00 and 50.5 sum to 150.50.
                if (StringUtils.isNotEmpty(invoiceJson.getString("totalAmount"))) {
                    totalAmount = totalAmount.add(invoiceJson.getBigDecimal("totalAmount"));
                }
                // Tax prefers taxAmount and falls back to totalTaxAmount, so at most one of them
                // is added per invoice.
                if (StringUtils.isNotEmpty(invoiceJson.getString("taxAmount"))) {
                    totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("taxAmount"));
                } else if (StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
                    totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("totalTaxAmount"));
                }
                String invoiceType = invoiceJson.getString("invoiceType");
                // The text invoiceType is mapped to a numeric code kept under invoice_type next to
                // the original value; type codes used in this class are "1" cover, "2" electronic,
                // "3" paper, "4" attachment.
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                invoiceJson.put("invoice_type", invoice_type);

                // Each invoice object goes into exactly one of the electronic or paper arrays and
                // also stays in allInvoice as the same object, so the added keys show in both
                // places.
                if (InputInvoiceTypeEnum.isElectricInvoice(invoice_type)) {
                    invoiceJson.put("type", "2");
                    electronicInvoice.add(invoiceJson);
                } else {
                    invoiceJson.put("type", "3");
                    paperInvoice.add(invoiceJson);
                }
            }
        }

        // 查询封面和附件
        cover = this.queryCover(expenseId);
        // Attachments are filtered by the caller's original serialList, not by serials looked up
        // from the expense; an empty serialList keeps every attachment.
        attachment = this.queryAttach(expenseId, entityId, resurce, serialList);

        result.put("totalAmount", totalAmount);
        result.put("totalTaxAmount", totalTaxAmount);
        result.put("invoiceCount", invoiceCount);
        // Counts attachments after queryAttach has dropped those linked to unrequested serials.
        result.put("attachmentCount", attachment.size());// 计算attachment的数量

        JSONObject data = new JSONObject();

        data.put("cover", cover);
        data.put("electronicInvoice", electronicInvoice);
        data.put("paperInvoice", paperInvoice);
        data.put("allInvoice", invoices);
        data.put("attachment", attachment);

        result.put("data", data);

        LOGGER.info("查询报销单返回:{}", result);
        return result;
    }

    /**
     * Two-step lookup: cover ids linked to the expense come from rim_cover_relation, then the
     * matching rim_cover rows are read. An empty expense id or no links gives an empty array.
     */
    public JSONArray queryCover(String expenseId) {
        JSONArray coverArray = new JSONArray();
        if (!StringUtils.isEmpty(expenseId)) {
            // 查询封面
            QFilter filter = new QFilter("expense_id", "=", expenseId);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_cover_relation", "cover_id", new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(collection)) {
                List<Long> serialNoList = collection.stream().map(s -> s.getLong("cover_id")).collect(Collectors.toList());
                filter = new QFilter("id", "in", serialNoList.toArray());
                collection = QueryServiceHelper.query("rim_cover", cover_field, new QFilter[]{filter});
                JSONObject json = null;
                for (DynamicObject dynamicObject : collection) {
                    json = new JSONObject();
                    // A new random value on every call, so a cover's serialNo is not stable
                    // between calls.
                    json.put("serialNo", UUID.randomUUID());
                    json.put("coverNo", this.fieldToString(dynamicObject.get("cover_no")));
                    json.put("fileType", this.fieldToString(dynamicObject.get("cover_type")));
                    json.put("resource", this.fieldToString(dynamicObject.get("resource")));
                    json.put("localUrl", this.fieldToString(dynamicObject.get("cover_url")));
                    json.put("snapshotUrl", this.fieldToString(dynamicObject.get("snapshot_url")));
                    // Date only, formatted yyyy-MM-dd.
                    json.put("createTime", this.fieldToString(dynamicObject.get("create_time"), "yyyy-MM-dd"));
                    json.put("type", "1");
                    coverArray.add(json);
                }
            }
        }
        return coverArray;

    }

    /**
     * Returns the same cover and attachment lists as queryExpenseMessage without querying or
     * verifying invoices.
     */
    public JSONObject queryCoverAndAttach(String expenseId, String entityId, String resurce, List<Object> serialList) {
        JSONObject info = new JSONObject();

        JSONArray cover = this.queryCover(expenseId);
        JSONArray attachment = this.queryAttach(expenseId, entityId, resurce, serialList);

        info.put("cover", cover);
        info.put("attachment", attachment);

        return info;
    }

    /**
     * Each attachment gets relationType 1 when tied only to the expense, or 2 with relationId when
     * it carries a serialNo. An attachment tied to a serial is dropped when serialList is
     * non-empty and lacks that serial. Example: with serialList ["A"], an attachment on "B" is
     * dropped, one on "A" is kept, and one with no serial is kept.
     */
    private JSONArray queryAttach(String expenseId, String entityId, String resurce, List<Object> serialList) {
        JSONArray attachArray = new JSONArray();
        if (!StringUtils.isEmpty(expenseId)) {
            // 查询附件
            AttachQueryService attachQueryService = new AttachQueryService();
            JSONArray attachs = attachQueryService.queryFpzsAttach(expenseId, entityId, resurce, true);
            if (!CollectionUtils.isEmpty(attachs)) {
                JSONObject attJson = null;
                for (int i = 0; i < attachs.size(); i++) {
                    JSONObject att = attachs.getJSONObject(i);
                    attJson = new JSONObject();
                    attJson.put("type", "4");
                    // 未关联发票的附件传入的ID为报销单的Id
                    attJson.put("relationType", 1);
                    if (StringUtils.isNotEmpty(att.getString("serialNo"))) {
                        String relationId = att.getString("serialNo");
                        attJson.put("relationType", 2);
                        attJson.put("relationId", relationId);
                        //如果附件序列号存在，并且传过来的serialList也不为空，但是不存在传过来的serialList中则表示附件不返回。
                        if (!CollectionUtils.isEmpty(serialList) && !serialList.contains(relationId)) {
                            continue;
                        }
                    }
                    attJson.put("serialNo", att.getString("attachNo"));
                    attJson.put("fileType", att.getString("attachType"));
                    attJson.put("attachName", this.fieldToString(att.getString("attachName")));
                    attJson.put("localUrl", this.fieldToString(att.getString("attachUrl")));
                    attJson.put("snapshotUrl", this.fieldToString(att.get("snapshotUrl")));
                    attJson.put("attachIcon", this.fieldToString(att.get("attachIcon")));
                    attJson.put("remark", this.fieldToString(att.getString("remark")));
                    // attachRemark carries the same value as remark.
                    attJson.put("attachRemark", attJson.get("remark"));
                    attJson.put("attachCategory", att.get("attachCategory"));
                    String createTime = att.getString("createTime");
                    // A missing createTime is replaced with the current time in DateUtils' default
                    // format.
                    if (StringUtils.isEmpty(createTime)) {
                        createTime = DateUtils.format(new Date());
                    }
                    attJson.put("createTime", createTime);
                    attJson.put("expenseId", expenseId);
                    attachArray.add(attJson);

                }
            }
        }
        return attachArray;
    }


    /**
     * When serialList is empty, the serials come from rim_expense_relation by expense_id, narrowed
     * by resource and entityid only when those are non-empty. All serials are verified in one
     * VerifyUtil call, re-indexed by serialNo and emitted in serialList order; serials without a
     * result are dropped, and a serial listed twice yields its invoice twice.
     */
    private JSONArray queryInvoice(String expenseId, String resource, String entityId, List<String> serialList, Map<String, Object> param) {

        DynamicObjectCollection serialCollection = null;
        //不传输serialList，则需要先查询expense下对用的所有的发票
        if (CollectionUtils.isEmpty(serialList)) {
            QFilter filter = new QFilter("expense_id", "=", expenseId);

            // These stay null when their argument is empty and are then passed as null entries of
            // the filter array.
            QFilter resourceFilter = null, entityidFilter = null;
            if (StringUtils.isNotEmpty(resource)) {
                resourceFilter = new QFilter("resource", "=", resource);
            }
            if (StringUtils.isNotEmpty(entityId)) {
                entityidFilter = new QFilter("entityid", "=", entityId);

            }
            //按报销单ID及可选的来源、实体查询关联的发票序列号
            serialCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{filter, resourceFilter, entityidFilter});
            if (!CollectionUtils.isEmpty(serialCollection)) {
                serialList = serialCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
            }
        }
        JSONArray invoiceArray = new JSONArray();
        if (!CollectionUtils.isEmpty(serialList)) {
            // Keyed by the serialNo in each verification result; if two results share a serialNo,
            // the later one wins.
            Map<String, JSONObject> serialMap = new HashMap<>(serialList.size());
            JSONArray verifyResult = VerifyUtil.verifyBySerialNos(param, serialList, true);
            for (int i = 0; i < verifyResult.size(); i++) {
                JSONObject invoice = verifyResult.getJSONObject(i);
                serialMap.put(invoice.getString("serialNo"), invoice);
            }
            // Walks serialList rather than verifyResult so the output keeps the caller's order.
            for (String serial : serialList) {
                JSONObject invoice = serialMap.get(serial);
                if (invoice != null) {
                    invoiceArray.add(invoice);
                }
            }
        }
        return invoiceArray;
    }


    /**
     * Returns an empty list when both arguments are blank. Otherwise it ANDs a filter for each
     * non-blank argument; for example, only expenseNum "E1" returns every relation row of E1 with
     * the mainFields columns.
     */
    public List<Map<String, Object>> queryExpenseRelationData(String expenseNum, String serialNo) {
        /**
         * 如果报销单号和序列号都为空参数不全，直接返回
         */
        if (StringUtils.isBlank(expenseNum) && StringUtils.isBlank(serialNo)) {
            return Collections.emptyList();
        }

        List<QFilter> qFilters = Lists.newLinkedList();
        if (StringUtils.isNotBlank(serialNo)) qFilters.add(new QFilter("serial_no", "=", serialNo));
        if (StringUtils.isNotBlank(expenseNum)) qFilters.add(new QFilter("expense_num", "=", expenseNum));

        DynamicObjectCollection mainCollection = this.queryMainExpenseRelation(qFilters.stream().toArray(QFilter[]::new));

        return DynamicObjectUtil.dynamicObjectColletction2ListMap(mainCollection);
    }


    /**
     * 查询报销关联单据数据
     *
     * @param qFilters 过滤条件
     * @return
     */
    public DynamicObjectCollection queryMainExpenseRelation(QFilter[] qFilters) {

        // Column list is fixed to mainFields; the caller's filters are passed through unchanged.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", mainFields, qFilters);

        return collection;
    }

    /**
     * 根据报销单据号查询对应的报销关联序列号
     */
    public List<Map<String, Object>> querySerialNoByExpenseNum(String expenseNum) {
        // No blank check here; each returned map holds only serial_no.
        QFilter expenseNumFilter = new QFilter("expense_num", "=", expenseNum);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{expenseNumFilter});

        return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
    }


    /**
     * Returns an empty array when both lists are empty. Otherwise it applies an IN filter for each
     * non-empty list, ANDed together.
     */
    public JSONArray queryByExpenseNumAndSerialNo(List<String> expenseNums, List<String> serialNos) {
        JSONArray expenseRelationArray = new JSONArray();
        if (CollectionUtils.isEmpty(expenseNums) && CollectionUtils.isEmpty(serialNos)) {
            return expenseRelationArray;
        }

        QFilter expenseNumFilter = null, serialNoFilter = null;
        if (!CollectionUtils.isEmpty(expenseNums)) {
            expenseNumFilter = new QFilter("expense_num", "in", expenseNums);
        }
        if (!CollectionUtils.isEmpty(serialNos)) {
            serialNoFilter = new QFilter("serial_no", "in", serialNos);
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_expense_relation", "expense_id, expense_num, serial_no, status, entry_id", new QFilter[]{expenseNumFilter, serialNoFilter});

        JSONObject json = null;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            json = new JSONObject();
            json.put("expense_id", dynamicObject.get("expense_id"));
            json.put("expense_num", dynamicObject.get("expense_num"));
            json.put("serial_no", dynamicObject.get("serial_no"));
            // The stored status is exposed as prev_status because newExpenseStatusLog reads that
            // key as the status before the caller's change.
            json.put("prev_status", dynamicObject.get("status"));
            json.put("entry_id", dynamicObject.get("entry_id"));
            expenseRelationArray.add(json);
        }
        return expenseRelationArray;
    }

    /**
     * 根据报销单ID 获取报销单号对应的报销关系
     *
     * @param expenseId
     * @return
     */
    public List<Map<String, Object>> queryByExpenseId(String expenseId) {
        // A blank id returns an empty list without querying.
        if (StringUtils.isBlank(expenseId)) {
            return Collections.emptyList();
        }
        QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_expense_relation", Base_Columns, new QFilter[]{expenseIdFilter});
        return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
    }

    /**
     * 根据发票序列号，批量更新报销关系中的status状态
     *
     * @param serialNos
     */
    public void batchUpdateStatus(List<String> serialNos, Integer expenseStatus) {
        // Ids are queried first, then full entities are loaded so that the modified objects can be
        // passed to SaveServiceHelper.save. Every relation row with a listed serial is updated,
        // whatever expense it belongs to.
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection billList = QueryServiceHelper.query("rim_expense_relation", "id", new QFilter[]{serialFilter});
        List<Object> pkList = billList.stream().map(obj -> obj.get("id")).collect(Collectors.toList());
        DynamicObject[] mainDynamicObjectsTemp =
                BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("rim_expense_relation"));
        for (DynamicObject dynamicObject : mainDynamicObjectsTemp) {
            dynamicObject.set(statusField, expenseStatus);
        }
        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }

    /**
     * 根据序列号和报销单号删除数据
     *
     * @param serialList
     * @param expenseNumList
     */
    public void deleteBySerialNoAndExpenseNum(List<String> serialList, List<String> expenseNumList) {
        // Both lists must be non-empty; otherwise nothing is deleted.
        if (CollectionUtils.isEmpty(serialList) || CollectionUtils.isEmpty(expenseNumList)) return;
        QFilter serialNoFlilter = new QFilter("serial_no", "in", serialList);
        QFilter expenseNumFlilter = new QFilter("expense_num", "in", expenseNumList);
        // The two IN filters are ANDed across the lists. For example, serials [S1, S2] with
        // expenses [E1, E2] also deletes an S1/E2 row if one exists.
        DynamicObjectCollection billList = QueryServiceHelper.query("rim_expense_relation", "id", new QFilter[]{serialNoFlilter, expenseNumFlilter});

        List<Object> pkList = billList.stream().map(obj -> obj.get("id")).collect(Collectors.toList());
        QFilter deleteFlilter = new QFilter("id", "in", pkList);
        DeleteServiceHelper.delete("rim_expense_relation", deleteFlilter.toArray());
    }

    private String fieldToString(Object value) {
        // A null pattern makes the two-argument form fall back to its default patterns.
        return this.fieldToString(value, null);
    }

    /**
     * 字段转成字符串
     *
     * @param value   值
     * @param pattern 格式化（Date使用时间格式化，BigDecimal使用数值格式化）
     * @return
     */
    private String fieldToString(Object value, String pattern) {
        // null becomes an empty string, and Strings are returned as they are.
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return value.toString();
        } else if (value instanceof Date) {
            if (StringUtils.isEmpty(pattern)) {
                pattern = "yyyy-MM-dd";
            }
            return DateUtils.format((Date) value, pattern);
        } else if (value instanceof BigDecimal) {
            if (StringUtils.isEmpty(pattern)) {
                // Default "#0.##" keeps at most two decimals and drops trailing zeros, for example
                // 12.50 gives "12.5" and 3.00 gives "3".
                pattern = "#0.##";
            }
            DecimalFormat decimalFormat = new DecimalFormat(pattern);
            return decimalFormat.format(value);
        }
        // Any other type falls back to its toString text.
        return value.toString();
    }

    /**
     * Plain query on rim_expense_relation with caller-chosen columns; the parameter shadows the
     * static mainFields.
     */
    public DynamicObjectCollection findByFilter(String mainFields, QFilter qFilter) {

        return QueryServiceHelper.query("rim_expense_relation", mainFields, new QFilter[]{qFilter});
    }

    //当前过滤条件只支持一个过滤条件
    public DynamicObject[] findByFilter2(String mainFields, QFilter qFilter) {

        // Loads full entities rather than query rows, with a single filter.
        return BusinessDataServiceHelper.load("rim_expense_relation", mainFields, new QFilter[]{qFilter});
    }

    /**
     * 该报销单号是否可编辑
     */
    public Boolean canEdit(String expenseNum) {
        // An empty expense number counts as editable. Only the first matching row's status is
        // checked, and any value above 1 blocks editing: "2" gives FALSE, while "1", an empty
        // status or no rows gives TRUE. A non-numeric status makes Integer.parseInt throw.
        if (StringUtils.isEmpty(expenseNum)) {
            return Boolean.TRUE;
        }
        // 根据报销单号查询报销状态
        QFilter expenseRelationFilters = new QFilter("expense_num", "=", expenseNum);
        DynamicObjectCollection collection = findByFilter(statusField, expenseRelationFilters);
        if (!CollectionUtils.isEmpty(collection)) {
            String status = collection.get(0).getString(statusField);
            if (StringUtils.isNotEmpty(status) && Integer.parseInt(status) > 1) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

}
