/*
 * Saves one invoice, given as a JSON object from an import, into two records in one transaction: a
 * detail record in the entity chosen by the invoice type, and a main record in "rim_invoice"
 * linked to it by serial_no. save() finds or creates the detail record by matching stored
 * invoices, then copies JSON values onto it using the entity's field formats. It then finds or
 * creates the main record by the detail's serial_no, copies the same JSON onto it, and fills
 * deduction fields, submitter entries and a coded summary string. The invoiceType field drives the
 * entity choice and every type-dependent rule. Both records are saved, and the JSON comes back
 * with their ids and serial numbers added.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance holds invoiceType as mutable state. setInvoiceType and setMainInvoiceInfo can
 * change it, so one instance serves one type at a time.
 */
public class ExcelInvoiceSaveService {
    private static Log logger = LogFactory.getLog(ExcelInvoiceSaveService.class);
    /**
     * Id of the invoice type. InputInvoiceTypeEnum.getEntity maps it to the detail entity, and it
     * is compared against the enum codes to pick the deduction, check and lookup rules.
     */
    protected Long invoiceType;

    /**
     * JSON keys that setTableField skips when isAllowEdit finds the stored invoice already
     * expensed or checked, so those basic values cannot be overwritten.
     */
    private static final String[] invoiceFields = {"invoice_code", "invoice_no", "invoice_date", "check_code",
            "invoice_amount", "invoice_status", "total_tax_amount", "saler_name", "saler_tax_no", "buyer_name",
            "buyer_tax_no", "total_amount", "check_status"};

    /**
     * JSON keys that setTableField never copies. setDeductionFieldValue writes these separately,
     * so the generic copy cannot overwrite deduction or authentication state.
     */
    private static final String[] deductionFields = {"deduction_flag", "deduction_purpose", "authenticate_flag",
            "select_time", "authenticate_time", "tax_period", "transport_deduction", "effective_tax_amount",};

    public ExcelInvoiceSaveService(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * 返回补充了保存结果（serialNo、主键等）的 invoiceJson
     */
    public JSONObject save(JSONObject invoiceJson) {
        // Everything below runs in one required transaction. Any throwable marks it for rollback
        // and is rethrown, so a failure in either save, or in an earlier check, leaves neither
        // record changed.
        try (TXHandle h = TX.required()) {
            try {
                long start = System.currentTimeMillis();
                // The detail record must come first, because the main record is looked up by this
                // record's tenant_no and serial_no.
                DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
                // isMain FALSE makes setTableField read field formats from the type's detail
                // entity, not from "rim_invoice".
                setInvoiceExcelFieldValue(invoiceJson, invoiceObject, Boolean.FALSE);
                //单独处理抵扣信息
                setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);

                // A newly built detail record carries a fresh serial_no, so this lookup normally
                // finds nothing and a new main record is created.
                DynamicObject mainObject = getExcelMainDynamicObject(invoiceObject, invoiceJson); //查找明细对应的主表（新建主表）
                // 判断主键是否为空，为空则为新建
                Boolean newFlag = checkIdIsNull(mainObject.getPkValue());

                // newFlag is taken before this copy, so it reflects whether the main record
                // existed before this call.
                setExcelMainFieldValue(invoiceJson, mainObject);

                //黑名单筛查
                DeductionConstant.searchBlacklist(mainObject.getString("saler_tax_no"));
                //单独处理抵扣信息
                setDeductionFieldValue(invoiceType, mainObject, invoiceJson);

                // Runs twice. The first call also adds the camelCase keys to the JSON, and the
                // second recomputes deduction_flag for the main record using the main record's
                // org.
                setDeductionFlag(invoiceJson, invoiceObject); // 单独处理是否可抵扣
                setDeductionFlag(invoiceJson, mainObject);
                // 处理发票统计信息
                setMainInvoiceInfo(mainObject);

                InvoiceCheckUtils.enIDNum(invoiceObject);// 身份证加密

                // The detail record is saved before the main record. Both saves belong to the
                // transaction opened above.
                SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
                SaveServiceHelper.save(new DynamicObject[]{mainObject});

                // newFlag is true when the main record had no primary key, or a zero one, before
                // this call.
                invoiceJson.put("newFlag", newFlag);  // Excel数据统计，统计新增
                invoiceJson.put("serialNo", invoiceObject.getString("serial_no"));
                invoiceJson.put("serial_no", invoiceObject.getString("serial_no"));
                invoiceJson.put("invoiceId", invoiceObject.get("id"));
                invoiceJson.put("mainId", mainObject.get("id"));
                invoiceJson.put("tenantNo", invoiceObject.getString("tenant_no"));
                invoiceJson.put("invoice_info", mainObject.getString("invoice_info"));
                // The log line records the elapsed milliseconds since start for this file page.
                logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex")
                        + "页，InvoiceSaveService.save统计信息:" + invoiceObject.getString("serial_no") + ",耗时："
                        + (System.currentTimeMillis() - start));
                return invoiceJson;
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * checkInvoiceExist returns a "rim_invoice" row or null. When a row is found, the detail
     * entity is queried by that row's serial_no and the full record is loaded. For example, JSON
     * whose code and number match a main row with serial S loads the detail record with serial_no
     * S. The JSON "delete" value, defaulting to "1", is written even on loaded records.
     */
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        DynamicObject savedObject = checkInvoiceExist(invoiceJson);
        String tenantNo = TenantUtils.getTenantNo();
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject invoiceDynamicObject = null;
        String userDelete = invoiceJson.getString("delete");
        if (StringUtils.isEmpty(userDelete)) {
            //入库默认1
            userDelete = "1";
        }
        if (ObjectUtils.isEmpty(savedObject)) {
            invoiceDynamicObject = newDefaultDynamicObject(entityId, tenantNo, userDelete);
        } else {
            DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id",
                    new QFilter[]{new QFilter("serial_no", "=", savedObject.get("serial_no"))});
            // A main row may exist without a detail row of the same serial. A new detail record is
            // then built with its own new serial_no, and later steps link to that serial instead
            // of the matched one.
            if (idObject == null || idObject.get("id") == null) {
                invoiceDynamicObject = newDefaultDynamicObject(entityId, tenantNo, userDelete);
            } else {
                invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
                invoiceDynamicObject.set("delete", userDelete);
            }
        }
        return invoiceDynamicObject;
    }

