/*
 * Saves one historical invoice from a JSON payload on a worker thread, together with its links to
 * expense documents and vouchers, and picks the owning organization. call() first restores the
 * request context. It then either only rebuilds the links, or runs the invoice-type-specific save,
 * rebuilds the links, and writes amounts, deduction flag, organization and tax organization to the
 * head and detail records. Expense ids whose links are replaced are merged into one shared cache
 * list under a distributed lock, and a snapshot of each linked expense is cached.
 * deleteExpenseFromCache later uses these to upsert rim_expense rows and to delete rows that no
 * longer have any link.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance handles one payload and returns the save result, or null when only links were
 * refreshed or when any step failed.
 */
public class InvoiceHisDataSaveCallable implements Callable<InvoiceSaveResult> {

    private static final Log logger = LogFactory.getLog(InvoiceHisDataSaveCallable.class);
    /**
     * Captured on the submitting thread and reapplied in call(), because the callable runs on a
     * pool thread that has no request context of its own.
     */
    private RequestContext rc;
    /**
     * call() changes this payload by adding the insertAwsFile and allowDeduction keys before
     * handing it to the save service, so the caller's object is changed too.
     */
    private JSONObject invoiceJson;

    public InvoiceHisDataSaveCallable(RequestContext rc, JSONObject invoiceJson) {
        this.rc = rc;
        this.invoiceJson = invoiceJson;
    }

    @Override
    public InvoiceSaveResult call() throws Exception {
        // Must run before any data-service call, so that queries and saves use the captured
        // context.
        RequestContext.copyAndSet(rc);
        try {
            String awsSerialNo = invoiceJson.getString("serialNo");
            String invoiceType = invoiceJson.getString("invoiceType");
            JSONArray expenseArray = invoiceJson.getJSONArray("expenseArray");
            JSONArray vouchArray = invoiceJson.getJSONArray("vouchArray");
            // 类型11且没有费用和凭证时只更新关联关系
            if ("11".equals(invoiceType) && CollectionUtils.isEmpty(expenseArray) && CollectionUtils.isEmpty(vouchArray)) {
                // Type "11" with neither expenses nor vouchers (null or empty) skips the invoice
                // save. The link refresh then only deletes the stored aws links and inserts
                // nothing. Null is returned, so the caller gets no save result.
                String serialNo = invoiceJson.getString("serialNo");
                if (StringUtils.isNotEmpty(serialNo)) {
                    saveExpenseAndVouch(serialNo, expenseArray, vouchArray);
                }
                return null;
            }
            // 是否需要下载文件
            boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));
            // The download flag is off only when the config value is exactly "0". A missing or any
            // other value turns it on.
            if (downFile) {
                invoiceJson.put("insertAwsFile", "1");
            }
            // 跳过老数据的保存
            if (!"1".equals(RimConfigUtils.getConfig("synchis_all")) && CollectionUtils.isEmpty(expenseArray) && CollectionUtils.isEmpty(vouchArray)) {
                // When full sync is not "1", entries without expenses or vouchers are treated as
                // old data. Only their stored links are cleared, as in the type-11 branch above.
                String serialNo = invoiceJson.getString("serialNo");
                if (StringUtils.isNotEmpty(serialNo)) {
                    saveExpenseAndVouch(serialNo, expenseArray, vouchArray);
                }
                return null;
            }
            
