/*
 * Looks up invoices by serial number across four kinds of table: the main table rim_invoice, the
 * per-type tables chosen through InputInvoiceTypeEnum.getEntity, rim_expense_relation and
 * rim_invoice_file. Full records come from loadBySerialNo, which first finds matching ids and then
 * loads those records by primary key. Lighter lookups go through QueryServiceHelper and return
 * serial numbers, plain maps or selected fields. The static helpers resolve serial numbers from
 * conditions, code-number pairs or ids. The instance methods assemble filter lists for the main
 * and type tables.
 */
package kd.imc.rim.common.invoice.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票查询：按流水号读发票主表 rim_invoice、各类发票表 rim_inv_* 与文件表 rim_invoice_file
 */
public class InvoiceQueryService {

    private static final String MAIN_ENTITY = "rim_invoice";

    /**
     * Columns returned by queryBySerialNosAndFilter; other main-table queries here select
     * serial_no or caller-given fields.
     */
    private static final String MAIN_FIELDS = "serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,"
            + "total_tax_amount,total_amount,saler_name,buyer_name,expense_status,original_state,check_status,org";

    /**
     * 按流水号读出实体的完整记录；租户号为空白时不按租户过滤
     */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, String[] serialNos) {
        return loadBySerialNo(entity, tenantNo, serialNos == null ? null : Arrays.asList(serialNos));
    }

    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        // A missing entity or no serial numbers gives an empty array without any query.
        if (entity == null || serialNos == null || serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("serial_no", "in", serialNos));
        // Because of trim, a whitespace-only tenant number also drops the tenant condition.
        if (tenantNo != null && !tenantNo.trim().isEmpty()) {
            filters.add(new QFilter("tenant_no", "=", tenantNo));
        }
        // The first pass selects only ids. The second loads full records by primary key using the
        // entity's metadata; an empty id array is returned as the empty result.
        DynamicObject[] idObjs = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]));
        if (idObjs.length == 0) {
            return idObjs;
        }
        Object[] pks = Arrays.stream(idObjs).map(DynamicObject::getPkValue).toArray();
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * 同 loadBySerialNo，流水号较多时分批读取
     */
    public static DynamicObject[] loadAllBySerialNo(String entity, String tenantNo, Collection<String> serialNos) {
        List<DynamicObject> all = new ArrayList<>(serialNos == null ? 0 : serialNos.size());
        // The numbers are copied to a list and cut by ListUtils.splitList into parts of size 1000,
        // each loaded separately and appended in part order. For example, 2,500 numbers cut into
        // fixed-size parts take three loads.
        for (List<String> part : ListUtils.splitList(serialNos == null ? null : new ArrayList<>(serialNos), 1000)) {
            Collections.addAll(all, loadBySerialNo(entity, tenantNo, part));
        }
        return all.toArray(new DynamicObject[0]);
    }

    /**
     * 按条件查发票流水号：expenseId（报销单，可带 entityId、resource）、serialNo、invoiceCode、invoiceNo；没有任何条件时为空
     */
    public static List<String> querySerialByCondition(JSONObject condition) {
        List<String> serials = new ArrayList<>(8);
        if (condition == null) {
            return serials;
        }
        List<QFilter> filters = new ArrayList<>(4);
        String expenseId = condition.getString("expenseId");
        // expenseId counts when non-empty and is not trimmed; the bill's relation rows then limit
        // the allowed serial numbers.
        if (expenseId != null && !expenseId.isEmpty()) {
            QFilter relation = new QFilter("expense_id", "=", expenseId);
            String entityId = condition.getString("entityId");
            // The literal text "null" for entityId is treated as absent.
            if (entityId != null && !entityId.isEmpty() && !"null".equals(entityId)) {
                relation.and(new QFilter("entityid", "=", entityId));
            }
            String resource = condition.getString("resource");
            if (resource != null && !resource.isEmpty()) {
                relation.and(new QFilter("resource", "=", resource));
            }
            List<String> related = new ArrayList<>(8);
            for (DynamicObject obj : QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{relation})) {
                related.add(obj.getString("serial_no"));
            }
            // A bill with no relation rows ends the lookup empty, even when serialNo, invoiceCode
            // or invoiceNo were also given.
            if (related.isEmpty()) {
                return serials;
            }
            // The related numbers are ANDed with the equality filters added next. For example,
            // expenseId B2 with serialNo S9 returns nothing unless S9 is linked to B2.
            filters.add(new QFilter("serial_no", "in", related));
        }
        addEqualFilter(filters, "serial_no", condition.getString("serialNo"));
        addEqualFilter(filters, "invoice_code", condition.getString("invoiceCode"));
        addEqualFilter(filters, "invoice_no", condition.getString("invoiceNo"));
        // With no usable condition the method returns empty instead of reading every invoice of
        // the tenant.
        if (filters.isEmpty()) {
            return serials;
        }
        // The tenant filter applies to this main-table query only; the relation query above has
        // none.
        filters.add(new QFilter("tenant_no", "=", TenantUtils.getTenantNo()));
        for (DynamicObject obj : QueryServiceHelper.query(MAIN_ENTITY, "serial_no", filters.toArray(new QFilter[0]))) {
            serials.add(obj.getString("serial_no"));
        }
        return serials;
    }

    private static void addEqualFilter(List<QFilter> filters, String field, String value) {
        // Blank values are skipped, and the value is trimmed before comparison.
        if (value != null && !value.trim().isEmpty()) {
            filters.add(new QFilter(field, "=", value.trim()));
        }
    }

    /**
     * 按发票代码号码查流水号：键为代码与号码相连，值为流水号；查不到的不在结果中
     */
    public static Map<String, String> querySerialByCodeAndNo(JSONArray invoices) {
        Map<String, String> result = new HashMap<>(invoices == null ? 0 : invoices.size());
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String code = invoice.getString("invoiceCode");
            String no = invoice.getString("invoiceNo");
            // The invoice number is required and the code is optional, so an entry with only a
            // number matches by number alone within the tenant.
            if (no == null || no.trim().isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("invoice_no", "=", no.trim());
            if (code != null && !code.trim().isEmpty()) {
                filter.and(new QFilter("invoice_code", "=", code.trim()));
            }
            // Runs one query per invoice.
            DynamicObject obj = QueryServiceHelper.queryOne(MAIN_ENTITY, "serial_no", new QFilter[]{filter,
                    new QFilter("tenant_no", "=", TenantUtils.getTenantNo())});
            if (obj != null) {
                // The key is built from the untrimmed code and number as received, so callers must
                // build lookup keys from the same raw values.
                result.put(CommonUtils.getInvoiceCodeNoGroup(code, no), obj.getString("serial_no"));
            }
        }
        return result;
    }

    /**
     * 发票的文件记录（rim_invoice_file）；没有时为 null
     */
    public static DynamicObject queryInvoiceFile(String tenantNo, String serialNo) {
        DynamicObject[] files = loadBySerialNo("rim_invoice_file", tenantNo, new String[]{serialNo});
        // Returns the first file record, or null when there is none.
        return files.length == 0 ? null : files[0];
    }

    /**
     * Null or empty ids return an empty list without a query, and no tenant filter is applied.
     */
    public static List<String> getSerialNoListByIds(List<Long> ids) {
        List<String> serials = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null && !ids.isEmpty()) {
            for (DynamicObject obj : QueryServiceHelper.query(MAIN_ENTITY, "serial_no",
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                serials.add(obj.getString("serial_no"));
            }
        }
        return serials;
    }

    public DynamicObjectCollection findByFilter(String fields, QFilter filter) {
        return QueryServiceHelper.query(MAIN_ENTITY, fields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return QueryServiceHelper.queryOne(MAIN_ENTITY, fields, new QFilter[]{filter});
    }

    /**
     * 某类发票表中满足条件的行（serial_no）；给出流水号时只在其中查
     */
    public List<Map<String, Object>> queryChildInvoiceData(Long invoiceType, List<String> serialNos, List<QFilter> filters) {
        // The caller's filter list is copied, so adding the serial-number filter leaves it
        // unchanged.
        List<QFilter> all = new ArrayList<>(filters == null ? Collections.emptyList() : filters);
        if (serialNos != null && !serialNos.isEmpty()) {
            all.add(new QFilter("serial_no", "in", serialNos));
        }
        return DynamicObjectUtil.dynamicObjectColletction2ListMap(QueryServiceHelper.query(
                InputInvoiceTypeEnum.getEntity(invoiceType), "serial_no", all.toArray(new QFilter[0])));
    }

    /**
     * 组织范围内这些流水号的发票主表数据；没有流水号时为空
     */
    public List<Map<String, Object>> queryBySerialNos(List<Long> orgIds, String tenantNo, List<String> serialNos) {
        // Returning early matters here: with an empty list, queryBySerialNosAndFilter would drop
        // the serial filter and return every invoice in the organisations.
        if (serialNos == null || serialNos.isEmpty()) {
            return new ArrayList<>(0);
        }
        return queryBySerialNosAndFilter(orgIds, null, tenantNo, serialNos, null);
    }

    /**
     * 组织范围内某类发票的主表数据，按条件过滤；给出流水号时只在其中查
     */
    public List<Map<String, Object>> queryBySerialNosAndFilter(List<Long> orgIds, Long invoiceType, String tenantNo,
            List<String> serialNos, List<QFilter> filters) {
        // Each condition is added only when it is given. With every argument null or empty, the
        // query has no filter and reads the whole main table.
        List<QFilter> all = new ArrayList<>(filters == null ? Collections.emptyList() : filters);
        if (orgIds != null && !orgIds.isEmpty()) {
            all.add(new QFilter("org", "in", orgIds));
        }
        if (invoiceType != null) {
            all.add(new QFilter("invoice_type", "=", invoiceType));
        }
        if (tenantNo != null && !tenantNo.trim().isEmpty()) {
            all.add(new QFilter("tenant_no", "=", tenantNo));
        }
        if (serialNos != null && !serialNos.isEmpty()) {
            all.add(new QFilter("serial_no", "in", serialNos));
        }
        return DynamicObjectUtil.dynamicObjectColletction2ListMap(
                QueryServiceHelper.query(MAIN_ENTITY, MAIN_FIELDS, all.toArray(new QFilter[0])));
    }

    /**
     * 非增值税发票在其类型表中的数据；没有时为空 Map
     */
    public Map<String, Object> queryNoVatInvoiceData(Long invoiceType, String serialNo) {
        // Loads the full record from the type table with no tenant condition and converts the
        // first match to a map; no match gives an empty HashMap.
        DynamicObject[] objs = loadBySerialNo(InputInvoiceTypeEnum.getEntity(invoiceType), null, new String[]{serialNo});
        return objs.length == 0 ? new HashMap<>(0) : DynamicObjectUtil.dynamicObjectToMap(objs[0]);
    }
}