    /**
     * Builds an unsaved detail record with tenant, a new serial from UUID.randomUUIDZero, the
     * delete flag, expense_status "1", original_state "0" and the current createtime.
     */
    private DynamicObject newDefaultDynamicObject(String entityId, String tenantNo, String userDelete) {
        DynamicObject invoiceDynamicObject;
        invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
        invoiceDynamicObject.set("tenant_no", tenantNo);
        invoiceDynamicObject.set("serial_no", UUID.randomUUIDZero());
        if (StringUtils.isEmpty(userDelete)) {
            //入库默认1
            invoiceDynamicObject.set("delete", "1");
        } else {
            invoiceDynamicObject.set("delete", userDelete);
        }
        invoiceDynamicObject.set("expense_status", "1");
        invoiceDynamicObject.set("original_state", "0");
        invoiceDynamicObject.set("createtime", new Date());
        return invoiceDynamicObject;
    }

    /**
     * Computes total_tax_amount for an air ticket through
     * DeductionUtils.airTaxAmountByInvoiceDate. It passes the invoice date, the invoice, fuel,
     * other, total and airport construction amounts, the customer name, departure and destination.
     * It writes the result into the same JSON and returns it.
     */
    public JSONObject fillDefaultInvoice(JSONObject invoice) {
        DateUtils.stringToDate("2019-03-31 23:59:59", "yyyy-MM-dd HH:mm:ss");
        Date invoiceDate = invoice.getDate("invoice_date");

        // Each missing amount is passed as zero rather than null, while invoice_date is passed as
        // read and may be null.
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoice_amount");
        if (ObjectUtils.isEmpty(invoiceAmount)) {
            invoiceAmount = BigDecimal.ZERO;
        }

        BigDecimal fuelAmount = invoice.getBigDecimal("fuel_surcharge");
        if (ObjectUtils.isEmpty(fuelAmount)) {
            fuelAmount = BigDecimal.ZERO;
        }

        BigDecimal constructionFee = invoice.getBigDecimal("airport_construction_fee");
        if (ObjectUtils.isEmpty(constructionFee)) {
            constructionFee = BigDecimal.ZERO;
        }

        BigDecimal otherFee = invoice.getBigDecimal("other_amount");
        if (ObjectUtils.isEmpty(otherFee)) {
            otherFee = BigDecimal.ZERO;
        }

        BigDecimal totalAmount = invoice.getBigDecimal("total_amount");
        if (ObjectUtils.isEmpty(totalAmount)) {
            totalAmount = BigDecimal.ZERO;
        }

        String customerName = invoice.getString("customer_name");

        BigDecimal totalTaxAmount = DeductionUtils.airTaxAmountByInvoiceDate(invoiceDate, invoiceAmount, fuelAmount,
                customerName, otherFee, totalAmount, constructionFee, invoice.getString("place_of_departure"),
                invoice.getString("destination"));

        invoice.put("total_tax_amount", totalTaxAmount);
        return invoice;
    }

    /**
     * Stops at the first hit on "rim_invoice" by tenant, type, invoice_code and invoice_no.
     * Otherwise the detail entity is searched with type-specific keys, and the main row is then
     * found by the matched serial_no. Returns null when nothing matches or when the type has no
     * key rule below.
     */
    public DynamicObject checkInvoiceExist(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();

        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceJson.getString("invoice_code"));
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoice_no"));

        DynamicObject invoiceObject = null;
        DynamicObject serialObject = QueryServiceHelper.queryOne("rim_invoice", "id, serial_no, expense_status",
                new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
        if (serialObject != null) {
            return serialObject;
        }

        // Both filters stay null for any type not handled below, so no second lookup runs and null
        // is returned.
        QFilter noFilter = null;
        QFilter codeFilter = null;

        // 航空运输 (需根据电子客票号和打印纸质发票号码进行查询)
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // For air tickets the e-ticket number and the printed number together identify the
            // invoice.
            codeFilter = new QFilter("eticket_no", "=", invoiceJson.getString("eticket_no"));
            noFilter = new QFilter("print_num", "=", invoiceJson.getString("print_num"));
        }

