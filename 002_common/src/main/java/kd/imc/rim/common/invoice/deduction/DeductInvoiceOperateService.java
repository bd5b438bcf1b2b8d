/*
 * Reads and changes the deduction-selection state of invoices. Each invoice has a main row in
 * rim_invoice and a detail row in the entity that InputInvoiceTypeEnum.getEntity returns for its
 * type; the two rows are matched by serial_no. The selection, authentication and
 * transport-deduction updates follow one path: load the main rows, group their serials by type,
 * apply the same setter to the main and detail objects, and save both inside one required
 * transaction that is rolled back on any throwable. Downloaded invoices are merged into an
 * existing record, saved directly, or stored for checking on a shared static pool.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.model.InvoiceSelect;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.invoice.check.UnCheckListCheckTask;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 抵扣发票
 */
public class DeductInvoiceOperateService {

    /**
     * Shared by every instance; messages use both string concatenation and {} placeholders.
     */
    private static Log LOGGER = LogFactory.getLog(DeductInvoiceOperateService.class);

    /**
     * Config key under rim_deduction; when its value is "1", the cancel modes -1 and -4 replace
     * the incoming pre_authenticate_flag with the latest one found in rim_select_account.
     */
    private static final String RESET_READYSELECT_KEY = "reset_readyselect";

    /**
     * Static pool of six threads shared by all instances; checkInvoice waits on its futures after
     * every sixth submission, so at most six check tasks are outstanding from one call.
     */
    private static ThreadPool checkThreadPool = ThreadPools.newFixedThreadPool("Down_invoice_check_thread", 6);
    
    /**
     * 增值税专票
     *
     * @param qFilters
     * @param mainFields
     * @return
     */
    public List<Map<String, Object>> queryVatDeductInvoiceData(QFilter[] qFilters, String mainFields) {
        // Each main row becomes one map; no detail entity is read, so only the fields named in
        // mainFields appear, and no rows yield an empty list.
        List<Map<String, Object>> invoiceList = new ArrayList<>();
        DynamicObjectCollection mainCollection = queryDeductMainInvoiceData(qFilters, mainFields);
        if (!CollectionUtils.isEmpty(mainCollection)) {
            // 封装数据
            for (DynamicObject object : mainCollection) {
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(object);
                invoiceList.add(map);
            }
        }
        return invoiceList;
    }

    /**
     * Shared by both list queries; fields not named in mainFields are absent from the rows, and
     * queryDetail needs invoice_type and serial_no among them.
     */
    public DynamicObjectCollection queryDeductMainInvoiceData(QFilter[] qFilters, String mainFields) {
        DynamicObjectCollection collection =
            QueryServiceHelper.query("rim_invoice", mainFields, qFilters);
        return collection;
    }

    /**
     * 非增值税专票
     *
     * @param qFilters
     * @param mainFields
     * @return
     */
    public List<Map<String, Object>> queryNoVatDedectInvoiceData(QFilter[] qFilters, String mainFields) {
        // Unlike the VAT variant, each main map is merged with its detail row's map through
        // InvoiceConvertService.putAll, so the result is one flat map per invoice.
        List<Map<String, Object>> invoiceList = new ArrayList<>();
        DynamicObjectCollection mainCollection = queryDeductMainInvoiceData(qFilters, mainFields);
        if (!CollectionUtils.isEmpty(mainCollection)) {
            // Detail rows are fetched in one load per detail entity rather than one per invoice.
            List<Map<String, DynamicObject>> details = queryDetail(mainCollection);
            // 封装数据
            for (Map<String, DynamicObject> map : details) {
                DynamicObject mainObj = map.get("main");
                Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
                Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
                InvoiceConvertService.putAll(mainMap, bodyMap);
                invoiceList.add(mainMap);
            }
        }
        return invoiceList;
    }
    
