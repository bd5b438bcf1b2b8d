/*
 * Keeps reimbursement bills and the invoices they claim in step: saving or deleting a bill
 * rewrites its rim_expense header, its per-invoice rim_expense_relation rows and its cover and
 * attachment relations, then recomputes the expense, voucher and deduction fields of every touched
 * invoice. save and delete change the relation rows first and call updateInvoiceMain last, so
 * invoice fields are rebuilt only from the relation and voucher rows that remain.
 * updateInvoiceMain folds those rows into one map per serial number, which updateMainExpense
 * writes to rim_invoice and its type-specific entity, and updateUncheckExpense writes to
 * rim_invoice_uncheck. When the rim_relation/vouch_reim_invoice config is "1", a reimvouchrelation
 * entry on each rim_invoice is kept in line with the relation rows. The save methods run their
 * writes in a new transaction that is marked for rollback on any Throwable, and save and delete
 * end by notifying an extension service.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 报销信息sevice
 * 
 */
public class ExpenseService {
    /**
     * Receives progress and failure messages for attachment relations, covers and PDF snapshots.
     */
    private static Log LOGGER = LogFactory.getLog(ExpenseService.class);
    /**
     * Appears only as a prefix in the log line written after attachment relations are saved; the
     * cache itself is cleared through AttachQueryService.cacheFpzsAttach.
     */
    private static final String CACHE_INVOICE_ATTACH = "CACHE_INVOICE_ATTACH";