            // The save implementation is chosen by the payload's invoice type.
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType);
            // 是否推送抵扣标记
            if ("1".equals(RimConfigUtils.getConfig("his_deduct"))) {
                // allowDeduction is only added when his_deduct is "1". Otherwise the payload keeps
                // whatever value it came with.
                invoiceJson.put("allowDeduction", "1");
            }
            // The save has to come first, because the links below are keyed by the serial number
            // it returns, which can differ from the incoming serialNo.
            InvoiceSaveResult saveResult = saveService.save(invoiceJson);
            // 保存入账金额、不能入账原因、剔除金额
            String entryAmount = invoiceJson.getString("entryAmount");
            String outputReason = invoiceJson.getString("outputReason");
            String outputAmount = invoiceJson.getString("outputAmount");
            
            // 保存发票关联的费用
            // 保存发票关联的凭证
            Long org1 = saveExpenseAndVouch(saveResult.getSerialNo(), expenseArray, vouchArray);
            // 更新抬头信息
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadHead(saveResult.getMainId(), EntityMetadataCache.getDataEntityType("rim_invoice"));
            // Only the head of the rim_invoice record is loaded, by the main id from the save
            // result. The three values come straight from the payload, and the amounts are
            // converted by BigDecimalUtil.transDecimal.
            dynamicObject.set("output_reason", outputReason);
            dynamicObject.set("entry_amount", BigDecimalUtil.transDecimal(entryAmount));
            dynamicObject.set("output_amount", BigDecimalUtil.transDecimal(outputAmount));

            // The organization is read before org1 may replace it, so the deduction flag is worked
            // out against the organization the save service assigned.
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
            String deduction_flag = DeductionConstant.getDeductionFlag(invoiceJson, orgId);

            // A payload with canBeDeduction "0" turns a computed flag of "1" into "0". For
            // example, flag "1" with canBeDeduction "0" stores "0", while flag "1" with
            // canBeDeduction absent stores "1".
            if (deduction_flag.equals("1") && "0".equals(invoiceJson.getString("canBeDeduction"))) {
                deduction_flag = "0";
                dynamicObject.set("deduction_flag", deduction_flag);
            } else {
                dynamicObject.set("deduction_flag", deduction_flag);
            }
            
            // 优先使用报销企业信息
            if (org1 < 1L) {
                // Runs only when no linked expense document produced an organization. The
                // organization then comes from the invoice-cloud configuration that matches each
                // expense's clientId.
                org1 = getOrgByClientId(expenseArray);
            }
            if (org1 > 0L) {
                // The organization stays as saved when both lookups return 0.
                dynamicObject.set("org", org1);
            }
            // Persists amounts, deduction flag and organization now. The head is saved a second
            // time below, after tax_org may have been set on it.
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            // 更新明细
            if (org1 > 0L || !StringUtils.isEmpty(deduction_flag)) {
                // The detail record lives in the entity reported by the save result, not in
                // rim_invoice, so it is loaded separately by invoice id.
                DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadHead(saveResult.getInvoiceId(), EntityMetadataCache.getDataEntityType(saveResult.getInvoiceEntity()));
                if (org1 > 0L) {
                    invoiceDynamicObject.set("org", org1);
                    // 不需要查验的发票类型按组织设置税务组织
                    if (!InputInvoiceTypeEnum.needCheck(saveResult.getInvoiceType())) {
                        // Only for invoice types that need no check: the tax organization is
                        // derived from the chosen organization and copied to both the detail and
                        // the head.
                        Long taxOrg = TenantUtils.getTaxOrgId(org1);
                        invoiceDynamicObject.set("tax_org", taxOrg);
                        // 关联表同步更新
                        dynamicObject.set("tax_org", taxOrg);
                    }
                }
                if (!StringUtils.isEmpty(deduction_flag)) {
                    invoiceDynamicObject.set("deduction_flag", deduction_flag);
                }
                SaveServiceHelper.save(new DynamicObject[] {invoiceDynamicObject});
            }
            // This second save of the head carries tax_org, which is only known after the detail
            // branch.
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            // 保存流水
            saveSerialNo(awsSerialNo, saveResult);
            return saveResult;
        } catch (Throwable e) {
            // Any Throwable, errors included, is logged and swallowed. The method then returns
            // null rather than rethrowing.
            logger.error("\u53d1\u7968\u4fdd\u5b58\u5931\u8d25", e);
        }
        return null;
    }

    /**
     * Records in rim_invoice_serial which serial number the save produced for an incoming one.
     * Nothing is written when the incoming number is empty or the same as the saved one, and
     * failures are only logged at info level.
     */
    private void saveSerialNo(String awsSerialNo, InvoiceSaveResult saveResult) {
        try {
            if (StringUtils.isEmpty(awsSerialNo) || saveResult.getSerialNo().equals(awsSerialNo)) {
                return;
            }
            QFilter filter = new QFilter("aws_serial_no", "=", awsSerialNo);
            // The query reads only id and serial_no, so an existing row is loaded in full by id
            // before it is changed.
            DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice_serial", "id,serial_no", new QFilter[] {filter});
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_serial");
                obj.set("aws_serial_no", awsSerialNo);
                obj.set("serial_no", saveResult.getSerialNo());
                obj.set("create_time", new Date());
                SaveServiceHelper.save(new DynamicObject[] {obj});
            } else if (!saveResult.getSerialNo().equals(obj.getString("serial_no"))) {
                obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "rim_invoice_serial");
                obj.set("aws_serial_no", awsSerialNo);
                obj.set("serial_no", saveResult.getSerialNo());
                obj.set("create_time", new Date());
                SaveServiceHelper.save(new DynamicObject[] {obj});
            }
        } catch (Exception e) {
            logger.info("\u4fdd\u5b58\u6d41\u6c34\u53f7\u5173\u7cfb\u62a5\u9519{}-{},{}", awsSerialNo, saveResult, e.getMessage());
        }
    }

    /**
     * 保存费用及凭证关联关系
     *
     * @param serialNo
     * @param expenseArray
     * @param vouchArray
     */
    private Long saveExpenseAndVouch(String serialNo, JSONArray expenseArray, JSONArray vouchArray) {
        // Replaces the aws-sourced expense and voucher links of one serial number with those in
        // the arrays. It returns the organization chosen from the linked expense documents, or 0
        // when none was found.
        long start = System.currentTimeMillis();
        Long returnOrg = 0L;
        // 保存前先删除但是删除需要注意高频操作的时候可能会删除新增的
        cacheDeleteExpense(serialNo, expenseArray);
        // 先删除已经保存的
        QFilter resourceFilet = new QFilter("resource", "=", "aws");
        // A null array creates no expense links. The stored aws links have already been deleted by
        // cacheDeleteExpense, whatever the array holds.
        if (expenseArray != null) {
            QFilter serialFilet = new QFilter("serial_no", "=", serialNo);
            // Removes any aws-sourced links for this serial, so the array fully defines the new
            // set. Links from other sources remain and are read next.
            DeleteServiceHelper.delete("rim_expense_relation", new QFilter[] {serialFilet, resourceFilet});
            // 新增一个不存在的才插入
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "expense_id,entityid,reimbursingid", new QFilter[] {serialFilet});
            // Rejects an expense id already seen earlier in the array. It is seeded with keys
            // built from entityid and expense_id joined by "_", taken from the links still stored.
            Set<String> expenseIdSet = new HashSet<>(8);

            if (!CollectionUtils.isEmpty(collect)) {
                for (DynamicObject obj : collect) {
                    // 历史的可能没有保存这个信息，所以取不到，直接重新保存
                    String entityid = obj.getString("entityid");
                    // Older links may have no entityid. They are not added to the set, so nothing
                    // stops them from being stored again.
                    if (StringUtils.isEmpty(entityid)) {
                        continue;
                    }
                    expenseIdSet.add(obj.getString("entityid") + "_" + obj.getString("expense_id"));
                }
            }
            List<DynamicObject> list = new ArrayList<>(expenseArray.size());
            // Starts below any status, so the first entry whose organization lookup succeeds sets
            // the baseline.
            int expenseStatus = -1;
            // 默认比较时间
            Date minDate = DateUtils.addYear(new Date(), -30);
            // 空时间默认使用的时间
            Date minDefDate = DateUtils.addYear(new Date(), -30);

            // Each entry goes through the skip checks, then the status filter, then organization
            // selection, and finally caching.
            for (int i = 0; i < expenseArray.size(); i++) {
                JSONObject json = expenseArray.getJSONObject(i);
                String status = json.getString("status");
                String expenseId = json.getString("expenseId");
                // Expense ids that start with rim_invoice are never linked.
                if (expenseId != null && expenseId.startsWith("rim_invoice")) {
                    continue;
                }
                // Later duplicates of an expense id are skipped. A null id is kept once, and later
                // nulls are skipped.
                if (!expenseIdSet.add(expenseId)) {
                    continue;
                }
                String expenseNum = json.getString("expenseNum");
                String reimbursingId = json.getString("reimbursingId");
                // Payable invoices and payable bills are always linked. Other documents are linked
                // only when their status is present and not "1". For example, status "2" is
                // linked, while status "1" or an empty status on a reimbursement document is
                // dropped, cached nowhere and ignored for the organization.
                String entityId = ExpenseConstant.getExpenseEntityId(expenseId, null);
                // 其他的状态不保存关联关系, 采购发票、应付保存
                if ("ap_invoice".equals(entityId) || "ap_finapbill".equals(entityId)
                    || (!StringUtils.isEmpty(status) && !"1".equals(status))) {
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
                    obj.set("serial_no", serialNo);
                    obj.set("resource", "aws");
                    obj.set("expense_num", expenseNum);
                    obj.set("expense_id", expenseId);
                    obj.set("status", status);
                    obj.set("reimbursingid", reimbursingId);
                    obj.set("deduction_flag", json.getString("canBeDeduction"));
                    obj.set("deduction_amount", BigDecimalUtil.transDecimal(json.getString("entryAmount")));
                    obj.set("output_amount", BigDecimalUtil.transDecimal(json.getString("outputAmount")));
                    obj.set("output_reason", json.getString("outputReason"));
                    // ap_invoice为1，ap_finapbill为4，其他取实体标识
                    String expense_type = "";
                    // expense_type is "1" for ap_invoice, "4" for ap_finapbill, and otherwise the
                    // entity id itself.
                    if ("ap_invoice".equals(entityId)) {
                        expense_type = "1";
                    } else if ("ap_finapbill".equals(entityId)) {
                        expense_type = "4";
                    } else {
                        expense_type = entityId;
                    }
                    obj.set("expense_type", expense_type);
                    obj.set("entityid", entityId);
                    // When the payload has no reimbursing id, it is looked up from the expense.
                    // The looked-up value is then also used for the organization query below.
                    if (!StringUtils.isEmpty(entityId) && StringUtils.isEmpty(reimbursingId)) {
                        reimbursingId = ExpenseConstant.getExpenseReimbursingid(expenseId, entityId);
                        obj.set("reimbursingid", reimbursingId);
                    }
                    // 注意空值时间取值，空的时候取最小使用
                    Date expenseTime = null;
                    // Entries without createTime are stored with the current time. For ranking,
                    // though, they count as thirty years old, so they lose ties against dated
                    // entries of the same status.
                    if (StringUtils.isNotEmpty(json.getString("createTime"))) {
                        expenseTime = json.getDate("createTime");
                        obj.set("create_time", json.getDate("createTime"));
                    } else {
                        obj.set("create_time", new Date());
                        expenseTime = minDefDate;
                    }
                    int curStatus = BigDecimalUtil.transDecimal(json.getString("status")).intValue();
                    // 获取组织的时候，尽量取状态最大的，状态相同取时间最晚的
                    // 获取组织的时候，发票、报销单、付款单中获取一个有值的就可以了
                    if (expenseStatus < curStatus) {
                        // Picks the organization of the entry with the highest status, and among
                        // equal statuses the latest time. The ranking only moves when a lookup
                        // returns an organization. For example, status 2 with organization 100,
                        // then status 3 whose lookup returns 0, then status 3 with organization
                        // 200, gives 200, and the failed entry leaves the status at 2.
                        Long org1 = getExpenseOrg(entityId, reimbursingId);
                        // 应付单据取不到组织时，再从另一种应付单据取一次
                        if ("ap_invoice".equals(entityId) && org1 < 1L) {
                            // A payable document with no organization under its own entity is
                            // looked up once more under the other payable entity, using the same
                            // id.
                            org1 = getExpenseOrg("ap_finapbill", reimbursingId);
                        }
                        if ("ap_finapbill".equals(entityId) && org1 < 1L) {
                            org1 = getExpenseOrg("ap_invoice", reimbursingId);
                        }
                        // 获取到了就替换一下
                        if (org1 > 0L) {
                            expenseStatus = curStatus;
                            minDate = expenseTime;
                            returnOrg = org1;
                        }
                    } else if (expenseStatus == curStatus) {
                        // 如果相等就看时间大小
                        if (expenseTime.compareTo(minDate) > 0) {
                            Long org1 = getExpenseOrg(entityId, reimbursingId);
                            // 应付单据取不到组织时，再从另一种应付单据取一次
                            if ("ap_invoice".equals(entityId) && org1 < 1L) {
                                org1 = getExpenseOrg("ap_finapbill", reimbursingId);
                            }
                            if ("ap_finapbill".equals(entityId) && org1 < 1L) {
                                org1 = getExpenseOrg("ap_invoice", reimbursingId);
                            }
                            if (org1 > 0L) {
                                expenseStatus = curStatus;
                                minDate = expenseTime;
                                returnOrg = org1;
                            }
                        }
                    }
                    
                    
                    // The snapshot cached next holds the organization chosen up to this entry.
                    // That may come from an earlier entry, or be 0.
                    list.add(obj);

                    // 增加缓存，用于判断费用是否删除
                    cacheHead(json, returnOrg, expense_type, entityId);
                }
            }
            // All kept links are saved in one batch after the loop.
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
        // 需要删除凭证关联关系
        QFilter serialFilet1 = new QFilter("billid", "=", serialNo);
        QFilter serialFilet2 = new QFilter("bill_type", "=", "2");
        // Aws voucher links of type "2" for this serial are always deleted, even when vouchArray
        // is null. A null array therefore leaves none.
        DeleteServiceHelper.delete("rim_vouch_relation", new QFilter[] {serialFilet1, serialFilet2, resourceFilet});
        if (vouchArray != null) {
            List<DynamicObject> list = new ArrayList<>(vouchArray.size());
            for (int i = 0; i < vouchArray.size(); i++) {
                JSONObject json = vouchArray.getJSONObject(i);
                // One link is created for each array element. Voucher entries are not
                // de-duplicated.
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
                obj.set("billid", serialNo);
                obj.set("bill_type", "2");
                obj.set("resource", "aws");
                // 查询实际的凭证
                JSONObject vouchInfo = getVouchInfo(json.getString("vouchId"));
                // Details from the real gl_voucher row win. The values carried in the payload are
                // used only when the voucher id is invalid, not found, or the query fails.
                if (vouchInfo != null) {
                    obj.set("vouchid", vouchInfo.getString("vouchId"));
                    obj.set("vouch_no", vouchInfo.getString("vouchNo"));
                    obj.set("account_date", vouchInfo.getDate("accountDate"));
                    obj.set("account_time", vouchInfo.getDate("businessDate"));
                } else {
                    // 如果查不到使用冗余的
                    obj.set("vouchid", json.getString("vouchId"));
                    obj.set("vouch_no", json.getString("vouchNo"));
                    obj.set("account_date", json.getDate("accountDate"));
                    obj.set("account_time", json.getDate("businessDate"));
                }
                list.add(obj);
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
        ExpenseService expenseService = new ExpenseService();
        List<String> serialList = new ArrayList<String>(1);
        serialList.add(serialNo);
        // Called for every serial handled here, including the link-only paths in call(), once both
        // link sets are written.
        expenseService.updateInvoiceMain(serialList, null);
        logger.info("\u5904\u7406\u62a5\u9500\u4fe1\u606f\u8017\u65f6\uff1a{}", (System.currentTimeMillis() - start));
        return returnOrg;
    }

    /**
     * 从凭证查询凭证号、记账日期和业务日期
     *
     * @param vouchId
     * @return
     */
    private JSONObject getVouchInfo(String vouchId) {
        // 处理老数据vouchId为null
        Long longId = BigDecimalUtil.transDecimal(vouchId).longValue();
        // Ids below 1 return null without querying, so the caller falls back to the payload
        // values.
        if (longId < 1L) {
            return null;
        }
        try {
            QFilter qFilter = new QFilter("id", "=", longId);
            // period.number is read and returned, but the caller does not use it.
            DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id, billno, period.number, bizdate, bookeddate", new QFilter[] {qFilter});
            if (vouchers == null || vouchers.isEmpty()) {
                return null;
            }
            // Only the first matching voucher is used.
            DynamicObject voucher = vouchers.get(0);
            String vouchNo = voucher.getString("billno");
            String period = voucher.getString("period.number");
            JSONObject voucherInfo = new JSONObject();
            voucherInfo.put("vouchId", longId);
            voucherInfo.put("vouchNo", vouchNo);
            voucherInfo.put("period", period);

            // 记账 业务
            voucherInfo.put("accountDate", DateUtils.format(voucher.getDate("bookeddate")));
            // Dates are stored as formatted strings. The caller reads them back with getDate.
            voucherInfo.put("businessDate", DateUtils.format(voucher.getDate("bizdate")));
            return voucherInfo;
        } catch (Exception e) {
            // Query failures are logged with the id and turned into null, so the caller uses the
            // payload values.
            logger.info("\u67e5\u8be2\u51ed\u8bc1\u8be6\u60c5\u5931\u8d25{}", vouchId);
            return null;
        }
    }
    
    /**
     * 用clientId查询组织
     * @param expenseArray
     * @return
     */
    private Long getOrgByClientId(JSONArray expenseArray) {
        // Uses the same ranking as saveExpenseAndVouch, but looks the organization up by clientId.
        // Here status and time move forward even when the lookup fails. For example, a status-3
        // entry whose client has no configuration still blocks all later status-2 entries.
        long start = System.currentTimeMillis();
        Long returnOrg = 0L;
        String finalClientId = null;
        
        if (expenseArray != null) {
            // 默认比较时间
            int expenseStatus = -1;
            Date minDate = DateUtils.addYear(new Date(), -30);
            Date minDefDate = DateUtils.addYear(new Date(), -30);
            Set<String> expenseIdSet = new HashSet<>(8);
            for (int i = 0; i < expenseArray.size(); i++) {
                JSONObject json = expenseArray.getJSONObject(i);
                String expenseId = json.getString("expenseId");
                String clientId = json.getString("clientId");
                // 如果两个都需要去重
                if (!expenseIdSet.add(expenseId) || !expenseIdSet.add(clientId)) {
                    continue;
                }
                // 注意空值时间取值，空的时候取最小使用
                // 空的时间比较
                Date expenseTime = null;
                if (StringUtils.isNotEmpty(json.getString("createTime"))) {
                    expenseTime = json.getDate("createTime");
                } else {
                    expenseTime = minDefDate;
                }
                int curStatus = BigDecimalUtil.transDecimal(json.getString("status")).intValue();
                if (expenseStatus < curStatus) {
                    expenseStatus = curStatus;
                    minDate = expenseTime;
                    Long org1 = queryOrg(clientId);
                    if (org1 > 0L) {
                        returnOrg = org1;
                        finalClientId = clientId;
                    }
                } else if (expenseStatus == curStatus) {
                    // 如果相等就看时间大小
                    if (expenseTime.compareTo(minDate) > 0) {
                        expenseStatus = curStatus;
                        minDate = expenseTime;
                        Long org1 = queryOrg(clientId);
                        if (org1 > 0L) {
                            returnOrg = org1;
                            finalClientId = clientId;
                        }
                    }
                }
                
            }
        }
        // Logs the winning clientId, the organization and the elapsed milliseconds.
        logger.info("\u5904\u7406getOrgByClientId\uff1a{}-{}-{}", finalClientId, returnOrg, (System.currentTimeMillis() - start));
        return returnOrg;
    }

    /**
     * Looks for an enabled configuration with this client_id in er_bd_kdinvoicecloudcfg first,
     * then in er_bd_kdinvoicecloudcfgct. It returns 0 when neither matches or the query throws.
     */
    private Long queryOrg(String clientId) {
        
        try {
            QFilter enableQFilter1 = new QFilter("enable", "=", true);
            QFilter enableQFilter2 = new QFilter("client_id", "=", clientId);
            DynamicObject configResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "org", new QFilter[] {enableQFilter1, enableQFilter2});
            if (configResult != null) {
                return BigDecimalUtil.transDecimal(configResult.get("org")).longValue();
            }
            DynamicObject groupResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfgct", "org", new QFilter[] {enableQFilter1, enableQFilter2});
            if (groupResult != null) {
                return BigDecimalUtil.transDecimal(groupResult.get("org")).longValue();
            }
        } catch (Exception e) {
            logger.info("\u83b7\u53d6\u7ec4\u7ec7\u5931\u8d25{},{}", clientId, e.getMessage());

        }
        return 0L;
    }

    // 增加缓存，用于判断费用是否删除
    private JSONObject cacheHead(JSONObject json, Long returnOrg, String expense_type, String entityId) {
        // Builds a snapshot of one linked expense and caches it under expense_ plus the expense id
        // for 600, the same unit as the list's 300. saveExpenseFormCache uses it to upsert
        // rim_expense.
        JSONObject expenseHead = new JSONObject();
        String expenseId = json.getString("expenseId");
        expenseHead.put("expense_num", json.getString("expenseNum"));
        expenseHead.put("expense_id", json.getString("expenseId"));
        expenseHead.put("expense_type", expense_type);
        expenseHead.put("status", json.getString("status"));
        expenseHead.put("resource", "aws");
        expenseHead.put("entityid", entityId);
        expenseHead.put("orgid", returnOrg);
        expenseHead.put("reimbursing_id", json.getString("reimbursingId"));
        // create_time is only cached when the payload has one. The upsert then keeps the record's
        // existing or newly set time.
        if (StringUtils.isNotEmpty(json.getString("createTime"))) {
            Date tempTime = json.getDate("createTime");
            expenseHead.put("create_time", DateUtils.format(tempTime, "yyyy-MM-dd HH:mm:ss"));
        }
        CacheHelper.put("expense_" + expenseId, expenseHead.toJSONString(), 600);
        return expenseHead;
    }

    // 获取组织
    private Long getExpenseOrg(String entityId, String reimbursingid) {
        // 处理老数据reimbursingid为null
        Long pk = BigDecimalUtil.transDecimal(reimbursingid).longValue();
        // Returns 0 without a query when the entity id is empty or the parsed reimbursing id is
        // below 1.
        if (StringUtils.isEmpty(entityId) || pk < 1L) {
            return 0L;
        }
        try {
            QFilter filter = new QFilter("id", "=", pk);
            // The organization column depends on the entity. Payable documents use org,
            // er_checkingpaybill uses company, and all others use costcompany. It is aliased to
            // org so one getter reads every case.
            String orgField = "costcompany.id as org";
            // 应付单据取org字段
            if ("ap_finapbill".equals(entityId) || "ap_invoice".equals(entityId)) {
                orgField = "org.id as org";
            } else if ("er_checkingpaybill".equals(entityId)) {
                orgField = "company.id as org";
            } else {
                orgField = "costcompany.id as org";
            }
            // The entity id is used directly as the entity to query, with the reimbursing id as
            // primary key.
            DynamicObject obj = QueryServiceHelper.queryOne(entityId, orgField, new QFilter[] {filter});
            if (obj != null) {
                return obj.getLong("org");
            }
        } catch (Exception e) {
            // Any failure, including an unknown entity, gives 0, so callers try their fallbacks.
            return 0L;
        }
        return 0L;
    }
    
    /**
     * 记录待删除判断的费用到缓存，并删除该流水号的费用关联关系
     * @param serialNo
     * @param expenseArray
     */
    public static void cacheDeleteExpense(String serialNo, JSONArray expenseArray) {
        
        // Marks each expense id currently linked under aws with "0" and each incoming id with "1".
        // Incoming ids override stored ones. For example, stored A,B and incoming B,C give
        // {A:"0",B:"1",C:"1"}, which is merged into the shared pending list.
        QFilter serialFilet = new QFilter("serial_no", "=", serialNo);
        QFilter resourceFilet = new QFilter("resource", "=", "aws");
        // An empty or null array skips the marking, so the deletion below removes the links
        // without queuing their expenses.
        if (expenseArray != null && expenseArray.size() > 0) {
            // 进去以后得处理
            JSONObject array = new JSONObject();
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "expense_id", new QFilter[] {serialFilet, resourceFilet});
            if (!CollectionUtils.isEmpty(collection)) {
                collection.forEach(obj -> {
                    array.put(obj.getString("expense_id"), "0");
                });
            }
            for (int i = 0; i < expenseArray.size(); i++) {
                JSONObject json = expenseArray.getJSONObject(i);
                String expenseId = json.getString("expenseId");
                array.put(expenseId, "1");
            }
            // 有需要删除的
            if (!array.isEmpty()) {
                setCache(array, "add");
            }
        }
        // Always deletes the aws links of this serial, whether or not anything was queued.
        DeleteServiceHelper.delete("rim_expense_relation", new QFilter[] {serialFilet, resourceFilet});
    }
    
    /**
     * 批量删除费用
     */
    public static void deleteExpenseFromCache() {
        // Processes the shared pending list. Each id is first upserted into rim_expense from its
        // cached snapshot. Ids that still have an aws link are then dropped, and rim_expense rows
        // for the rest are deleted. The "0"/"1" marks are not consulted.
        String cache = CacheHelper.get("cacheDeleteExpenseList");
        if (cache == null) {
            return;
        }
        JSONObject list = JSONObject.parseObject(cache);
        List<String> expenseList = new ArrayList<>(8);
        if (!list.isEmpty()) {
            for (Map.Entry<String, Object> entry : list.entrySet())  {
                saveExpenseFormCache(entry.getKey());
                expenseList.add(entry.getKey());
            }
        }
        // With an empty list this becomes an "in" filter over no ids.
        QFilter idFilter = new QFilter("expense_id", "in", expenseList);
        QFilter resourceFilter = new QFilter("resource", "=", "aws");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "expense_id", new QFilter[] {resourceFilter, idFilter});
        for (DynamicObject object : collection) {
            String id = object.getString("expense_id");
            // 仍有关联关系的费用不删除
            list.remove(id);
        }
        
        if (list.size() > 0) {
            // 准备好费用行id
            expenseList = new ArrayList<>(8);
            for (Map.Entry<String, Object> entry : list.entrySet())  {
                expenseList.add(entry.getKey());
            }
            idFilter = new QFilter("expense_id", "in", expenseList);
            
            DeleteServiceHelper.delete("rim_expense", new QFilter[] {resourceFilter, idFilter});
        }
        // 处理结束，从缓存列表中移除已处理的费用
        setCache(JSONObject.parseObject(cache), "delete");
    }
    
    private static void setCache(JSONObject array, String type) {
        // The try-with-resources block releases the named lock. If none of the 20 timed attempts
        // gets it, the method returns and the change is dropped.
        try (DLock lock =  DLock.create("cacheDeleteExpense", "\u7f13\u5b58\u9700\u8981\u5220\u9664")) {
            int times = 0;
            // 最多尝试加锁20次
            while (times < 20) {
                times++;
                if (lock.tryLock(100L)) {
                    String cache = CacheHelper.get("cacheDeleteExpenseList");
                    if ("add".equals(type)) {
                        if (cache == null) {
                            cache = array.toJSONString();
                        } else {
                            // 如果不等于空，就插入
                            array.putAll(JSONObject.parseObject(cache));
                            cache = array.toJSONString();
                        }
                        // 默认有效期5分钟
                        CacheHelper.put("cacheDeleteExpenseList", cache, 300);
                    } else {
                        // 处理完需要清除掉，如果有新侵入的可能会错误删除，但是没有其他办法，尽量删除都是OK的
                        if (cache != null) {
                            // Removes only the given ids and deletes the cache key once nothing is
                            // left.
                            JSONObject obj = JSONObject.parseObject(cache);
                            for (Map.Entry<String, Object> entry : array.entrySet())  {
                                obj.remove(entry.getKey());
                            }
                            // 都处理完了就移除
                            if (obj.isEmpty()) {
                                CacheHelper.remove("cacheDeleteExpenseList");
                            } else {
                                // 默认有效期5分钟
                                CacheHelper.put("cacheDeleteExpenseList", obj.toJSONString(), 300);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    private static void saveExpenseFormCache(String expenseId) {
        // Without a snapshot, because it expired or was never cached, nothing is written for this
        // id.
        String bodyCache = CacheHelper.get("expense_" + expenseId);
        if (bodyCache != null) {
            JSONObject bodyObject = JSONObject.parseObject(bodyCache);
            QFilter resourceFilet = new QFilter("resource", "=", "aws");
            QFilter idfilter = new QFilter("expense_id", "=", expenseId);
            // At most five primary keys are read for this aws expense id.
            List<Object> expenselist = QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] {idfilter, resourceFilet}, "id", 5);

            DynamicObject expenseObject = null;
            if (!CollectionUtils.isEmpty(expenselist)) {
                Object pk = expenselist.get(0);
                // When duplicates exist, every row but the first key is deleted and the first is
                // updated.
                if( expenselist.size() > 1) {
                    QFilter pkfilter = new QFilter("id", "!=", pk);
                    // 删除重复的费用，只保留第一条
                    DeleteServiceHelper.delete("rim_expense", new QFilter[] {idfilter, resourceFilet, pkfilter});
                }
                expenseObject = BusinessDataServiceHelper.loadSingle(pk, "rim_expense");
                expenseObject.set("update_time", new Date());
            } else {
                expenseObject = BusinessDataServiceHelper.newDynamicObject("rim_expense");
                expenseObject.set("create_time", new Date());
                expenseObject.set("update_time", new Date());
            }
            expenseObject.set("expense_num", bodyObject.getString("expense_num"));
            expenseObject.set("expense_id", expenseId);
            expenseObject.set("expense_type", bodyObject.getString("expense_type"));
            expenseObject.set("status", bodyObject.getString("status"));
            expenseObject.set("resource", "aws");
            expenseObject.set("entityid", bodyObject.getString("entityid"));
            expenseObject.set("orgid", bodyObject.getLong("orgid"));
            expenseObject.set("reimbursing_id", bodyObject.getString("reimbursing_id"));
            // A cached time overrides create_time. This includes rows that already existed.
            String time = bodyObject.getString("create_time");
            if (StringUtils.isNotEmpty(time)) {
                expenseObject.set("create_time", DateUtils.stringToDate(time, "yyyy-MM-dd HH:mm:ss"));
            }
            SaveServiceHelper.save(new DynamicObject[] {expenseObject});
            // The snapshot is removed after saving, so a later pass without fresh data does not
            // upsert it again.
            CacheHelper.remove("expense_" + expenseId);
        }
    }
}