    /**
     * 查询发票明细
     * 
     * @param mainCollection
     * @return
     */
    private static List<Map<String, DynamicObject>> queryDetail(DynamicObjectCollection mainCollection) {
        // Result keeps the order of mainCollection; each element holds the main row under "main"
        // and its detail row, or null when none was loaded, under "detail".
        List<Map<String, DynamicObject>> invoiceList = new ArrayList<>(mainCollection.size());
        // Example: three main rows of types mapping to entities A, A and B give {A: [s1, s2], B:
        // [s3]}, so only two loads follow.
        Map<String, List<String>> typeSerialMap = new HashMap<>();
        for (DynamicObject obj : mainCollection) {
            Long invoiceType = obj.getLong("invoice_type");
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            // getOrDefault followed by put registers the new list the first time an entity is seen
            // and re-puts the same list after that.
            List<String> list = typeSerialMap.getOrDefault(entity, new ArrayList<>());
            list.add(obj.getString("serial_no"));
            typeSerialMap.put(entity, list);
        }
        String tenantNo = TenantUtils.getTenantNo();
        Map<String, DynamicObject> bodyMap = new HashMap<>(16);
        for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
            DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo,
                entry.getValue().toArray(new String[entry.getValue().size()]));
            // A null array from the loader is skipped, leaving those serials without a detail.
            if (dynamics != null) {
                for (DynamicObject obj : dynamics) {
                    // Keyed only by serial_no across all entities, so a later row with the same
                    // serial replaces an earlier one.
                    bodyMap.put(obj.getString("serial_no"), obj);
                }
            }
        }
        for (DynamicObject object : mainCollection) {
            String serialNo = object.getString("serial_no");
            Map<String, DynamicObject> map = new HashMap<>(4);
            map.put("main", object);
            // bodyMap.get returns null for a main row whose detail was not loaded.
            map.put("detail", bodyMap.get(serialNo));
            invoiceList.add(map);
        }
        return invoiceList;
    }


    /**
     * 修改勾选状态
     *
     * @param updateSelectInvoiceArray
     * @param deductibleMode
     */
    public void updateBatchSelectedInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode) {

        // Logs the raw array before any defaults are filled in.
        LOGGER.info("更新抵扣勾选/预抵扣参数:" + updateSelectInvoiceArray);
        // Null or empty input returns before any query, save, notification or log.
        if (CollectionUtils.isEmpty(updateSelectInvoiceArray)) {
            return;
        }
        Map<String, JSONObject> invoiceMap = new HashMap<>(8);
        List<String> serialNoList = new ArrayList<>(8);
        for (int i = 0; i < updateSelectInvoiceArray.size(); i++) {
            JSONObject example = updateSelectInvoiceArray.getJSONObject(i);
            // Missing deduction_purpose defaults to 1 and missing manage_status to 0;
            // setUpdateSelectValus writes them only when authenticate_flag is "1" or "4".
            if (StringUtils.isBlank(example.get("deduction_purpose"))) {
                example.put("deduction_purpose", 1);
            }
            if (StringUtils.isBlank(example.get("manage_status"))) {
                example.put("manage_status", 0);
            }
            // A serial_no repeated in the input is added to serialNoList twice, while invoiceMap
            // keeps only the last JSON object for it.
            String serialNo = example.getString("serial_no");
            serialNoList.add(serialNo);
            invoiceMap.put(serialNo, example);
        }
        
        String tenantNo = TenantUtils.getTenantNo();
        // Only serials that have a main row are processed; requested serials with no stored
        // invoice are ignored without an error.
        DynamicObject[] mainDynamicObjects = InvoiceQueryService.loadAllBySerialNo("rim_invoice",
            tenantNo, serialNoList);
        InvoiceSaveService service = new InvoiceSaveService();
        String presetDeductionPurpose="";
        // Read once per call and used for every invoice in the batch.
        String resetReadyselect = RimConfigUtils.getConfig("rim_deduction", RESET_READYSELECT_KEY);
        // When no main row is found, nothing is saved, no extension hook is called and no log is
        // written.
        if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {

            Map<String, String> invoiceInfo = Maps.newHashMap();
            Map<String, String> presetPurposeMap = Maps.newHashMap();
            // Groups serials by invoice_type_id so the detail rows can be loaded once per detail
            // entity inside the transaction.
            Map<Long, List<String>> typeMap = new HashMap<>(8);
            for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                String serialNo = mainDynamicObject.getString("serial_no");
                Long typeId = mainDynamicObject.getLong("invoice_type_id");
                List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                list.add(serialNo);
                typeMap.put(typeId, list);
                JSONObject example = invoiceMap.get(serialNo);

                // Kept per serial because the detail rows are handled later and must fall back to
                // the same preset purpose as their main row.
                presetDeductionPurpose = mainDynamicObject.getString("preset_deduction_purpose");
                presetPurposeMap.put(serialNo, presetDeductionPurpose);

                //取消勾选推送二开
                if ("-1".equals(deductibleMode) || "-4".equals(deductibleMode)) {
                    mainDynamicObject.set("cancel_select_type", example.getString("cancel_select_type"));
                    if(StringUtils.equals("1",resetReadyselect)){
                        example.put("pre_authenticate_flag",getPreAuthenticateFlag(serialNo));
                    }
                }
                // 勾选状态//勾选时间/税期//勾选/预勾选操作//勾选/预勾选结果
                setUpdateSelectValus(example, mainDynamicObject, presetDeductionPurpose,invoiceInfo);
                // Applied to main rows after the selection fields are set and before the save, as
                // in the other update methods of this class.
                service.setMainInvoiceInfo(mainDynamicObject);
            }
            // Detail rows of each type are saved first, then the main rows; the extension hook
            // runs inside the same try, so an exception from it also rolls back the saves.
            try (TXHandle h = TX.required()) {
                try {
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        if (ObjectUtils.isEmpty(entry)) {
                            continue;
                        }
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        // Reloads the detail rows in this type's entity from the serials grouped
                        // above.
                        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject bodyDynamicObject : invoiceList) {
                            String serialNo = bodyDynamicObject.getString("serial_no");
                            JSONObject example = invoiceMap.get(serialNo);
                            // Receives the same example and preset purpose as the main row, so
                            // main and detail get identical selection values; the invoiceInfo
                            // entry for the serial is rebuilt from the same input.
                            setUpdateSelectValus(example, bodyDynamicObject, presetPurposeMap.get(serialNo),invoiceInfo);
                        }
                        SaveServiceHelper.save(invoiceList);
                    }

                    SaveServiceHelper.save(mainDynamicObjects);
                    // deductibleMode selects which extension hook is called; modes not handled
                    // there only produce a log line.
                    informEkService(serialNoList, deductibleMode);
                    // The selection log is written on another thread that carries the request
                    // context; only a failure to submit the job falls into the rollback branch.
                    ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog3", () ->{
                        // 保存抵扣勾选日志
                        InvoiceLog.insert("deduct_authenticate", invoiceInfo);
                    });
                } catch (Throwable e) {
                    // Marks the transaction for rollback and rethrows, so the caller sees the
                    // original error and none of the saves in this batch are kept.
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Picks the newest rim_select_account row for the serial with select_result "1" and
     * select_status "1" (ordered by update_time descending, limit 1); with no such row it returns
     * an empty string, which is not "4", so the normal branch of setUpdateSelectValus runs.
     */
    private String getPreAuthenticateFlag(String serialNo) {
        String preAuthenticateFlag = "";
        QFilter selectAccountFilter = new QFilter("serial_no", "=", serialNo).and("select_result", "=", "1").and("select_status","=","1");
        DynamicObjectCollection querys = QueryServiceHelper.query("rim_select_account", "pre_authenticate_flag", selectAccountFilter.toArray(),"update_time desc",1);
        if(!CollectionUtils.isEmpty(querys)){
            preAuthenticateFlag = querys.get(0).getString("pre_authenticate_flag");
        }
        return preAuthenticateFlag;
    }

    /**
     * Three outcomes: pre_authenticate_flag "4" only sets authenticate_flag to "4";
     * authenticate_flag "1" or "4" copies the selection fields from the input; any other flag
     * clears them and restores the preset purpose. Each outcome records one log entry per serial
     * in invoiceInfo.
     */
    private void setUpdateSelectValus(JSONObject example, DynamicObject dynamicObject, String presetDeductionPurpose,Map<String, String> invoiceInfo) {
        JSONObject info = new JSONObject();
        String serialNo = example.getString("serial_no");
        // modifytime is stamped in all three branches, including the early return.
        dynamicObject.set("modifytime", new Date());
        String authenticateFlag =  example.getString("authenticate_flag");
        info.put("authenticateFlag", authenticateFlag);
        // The trace id links the log entry to the request that made the change.
        info.put("traceId", RequestContext.get().getTraceId());
        String preAuthenticateFlag = example.getString("pre_authenticate_flag");
        // Early return: select_time, tax_period, amounts and purposes stay as stored, yet the log
        // still records the incoming authenticate_flag, not "4".
        if(StringUtils.equals("4",preAuthenticateFlag)){
            dynamicObject.set("authenticate_flag", preAuthenticateFlag);
            invoiceInfo.put(serialNo, info.toJSONString());
            return;
        }
        dynamicObject.set("authenticate_flag", authenticateFlag);
        if ("1".equals(authenticateFlag) || "4".equals(authenticateFlag)) {
            // 勾选状态时，影响勾选状态、勾选相关日期时间
            dynamicObject.set("select_time", example.getDate("select_time"));
        	dynamicObject.set("manage_status",example.getString("manage_status"));
            dynamicObject.set("effective_tax_amount", example.getString("effective_tax_amount"));
            // The input tax period is a yyyyMM string parsed into a date.
            dynamicObject.set("tax_period", DateUtils.stringToDate(example.getString("tax_period"), "yyyyMM"));
            String deductionPurpose = example.getString("deduction_purpose");
            info.put("deductionPurpose", deductionPurpose);
            dynamicObject.set("deduction_purpose", deductionPurpose);
            // Only purpose "2" keeps a not_deductible_type; any other purpose clears it, so a
            // stale reason cannot survive a change of purpose.
            if ("2".equals(deductionPurpose)) {
                dynamicObject.set("not_deductible_type", example.getString("not_deductible_type"));
                info.put("notDeductibleType", example.getString("not_deductible_type"));
            } else {
                dynamicObject.set("not_deductible_type", null);
            }
        }else{
            // 非勾选状态时，清空勾选相关信息，抵扣用途恢复为预设值
            dynamicObject.set("select_time", null);
            dynamicObject.set("effective_tax_amount", null);
            dynamicObject.set("tax_period", null);
            dynamicObject.set("not_deductible_type", null);
            // Example: a preset purpose "1" restores "1"; an empty or null preset leaves an empty
            // string.
            if(StringUtils.isNotEmpty(presetDeductionPurpose)){
                dynamicObject.set("deduction_purpose",presetDeductionPurpose);
            }else{
                dynamicObject.set("deduction_purpose","");
            }
        }
        invoiceInfo.put(serialNo, info.toJSONString());
    }


    /**
     * 发票管理
     * 勾选、取消勾选
     * @param authenticateFlag
     * @param taxNo
     * @param taxPeriod
     */
    public void updateAuthenticateFlag(String authenticateFlag, String taxNo, Date taxPeriod) {
        // Chooses the rows to flip by their current flag: target "2" selects rows whose flag is
        // "1"; any other target selects rows whose flag is "2". Example: authenticateFlag "0" for
        // a tax number and period sets every matching flag-"2" invoice to "0" and clears its
        // authenticate_time.
        QFilter filter1 = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter filter2 = null;
        QFilter filter3 = new QFilter("tax_period", "=", taxPeriod);
        if ("2".equals(authenticateFlag)) {
            filter2 = new QFilter("authenticate_flag", "=", "1");
        } else {
            filter2 = new QFilter("authenticate_flag", "=", "2");
        }
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter[] filterArray = new QFilter[] {tenantFilter, filter1, filter2, filter3};
        InvoiceSaveService saveService = new InvoiceSaveService();
        // The query runs inside the transaction as well, and nothing is saved, notified or logged
        // when no row matches; no extension hook is called by this method.
        try (TXHandle h = TX.required()) {
            try {
                DynamicObjectCollection collection =
                    QueryServiceHelper.query("rim_invoice", "id,invoice_type,serial_no", filterArray);
                List<String> serialNos = Lists.newArrayList();
                List<Object> mainIdList = new ArrayList<>(8);
                if (!CollectionUtils.isEmpty(collection)) {
                    Map<Long, List<String>> typeMap = new HashMap<>(8);
                    for(DynamicObject dynamicObject : collection) {
                        mainIdList.add(dynamicObject.get("id"));
                        String serialNo = dynamicObject.getString("serial_no");
                        serialNos.add(serialNo);
                        // The type comes from the invoice_type field of the query row and keys the
                        // later detail loads.
                        Long typeId = dynamicObject.getLong("invoice_type");
                        List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                        list.add(serialNo);
                        typeMap.put(typeId, list);
                    }
                    // Loads full rim_invoice objects by id, since the query above returns only
                    // three fields.
                    DynamicObject[] mainDynamicObjects = BusinessDataServiceHelper.load(mainIdList.toArray(),
                        EntityMetadataCache.getDataEntityType("rim_invoice"));
                    for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                        setUpdateAuthenticateValus(authenticateFlag, mainDynamicObject);
                        saveService.setMainInvoiceInfo(mainDynamicObject);
                    }
                    // Main rows are saved before the detail rows here, the reverse of
                    // updateBatchSelectedInvoice; both saves share the transaction.
                    SaveServiceHelper.save(mainDynamicObjects);
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        if (ObjectUtils.isEmpty(entry)) {
                            continue;
                        }
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject bodyDynamicObject : invoiceList) {
                            setUpdateAuthenticateValus(authenticateFlag, bodyDynamicObject);
                        }
                        SaveServiceHelper.save(invoiceList);
                    }
                    JSONObject info = new JSONObject();
                    info.put("authenticateFlag", authenticateFlag);
                    info.put("traceId", RequestContext.get().getTraceId());
                    // One log entry covers all serials; it is submitted to another thread after
                    // the saves.
                    ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog1", () ->{
                        // 保存抵扣勾选日志
                        InvoiceLog.insert("deduct_authenticate", serialNos, info.toJSONString());
                    });
                }
            }  catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }


    /**
     * Flag "2" stamps the current time as authenticate_time; any other flag clears it.
     */
    private void setUpdateAuthenticateValus(String authenticateFlag, DynamicObject dynamicObject) {
        dynamicObject.set("authenticate_flag", authenticateFlag);
        dynamicObject.set("modifytime", new Date());
        if ("2".equals(authenticateFlag)) {
            dynamicObject.set("authenticate_time", new Date());
        } else {
            dynamicObject.set("authenticate_time", null);
        }
    }

    /**
     * Returns at once; the save runs on a background thread with the request context, so
     * exceptions thrown there never reach this caller. A null or empty list does nothing.
     */
    public void saveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId) {
        if (!CollectionUtils.isEmpty(invoiceList)) {
            ThreadPools.executeOnceIncludeRequestContext("AsyncSaveInvoiceRun",
                    () ->  asyncSaveDownInvoice(invoiceList, orgId ,userId));
        }
    }

    /**
     * For each invoice: fill the source fields, skip types with no save implementation, derive
     * totalAmount when missing, then either merge into an existing record, save directly
     * (toll-electronic and HGJKS types), or collect the invoice for uncheck storage and checking.
     */
    private void asyncSaveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId) {
        LOGGER.info("税盘下载发票数量："+invoiceList.size());
        long start = System.currentTimeMillis();
        List<JSONObject> asyncInvoiceList = Lists.newArrayList();
        for (JSONObject invoice : invoiceList) {
            invoice.put("resource", "税盘");
            invoice.put("org_id", orgId);
            invoice.put("allowDeduction", "1");
            invoice.put("collect_type", CollectTypeEnum.PC_SHUIPAN.getCode());
            // Maps the incoming invoiceType string to the internal Long type; the JSON keeps the
            // string until a later step puts the Long back.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType + "");
            if (saveService == null) {
                LOGGER.info("该发票类型:{} 没有找到保存实现类", invoice.getString("invoiceType"));
                continue;
            }
            String invoiceCode = invoice.getString("invoiceCode");
            String invoiceNo = invoice.getString("invoiceNo");
            // Example: invoiceAmount 100.00 and totalTaxAmount 13.00 with no totalAmount gives
            // 113.00.
            if (ObjectUtils.isEmpty(invoice.get("totalAmount"))) {
                BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"))
                        .add(BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount")));
                invoice.put("totalAmount", totalAmount);
            }
            // 未直接更新已有发票时，入库或加入待查验列表
            if (!(Boolean) isUpdateDownInvoice(saveService, invoiceType, invoice).getLeft()) {
                // 通行费有唯一索引，特殊处理
                // 海关缴款书无法验真，特殊处理
                if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                    LOGGER.info("发票:{} 为通行费或者海关缴款书直接入库", invoiceCode + '-' + invoiceNo);
                    // The direct-save path needs the Long type in the JSON before saving.
                    invoice.put("invoiceType", invoiceType);
                    saveService.save(invoice);
                    continue;
                }
                asyncInvoiceList.add(invoice);
            }
        }
        LOGGER.info("需要待异步查验的发票数量："+asyncInvoiceList.size());
        if (!CollectionUtils.isEmpty(asyncInvoiceList)) {
            // 多线程校验异步保存发票
            checkInvoice(asyncInvoiceList, orgId, userId);
        }
        // The elapsed time covers the merges, direct saves and check tasks together.
        LOGGER.info("税盘下载{}张发票保存耗时:{}", invoiceList.size(), System.currentTimeMillis() - start);
    }

    /**
     * 是否更新下载的发票
     *
     * @param saveService
     * @param invoiceType
     * @param invoice
     * @return
     */
    public Pair<Boolean, String> isUpdateDownInvoice(InvoiceSaveService saveService, Long invoiceType, JSONObject invoice) {
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = invoice.getString("invoiceNo");
        // 查询主表
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceCodeFilter = null;
        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        }
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        // 查询是否有重复发票
        DynamicObject serialObject = QueryServiceHelper.queryOne("rim_invoice",
            "id,serial_no,check_status,collect_type",
                new QFilter[] {invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter, tenantFilter});
        boolean updateFlag = false;
        String serialNo = "";
        if (serialObject != null){
            //查验成功的统一更新，海关缴款书为税盘采集时即使查验失败也更新
            updateFlag = "1".equals(serialObject.getString("check_status"))
                    || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) &&
                    CollectTypeEnum.PC_SHUIPAN.getCode().equals(serialObject.getString("collect_type"));
            if (updateFlag) {
                serialNo = serialObject.getString("serial_no");
                LOGGER.info("发票:{}-{} 直接更新主表",invoiceCode, invoiceNo);
                // 更新主表
                DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(serialObject.get("id"), "rim_invoice");
                // The main row is loaded and changed outside the transaction; only the saves below
                // are transactional.
                mainDynamicObject.set("modifytime", new Date());
                saveService.setDeductionFieldValue(invoiceType, mainDynamicObject, invoice);
                saveService.setDeductionFlag(invoice, mainDynamicObject);
                String invoiceStatus = invoice.getString("invoiceStatus");
                // Status "8" is stored as "3" and written back into the JSON, so the detail row
                // and later steps see "3".
                if ("8".equals(invoiceStatus)) {
                    invoiceStatus = "3";
                    invoice.put("invoiceStatus", invoiceStatus);
                }
                mainDynamicObject.set("invoice_status", invoiceStatus);
                String updateDelete = RimConfigUtils.getConfig("rim_deduction",
                        "update_delete");
                // Any config value other than "0", including an absent one, sets delete to "1" on
                // both main and detail rows.
                if (!"0".equals(updateDelete)) {
                    mainDynamicObject.set("delete", "1");
                }
                saveService.setMainInvoiceInfo(mainDynamicObject);
                // 更新组织
                Long invoiceOrgId = saveService.getOrgId(invoice);
                Long invoiceTaxOrgId = TenantUtils.getTaxOrgId(null,invoice.getString("buyerTaxNo"));
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
                // The org is decided from the main row: only when its org id is 0 do both rows get
                // the org from the save service and the tax org from the buyer tax number.
                boolean unpdateOrg = orgId == 0;
                if (unpdateOrg) {
                    mainDynamicObject.set("org", invoiceOrgId);
                    mainDynamicObject.set("tax_org", invoiceTaxOrgId);
                }
                // Main and detail saves share one transaction; an error is logged, rolled back and
                // rethrown, so asyncSaveDownInvoice stops at this invoice.
                try (TXHandle h = TX.required()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[] {mainDynamicObject});
                        // 明细表存在
                        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                        DynamicObject idObject = QueryServiceHelper.queryOne(entity, "id,serial_no",
                                new QFilter[] {tenantFilter, serialFilter});
                        // When no detail row exists, only the main row is saved and no log entry
                        // is written.
                        if (idObject != null) {
                            DynamicObject invoiceBody = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entity);
                            invoiceBody.set("modifytime", new Date());
                            saveService.setDeductionFieldValue(invoiceType, invoiceBody, invoice);
                            saveService.setDeductionFlag(invoice, invoiceBody);
                            //海关额外字段处理
                            if(!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)){
                                invoiceBody.set("invoice_status", invoiceStatus);
                            }
                            DynamicObjectUtil.getDynamicObjectLongValue(invoiceBody.get("org"));
                            if (unpdateOrg) {
                                invoiceBody.set("org", invoiceOrgId);
                                invoiceBody.set("tax_org", invoiceTaxOrgId);
                            }
                            if (!"0".equals(updateDelete)) {
                                invoiceBody.set("delete", "1");
                            }
                            SaveServiceHelper.save(new DynamicObject[] {invoiceBody});
                            // 记录日志
                            JSONObject info = new JSONObject();
                            info.put("authenticateFlag", invoice.getString("authenticateFlag"));
                            info.put("traceId", RequestContext.get().getTraceId());

                            // Written synchronously inside the transaction, using the org_id that
                            // asyncSaveDownInvoice put into the JSON.
                            InvoiceLog.insert("deduct_authenticate", serialNo, info.toJSONString(), invoice.getLong("org_id"),
                                    CollectTypeEnum.PC_SHUIPAN.getName(), CollectTypeEnum.PC_SHUIPAN.getCode());
                        }
                    } catch (Throwable e) {
                        LOGGER.error("税盘下载更新发票报错", e);
                        h.markRollback();
                        throw e;
                    }
                }
            }
        }
        return Pair.of(updateFlag, serialNo);
    }

    /**
     * Each invoice is saved as an uncheck record, turned into an uncheck object and checked by an
     * UnCheckListCheckTask on the shared pool. Results are read in batches: with 14 submitted
     * tasks the loop waits after the 6th and 12th, and the last 2 are waited on after the loop.
     */
    private void checkInvoice(List<JSONObject> asyncInvoiceList, Long orgId, String userId) {
        List<Future<JSONObject>> futureList = new ArrayList<>(asyncInvoiceList.size());
        int index = 0;
        for (JSONObject invoice : asyncInvoiceList) {
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType + "");
            // The Long type replaces the JSON string before the null check, so the log line below
            // prints the converted value.
            invoice.put("invoiceType", invoiceType);
            if (saveService == null) {
                LOGGER.info("该发票类型:{} 没有找到保存实现类", invoice.getString("invoiceType"));
                continue;
            }
            // The returned uncheck id, if any, makes getUncheckObject load that record instead of
            // creating one.
            InvoiceSaveResult saveResult = saveService.saveUncheckInvoice(invoice,"税盘");
            Object unCheckId = null;
            if (saveResult != null){
                unCheckId = saveResult.getUnCheckId();
            }
            // 待查验发票信息
            DynamicObject unCheckObject = getUncheckObject(unCheckId, invoice, orgId, userId);
            // 构造待查验发票的查验任务
            UnCheckListCheckTask task = new UnCheckListCheckTask(RequestContext.get(), unCheckObject);
            // 提交任务到线程池
            Future<JSONObject> future = checkThreadPool.submit(task);
            futureList.add(future);
            // Counts only submitted tasks; invoices skipped for a missing save implementation do
            // not advance the batch.
            index ++;
            // 执行完一批发票，记录日志
            if (!futureList.isEmpty() && index % 6 == 0) {
                for (Future<JSONObject> futureRtn : futureList) {
                    //获取线程执行结果
                    try {
                        JSONObject object = futureRtn.get();
                        LOGGER.info("下载发票查验结果:[{}]{}", object.getString("errcode"), object.getString("description"));
                    } catch (Exception e) {
                        LOGGER.error("下载发票查验失败", e);
                    }
                }
                futureList.clear();
            }
        }
        if (!futureList.isEmpty()) {
            for (Future<JSONObject> objectFuture : futureList) {
                try {
                    JSONObject object = objectFuture.get();
                    LOGGER.info("下载发票查验结果:[{}]{}", object.getString("errcode"), object.getString("description"));
                } catch (Exception e) {
                    LOGGER.error("下载发票查验失败", e);
                }
            }
        }
    }

    /**
     * Builds the object the check task works on without saving it. With no uncheck id a new object
     * gets a random serial, the code, number and tenant; otherwise the stored record is loaded.
     * The remaining fields are overwritten from the JSON in both cases.
     */
    private DynamicObject getUncheckObject(Object uncheckId, JSONObject invoice, Long orgId, String userId) {
        DynamicObject unCheckObject = null;
        String authenticateFlag = invoice.getString("authenticateFlag");
        Date authenticateTime = null;
        Date selectTime = null;
        // The authenticate time comes from selectAuthenticateTime for flag "2" and from
        // scanAuthenticateTime for "3"; any other flag leaves it null.
        if ("2".equals(authenticateFlag)) {
            authenticateTime = invoice.getDate("selectAuthenticateTime");
        } else if ("3".equals(authenticateFlag)) {
            authenticateTime = invoice.getDate("scanAuthenticateTime");
        }
        String selectFlag = invoice.getString("checkFlag");
        // The select time is taken only when checkFlag is "1".
        if ("1".equals(selectFlag)) {
            selectTime = invoice.getDate("selectTime");
        }
        Date taxPeriod = null;
        // A blank taxPeriod leaves the tax period null; otherwise it is parsed with the yyyyMM
        // pattern.
        if (StringUtils.isNotEmpty(invoice.getString("taxPeriod"))) {
            taxPeriod = DateUtils.stringToDate(invoice.getString("taxPeriod"), "yyyyMM");
        }
        if (uncheckId == null) {
            unCheckObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
            unCheckObject.set("serial_no", UUID.randomUUIDZero());
            unCheckObject.set("create_time", new Date());
            unCheckObject.set("invoice_code", invoice.getString("invoiceCode"));
            unCheckObject.set("invoice_no", invoice.getString("invoiceNo"));
            unCheckObject.set("tenant_no", TenantUtils.getTenantNo());
        } else {
            unCheckObject = BusinessDataServiceHelper.loadSingle(uncheckId, "rim_invoice_uncheck");
        }
        unCheckObject.set("update_time", new Date());
        unCheckObject.set("org", orgId);
        unCheckObject.set("creater", userId);
        unCheckObject.set("resource", "税盘");
        unCheckObject.set("collect_type", CollectTypeEnum.PC_SHUIPAN.getCode());
        // 发票类型
        unCheckObject.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(
                invoice.getString("invoiceType")));
        unCheckObject.set("invoice_date", invoice.getDate("invoiceDate"));
        unCheckObject.set("saler_name",invoice.getString("salerName"));
        unCheckObject.set("saler_tax_no",invoice.getString("salerTaxNo"));
        //发票金额、发票税额、总金额
        unCheckObject.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
        unCheckObject.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
        unCheckObject.set("total_amount", invoice.getBigDecimal("totalAmount"));
        // 勾选相关
        unCheckObject.set("authenticate_flag", invoice.getString("authenticateFlag"));
        unCheckObject.set("authenticate_time", authenticateTime);
        // Every object built here gets check_status "3", whether new or loaded.
        unCheckObject.set("check_status", "3");
        unCheckObject.set("select_time", selectTime);
        unCheckObject.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
        unCheckObject.set("deduction_purpose", invoice.getString("deductionPurpose"));
        unCheckObject.set("not_deductible_type", invoice.getString("notDeductibleType"));
        unCheckObject.set("manage_status", invoice.getString("manageStatus"));
        // 税期
        unCheckObject.set("tax_period", taxPeriod);
        return unCheckObject;
    }


    public JSONObject transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod, String deductibleMode, String selectOperaType){

       // Fills in a fresh batch number from UUID.getBatchNo with the DEDUCT prefix, which is
       // shared by every select-account entry of the call.
       return transportDeductBySerialNo(serialNos, transportDeduction, taxPeriod, deductibleMode,UUID.getBatchNo("DEDUCT") ,selectOperaType);
    }

    public JSONObject transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod, String deductibleMode, String batchNo,String selectOperaType){
        // The tax period is moved to the first day of its month before it is stored or logged.
        taxPeriod = DateUtils.getFirstDateOfMonth(taxPeriod);
        // The success object is returned whether or not any row was found; failures leave as
        // exceptions, not in this result.
        JSONObject result=ResultContant.createSuccessJSONObject();
        String tenantNo = TenantUtils.getTenantNo();
        InvoiceSaveService saveService = new InvoiceSaveService();
        DynamicObject[] mainDynamicObjects = InvoiceQueryService.loadAllBySerialNo("rim_invoice",
                tenantNo, serialNos);
        if (!ObjectUtils.isEmpty(mainDynamicObjects)) {
            Map<Long, List<String>> typeMap = new HashMap<>(8);
            Map<String,BigDecimal> taxAmountMap = new HashMap<>(8);
            for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                String serialNo = mainDynamicObject.getString("serial_no");
                Long typeId = mainDynamicObject.getLong("invoice_type_id");
                // Same grouping as the other methods, written with get and a null check instead of
                // getOrDefault.
                List<String> list = typeMap.get(typeId);
                if (list == null){
                    list = new ArrayList<>(8);
                }
                list.add(serialNo);
                typeMap.put(typeId, list);
                BigDecimal taxAmount = mainDynamicObject.getBigDecimal("total_tax_amount");
                // Remembers each main row's total tax, so a detail row can fall back to it when
                // its own effective tax amount is zero.
                taxAmountMap.put(serialNo, taxAmount);
                setTransportDeductValue(mainDynamicObject, transportDeduction, taxPeriod, taxAmount);
                // Rows set to transport deduction "2" skip setMainInvoiceInfo; all other values go
                // through it.
                if(!"2".equals(transportDeduction)){
                    saveService.setMainInvoiceInfo(mainDynamicObject);
                }
                //取消勾选推送二开
                if("-6".equals(deductibleMode)){
                    mainDynamicObject.set("cancel_select_type", selectOperaType);
                }

            }
            try (TXHandle h = TX.required()) {
                try {
                    // Main rows are saved first here; the detail rows use loadBySerialNo, not
                    // loadAllBySerialNo as in the other update methods.
                    SaveServiceHelper.save(mainDynamicObjects);
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        DynamicObject[] invoiceList = InvoiceQueryService.loadBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject mainDynamicObject : invoiceList) {
                            String serialNo = mainDynamicObject.getString("serial_no");
                            setTransportDeductValue(mainDynamicObject, transportDeduction, taxPeriod, taxAmountMap.get(serialNo));
                        }
                        SaveServiceHelper.save(invoiceList);
                    }

                    // 通知二开接口，发票状态变更
                    informEkService(serialNos, deductibleMode);

                    //保存运费勾选日志
                    saveAccountLog(serialNos, taxPeriod, batchNo, deductibleMode, selectOperaType);
                    // 记录日志
                    JSONObject info = new JSONObject();
                    info.put("transportDeduction", transportDeduction);
                    info.put("traceId", RequestContext.get().getTraceId());
                    ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog2", () ->{
                        InvoiceLog.insert("transport_deduction", serialNos, info.toJSONString());
                    });
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Builds one entry per serial, all with the same batch number and with deductibleMode stored
     * as deduction_purpose; select_status "0", select_result "1" and handle_status "1" are fixed.
     * The list is passed to SelectAccountService.asyncSaveSelectAccount with the tax period.
     */
    private void saveAccountLog(List<String> serialNos, Date taxPeriod, String batchNo, String deductibleMode, String selectOperaType) {
        JSONArray selectAccountList = new JSONArray();
        for (String serialNo : serialNos) {
            JSONObject account = new JSONObject();
            account.put("batch_no", batchNo);
            account.put("serial_no",serialNo);
            account.put("deduction_purpose",deductibleMode);
            account.put("select_status","0");
            account.put("select_result","1");
            account.put("select_opera_type",selectOperaType);
            account.put("handle_status","1");
            selectAccountList.add(account);
        }
        SelectAccountService selectAccountService = new SelectAccountService();
        selectAccountService.asyncSaveSelectAccount(selectAccountList, taxPeriod);
    }

    /**
     * 批量设置货运勾选信息
     *
     * @param dynamicObject
     * @param transportDeduction
     * @param taxPeriod
     * @param taxAmount
     */
    private void setTransportDeductValue(DynamicObject dynamicObject, String transportDeduction, Date taxPeriod,
                                         BigDecimal taxAmount) {
        // Values "1" and "2" set the deduction fields; any other value, including null, clears
        // authenticate_time, tax_period and effective_tax_amount.
        if ("1".equals(transportDeduction) || "2".equals(transportDeduction)) {
            dynamicObject.set("transport_deduction", transportDeduction);
            dynamicObject.set("authenticate_time", new Date());
            dynamicObject.set("tax_period", taxPeriod);
            BigDecimal effective_tax_amount = BigDecimalUtil.transDecimal(dynamicObject.getBigDecimal("effective_tax_amount"));
            // Example: a stored effective tax amount of 0 with a tax amount of 13.00 becomes
            // 13.00; a stored 5.00 stays 5.00.
            if (effective_tax_amount.compareTo(BigDecimal.ZERO) == 0) {
                effective_tax_amount = taxAmount;
            }
            dynamicObject.set("effective_tax_amount", effective_tax_amount);
            dynamicObject.set("modifytime", new Date());
        }else{
            dynamicObject.set("transport_deduction", transportDeduction);
            dynamicObject.set("authenticate_time",null);
            dynamicObject.set("tax_period", null);
            dynamicObject.set("effective_tax_amount", null);
            dynamicObject.set("modifytime", new Date());
        }
    }


    /**
     * The map goes from serial to the authenticate_flag to store, and any loaded serial missing
     * from it gets "0". The flag is written to main and detail rows inside a transaction, then
     * written again outside it on rim_invoice rows reloaded with only four fields. A null or empty
     * map does nothing.
     */
    public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap) {
            if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
                // This filter has no tenant condition; it is used only by the second pass below.
                QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoStatusMap.keySet());
                String tenantNo = TenantUtils.getTenantNo();
                DynamicObject[] mainDynamicObjects = InvoiceQueryService
                    .loadAllBySerialNo("rim_invoice", tenantNo, serialNoStatusMap.keySet());
                InvoiceSaveService service = new InvoiceSaveService();
                if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
                    Map<Long, List<String>> typeMap = new HashMap<>(8);
                    for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                        String serialNo = mainDynamicObject.getString("serial_no");
                        Long typeId = mainDynamicObject.getLong("invoice_type_id");
                        List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                        list.add(serialNo);
                        typeMap.put(typeId, list);
                        // 保存勾选发票的勾选状态
                        mainDynamicObject.set("authenticate_flag",
                            serialNoStatusMap.getOrDefault(mainDynamicObject.getString("serial_no"), "0"));
                        mainDynamicObject.set("modifytime", new Date());
                        service.setMainInvoiceInfo(mainDynamicObject);
                    }
                    try (TXHandle h = TX.required()) {
                        try {
                            for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                                if (ObjectUtils.isEmpty(entry)) {
                                    continue;
                                }
                                String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                                DynamicObject[] invoiceList =
                                        InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                                if (ArrayUtils.isEmpty(invoiceList)) {
                                    continue;
                                }
                                for (DynamicObject bodyDynamicObject : invoiceList) {
                                    // 保存勾选发票的勾选状态
                                    bodyDynamicObject.set("authenticate_flag",
                                        serialNoStatusMap.getOrDefault(bodyDynamicObject.getString("serial_no"), "0"));
                                    bodyDynamicObject.set("modifytime", new Date());
                                }
                                // Detail rows of each type are saved before the main rows, inside
                                // the transaction.
                                SaveServiceHelper.save(invoiceList);
                            }
                            SaveServiceHelper.save(mainDynamicObjects);
                        }catch (Throwable e){
                            h.markRollback();
                            throw e;
                        }
                    }
                }
                // Runs even when no main row was loaded above.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_invoice",
                    "id,serial_no,authenticate_flag,modifytime", serialNoFilter.toArray());
                if (!ObjectUtils.isEmpty(dynamicObjects)) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        // 保存勾选发票的勾选状态
                        dynamicObject.set("authenticate_flag",
                            serialNoStatusMap.getOrDefault(dynamicObject.getString("serial_no"), "0"));
                        dynamicObject.set("modifytime", new Date());
                    }
                    SaveServiceHelper.save(dynamicObjects);
                }
        }
    }

    /**
     * 通知二开接口，发票状态变更
     *
     * @param serialNoList
     * @param deductibleMode
     */
    private void informEkService(List<String> serialNoList, String deductibleMode) {

        // The log shows the display name of the mode from the deduction_purpose combo of
        // rim_select_account, not the raw code.
        LOGGER.info("通知二开接口,操作:{},流水号:{}",
                MetadataUtil.getComboItemName("rim_select_account", "deduction_purpose", deductibleMode),
                serialNoList);
        InvoiceSelectService invoiceSelectService = EkServiceFactory.getInvoiceSelectService();
        InvoiceSelect invoiceSelect = new InvoiceSelect();
        invoiceSelect.setSerialList(serialNoList);

        if ("5".equals(deductibleMode)) {
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterPreSelected(invoiceSelect);
        } else if ("-5".equals(deductibleMode)) {
            invoiceSelect.setStatus("0");
            invoiceSelectService.afterPreSelected(invoiceSelect);
        } else if ("1".equals(deductibleMode)  || "4".equals(deductibleMode)) {
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterSelected(invoiceSelect);
        } else if ("-1".equals(deductibleMode)  || "-4".equals(deductibleMode)) {
            invoiceSelect.setStatus("0");
            invoiceSelectService.afterSelected(invoiceSelect);
        } else if ("6".equals(deductibleMode)) {
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterTransportSelected(invoiceSelect);
        } else if ("-6".equals(deductibleMode)) {
            invoiceSelect.setStatus("0");
            invoiceSelectService.afterTransportSelected(invoiceSelect);
        }
    }


}