        // 铁路运输 (需根据 车次 和 序列号 进行查询)
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            // For train tickets the train number and the sequence number together identify the
            // invoice.
            codeFilter = new QFilter("train_num", "=", invoiceJson.getString("train_num"));
            noFilter = new QFilter("sequence_no", "=", invoiceJson.getString("sequence_no"));
        }

        // 完税证明
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            noFilter = new QFilter("tax_paid_proof_no", "=", invoiceJson.getString("tax_paid_proof_no"));
        }

        // 火车票退票单
        if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            noFilter = new QFilter("number", "=", invoiceJson.getString("number"));
        }

        // 海关缴款书
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            noFilter = new QFilter("custom_declaration_no", "=", invoiceJson.getString("custom_declaration_no"));
        }

        // 数电票普通 和 数电专票
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            noFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoice_no"));
        }

        // Both branches keep the tenant filter but drop the type filter, because the query already
        // targets the type's own detail entity.
        if (codeFilter != null && noFilter != null) {
            // 现在只有航空 和 铁路运输 用 codeFilter
            serialObject = QueryServiceHelper.queryOne(entityId, "serial_no", new QFilter[]{tenantFilter, codeFilter, noFilter});
        } else if (noFilter != null) {
            // 其余类型仅按号码查询
            serialObject = QueryServiceHelper.queryOne(entityId, "serial_no", new QFilter[]{tenantFilter, noFilter});
        }

        DynamicObject mainObject = null;
        // A detail row with a blank serial_no counts as no match, so null is returned.
        if (serialObject != null && StringUtils.isNotBlank(serialObject.getString("serial_no"))) {
            mainObject = QueryServiceHelper.queryOne("rim_invoice", "id, expense_status, serial_no",
                    new QFilter[]{new QFilter("serial_no", "=", serialObject.getString("serial_no"))});
        }

        return mainObject;
    }

    /**
     * Sets the common header fields, then copies JSON values through setTableField. When
     * resoureseAPI is "1", each element of items is also copied, and the first element carries
     * needClear true so existing lines are cleared once.
     */
    public void setInvoiceExcelFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject, Boolean isMain) {
        Set<String> jsonKeys = invoiceJson.keySet();
        // An empty JSON leaves the record untouched, including invoice_type.
        if (CollectionUtils.isEmpty(jsonKeys)) {
            return;
        }
        dynamicObject.set("invoice_type", invoiceType);
        // The creator is set only when empty, so a reloaded record keeps its original creator.
        if (ObjectUtils.isEmpty(dynamicObject.get("creator"))) {
            // 录入新发票
            dynamicObject.set("creator", RequestContext.get().getUserId());
        }
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("modifytime", new Date());
        // billno is invoice_code and invoice_no joined by a hyphen.
        dynamicObject.set("billno", invoiceJson.getString("invoice_code") + "-" + invoiceJson.getString("invoice_no"));
        // aws_serial_no takes the serial_no sent in the JSON. The record's own serial_no, which
        // links detail and main, is not changed here.
        dynamicObject.set("aws_serial_no", invoiceJson.getString("serial_no"));
        if (dynamicObject.get("createtime") == null) {
            dynamicObject.set("createtime", new Date());
        }
        // 处理基础单据字段
        setTableField(invoiceJson, dynamicObject, isMain);

        // 按明细逐行写入，首行写入前清空原有明细
        if (StringUtils.equals("1", invoiceJson.getString("resoureseAPI"))) {
            JSONArray items = invoiceJson.getJSONArray("items");
            if (items != null && !items.isEmpty()) {
                boolean needClear = true;
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    item.put("needClear", needClear);
                    setTableField(item, dynamicObject, isMain);
                    needClear = false;
                }
            }
        }
        // getOrgId reads the JSON "org" key, falling back to the request's org.
        Long orgId = getOrgId(invoiceJson);
        Object taxOrg = invoiceJson.get("tax_org");
        // org is replaced only when overrideOrg allows it. A record that already has a positive
        // org and a used expense status keeps its org.
        if (overrideOrg(dynamicObject)) {
            dynamicObject.set("org", orgId);
        }
        // A JSON tax_org wins. Otherwise types that need checking derive it from the buyer tax
        // number, and all other types derive it from orgId.
        if (taxOrg != null) {
            dynamicObject.set("tax_org", taxOrg);
        } else {
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(null, invoiceJson.getString("buyer_tax_no")));
            } else {
                dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(orgId));
            }
        }
    }

    /**
     * Reads the stored "rim_invoice" row with the same serial and tenant, not the in-memory
     * values. It returns false when expense_status is non-empty and not "1", for example "65". It
     * also returns false when the type needs checking and check_status is "1". With no stored row,
     * as for a new invoice, it returns true.
     */
    private Boolean isAllowEdit(DynamicObject dynamicObject) {
        String tenantNo = TenantUtils.getTenantNo();
        String serialNo = dynamicObject.getString("serial_no");
        QFilter invoiceFilter = new QFilter("serial_no", "=", serialNo).and("tenant_no", "=", tenantNo);
        DynamicObject checkObj = QueryServiceHelper.queryOne("rim_invoice", "invoice_type, check_status, expense_status", invoiceFilter.toArray());
        if (checkObj != null) {
            Long type = checkObj.getLong("invoice_type");
            String expenseStatus = checkObj.getString("expense_status");
            // 已报销的信息不可以覆盖
            if (StringUtils.isNotEmpty(expenseStatus)) {
                if (!"1".equals(expenseStatus)) {
                    return Boolean.FALSE;
                }
            }
            // 已查验的不可以覆盖
            String checkStatus = checkObj.getString("check_status");
            if (InputInvoiceTypeEnum.needCheck(type)) {
                if ("1".equals(checkStatus)) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Copies JSON keys onto the record by the format map of the main entity or the type's detail
     * entity. string and combo values are written only when not blank, so blanks never erase data.
     * decimal values are always written, so a missing value becomes null. date values are parsed
     * from year-month strings for account_date and tax_period and from year-month-day strings for
     * all other keys.
     */
    private void setTableField(JSONObject invoiceJson, DynamicObject dynamicObject, Boolean isMain) {
        Set<String> jsonKeys = invoiceJson.keySet();
        if (CollectionUtils.isEmpty(jsonKeys)) {
            return;
        }
        // 判断是否允许覆盖发票基本信息
        Boolean allowEdit = isAllowEdit(dynamicObject);

        String entityid = null;
        if (isMain) {
            entityid = "rim_invoice";
        } else {
            entityid = InputInvoiceTypeEnum.getEntity(invoiceType);
        }
        JSONObject fieldFormatMap = MetadataUtil.getFeildFormatMap(entityid);

        DynamicObject dynamicItem = null;
        JSONObject itemsFormatObject = null;
        // An items row is added only when the entity has an items format and editing is allowed,
        // so stored lines of an expensed or checked invoice are left alone.
        if (fieldFormatMap.containsKey("items") && fieldFormatMap.getJSONObject("items") != null && allowEdit) {
            itemsFormatObject = fieldFormatMap.getJSONObject("items");
            DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
            // needClear is true only on the first item of an items array, so stored lines are
            // dropped once before the new lines are added.
            if(invoiceJson.getBoolean("needClear") != null && invoiceJson.getBoolean("needClear")) {
                items.clear();
            }
            // A new line is appended on every call, even when no JSON key matches an item field,
            // in which case the line stays empty.
            dynamicItem = items.addNew();
        }

        Iterator<String> jsonKeyIterator = jsonKeys.iterator();
        if (ObjectUtils.isEmpty(jsonKeyIterator)) {
            return;
        }
        while (jsonKeyIterator.hasNext()) {
            String jsonKey = jsonKeyIterator.next();
            if (StringUtils.isEmpty(jsonKey)) {
                continue;
            }
            // 不覆盖 抵扣信息 包括 抵扣标识，勾选认证信息，所属期，道路证明，已抵扣金额
            List<String> deductionFieldList = Arrays.asList(deductionFields);
            if (deductionFieldList.contains(jsonKey)) {
                continue;
            }
            // 不允许覆盖时跳过发票基本信息字段
            List<String> invoiceFieldList = Arrays.asList(invoiceFields);
            if (!allowEdit && invoiceFieldList.contains(jsonKey)) {
                continue;
            }
            try {
                // 主表发票的子表
                if (allowEdit && itemsFormatObject != null && fieldFormatMap.containsKey("items")) {
                    String format = itemsFormatObject.getString(jsonKey);
                    if (StringUtils.isNotEmpty(format)) {
                        switch (format) {
                            case "string":
                            case "combo":
                                if (dynamicItem != null) {
                                    dynamicItem.set(jsonKey, invoiceJson.getString(jsonKey));
                                }
                                break;
                            case "decimal":
                                if (dynamicItem != null) {
                                    dynamicItem.set(jsonKey, invoiceJson.getBigDecimal(jsonKey));
                                }
                                break;
                            case "date":
                                if (dynamicItem != null) {
                                    // Item dates use the JSON's own date conversion, while header
                                    // dates below are parsed from strings with fixed patterns.
                                    if (!ObjectUtils.isEmpty(invoiceJson.getDate(jsonKey))) {
                                        dynamicItem.set(jsonKey, invoiceJson.getDate(jsonKey));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // 主实体的字段
                if (fieldFormatMap.containsKey(jsonKey)) {
                    switch (fieldFormatMap.getString(jsonKey)) {
                        case "string":
                        case "combo":
                            // Blank strings are skipped, so an empty cell in the import cannot
                            // clear a stored value.
                            if (StringUtils.isNotBlank(invoiceJson.getString(jsonKey))) {
                                dynamicObject.set(jsonKey, invoiceJson.getString(jsonKey));
                            }
                            break;
                        case "decimal":
                            // Unlike strings, decimals are set even when null, so a missing amount
                            // clears the stored one.
                            dynamicObject.set(jsonKey, invoiceJson.getBigDecimal(jsonKey));
                            break;
                        case "date":
                            if (!ObjectUtils.isEmpty(invoiceJson.getString(jsonKey))) {
                                Date date;
                                if ("account_date".equals(jsonKey) || "tax_period".equals(jsonKey)) {
                                    date = DateUtils.stringToDate(invoiceJson.getString(jsonKey), "yyyyMM");
                                } else {
                                    date = DateUtils.stringToDate(invoiceJson.getString(jsonKey), "yyyyMMdd");
                                }
                                dynamicObject.set(jsonKey, date);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable e) {
                // Any conversion failure aborts the whole copy with a MsgException naming the key.
                // In save this rolls back the transaction.
                logger.error("数据格式转化失败", e);
                throw new MsgException(e, jsonKey + "格式转化出错");
            }
        }
    }

    /**
     * An empty "org" falls back to the request's org, and a digits-only value is parsed, for
     * example "123" gives 123. Anything else, such as "abc" or "-5", gives 0, because isNumeric
     * accepts digits only. A digit string too long for a long makes parseLong throw.
     */
    public Long getOrgId(JSONObject invoiceJson) {
        String orgId = invoiceJson.getString("org");
        if (StringUtils.isEmpty(orgId)) {
            return RequestContext.get().getOrgId();
        } else {
            if (StringUtils.isNumeric(orgId)) {
                return Long.parseLong(orgId);
            }
        }
        return 0L;
    }

    // 根据 invoice 对象 获取对象的 主表 对象，新建或者加载已经存在的；  返回的对象需要保存
    public DynamicObject getExcelMainDynamicObject(DynamicObject invoiceObject, JSONObject invoiceJson) {
        // Looks up the main record by tenant and serial_no and loads the first primary key found,
        // or builds a new one with default statuses. Either way it rewrites the delete flag,
        // resets is_revise, applies transport deduction rules and records the current user and org
        // as submitters.
        String userId = RequestContext.get().getUserId();
        // This reads "org_id", not the "org" key used by getOrgId, and falls back to the request's
        // org as a string.
        String orgId = invoiceJson.getString("org_id");
        if (orgId == null)
            orgId = RequestContext.get().getOrgId() + "";

        String tenantNo = invoiceObject.getString("tenant_no");
        String serialNo = invoiceObject.getString("serial_no");

        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        // Up to 100 keys are fetched, but only the first one is used.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialFilter},
                null, 100);
        DynamicObject mainDynamicObject = null;
        String userDelete = invoiceJson.getString("delete");
        if (StringUtils.isEmpty(userDelete)) {
            //入库默认1
            userDelete = "1";
        }
        // New main records start with check_status "4", audit_result "0", expense_status "1" and
        // original_state "0". isNewInvoice tells later code in the JSON that the record was
        // created here.
        if (CollectionUtils.isEmpty(idList)) {
            mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
            mainDynamicObject.set("tenant_no", tenantNo);
            mainDynamicObject.set("org", orgId);
            mainDynamicObject.set("serial_no", serialNo);
            mainDynamicObject.set("billstatus", "C");
            mainDynamicObject.set("invoice_type", invoiceType);
            mainDynamicObject.set("expense_status", "1");
            mainDynamicObject.set("check_status", "4");
            if (StringUtils.isNotEmpty(invoiceJson.getString("resource"))) {
                mainDynamicObject.set("resource", invoiceJson.get("resource"));
            }
            mainDynamicObject.set("audit_result", "0");
            mainDynamicObject.set("original_state", "0");
            mainDynamicObject.set("createtime", new Date());
            mainDynamicObject.set("delete", userDelete);
            invoiceJson.put("isNewInvoice", Boolean.TRUE);
        } else {
            DynamicObject mainDynamicObjectList = BusinessDataServiceHelper.loadSingle(idList.get(0),
                    "rim_invoice");
            mainDynamicObject = mainDynamicObjectList;
            invoiceJson.put("isNewInvoice", Boolean.FALSE);
            mainDynamicObject.set("delete", userDelete);
        }
        // is_revise is reset on every save. A JSON is_revise copied later by
        // setExcelMainFieldValue can still set it, if the main format map lists that key.
        mainDynamicObject.set("is_revise", "0");
        //判断是否可以抵扣 （运输票）
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            // org_id must be numeric here, or Long.valueOf throws and save rolls back.
            String deduction_flag = DeductionConstant.canBeDeductionForTransport(invoiceJson, Long.valueOf(orgId));
            mainDynamicObject.set("deduction_flag", deduction_flag);
            // Any stored transport_deduction other than "1" is forced to "0" for these transport
            // types.
            if (!"1".equals(mainDynamicObject.getString("transport_deduction"))) {
                //未勾选运输抵扣时置为0
                mainDynamicObject.set("transport_deduction", "0");
            }
        }
        // 设置发票提交人、提交组织
        setUserAndOrg(userId, orgId, mainDynamicObject);
        mainDynamicObject.set("modifytime", new Date());

        return mainDynamicObject;
    }

    // 查询并设置 主表 的 发票基本信息
    public void setMainInvoiceInfo(DynamicObject invoiceObject) {
        // Builds invoice_info as comma-terminated prefixed codes in a fixed order. For a checked
        // type with status "0", expense "1", check "1", original "0" and authenticate "0", it
        // yields the ty_ part followed by "st_0,ex_1,ch_1,or_0,au_0,".
        String deductionFlag = invoiceObject.getString("deduction_flag");
        System.out.println(deductionFlag);
        String invoiceStatus = invoiceObject.getString("invoice_status");
        String expenseStatus = invoiceObject.getString("expense_status");
        String checkStatus = invoiceObject.getString("check_status");
        String originalState = invoiceObject.getString("original_state");
        // original_state is normalized: anything but "1" is stored and reported as "0".
        if(!"1".equals(originalState)){
            originalState = "0";
            invoiceObject.set("original_state", "0");
        }
        String authenticateFlag = invoiceObject.getString("authenticate_flag");

        StringBuilder infoString = new StringBuilder();
        if (invoiceType == null){
            // When invoiceType is null, it is filled from the record's invoice_type reference,
            // which also changes this instance's state for later calls.
            invoiceType = invoiceObject.getDynamicObject("invoice_type").getLong("id");
        }
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        if (StringUtils.isNotEmpty(awsType))
            infoString.append("ty_").append(awsType).append(',');
        if (StringUtils.isNotEmpty(invoiceStatus))
            infoString.append("st_").append(invoiceStatus).append(',');
        // A missing expense status is still reported as ex_1.
        if (StringUtils.isNotEmpty(expenseStatus))
            infoString.append("ex_").append(expenseStatus).append(',');
        else
            infoString.append("ex_").append('1').append(',');

        // Types that need no checking get check_status "1" stored and no ch_ part in the summary.
        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            if (StringUtils.isNotEmpty(checkStatus))
                infoString.append("ch_").append(checkStatus).append(',');
        } else {
            invoiceObject.set("check_status", "1");
        }
        if(StringUtils.isNotEmpty(originalState)){
            infoString.append("or_").append(originalState).append(',');
        }
        if (StringUtils.isNotEmpty(authenticateFlag))
            infoString.append("au_").append(authenticateFlag).append(',');

        // 如果是修改
        String is_revise = invoiceObject.getString("is_revise");
        // mo_1 appears only when is_revise is "1". Any other value is normalized to "0".
        if ("1".equals(is_revise))
            infoString.append("mo_1").append(',');
        else
            invoiceObject.set("is_revise", "0");
        invoiceObject.set("invoice_info", infoString.toString());
        String deductionFlag2 = invoiceObject.getString("deduction_flag");
        System.out.println(deductionFlag2);
    }

    /**
     * Copies snake_case JSON values into camelCase keys and formats invoiceDate as yyyy-MM-dd
     * before passing this JSON to the DeductionConstant methods. Ordinary electronic invoices use
     * the ordinary rule and transport types use the transport rule. For deductible types, a
     * non-empty tax-invoice result overrides the flag and authenticate_flag defaults to "0".
     */
    private void setDeductionFlag(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        invoiceJson.put("allowDeduction", invoiceJson.get("allow_deduction"));
        invoiceJson.put("deductionFlag", invoiceJson.get("deduction_flag"));
        invoiceJson.put("invoiceStatus", invoiceJson.get("invoice_status"));
        invoiceJson.put("totalTaxAmount", invoiceJson.get("total_tax_amount"));
        invoiceJson.put("taxAmount", invoiceJson.get("tax_amount"));
        if (!ObjectUtils.isEmpty(invoiceJson.getDate("invoice_date"))) {
            invoiceJson.put("invoiceDate", DateUtils.format(invoiceJson.getDate("invoice_date"), "yyyy-MM-dd"));
        }
        // The org comes from the record, so the detail and main calls in save can evaluate
        // deduction against different orgs.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
        //如果是普通电子发票
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
            //判断是否可以抵扣
            String deduction_flag = DeductionConstant.canBeDeductionForOrdinary(invoiceJson, orgId);
            mainDynamicObject.set("deduction_flag", deduction_flag);
            // Unlike getExcelMainDynamicObject, transport_deduction here is defaulted to "0" only
            // when empty, never overwritten.
            if (StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                //未设置时默认为0
                mainDynamicObject.set("transport_deduction", "0");
            }
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            //判断是否可以抵扣 （运输票）
            String deduction_flag = DeductionConstant.canBeDeductionForTransport(invoiceJson, orgId);
            mainDynamicObject.set("deduction_flag", deduction_flag);
            if (StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                //未设置时默认为0
                mainDynamicObject.set("transport_deduction", "0");
            }
        }
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            String deduction_flag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceJson);
            mainDynamicObject.getString("deduction_flag");
            if (!StringUtils.isEmpty(deduction_flag)) {
                mainDynamicObject.set("deduction_flag", deduction_flag);
            }
            String authenticateFlag = mainDynamicObject.getString("authenticate_flag");
            if(StringUtils.isEmpty(authenticateFlag)){
                //未设置时默认未认证
                mainDynamicObject.set("authenticate_flag", "0");
            }
        }
    }

    /**
     * For deductible types, an authenticate_flag in the JSON is applied. Flag "0" clears the
     * related times, tax period, purpose and effective amount. Any other flag writes them from the
     * JSON. A missing authenticate_time falls back to select_authenticate_time for flag "2" and to
     * scan_authenticate_time for flag "3".
     */
    public void setDeductionFieldValue(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {
        //可抵扣的票种才处理 抵扣信息
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            String authenticateFlag = invoiceJson.getString("authenticate_flag");
            if (StringUtils.isEmpty(authenticateFlag)) {
                // With no flag in the JSON and one already stored, the method returns at once,
                // which also skips the transport block below.
                if (StringUtils.isNotEmpty(dynamicObject.getString("authenticate_flag"))) {
                    //已存在不覆盖
                    return;
                } else {
                    authenticateFlag = "0";
                }
            }
            Date authenticateTime = invoiceJson.getDate("authenticate_time");
            if (authenticateTime == null) {
                if ("2".equals(authenticateFlag)) {
                    authenticateTime = invoiceJson.getDate("select_authenticate_time");
                } else if ("3".equals(authenticateFlag)) {
                    authenticateTime = invoiceJson.getDate("scan_authenticate_time");
                }
            }
            dynamicObject.set("authenticate_flag", authenticateFlag);
            if (!"0".equals(authenticateFlag)) {
                dynamicObject.set("authenticate_time", authenticateTime);
                dynamicObject.set("select_time", invoiceJson.getDate("select_time"));
                if (!StringUtils.isEmpty(invoiceJson.getString("tax_period"))) {
                    // The tax period is a year-month string, and it is written only when present,
                    // so an existing period is kept otherwise.
                    dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
                }
                dynamicObject.set("deduction_purpose", invoiceJson.getString("deduction_purpose"));

                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effective_tax_amount"));
            } else if ("0".equals(authenticateFlag)) {
                dynamicObject.set("authenticate_time", null);
                dynamicObject.set("select_time", null);
                dynamicObject.set("tax_period", null);
                dynamicObject.set("deduction_purpose", "");
                dynamicObject.set("effective_tax_amount", null);
            }
        }
        // The same pattern applies to transport deduction: no JSON value and a stored value means
        // nothing changes. "0" clears the time, period and amount, and any other value writes them
        // from the JSON.
        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            String transportDeduction = invoiceJson.getString("transport_deduction");
            if (StringUtils.isEmpty(transportDeduction)) {
                if (StringUtils.isNotEmpty(dynamicObject.getString("transport_deduction"))) {
                    return;
                } else {
                    transportDeduction = "0";
                }
            }
            dynamicObject.set("transport_deduction", transportDeduction);
            if (!"0".equals(transportDeduction)) {
                dynamicObject.set("authenticate_time", invoiceJson.getDate("authenticate_time"));
                if (!StringUtils.isEmpty(invoiceJson.getString("tax_period"))) {
                    dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
                }
                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effective_tax_amount"));
            } else {
                dynamicObject.set("authenticate_time", null);
                dynamicObject.set("tax_period", null);
                dynamicObject.set("effective_tax_amount", null);
            }
        }
    }

    // 设置 Excel 类发票的 主表基本字段
    public void setExcelMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Copies header fields with the main entity's formats, then turns the receiver name into a
        // user id. The remaining overrides apply only when isAllowEdit permits. eticket_no,
        // tax_paid_proof_no, sequence_no, number and custom_declaration_no each overwrite
        // invoice_no in that order, so the last non-blank one wins; for example, number beats
        // sequence_no.
        setInvoiceExcelFieldValue(invoiceJson, dynamicObject, Boolean.TRUE);
        //处理接收人，接收人按照名字保存，转换成id
        String receiver = invoiceJson.getString("receiver");
        if (StringUtils.isNotEmpty(receiver)) {
            QFilter nameFilter = new QFilter("name", "=", receiver);
            // The first user found with that name is used. With no match, receiver keeps its
            // current value.
            DynamicObject receiverObj = QueryServiceHelper.queryOne("bos_user", "id", nameFilter.toArray());
            if (receiverObj != null) {
                Long userId = receiverObj.getLong("id");
                if (!ObjectUtils.isEmpty(userId)) {
                    dynamicObject.set("receiver", userId);
                }
            }
        }

        // 判断是否允许覆盖主表数据
        if (isAllowEdit(dynamicObject)) {
            //航空运输电子客票行程单
            if (!StringUtils.isEmpty(invoiceJson.getString("eticket_no"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("eticket_no"));
            }
            JSONArray items = invoiceJson.getJSONArray("items");
            if (!CollectionUtils.isEmpty(items)) {
                // The first item's goods_name becomes main_goods_name.
                JSONObject itemJson = items.getJSONObject(0);
                //第一个明细默认为主要商品名称
                dynamicObject.set("main_goods_name", itemJson.getString("goods_name"));
            }
            //完税证明
            if (StringUtils.isNotBlank(invoiceJson.getString("tax_paid_proof_no"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("tax_paid_proof_no"));
            }
            //火车发票
            if (StringUtils.isNotBlank(invoiceJson.getString("train_num"))) {
                dynamicObject.set("invoice_code", invoiceJson.getString("train_num"));
            }
            if (StringUtils.isNotBlank(invoiceJson.getString("sequence_no"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("sequence_no"));
            }
            if (StringUtils.isNotBlank(invoiceJson.getString("number"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("number"));
            }
            if (StringUtils.isNotEmpty(invoiceJson.getString("custom_declaration_no"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("custom_declaration_no"));
            }
            // invoice_amount falls back to the JSON "amount" value. When both are missing, it is
            // set to null.
            if (StringUtils.isNotEmpty(invoiceJson.getString("invoice_amount"))) {
                dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("invoice_amount"));
            } else {
                dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("amount"));
            }


            if (StringUtils.isNotEmpty(invoiceJson.getString("total_tax_amount"))) {
                dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("total_tax_amount"));
            }
            if (StringUtils.isEmpty(dynamicObject.getString("is_revise"))) {
                dynamicObject.set("is_revise", "0");
            }
            //如果发票状态为已报销，记账时间为 null，则赋值当前时间
            if ("65".equals(invoiceJson.get("expense_status")) && ObjectUtils.isEmpty(invoiceJson.get("account_time"))) {
                // This matches only when the JSON holds the string "65", and stamps account_time
                // with the current time.
                dynamicObject.set("account_time", new Date());
            }

            // Only "0" stores company_seal as "0", and anything else, including a missing value,
            // stores "1". continuous_no below works the other way: only "1" stores "1".
            if("0".equals(invoiceJson.getString("company_seal"))){
                dynamicObject.set("company_seal", "0");
            } else {
                dynamicObject.set("company_seal", "1");
            }

            if("1".equals(invoiceJson.getString("continuous_no"))){
                dynamicObject.set("continuous_no", "1");
            } else {
                dynamicObject.set("continuous_no", "0");
            }

            //原始单据
            String originalState = dynamicObject.getString("original_state");
            // original_time is stamped once, the first time original_state is "1".
            if ("1".equals(originalState) && dynamicObject.get("original_time") == null) {
                dynamicObject.set("original_time", new Date());
            }
        }
    }

    // 设置发票提交人、提交组
    private void setUserAndOrg(String userId, String orgId, DynamicObject mainDynamicObject) {
        // 设置 发票提交人entry
        DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
        // Looks for a submitter row whose user primary key, compared as a string, equals userId,
        // and updates that row's org. Otherwise a new row is added, so repeated imports by one
        // user do not duplicate rows. The org entry below follows the same rule keyed by orgId.
        Boolean curUserFlag = Boolean.FALSE;
        if (!CollectionUtils.isEmpty(userEntry)) {
            for (DynamicObject userObj : userEntry) {
                DynamicObject user = userObj.getDynamicObject("collect_user");
                if (null != user) {
                    String pk = user.getPkValue() + "";
                    if (pk.equals(userId)) {
                        userObj.set("collect_user_org", orgId);
                        curUserFlag = Boolean.TRUE;
                        break;
                    }
                }
            }
        }
        if (!curUserFlag) {
            DynamicObject item = userEntry.addNew();
            item.set("collect_user", userId);
            item.set("collect_user_org", orgId);
        }

        // 设置 发票提交组织entry
        DynamicObjectCollection orgEntry = mainDynamicObject.getDynamicObjectCollection("collect_org_entry");
        Boolean curOrgFlag = Boolean.FALSE;
        if (!CollectionUtils.isEmpty(orgEntry)) {
            for (DynamicObject orgObj : orgEntry) {
                DynamicObject org = orgObj.getDynamicObject("collect_org");
                if (org != null) {
                    String pk = org.getPkValue() + "";
                    if (pk.equals(orgId)) {
                        orgObj.set("collect_org_user", userId);
                        curOrgFlag = Boolean.TRUE;
                        break;
                    }
                }
            }
        }
        if (!curOrgFlag) {
            DynamicObject item = orgEntry.addNew();
            item.set("collect_org_user", userId);
            item.set("collect_org", orgId);
        }
    }

    /**
     * A null id, or one whose string parses as int 0, means the record is new. Any value that
     * fails to parse as an int, for example a key larger than the int range, is treated as
     * existing.
     */
    private Boolean checkIdIsNull(Object id) {
        if (id == null) {
            return Boolean.TRUE;
        }
        try {
            return Integer.parseInt(id.toString()) == 0;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Returns false only when the record already has a positive org and ExpenseConstant.isUsed
     * reports its expense status as used. A null record, no org, or an unused status allows the
     * org to be replaced.
     */
    private Boolean overrideOrg(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return Boolean.TRUE;
        }
        Object expense_status = DynamicObjectUtil.getValue(dynamicObject, "expense_status");
        Boolean isUsed = ExpenseConstant.isUsed(expense_status);
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        logger.info("orgId:{},isUsed:{}", orgId, isUsed);
        if (orgId > 0L && isUsed) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * Changing the type between calls changes the detail entity and every type rule used by later
     * saves on this instance.
     */
    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

}