    /**
     * 保存报销单与发票的关联关系
     * 
     * @param param
     */
    public void save(ExpenseDTO param) {
        if (param.getResource() == null) {
            param.setResource(" ");
        }

        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        // An empty invoice list means the bill no longer claims any invoice: in its own
        // transaction, every relation row it owns is removed and the invoices it used to claim are
        // recomputed, so their status falls back to whatever other bills and vouchers still give
        // them.
        if (CollectionUtils.isEmpty(invoiceList)) {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    saveAttachmentRelation(param);
                    saveCoverRelation(param);
                    // deleteAll=false keeps the rim_expense header and the attachment cache and
                    // removes only relation rows and reim entries; the result is null when the
                    // bill had no relation rows.
                    List<String> delteSerialList = deleteExpense(param, false);
                    if (!CollectionUtils.isEmpty(delteSerialList)) {
                        // Passing a null DTO map recomputes status, bill numbers and deduction
                        // fields but leaves org, original state and ext info on those invoices
                        // untouched.
                        updateInvoiceMain(delteSerialList, null);
                    }
                    // Nothing was added, so the added list is null; the deleted list can also be
                    // null here.
                    saveCallBack("save", param, null, delteSerialList);
                } catch (Throwable e) {
                    // Marking the handle before rethrowing rolls back every write made in this
                    // transaction, including relation deletes that already ran.
                    h.markRollback();
                    throw e;
                }
            }
            return;
        }
        // A serial sent twice stays twice in serialList, while the map keeps only the last DTO
        // given for it.
        List<String> serialList = new ArrayList<>(invoiceList.size());
        Map<String, ExpenseInvoiceDTO> invoiceDtoMap = new HashMap<>(invoiceList.size());
        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
            serialList.add(invoiceDto.getSerialNo());
            invoiceDtoMap.put(invoiceDto.getSerialNo(), invoiceDto);
        }
        // Loads every relation row, from any bill, that already claims one of the requested
        // invoices; it feeds only the repeat check and the "aws" cleanup below.
        QFilter filter = new QFilter("serial_no", "in", serialList);
        DynamicObjectCollection collection =
            QueryServiceHelper.query("rim_expense_relation", "id,expense_num,expense_id,status,resource,serial_no", new QFilter[] {filter});
        // Only orgId and billType are passed to the verify config lookup.
        Map<String, Object> verifyParam = new HashMap<>(4);
        verifyParam.put("orgId", param.getOrgId());
        verifyParam.put("billType", param.getExpenseType());
        // 默认拒绝
        Boolean allowRepeat = Boolean.FALSE;
        // An explicit allowRepeat flag on the request wins; otherwise repeats are refused only
        // when the config value is exactly "0", so a missing repeat_expense value allows them.
        if (param.isAllowRepeat()) {
            allowRepeat = Boolean.TRUE;
        } else {
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(verifyParam);
            allowRepeat = !"0".equals(verifyConfig.getString("repeat_expense"));
        }
        // Stays null when the bill had no relation rows, which is why the union and attachment
        // steps below check it first.
        List<String> deleteSerialList = null;
        // Gathers expense_id values of rows stored with resource "aws" under the composite key
        // entityId_expenseId, so those rows can be deleted as copies of this same bill.
        List<String> deleteExpenseId = new ArrayList<>(8);
        try (TXHandle h = TX.requiresNew()) {
            try {
                // With no existing claims, or when this bill is saved at status "1", the repeat
                // check is skipped: the bill's old relations are dropped and new ones written.
                if (CollectionUtils.isEmpty(collection)) {
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList);
                } else {
                    if ("1".equals(param.getStatus())) {
                        deleteSerialList = deleteExpense(param, false);
                        newExpense(param, serialList);
                    } else {
                        Set<String> doubleSet = new HashSet<>();
                        // A stored row is treated as this bill in one of two ways: expense_id
                        // followed by resource matches expenseId followed by the trimmed resource
                        // (after trimming both), or expense_id equals entityId_expenseId.
                        String addid1 = param.getExpenseId() + param.getResource().trim();
                        String addid2 = param.getEntityId()+"_"+param.getExpenseId();
                        for (DynamicObject obj : collection) {
                            String status = obj.getString("status");
                            String id2 = obj.getString("expense_id") + obj.getString("resource");
                            if ("aws".equals(obj.getString("resource")) && addid2.equals(obj.getString("expense_id"))) {
                                deleteExpenseId.add(obj.getString("expense_id"));
                            }
                            boolean idEqual = addid1.equals(id2.trim()) || addid2.equals(obj.getString("expense_id"));
                            // A row is a conflicting claim when it has a status, that status is
                            // not "1", and it is not this bill. Example: invoices A and B; A is
                            // held by another bill at status "2" and B by another bill at "1", so
                            // doubleSet is {A} and, with repeats refused, PART_REPEAT is thrown;
                            // with both at "2", ALL_REPEAT is thrown.
                            if (StringUtils.isNotEmpty(status) && !"1".equals(obj.getString("status")) && !idEqual) {
                                // 发票已被其他已报销的报销单报销
                                doubleSet.add(obj.getString("serial_no"));
                            }
                        }
                        if (!allowRepeat) {
                            if (invoiceList.size() == doubleSet.size()) {
                                throw new MsgException(ErrorType.ALL_REPEAT.getCode(), ErrorType.ALL_REPEAT.getName());
                            } else if (doubleSet.size() > 0) {
                                throw new MsgException(ErrorType.PART_REPEAT.getCode(), ErrorType.PART_REPEAT.getName());
                            }
                        }
                        // The delete runs only after the check passes, so a refused save throws
                        // before this bill's relations are touched.
                        deleteSerialList = deleteExpense(param, false);
                        newExpense(param, serialList);
                    }
                }
                // Filled only in the repeat-check branch; the delete matches on expense_id
                // together with resource "aws", so rows of other resources with the same key
                // remain.
                if (deleteExpenseId != null && !deleteExpenseId.isEmpty()) {
                    QFilter expenseIdfilter = new QFilter("expense_id", "in", deleteExpenseId);
                    QFilter resourcefilter = new QFilter("resource", "=", "aws");
                    DeleteServiceHelper.delete("rim_expense_relation", new QFilter[] {expenseIdfilter, resourcefilter});
                }
                // Cover and attachment relations are rewritten on every save that reaches this
                // point, whether or not the invoice list changed.
                saveCoverRelation(param);
                saveAttachmentRelation(param);
                // Copy of the requested serials taken before serialList is widened with the
                // deleted ones below.
                List<String> addSerialList = new ArrayList<>(serialList);
                List<String> delSerialList = null;
                // Example: the bill held A and B and now sends B and C; deleteSerialList is [A,B],
                // delSerialList becomes [A], and serialList becomes [B,C,A,B].
                if (!CollectionUtils.isEmpty(deleteSerialList)) {
                    delSerialList = new ArrayList<>(deleteSerialList);
                    // 此处剔除相同的发票流水
                    delSerialList.removeAll(serialList);
                    // 求并集
                    serialList.addAll(deleteSerialList);
                }
                // The union recomputes invoices that were dropped as well as added; repeated
                // serials only widen the in-filters.
                updateInvoiceMain(serialList, invoiceDtoMap);
                if (deleteSerialList != null) {
                    // Only serials no longer on the bill lose this bill's invoice-level attachment
                    // relations; in the example above that is A alone.
                    deleteSerialList.removeAll(addSerialList);
                    deleteInvoiceAttach(deleteSerialList, param.getExpenseId());
                }
                // The callback gets the new serials and only the serials that were truly removed,
                // not those removed and re-added.
                saveCallBack("save", param, addSerialList, delSerialList);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

    }

    /**
     * Uses the same resource default as save, then rewrites only the attachment and cover
     * relations in a new transaction; invoice relations and invoice status are not touched.
     */
    public void saveCoverAndAttachmentRelation(ExpenseDTO param) {
        if (param.getResource() == null) {
            param.setResource(" ");
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                saveAttachmentRelation(param);
                saveCoverRelation(param);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 报销单保存或删除后的扩展回调
     * 
     * @param operate
     * @param param
     * @param addSerialList
     * @param delSerialList
     */
    private void saveCallBack(String operate, ExpenseDTO param, List<String> addSerialList, List<String> delSerialList) {
        // The extension receives bill id, number, entity id, resource and status; "delete" goes to
        // afterDelExpense with the removed serials only, and any other operate value goes to
        // afterSaveExpense with both lists, either of which may be null.
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        Map<String, Object> expenseInfo = new HashMap<>(8);
        expenseInfo.put("billId", param.getExpenseId());
        expenseInfo.put("billNo", param.getExpenseNum());
        expenseInfo.put("entityId", param.getEntityId());
        expenseInfo.put("resource", param.getResource());
        expenseInfo.put("status", param.getStatus());
        if ("delete".equals(operate)) {
            ekService.afterDelExpense(expenseInfo, delSerialList);
        } else {
            ekService.afterSaveExpense(expenseInfo, addSerialList, delSerialList);
        }
    }

    /**
     * api保存报销接口不校验
     * 
     * @param expenseList
     * @param invoiceSerialNo
     */
    public void saveInvoiceAndExpenseOfAPI(List<ExpenseDTO> expenseList, String invoiceSerialNo) {
        // This single-element list serves as the in-filter for every step below.
        List<String> serialList = Lists.newArrayList(invoiceSerialNo);
        QFilter filter = new QFilter("serial_no", "in", serialList);
        // Only "api"-sourced relation rows for this invoice are replaced; rows from other sources
        // stay and still count when the status is aggregated.
        filter.and(new QFilter("resource", "in", "api"));
        DynamicObjectCollection collection =
            QueryServiceHelper.query("rim_expense_relation", "id,expense_num,expense_id,status,resource,serial_no", new QFilter[] {filter});
        try (TXHandle h = TX.requiresNew()) {
            try {
                if (collection != null && !collection.isEmpty()) {
                    // The old rows are deleted by primary key in one call.
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"),
                        collection.stream().map(v -> v.get("id")).toArray());
                }
                // For each bill, its reim entry on the invoice is dropped, then its header and
                // relation rows are written. newExpense builds rows from each DTO's own invoice
                // list but keeps only serials found in rim_invoice under serialList, so only
                // entries for invoiceSerialNo produce rows.
                for (ExpenseDTO param : expenseList) {
                    deleteInvoiceReimEntry(serialList, param);
                    newExpense(param, serialList);
                }
                // This DTO carries only the serial, so org, original state and ext info are absent
                // and updateMainExpense leaves them as stored.
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoiceSerialNo);
                Map<String, ExpenseInvoiceDTO> invoiceDtoMap = Maps.newHashMapWithExpectedSize(1);
                invoiceDtoMap.put(invoiceSerialNo, invoiceDto);
                updateInvoiceMain(serialList, invoiceDtoMap);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

    }

    /**
     * 删除附件
     * 
     * @param deletedSerials
     * @param expenseId
     */
    private void deleteInvoiceAttach(List<String> deletedSerials, String expenseId) {
        // Nothing is deleted without serials or a bill id, so an empty id cannot widen the filter
        // to other bills.
        if (CollectionUtils.isEmpty(deletedSerials) || StringUtils.isEmpty(expenseId)) {
            return;
        }
        // Blank serials are dropped before building the in-filter.
        List<String> notNullList = new ArrayList<>(deletedSerials.size());
        for (String serialNo : deletedSerials) {
            if (!StringUtils.isEmpty(serialNo)) {
                notNullList.add(serialNo);
            }
        }
        // Removes only this bill's relations whose relation_id is one of the serials, that is,
        // invoice-level attachments; bill-level rows saved without a serial are not matched.
        QFilter filter = new QFilter("relation_id", "in", notNullList).and("expense_id", "=", expenseId);
        DeleteServiceHelper.delete("rim_attach_relation", filter.toArray());
    }

    /**
     * Can be called on its own with any serial list; a null invoiceDtoMap recomputes status, bill
     * numbers, voucher and deduction fields without changing org, original state or ext info.
     */
    public void updateInvoiceMain(List<String> serialList, Map<String, ExpenseInvoiceDTO> invoiceDtoMap) {
        // 1. 根据serialList从rim_expense_relation汇总每张发票的报销状态(取最大)、报销单号、抵扣信息和报销时间
        // 2. 再更新rim_invoice及对应类型发票表、rim_invoice_uncheck中的发票
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        // The tenant filter is applied to rim_invoice and rim_invoice_uncheck only; relation rows
        // are read for these serials without it.
        QFilter serialFilter = new QFilter("serial_no", "in", serialList);

        // Sorted by status descending, then create_time, so every "last value wins" rule below
        // takes its value from the lowest-status, latest-created row that carries one.
        DynamicObjectCollection relationList = QueryServiceHelper.query("rim_expense_relation",
            "id,serial_no,status,expense_num,preset_deduction_purpose,create_time,deduction_flag,deduction_amount,output_reason,output_amount",
            new QFilter[] {serialFilter}, "status desc,create_time");
        // Per serial this collects status, voucher numbers, account date and time, deduction flag
        // and amount, output amount and reason, non-selection purpose and latest create time;
        // updateMainExpense later adds delete, org and tax_org.
        Map<String, Map<String, Object>> statusMap = new HashMap<>(serialList.size());
        VoucherService voucherService = new VoucherService();
        // Voucher links are folded in before relation rows, so a relation status can only raise
        // the status set here.
        DynamicObjectCollection vouchCollection = voucherService.queryVouchRelationBySerialNos(serialList);
        if (!CollectionUtils.isEmpty(vouchCollection)) {
            for (DynamicObject obj : vouchCollection) {
                String billid = obj.getString("billid");// 发票流水
                // 获取 statusMap里的value，如果value 为空，则新建value
                Map<String, Object> statusValueMap = statusMap.get(billid);
                // Same defaults as the relation loop below, so whichever loop creates the entry,
                // the amounts start at zero and the reason empty.
                if (statusValueMap == null) {
                    statusValueMap = new HashMap<>(8);
                    statusValueMap.put("deduction_amount", BigDecimal.ZERO);
                    statusValueMap.put("output_amount", BigDecimal.ZERO);
                    statusValueMap.put("output_reason", "");
                }
                // 设置凭证list与状态
                String vouch_no = obj.getString("vouch_no");// 凭证编码
                // Unchecked cast: this key only ever holds the HashSet built just below.
                Set<String> set = (Set<String>)statusValueMap.get("vouchNo");
                if (set == null) {
                    set = new HashSet<>(4);
                }
                set.add(vouch_no);
                statusValueMap.put("vouchNo", set);

                // Keeps the latest account date over all vouchers of the invoice, together with
                // the account time of that same voucher.
                Date accountDate1 = (Date)statusValueMap.get("accountDate");
                Date accountDate2 = obj.getDate("account_date");
                if (accountDate1 == null || accountDate2.compareTo(accountDate1) > 0) {
                    statusValueMap.put("accountDate", accountDate2);
                    statusValueMap.put("accountTime", obj.getDate("account_time"));

                }
                // 有凭证关联的发票均设置为已入账
                statusValueMap.put("status", 65);
                statusMap.put(billid, statusValueMap);
            }
        }
        Map<String, Set<String>> expenNoMap = new HashMap<>(serialList.size());
        for (DynamicObject obj : relationList) {
            // A blank status counts as 1, the same floor updateMainExpense uses for invoices
            // without relations.
            Integer status = getStausInteger(obj.getString("status"));
            String serailNo = obj.getString("serial_no");// 发票流水
            // 获取 statusMap里的value，如果value 为空，则新建value
            Map<String, Object> statusValueMap = statusMap.get(serailNo);
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(8);
                statusValueMap.put("deduction_amount", BigDecimal.ZERO);
                statusValueMap.put("output_amount", BigDecimal.ZERO);
                statusValueMap.put("output_reason", "");
            }

            // Holds 65 if a voucher was found, otherwise the highest relation status seen so far.
            Integer status2 = (Integer)statusValueMap.get("status");
            // 取最大的状态
            if (status2 == null || status.intValue() > status2.intValue()) {
                // 报销表对应的发票状态
                statusValueMap.put("status", status);
            }
            // Distinct bill numbers per serial; blank numbers are not added, but the serial still
            // gets an empty set.
            Set<String> set = expenNoMap.get(serailNo);
            if (set == null) {
                set = new HashSet<>();
            }
            String expense_num = obj.getString("expense_num");// 单据编号
            if (StringUtils.isNotEmpty(expense_num)) {
                set.add(obj.getString("expense_num"));
            }
            expenNoMap.put(serailNo, set);

            String deductionFlag = obj.getString("deduction_flag"); // 抵扣标志
            BigDecimal deductionAmount = obj.getBigDecimal("deduction_amount"); // 已抵扣金额

            String outputReason = obj.getString("output_reason"); // 不予抵扣原因
            BigDecimal outputAmount = obj.getBigDecimal("output_amount"); // 不抵扣金额

            // Once "0" is stored it is never replaced. Example: flags "1","0","1" in row order
            // give "1", then "0", and then "0" stays.
            if (StringUtils.isNotEmpty(deductionFlag)) {
                String flag = (String)statusValueMap.get("deduction_flag");
                if (StringUtils.isEmpty(flag)) {
                    statusValueMap.put("deduction_flag", deductionFlag);
                } else if (!"0".equals(flag)) { // flag不为空优先0
                    statusValueMap.put("deduction_flag", deductionFlag);
                }

            }
            // 抵扣金额取最后一个大于0的值
            if (deductionAmount != null && deductionAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusValueMap.put("deduction_amount", deductionAmount);
            }
            String preset_deduction_purpose = obj.getString("preset_deduction_purpose");// 非勾选用途
            // The last non-empty purpose in row order wins.
            if (!StringUtils.isEmpty(preset_deduction_purpose)) {
                statusValueMap.put("preset_deduction_purpose", preset_deduction_purpose);
            }
            // Amount and reason are taken from the same row, and only when the amount is positive.
            if (outputAmount != null && outputAmount.compareTo(BigDecimal.ZERO) > 0) {
                // 不抵扣金额
                statusValueMap.put("output_amount", outputAmount);
                statusValueMap.put("output_reason", outputReason);
            }

            Date createDate = obj.getDate("create_time");// 报销时间
            // Rows without a create time leave the stored latest time as it is.
            if (null != createDate) {
                // 取最晚的报销时间
                Date time = (Date)statusValueMap.get("create_time");
                if (time == null || createDate.compareTo(time) > 0) {
                    statusValueMap.put("create_time", createDate);
                }
            }
            // Storing back is needed for entries created in this loop; voucher-built entries are
            // already in the map.
            statusMap.put(serailNo, statusValueMap);
        }
        // 更新主单发票状态
        DynamicObjectCollection mainList = QueryServiceHelper.query("rim_invoice", "id,serial_no,expense_status,expense_num",
            new QFilter[] {tenantFilter, serialFilter});
        List<Object> pkList = new ArrayList<>(mainList.size());
        for (DynamicObject obj : mainList) {
            pkList.add(obj.get("id"));
        }
        // Skipped when none of the serials exists in rim_invoice for this tenant.
        if (!CollectionUtils.isEmpty(pkList)) {
            updateMainExpense(invoiceDtoMap, statusMap, expenNoMap, pkList);
        }
        // 单独处理rim_invoice_uncheck中的发票
        DynamicObjectCollection uncheckList = QueryServiceHelper.query("rim_invoice_uncheck", "id,serial_no,expense_status,expense_num",
            new QFilter[] {tenantFilter, serialFilter});
        List<Object> uncheckPkList = new ArrayList<>(uncheckList.size());
        for (DynamicObject obj : uncheckList) {
            uncheckPkList.add(obj.get("id"));
        }
        if (!CollectionUtils.isEmpty(uncheckPkList)) {
            updateUncheckExpense(invoiceDtoMap, statusMap, expenNoMap, uncheckPkList);
        }
    }

    /**
     * 保存仅在未验真发票表中的发票的报销单信息
     *
     * @param invoiceDtoMap
     * @param statusMap
     * @param expenNoMap
     * @param pkList
     */
    private void updateUncheckExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap, Map<String, Map<String, Object>> statusMap,
        Map<String, Set<String>> expenNoMap, List<Object> pkList) {
        // Loads full rim_invoice_uncheck rows so the save below writes back every field.
        DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            String expense_status = obj.getString("expense_status");
            // An existing "65" is never overwritten, because voucher data is not applied to this
            // table.
            if (!"65".equals(expense_status)) {
                // 更新报销单关联的发票状态为对应报销单对应的较高的状态
                Integer status2 = (Integer)statusMap.getOrDefault(serailNo, new HashMap<>(1)).get("status");
                if (status2 != null) {
                    obj.set("expense_status", status2.toString());
                } else {
                    obj.set("expense_status", "1");
                }
            }
            // 更新关联的报销单编号
            Set<String> set = expenNoMap.get(serailNo);
            if (set == null || set.isEmpty()) {
                obj.set("expense_num", "");
            } else {
                // Truncated to 450 characters like getString; for example 50 ten-character numbers
                // join to 549 characters and only the first 450 are kept.
                String num = String.join(",",set);
                if (num.length() > 450) {
                    obj.set("expense_num", num.substring(0, 450));
                } else {
                    obj.set("expense_num", String.join(",", set));
                }
            }
            // 更新归属公司
            if (invoiceDtoMap != null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                if (dto != null) {
                    // Only a positive org id is applied; tax_org is not touched in this table.
                    if (dto.getOrgId() != null && dto.getOrgId() > 0) {
                        obj.set("org", dto.getOrgId());
                    }
                }
            }
            // Unlike rim_invoice, expense_time here is the moment of this save, not the latest
            // relation create time.
            obj.set("expense_time", new Date());
            obj.set("update_time", new Date());
        }
        // All loaded rows are saved in one batch, including those whose values did not change.
        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }

    /** 保存rim_invoice中发票的报销单信息
     * @param invoiceDtoMap
     * @param statusMap
     * @param expenNoMap
     * @param pkList
     */
    private void updateMainExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap, Map<String, Map<String, Object>> statusMap,
        Map<String, Set<String>> expenNoMap, List<Object> pkList) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        // The field map is needed so setExtInfo can pick the conversion for each ext-info key.
        Map<String, IDataEntityProperty> fields = mainEntityType.getFields();
        DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(), mainEntityType);
        JSONArray serialList = new JSONArray();
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            serialList.add(obj.getString("serial_no"));
        }
        // Marking unclaimed invoices for deletion happens only when the delete_unused config is
        // exactly "1".
        Boolean deleteUnused = "1".equals(RimConfigUtils.getConfig("delete_unused"));
        // 更新各类发票状态
        InvoiceSaveService service = new InvoiceSaveService();
        Map<String, List<String>> typeMap = new HashMap<>(8);
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            String original_state = obj.getString("original_state");
            // 获取 statusMap 里的value，如果value 为空，则新建value
            Map<String, Object> statusValueMap = statusMap.get(serailNo);
            // A serial with neither relations nor vouchers gets a fresh map, so its deduction and
            // output amounts are null rather than zero.
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(4);
            }
            Integer expenseStatus = (Integer)statusValueMap.get("status");

            // The default status 1 is stored back in the map so the type-specific body rows
            // receive the same value.
            if (expenseStatus == null) {
                expenseStatus = 1;
                statusValueMap.put("status", expenseStatus);
            }
            // 设置到发票上的值
            obj.set("expense_status", expenseStatus.toString());

            // Below 65 the voucher number and account dates are cleared; at 65 or above they come
            // from the map, and when that status came from a relation rather than a voucher, the
            // number becomes "" and the dates null.
            if (expenseStatus.intValue() < 65) {
                obj.set("vouch_no", "");
                obj.set("account_time", null);
                obj.set("account_date", null);
            } else {
                Set<String> vouchNoSet = (Set<String>)statusValueMap.get("vouchNo");
                obj.set("vouch_no", getString(vouchNoSet));
                obj.set("account_time", statusValueMap.get("accountTime"));
                obj.set("account_date", statusValueMap.get("accountDate"));
            }

            String deductionFlag = (String)statusValueMap.get("deduction_flag");
            // Flag derived from the invoice itself, as opposed to the flag aggregated from
            // relation rows above.
            String fpyDeductionFlag = DeductionConstant.getDeductionFlag(obj);
            BigDecimal deductionAmount = (BigDecimal)statusValueMap.get("deduction_amount");
            BigDecimal outputAmount = (BigDecimal)statusValueMap.get("output_amount");
            // 发票可抵扣时优先使用报销关联的抵扣标志
            if ("1".equals(fpyDeductionFlag) && StringUtils.isNotEmpty(deductionFlag)) {
                obj.set("deduction_flag", deductionFlag);
            } else {
                obj.set("deduction_flag", fpyDeductionFlag);
            }
            // Invoices with relation rows always get an amount, starting from zero; invoices with
            // no relation or voucher keep their stored entry_amount.
            if (deductionAmount != null) {
                obj.set("entry_amount", deductionAmount);
            }
            // Output amount and reason are kept only for invoices whose own flag is "1" and when a
            // positive amount was aggregated; every other case resets them to zero and empty.
            if (outputAmount != null && "1".equals(fpyDeductionFlag) && outputAmount.compareTo(BigDecimal.ZERO) > 0) {
                obj.set("output_amount", outputAmount);
                obj.set("output_reason", statusValueMap.get("output_reason"));
            } else {
                obj.set("output_amount", BigDecimal.ZERO);
                obj.set("output_reason", "");
            }
            // 报销时间（最近一次报销时间）
            Date create_time = (Date)statusValueMap.get("create_time");
            // Becomes null when no relation row carried a create time.
            obj.set("expense_time", create_time);
            Set<String> set = expenNoMap.get(serailNo);
            String delete = "1";
            if (set == null || set.isEmpty()) {
                obj.set("expense_num", ""); // 对应的报销
                // 未报销且无来源的发票标记为待删除
                if (deleteUnused && expenseStatus.intValue() <= 1 && StringUtils.isEmpty(obj.getString("resource"))) {
                    delete = "3";
                }
            } else {
                obj.set("expense_num", getString(set));
            }
            obj.set("delete", delete); // 是否为待删除状态
            // Kept in the map so the body rows receive the same delete value.
            statusValueMap.put("delete", delete);

            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            if (invoiceDtoMap != null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                if (dto != null) {
                    // 更新原件状态
                    if (!"1".equals(original_state) && "1".equals(dto.getOriginalState())) {
                        obj.set("original_state", "1");
                        obj.set("original_time", new Date());
                    }

                    // 更新组织
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org"));
                    // Org is changed only for a positive id that differs from the stored one, and
                    // the change is recorded in the map for the body rows.
                    if (dto.getOrgId() != null && dto.getOrgId() > 0 && !dto.getOrgId().equals(orgId)) {
                        obj.set("org", dto.getOrgId());
                        statusValueMap.put("org", dto.getOrgId());
                        // tax_org is derived from the new org only for invoice types where
                        // needCheck is false.
                        if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
                            Long taxOrg = TenantUtils.getTaxOrgId(dto.getOrgId());
                            statusValueMap.put("tax_org", taxOrg);
                            obj.set("tax_org", taxOrg);
                        }
                    }
                    JSONObject extInfo = dto.getExtInfo();
                    // Ext info is applied after the org update, so an "org" key in it would
                    // override the value set above.
                    setExtInfo(fields, obj, extInfo);
                }
            }
            // Groups serials by the body entity of their invoice type so each entity is loaded and
            // saved once.
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            List<String> invoiceList = typeMap.get(entity);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }
            invoiceList.add(serailNo);
            typeMap.put(entity, invoiceList);
            // 只有是够勾选的发票才回写用途
            if ("1".equals(fpyDeductionFlag)) {
                // 同步非勾选用途
                String authenticate_flag = obj.getString("authenticate_flag"); // 认证标识
                String preset_deduction_purpose = (String)statusValueMap.get("preset_deduction_purpose");
                if (preset_deduction_purpose == null) {
                    preset_deduction_purpose = "";
                }
                // deduction_purpose follows the preset only while authenticate_flag is "0";
                // preset_deduction_purpose is always synced, with null becoming "".
                if ("0".equals(authenticate_flag)) {
                    obj.set("deduction_purpose", preset_deduction_purpose);
                }
                obj.set("preset_deduction_purpose", preset_deduction_purpose);
            }
            statusMap.put(serailNo, statusValueMap);
            obj.set("modifytime", new Date());
            // Delegates to InvoiceSaveService.setMainInvoiceInfo after all expense fields are set
            // on the row.
            service.setMainInvoiceInfo(obj);
        }
        // 更新具体发票信息
        for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
            DynamicObject[] invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
            if (invoiceBodys != null) {
                MainEntityType bodyEntityType = EntityMetadataCache.getDataEntityType(entry.getKey());
                Map<String, IDataEntityProperty> bodyFields = bodyEntityType.getFields();
                for (DynamicObject body : invoiceBodys) {
                    String serailNo = body.getString("serial_no");
                    Map<String, Object> statusValueMap = statusMap.get(serailNo);
                    Object org = statusValueMap.get("org");
                    if (org != null) {
                        body.set("org", statusValueMap.get("org"));
                    }
                    Object taxOrg = statusValueMap.get("tax_org");
                    if (taxOrg != null) {
                        body.set("tax_org", taxOrg);
                    }
                    body.set("delete", statusValueMap.get("delete"));
                    if (invoiceDtoMap != null) {
                        ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                        if (dto != null) {
                            setExtInfo(bodyFields, body, dto.getExtInfo());
                        }
                    }
                    body.set("modifytime", new Date());
                    // The status is set as the Integer from the map, while the main row receives
                    // its string form.
                    Object status = statusValueMap.get("status");
                    if (status != null) {
                        body.set("expense_status", status);
                    }
                }
                // 保存
                SaveServiceHelper.save(invoiceBodys);
            }
        }
        // 保存
        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }

    /**
     * Keys that are not fields of the entity are ignored; a null extInfo changes nothing.
     */
    private void setExtInfo(Map<String, IDataEntityProperty> fields, DynamicObject obj, JSONObject extInfo) {
        if (extInfo != null) {
            Set<String> keySet = extInfo.keySet();
            for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
                String key = it.next();
                IDataEntityProperty property = fields.get(key);
                if (property != null) {
                    // Values are converted by property kind: basedata to Long, decimal to
                    // BigDecimal, datetime to Date, anything else to String.
                    if (property instanceof BasedataProp) {
                        obj.set(key, extInfo.getLong(key));
                    } else if (property instanceof DecimalProp) {
                        obj.set(key, extInfo.getBigDecimal(key));
                    } else if (property instanceof DateTimeProp) {
                        obj.set(key, extInfo.getDate(key));
                    } else {
                        obj.set(key, extInfo.getString(key));
                    }
                }
            }
        }
        
    }

    // 报销单号最长450
    private String getString(Set<String> set) {
        // A null set gives "", like an empty set.
        if (set == null) {
            return "";
        }
        // Set order decides which numbers survive the 450-character cut, and HashSet iteration
        // order is not fixed.
        String num = String.join(",", set);
        if (num.length() > 450) {
            return num.substring(0, 450);
        }
        return num;

    }

    public void delete(ExpenseDTO param) {

        // deleteAll=true also removes the header, this bill's invoice attachment relations and the
        // attachment cache; unlike save, no transaction of its own is opened here.
        List<String> delteSerialList = deleteExpense(param, true);
        // When the bill had no relation rows, the result is null and no invoice is recomputed.
        if (!CollectionUtils.isEmpty(delteSerialList)) {
            updateInvoiceMain(delteSerialList, null);
        }
        // 报销单删除回调
        saveCallBack("delete", param, null, delteSerialList);
    }

    private Integer getStausInteger(String status) {
        // Null or blank is treated as status 1; any other text must parse as an integer or
        // NumberFormatException is thrown.
        if (status == null || "".equals(status.trim())) {
            return Integer.parseInt("1");
        } else {
            return Integer.parseInt(status.trim());
        }
    }

    /**
     * 保存新的报销数据
     * 
     * @param param
     * @param serialList
     */
    private void newExpense(ExpenseDTO param, List<String> serialList) {
        // The header is matched by expense id plus entity id when given, else plus resource when
        // non-empty, else by expense id alone.
        QFilter idfilter = new QFilter("expense_id", "=", param.getExpenseId());
        if (!StringUtils.isEmpty(param.getEntityId())) {
            idfilter = idfilter.and(new QFilter("entityid", "=", param.getEntityId()));
        } else if (!StringUtils.isEmpty(param.getResource())) {
            idfilter = idfilter.and(new QFilter("resource", "=", param.getResource()));
        }
        // At most five keys are read; only the first is kept.
        List<Object> list =
            QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] {idfilter}, "id", 5);
        DynamicObject expenseObject = null;
        // 如果以前有多单的情况
        if (!CollectionUtils.isEmpty(list)) {
            Object pk = list.get(0);
            // When several headers match, all of them except the first key are deleted through the
            // same filter, leaving one header per bill.
            if (list.size() > 1) {
                QFilter pkfilter = new QFilter("id", "!=", pk);
                DeleteServiceHelper.delete("rim_expense", new QFilter[] {idfilter, pkfilter});
            }
            expenseObject = BusinessDataServiceHelper.loadSingle(pk, "rim_expense");
            // An existing header keeps its create_time; only update_time moves.
            expenseObject.set("update_time", new Date());
        } else {
            expenseObject = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            expenseObject.set("create_time", new Date());
            expenseObject.set("update_time", new Date());
        }
        // Every header field is overwritten from the request, including nulls.
        expenseObject.set("expense_num", param.getExpenseNum());
        expenseObject.set("expense_id", param.getExpenseId());
        expenseObject.set("expense_type", param.getExpenseType());
        expenseObject.set("status", param.getStatus());
        expenseObject.set("resource", param.getResource());
        expenseObject.set("entityid", param.getEntityId());
        expenseObject.set("view_page", param.getViewPage());
        expenseObject.set("creator_id", param.getBillUser());
        expenseObject.set("orgid", param.getOrgId());
        SaveServiceHelper.save(new DynamicObject[] {expenseObject});
        // 查询已有的发票信息
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", "in", serialList);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
            "id,check_status,total_amount,total_tax_amount,serial_no", new QFilter[] {tenantFilter, serialFilter});
        Map<String, DynamicObject> serialMap = new HashMap<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            serialMap.put(dynamicObject.getString("serial_no"), dynamicObject);
        }
        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        List<DynamicObject> relaitonList = new ArrayList<>(invoiceList.size());
        Set<String> savedSerialNo = new HashSet<>(invoiceList.size());
        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
            // A serial repeated in the request produces only one relation row.
            if (!CollectionUtils.isEmpty(savedSerialNo) && savedSerialNo.contains(invoiceDto.getSerialNo())) {
                continue;
            }
            DynamicObject dynamicObject = serialMap.get(invoiceDto.getSerialNo());
            // Serials missing from rim_invoice for this tenant get no relation row and are not
            // passed to saveInvoiceReimEntry.
            if (dynamicObject != null) {
                DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
                relationObject.set("serial_no", invoiceDto.getSerialNo());
                relationObject.set("expense_num", param.getExpenseNum());
                relationObject.set("expense_id", param.getExpenseId());
                relationObject.set("entityid", param.getEntityId());
                relationObject.set("view_page", param.getViewPage());
                relationObject.set("expense_type", param.getExpenseType());
                relationObject.set("status", param.getStatus()); // 状态
                relationObject.set("resource", param.getResource());
                relationObject.set("create_time", new Date());
                relationObject.set("output_amount", invoiceDto.getOutputAmount()); // 不抵扣金额
                relationObject.set("output_reason", invoiceDto.getRemark()); // 不抵扣金额原因
                relationObject.set("deduction_flag", invoiceDto.getDeductionFlag());
                relationObject.set("deduction_amount", BigDecimal.ZERO); // 发票抵扣金额
                relationObject.set("reimbursingid", param.getReimbursingId());
                relationObject.set("preset_deduction_purpose", invoiceDto.getDeductionPurpose());// 非勾选用途
                // Without request values the deduction amount falls back to the invoice's total
                // tax and the expense amount to its total amount.
                if (invoiceDto.getDeductionAmount() != null) {
                    relationObject.set("deduction_amount", invoiceDto.getDeductionAmount());
                } else {
                    relationObject.set("deduction_amount", dynamicObject.get("total_tax_amount"));
                }

                if (invoiceDto.getExpenseAmount() != null) {
                    relationObject.set("expense_amount", invoiceDto.getExpenseAmount()); // 已勾选金额
                } else {
                    relationObject.set("expense_amount", dynamicObject.get("total_amount"));
                }
                // 设置校验结果
                relationObject.set("check_status", dynamicObject.get("check_status"));
                relaitonList.add(relationObject);
                savedSerialNo.add(invoiceDto.getSerialNo());
            }
        }
        // Reim entries are updated before the relation rows are saved; both run inside the
        // caller's transaction.
        saveInvoiceReimEntry(savedSerialNo, param);
        // 保存报销单和发票的关联关系
        SaveServiceHelper.save(relaitonList.toArray(new DynamicObject[relaitonList.size()]));
    }

    /**
     * 删除报销相关数据
     * 
     * @param param
     * @param deleteAll
     * @return
     */
    private List<String> deleteExpense(ExpenseDTO param, boolean deleteAll) {
        // 按单据id、实体id和来源构造过滤条件
        QFilter idfilter = getExpenseRelationQFilter(param, "expense_id", "entityid", "resource");
        // Same bill key as the reim-entry filter, so both stores drop the same bill's links.
        DynamicObjectCollection collection =
            QueryServiceHelper.query("rim_expense_relation", "id,expense_num,expense_id,status,resource,serial_no", new QFilter[] {idfilter});
        List<String> delteSerialList = new ArrayList<>(collection.size());
        List<Object> pkList = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            String serialNo = obj.getString("serial_no");
            pkList.add(obj.get("id"));
            delteSerialList.add(serialNo);
        }
        // Returns null, not an empty list, when the bill has no relation rows; in that case the
        // deleteAll branch does not run either.
        if (pkList == null || pkList.isEmpty()) {
            return null;
        }
        // Relation rows are deleted by primary key, using the keys found with the filter above.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"), pkList.toArray());
        // 删除 rim_invoice 报销记录关联
        deleteInvoiceReimEntry(delteSerialList, param);

        if (deleteAll) {
            // The header is deleted with the same filter, whose field names also exist on
            // rim_expense.
            DeleteServiceHelper.delete("rim_expense", idfilter.toArray());
            deleteInvoiceAttach(delteSerialList, param.getExpenseId());
            AttachQueryService attachQueryService = new AttachQueryService();
            // A null value clears the bill's cached attachment data.
            attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
        }
        return delteSerialList;
    }

    private void saveAttachmentRelation(ExpenseDTO param) {
        AttachQueryService attachQueryService = new AttachQueryService();
        String expenseId = param.getExpenseId();
        // Reads the attachment list cached for this bill; the cache takes priority over the
        // request's attachment list.
        JSONArray invoiceAttachObj = attachQueryService.queryFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), false);

        // The cached JSON is written to the expense log before any relation change.
        InvoiceLog.insertExpenseLog("附件缓存", param.getExpenseId(), param.getExpenseNum(), invoiceAttachObj.toJSONString());
        // 开始删除原有报销单、附件关联关系数据
        if (param.isDeleteAttachRelation()) {
            LOGGER.info("开始删除原有单据所有附件关系。[{}]", expenseId);
            QFilter billFilter = new QFilter("expense_id", "=", expenseId);
            DeleteServiceHelper.delete("rim_attach_relation", billFilter.toArray());
        }
        // Falls back to the request's attachment list only when the cache is empty.
        if (invoiceAttachObj == null || invoiceAttachObj.isEmpty()) {
            List<ExpenseAttachDTO> attachDTOList = param.getAttachDTOList();
            if (!CollectionUtils.isEmpty(attachDTOList)) {
                invoiceAttachObj = new JSONArray();
                for (ExpenseAttachDTO dto : attachDTOList) {
                    // An entry with neither an id nor a number cannot be linked and is skipped.
                    if (StringUtils.isEmpty(dto.getAttachId()) && StringUtils.isEmpty(dto.getAttachNo())) {
                        continue;
                    }
                    if (StringUtils.isEmpty(dto.getAttachId())) {
                        // 根据附件编号查找附件id
                        QFilter filter = new QFilter("attach_no", "=", dto.getAttachNo());
                        DynamicObject dy = QueryServiceHelper.queryOne("rim_attach", "id", new QFilter[] {filter});
                        if (dy == null) {
                            continue;
                        }
                        dto.setAttachId(String.valueOf(dy.get("id")));
                    }
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("attachId", dto.getAttachId());
                    dataJson.put("attachUrl", dto.getAttachUrl());
                    dataJson.put("attachType", dto.getAttachType());
                    dataJson.put("attachNo", dto.getAttachNo());
                    dataJson.put("attachName", dto.getAttachName());
                    dataJson.put("remark", dto.getAttachRemark());
                    dataJson.put("serialNo", dto.getSerialNo());
                    invoiceAttachObj.add(dataJson);
                }
            }
            // With nothing to link the method returns here, so the cache clearing at the end is
            // not reached.
            if (invoiceAttachObj == null || invoiceAttachObj.isEmpty()) {
                return;
            }
        }
        LOGGER.info("开始删除报销单和附件的关联关系...,报销单id" + expenseId);
        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        List<String> attachIdList = new ArrayList<>(8);
        for (int i = 0; i < invoiceAttachObj.size(); i++) {
            JSONObject attach = invoiceAttachObj.getJSONObject(i);
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            String serialNo = attach.getString("serialNo"); // 发票的流水号；如果存在，则该附件认为是发票的附件
            String attachId = attach.getString("attachId");
            attachIdList.add(attachId);
            // Attachments carrying a serial number are linked as invoice attachments (type 2),
            // others as bill attachments (type 1).
            item.set("relation_type", 1);// 1、单据；2、发票
            if (!StringUtils.isEmpty(serialNo)) {
                item.set("relation_type", 2);// 1、单据；2、发票
            }
            item.set("attach_id", attachId);
            item.set("expense_id", expenseId);
            item.set("relation_id", serialNo);
            dynamicObjects.add(item);
        }
        QFilter billFilter = new QFilter("expense_id", "=", expenseId);
        QFilter idFilter = new QFilter("attach_id", "in", attachIdList);
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] {billFilter, idFilter});
        // 保存
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
        LOGGER.info("保存成功开始删除附件数据缓存：" + CACHE_INVOICE_ATTACH + expenseId);
        // 清除附件缓存
        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
    }

    private JSONObject saveCoverRelation(ExpenseDTO billExpense) {
        // 删除原有报销单、封面关联关系数据
        String expenseId = billExpense.getExpenseId();
        // A blank bill id throws before anything is deleted, so the expense_id filters below never
        // run empty.
        if (StringUtils.isBlank(expenseId)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        List<ExpenseCoverDTO> coverDTOList = billExpense.getCoverDTOList();

        // 避免封面被意外删除，封面为空时跳过
        if (!CollectionUtils.isEmpty(coverDTOList)) {
            QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
            DynamicObjectCollection coverRelationObjs = QueryServiceHelper.query("rim_cover_relation", "cover_id", coverFilter.toArray());
            if (CollectionUtils.isEmpty(coverRelationObjs)) {
                // 无原有的封面，直接新增封面和关联关系
                newCoverAndRelation(billExpense);
            } else {
                // Null rows from the query are skipped before their cover ids are read.
                List<Long> coverIds = new ArrayList<>();
                for (DynamicObject dynamicObject : coverRelationObjs) {
                    if (ObjectUtils.isEmpty(dynamicObject)) {
                        continue;
                    }
                    coverIds.add(dynamicObject.getLong("cover_id"));
                }
                // 删除原有封面
                if (!CollectionUtils.isEmpty(coverIds)) {
                    // The old rim_cover rows themselves are deleted, not only the relations
                    // pointing to them.
                    deleteCover(coverIds);
                }
                deleteCoverRelation(billExpense.getExpenseId());
                // 重新保存封面关联关系
                newCoverAndRelation(billExpense);
            }
        }
        // Success is returned in every case that does not throw; the results of deleteCover and
        // deleteCoverRelation are not checked.
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 保存附件信息
     */
    private JSONArray newAttach(ExpenseDTO billExpense) {
        // Builds attachment JSON in the same shape used for the attachment cache, from rim_attach
        // rows created for the request's attachment list.
        JSONArray attachCacheArray = new JSONArray();
        List<ExpenseAttachDTO> attachDTOList = billExpense.getAttachDTOList();
        if (CollectionUtils.isEmpty(attachDTOList)) {
            LOGGER.info("封面数据内容为空，不需要保存");
            return attachCacheArray;
        }
        DynamicObject[] needSaveAttachs = new DynamicObject[attachDTOList.size()];
        // The current user id must parse as a long or NumberFormatException is thrown.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        int i = 0;

        for (ExpenseAttachDTO attachDTO : attachDTOList) {
            // Only entries without an attachment number create rows, and each new row gets a
            // random attachment number.
            if (StringUtils.isEmpty(attachDTO.getAttachNo())) {
                DynamicObject needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                String attachNo = UUID.randomUUID();
                needSaveAttach.set("attach_no", attachNo);
                needSaveAttach.set("attach_url", attachDTO.getAttachUrl());
                needSaveAttach.set("attach_name", attachDTO.getAttachName());
                needSaveAttach.set("attach_type", attachDTO.getAttachType());
                needSaveAttach.set("remark", attachDTO.getAttachRemark());

                FileService service = FileServiceFactory.getAttachmentFileService();
                InputStream fileInputStream = service.getInputStream(attachDTO.getAttachUrl());
                // The stored hash is a SHA-256 of the file content read from the attachment file
                // service by its URL.
                String attachHash = FileUtils.getSHA256(fileInputStream);
                needSaveAttach.set("attach_hash_value", attachHash);

                needSaveAttach.set("user", userId);
                // 设置创建时间
                needSaveAttach.set("create_time", new Date());
                needSaveAttach.set("update_time", new Date());
                needSaveAttachs[i++] = needSaveAttach;
            }
        }
        if (ArrayUtils.isEmpty(needSaveAttachs)) {
            LOGGER.info("附件数据为空，无法保存");
            return attachCacheArray;
        }
        // The saved rows, with generated ids, are turned into the returned JSON array.
        DynamicObject[] attachSaveResult = (DynamicObject[])SaveServiceHelper.save(needSaveAttachs);

        for (DynamicObject att : attachSaveResult) {
            JSONObject dataJson = new JSONObject();
            dataJson.put("attachId", att.get("id"));
            dataJson.put("attachUrl", att.get("attach_url"));
            dataJson.put("attachType", att.get("attach_type"));
            dataJson.put("attachNo", att.get("attach_no"));
            dataJson.put("attachName", att.get("attach_name"));
            dataJson.put("remark", att.get("remark"));
            dataJson.put("attachSize", att.get("size"));
            // 附件上传时间
            dataJson.put("createTime", DateUtils.format(att.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
            attachCacheArray.add(dataJson);
        }
        return attachCacheArray;
    }

    /**
     * 新建封面以及关联关系
     */
    private void newCoverAndRelation(ExpenseDTO billExpense) {
        List<ExpenseCoverDTO> coverDTOList = billExpense.getCoverDTOList();
        if (CollectionUtils.isEmpty(coverDTOList)) {
            LOGGER.info("封面数据内容为空，不需要保存");
            return;
        }
        String expenseId = billExpense.getExpenseId();
        int i = 0;
        // Both arrays are sized to the cover list; relation slots stay null for any saved result
        // that is empty.
        DynamicObject[] needSaveCovers = new DynamicObject[coverDTOList.size()];
        DynamicObject[] needSaveCoverRelations = new DynamicObject[coverDTOList.size()];
        for (ExpenseCoverDTO coverDTO : coverDTOList) {
            String localUrl = coverDTO.getLocalUrl();
            String savePath = null;
            String snapshotUrl = null;
            // 没有本地地址时，需要上传文件内容
            if (StringUtils.isEmpty(localUrl)) {
                // pdf，生成快照信息
                if (1 == coverDTO.getFileType()) {
                    // Example: resource "api", entity id "er_bill", bill id "100" and cover number
                    // "C1" give the relative path "api/er_bill_100/C1.pdf" below the cover
                    // directory.
                    savePath =
                        FileUploadUtils.uploadBase64(
                            coverPath(FileUploadUtils.getInvoiceDir("cover"), billExpense.getResource() + "/" + billExpense.getEntityId() + "_" + expenseId + "/"
                                + coverDTO.getCoverNo() + ".pdf"),
                            coverDTO.getCoverNo() + ".pdf", coverDTO.getBase64());
                    // On conversion failure the snapshot URL is "", while the PDF itself is still
                    // stored.
                    snapshotUrl = getCoverSnapshotUrl(savePath);
                } else {
                    // 非pdf，快照信息为本身
                    savePath =
                        FileUploadUtils.uploadBase64(
                            coverPath(FileUploadUtils.getInvoiceDir("cover"), billExpense.getResource() + "/" + billExpense.getEntityId() + "_" + expenseId + "/"
                                + coverDTO.getCoverNo() + ".jpg"),
                            coverDTO.getCoverNo() + ".jpg", coverDTO.getBase64());
                    snapshotUrl = savePath;
                }
            }
            // 保存封面
            DynamicObject needSaveCover = BusinessDataServiceHelper.newDynamicObject("rim_cover");
            needSaveCover.set("cover_no", coverDTO.getCoverNo());
            // A missing file type is stored as cover type "1".
            if (!ObjectUtils.isEmpty(coverDTO.getFileType())) {
                needSaveCover.set("cover_type", coverDTO.getFileType());
            } else {
                needSaveCover.set("cover_type", "1");
            }
            // 如果localUrl不为空，直接使用localUrl
            needSaveCover.set("cover_url", StringUtils.isNotEmpty(localUrl) ? localUrl : savePath);
            needSaveCover.set("create_time", new Date());
            needSaveCover.set("update_time", new Date());
            needSaveCover.set("snapshot_url", snapshotUrl);
            needSaveCover.set("resource", billExpense.getResource());
            needSaveCovers[i++] = needSaveCover;
        }
        if (ArrayUtils.isEmpty(needSaveCovers)) {
            LOGGER.info("封面数据为空，无法保存");
            return;
        }
        // Covers are saved first so their primary keys exist for the relation rows.
        Object[] coverSaveResult = SaveServiceHelper.save(needSaveCovers);
        if (ArrayUtils.isEmpty(coverSaveResult)) {
            return;
        }
        int j = 0;
        // Each saved cover gets one relation row carrying its key, the bill id and the resource.
        for (Object obj : coverSaveResult) {
            if (ObjectUtils.isEmpty(obj)) {
                continue;
            }
            DynamicObject needSaveCoverRelation = BusinessDataServiceHelper.newDynamicObject("rim_cover_relation");
            needSaveCoverRelation.set("cover_id", ((DynamicObject)obj).getPkValue());
            needSaveCoverRelation.set("expense_id", expenseId);
            needSaveCoverRelation.set("resource", billExpense.getResource());
            needSaveCoverRelation.set("create_time", new Date());
            needSaveCoverRelations[j++] = needSaveCoverRelation;
        }
        SaveServiceHelper.save(needSaveCoverRelations);
    }

    /**
     * 拼接封面存储路径，路径不得跳出封面目录
     */
    private static String coverPath(String baseDir, String relativePath) {
        // Splits on both slash and backslash; any ".." segment throws, for example "api/../x.pdf",
        // while names merely containing dots such as "a..b.pdf" pass.
        for (String segment : relativePath.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("Invalid cover path: " + relativePath);
            }
        }
        // No separator is inserted, so the relative path is appended directly to baseDir.
        return baseDir + relativePath;
    }

    /**
     * 生成封面快照信息
     * 
     * @param coverUrl
     */
    private String getCoverSnapshotUrl(String coverUrl) {
        // Starts as "", which is returned when reading or converting fails.
        String snapshotUrl = "";
        InputStream fileInputStream = null;
        try {
            fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(coverUrl);
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            // The PDF bytes are converted to a "jpg" image with a scale factor of 1.5.
            snapshotUrl = FileConvertUtils.pdf2image(streamByte, "jpg", 1.5f);
        } catch (Exception e) {
            LOGGER.error("pdf封面生成快照信息错误", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    // The stream is closed in finally whether or not the conversion succeeded; a
                    // close failure is only logged.
                    fileInputStream.close();
                } catch (IOException e) {
                    LOGGER.error("关闭附件流失败", e);
                }
            }
        }
        return snapshotUrl;
    }

    /**
     * 删除封面
     * 
     * @param coverIds
     */
    private JSONObject deleteCover(List<Long> coverIds) {
        QFilter coverFilter = new QFilter("id", "in", coverIds);
        int deleteSize = DeleteServiceHelper.delete("rim_cover", coverFilter.toArray());
        // A zero count returns an error JSON with code "1300" instead of throwing.
        if (deleteSize <= 0) {
            LOGGER.error("删除报销单和封面关联关系失败，deleteSize:" + deleteSize);
            return ResultContant.createJSONObject("1300", "删除附件失败");
        }
        return ResultContant.createSuccessJSONObject();
    }

    private JSONObject deleteCoverRelation(String expenseId) {
        QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
        int billDeleteSize = DeleteServiceHelper.delete("rim_cover_relation", coverFilter.toArray());
        // A bill without cover relations also gets the "1300" error JSON; the caller does not
        // inspect it.
        if (billDeleteSize <= 0) {
            LOGGER.error("删除报销单和封面关联关系失败，deleteSize:" + billDeleteSize);
            return ResultContant.createJSONObject("1300", "删除报销单和封面关联关系失败");
        }
        return ResultContant.createSuccessJSONObject();
    }

    public DynamicObjectCollection findByFilter(String mainFields, QFilter qFilter) {
        // Queries rim_expense headers with the given field list and one filter.
        return QueryServiceHelper.query("rim_expense", mainFields, new QFilter[] {qFilter});
    }

    public boolean isExitst(QFilter qFilter) {
        // Checks rim_expense_relation, not the rim_expense header table.
        return QueryServiceHelper.exists("rim_expense_relation", new QFilter[] {qFilter});
    }

    /**
     * 删除进项发票与报销单的关联关系
     *
     * @param deletedSerials
     * @param param
     */
    private void deleteInvoiceReimEntry(List<String> deletedSerials, ExpenseDTO param) {
        if (CollectionUtils.isEmpty(deletedSerials)) {
            return;
        }
        // The reim entries are maintained only while the vouch_reim_invoice config is on.
        if (!dealReimEntry()) {
            return;
        }
        String selectClumn = "id,reim_expense_id,vouch_vouchid";

        QFilter invoiceFilter = new QFilter("serial_no", "in", deletedSerials);
        // The entry-level filter limits the load to invoices that carry an entry for this bill
        // under the same key rules as deleteExpense.
        QFilter reimFilter = getExpenseRelationQFilter(param, "reimvouchrelation.reim_expense_id", "reimvouchrelation.reim_entityid",
            "reimvouchrelation.reim_resource");

        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn, new QFilter[] {invoiceFilter, reimFilter});

        for (DynamicObject invoice : invoiceArr) {
            // 只删除未关联凭证的当前报销单记录
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            // Entries already linked to a voucher are kept; only unlinked entries with this bill
            // id are removed.
            relationEntry.removeIf(
                v -> StringUtils.isBlank(v.getString("vouch_vouchid")) && StringUtils.equals(param.getExpenseId(), v.getString("reim_expense_id")));
        }
        // Invoices are saved even when no entry was removed.
        SaveServiceHelper.save(invoiceArr);
    }

    public static boolean dealReimEntry() {
        // Only the exact value "1" turns the feature on.
        String config = RimConfigUtils.getConfig("rim_relation", "vouch_reim_invoice");
        return StringUtils.equals(config, "1");
    }

    /**
     * 保存进项发票与报销单的关联关系
     *
     * @param savedSerialNo
     * @param param
     */
    private void saveInvoiceReimEntry(Set<String> savedSerialNo, ExpenseDTO param) {
        if (CollectionUtils.isEmpty(savedSerialNo)) {
            return;
        }
        if (!dealReimEntry()) {
            return;
        }
        // The load selects the invoice id and every reimvouchrelation column that getRelation
        // fills.
        List<String> listClumn = Lists.newArrayList("id", "reimvouchrelation.reim_resource", "reimvouchrelation.reim_entityid",
            "reimvouchrelation.reim_expense_id", "reimvouchrelation.reim_expense_num", "reimvouchrelation.reim_create_time", "reimvouchrelation.reim_status",
            "reimvouchrelation.reim_expense_type", "reimvouchrelation.vouch_vouchid", "reimvouchrelation.vouch_vouch_no", "reimvouchrelation.vouch_resource",
            "reimvouchrelation.vouch_account_date", "reimvouchrelation.vouch_account_time");

        String selectClumn = listClumn.stream().collect(Collectors.joining(","));

        QFilter invoiceFilter = new QFilter("serial_no", "in", savedSerialNo);

        // Loads invoices by serial only, so every invoice gets an entry for the bill whether or
        // not it already had one.
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn, new QFilter[] {invoiceFilter});

        for (DynamicObject invoice : invoiceArr) {
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            boolean isCurrentExpenseId = false;
            // Only the first matching entry gets the new status; the loop stops there.
            for (DynamicObject relation : relationEntry) {
                if (isCurrentExpenseId(param, relation)) {
                    relation.set("reim_status", param.getStatus());// 更改报销状态
                    isCurrentExpenseId = true;
                    break;
                }
            }

            // Example: an invoice whose entries all belong to other bills gets a new entry for
            // this bill, with empty voucher fields.
            if (!isCurrentExpenseId) {
                DynamicObject newRelation = getRelation(relationEntry, param);
                relationEntry.add(newRelation);
            }
        }
        // Invoices are saved even when only a status changed.
        SaveServiceHelper.save(invoiceArr);
    }

    /**
     * 设置报销相关信息
     * 
     * @param relation
     * @param param
     * @return
     */
    private DynamicObject getRelation(DynamicObjectCollection relation, ExpenseDTO param) {
        // The new entry is created with the entry type of the collection so it can be added to it.
        DynamicObject newRelation = new DynamicObject(relation.getDynamicObjectType());
        // Blank request values are stored as a single space rather than null or empty.
        newRelation.set("reim_expense_id", StringUtils.defaultIfBlank(param.getExpenseId(), " "));
        newRelation.set("reim_resource", StringUtils.defaultIfBlank(param.getResource(), " "));
        newRelation.set("reim_entityid", StringUtils.defaultIfBlank(param.getEntityId(), " "));
        newRelation.set("reim_expense_num", StringUtils.defaultIfBlank(param.getExpenseNum(), " "));
        newRelation.set("reim_create_time", new Date());
        newRelation.set("reim_status", StringUtils.defaultIfBlank(param.getStatus(), " "));
        newRelation.set("reim_expense_type", StringUtils.defaultIfBlank(param.getExpenseType(), " "));

        // A new entry starts without a voucher, which lets deleteInvoiceReimEntry remove it later.
        newRelation.set("vouch_vouchid", " ");
        newRelation.set("vouch_vouch_no", " ");
        newRelation.set("vouch_resource", " ");
        newRelation.set("vouch_account_date", null);
        newRelation.set("vouch_account_time", null);

        return newRelation;
    }

    private QFilter getExpenseRelationQFilter(ExpenseDTO param, String expense_idKey, String entityidKey, String resourceKey) {
        QFilter idfilter = new QFilter(expense_idKey, "=", param.getExpenseId());
        if (StringUtils.isNotEmpty(param.getEntityId())) {
            idfilter = idfilter.and(new QFilter(entityidKey, "=", param.getEntityId()));
            // With an entity id, resource is added only when non-null; a resource of " " still has
            // to match " " exactly.
            if (param.getResource() != null) {
                idfilter = idfilter.and(new QFilter(resourceKey, "=", param.getResource()));
            }
        } else {
            // Without an entity id a null resource is changed to " " on the request itself, so
            // later calls see that value.
            if (param.getResource() == null) {
                param.setResource(" ");
            }
            idfilter = idfilter.and(new QFilter(resourceKey, "=", param.getResource()));
        }
        return idfilter;
    }

    private boolean isCurrentExpenseId(ExpenseDTO param, DynamicObject relation) {
        String expenseId = relation.getString("reim_expense_id");
        String entityId = relation.getString("reim_entityid");
        String resource = relation.getString("reim_resource");

        if (StringUtils.equals(param.getExpenseId(), expenseId)) {
            if (StringUtils.isNotEmpty(param.getEntityId())) {
                // With an entity id and a non-null resource, blank resources on both sides count
                // as a match; for example a request resource " " matches a stored resource "".
                if (param.getResource() != null) {
                    return StringUtils.equals(param.getEntityId(), entityId) && (StringUtils.isBlank(param.getResource()) && StringUtils.isBlank(resource)
                        || StringUtils.equals(param.getResource(), resource));
                } else {
                    return StringUtils.equals(param.getEntityId(), entityId);
                }
            } else {
                // Like the filter builder, this sets a null resource on the request to " " before
                // comparing.
                if (param.getResource() == null) {
                    param.setResource(" ");
                }
                return StringUtils.equals(param.getResource(), resource);
            }
        }
        return false;
    }
}
