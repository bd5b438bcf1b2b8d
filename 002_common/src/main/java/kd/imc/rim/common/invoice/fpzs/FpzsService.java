/*
 * Handles invoice-related requests: it takes loosely typed maps or lists of serial numbers, checks
 * them, hands the work to the expense, voucher, attachment, query, check, save and collect
 * services, and returns result maps built by ResultContant. Most map-based methods turn the map
 * into JSON with SerializationUtils and parse it back with fastjson, so fields can be read by key.
 * delete, deleteAttach, deleteInvoice and saveExpenseLog each open a new transaction and mark it
 * for rollback on failure. save and delete tag the param map with an operation name before
 * getExpenseDTO reads it for the expense log. The read methods build on query: queryInvoice feeds
 * it serial numbers, and check uses it to render invoices that are already checked.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-request state. The logger is its only field, and every method creates the services
 * it needs.
 */
public class FpzsService {

    private static final Log logger = LogFactory.getLog(FpzsService.class);

    /**
     * 单据保存发票关系
     */
    public Map<String, Object> save(Map<String, Object> param) {
        // A null or empty map gives a PARAM_NULL result instead of an exception. Most entry points
        // below start with the same check.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // getExpenseDTO reads this tag back as the log type of the expense log entry, so it must
        // be put into the map before the DTO is built.
        param.put("rim_operate_method","保存单据发票关系");

        // Building the DTO also writes the expense log in its own transaction, so the log entry is
        // kept even if the save below fails.
        ExpenseDTO dto = getExpenseDTO(param);
        //执行保存处理
        try {
            ExpenseService service = new ExpenseService();
            service.save(dto);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 删除单据所有发票关系
     */
    public Map<String, Object> delete(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        param.put("rim_operate_method","删除单据发票关系");

        ExpenseDTO dto = getExpenseDTO(param);

        ExpenseService service = new ExpenseService();
        // requiresNew runs the delete in a transaction of its own, apart from any transaction the
        // caller holds and apart from the log transaction opened inside getExpenseDTO.
        try (TXHandle h = TX.requiresNew()) {

            try {
                service.delete(dto);
            } catch (Throwable e) {
                logger.error("删除报销单失败", e);
                // The transaction is marked for rollback before the exception is rethrown, so
                // closing the handle undoes any partial deletion instead of committing it. The
                // caller still receives the exception.
                h.markRollback();
                throw e;
            }
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 删除发票附件
     */
    public Map<String, Object> deleteAttach(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // The map is serialised and parsed again with fastjson so the nested attachIds array can
        // be read as a JSONArray.
        String json = SerializationUtils.toJsonString(param);
        logger.info("deleteAttach-param:" + json);

        JSONObject jsonObj = JSONObject.parseObject(json);
        String billId = jsonObj.getString("billId");
        // Only billId is required. entityId and resource may be null and are passed on unchanged.
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String entityId = jsonObj.getString("entityId");
        String resource = jsonObj.getString("resource");
        // A missing attachIds array becomes an empty list rather than null. What an empty list
        // means is left to deleteFpzsAttach.
        JSONArray attachNoArray = jsonObj.getJSONArray("attachIds");
        List<String> attachIds = new ArrayList<>(8);
        if (attachNoArray != null) {
            for (int i = 0; i < attachNoArray.size(); i++) {
                attachIds.add(attachNoArray.getString(i));
            }
        }
        try (TXHandle h = TX.requiresNew()) {

            try {
                AttachQueryService attachQueryService = new AttachQueryService();
                attachQueryService.deleteFpzsAttach(billId, entityId, resource, attachIds);

            } catch (Throwable e) {
                logger.error("删除附件失败", e);
                h.markRollback();
                throw e;
            }
        }
        JSONObject result = ResultContant.createSuccessJSONObject();
        return result;
    }

    /**
     * 删除发票
     */
    public Map<String, Object> deleteInvoice(List<String> serialList) {
        if (serialList == null || serialList.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // Serial numbers with no matching rim_invoice row are skipped and raise no error; only the
        // rows found are flagged.
        QFilter serialFilter = new QFilter("serial_no", "in", serialList);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type", new QFilter[]{serialFilter});
        List<Object> pkList = new ArrayList<>(collect.size());

        //开票表按照invoice_type分类
        Map<String, List<String>> typeMap = new HashMap<>(8);

        // The current user id is read once and stamped as modifier on every header and
        // type-specific row changed below.
        String userId = RequestContext.get().getUserId();
        for (DynamicObject obj : collect) {
            String serailNo = obj.getString("serial_no");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            // Rows are grouped by the entity that stores their type-specific data. Example:
            // serials A and B whose type maps to entity E1, plus C mapping to E2, give typeMap
            // {E1:[A,B], E2:[C]} and three ids in pkList.
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            List<String> invoiceList = typeMap.get(entity);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }
            invoiceList.add(serailNo);

            // Putting the list back is needed only when it was just created; for an existing list
            // it puts the same reference again.
            typeMap.put(entity, invoiceList);
            pkList.add(obj.get("id"));
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                // The query above returned only three columns, so the header rows are loaded again
                // by primary key as full rim_invoice entities whose fields can be changed and
                // saved.
                DynamicObject[] mainObj = BusinessDataServiceHelper.load(pkList.toArray(), mainEntityType);
                for (DynamicObject body : mainObj) {
                    // Rows are kept, not removed: the delete field is set and modifytime and
                    // modifier are stamped. The type-specific rows below get the same three
                    // values.
                    body.set("delete", "3");
                    body.set("modifytime", new Date());
                    body.set("modifier", userId);
                }
                SaveServiceHelper.save(mainObj);

                // There is one load and one save for each type entity. All of them share the
                // transaction opened above, so a failure on any type also rolls back the header
                // flags already saved.
                for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
                    // Type-specific rows are loaded by their serial numbers. A null result for an
                    // entity is skipped and is not treated as an error.
                    DynamicObject[] invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
                    if (invoiceBodys != null) {
                        for (DynamicObject body : invoiceBodys) {
                            body.set("delete", "3");
                            body.set("modifytime", new Date());
                            body.set("modifier", userId);
                        }
                        SaveServiceHelper.save(invoiceBodys);
                    }
                }
            } catch (Throwable e) {
                logger.error("删除附件失败", e);
                h.markRollback();
                throw e;
            }
        }
        return ResultContant.createSuccessJSONObject();
    }


    /**
     * 查询发票详情
     */
    public Map<String, Object> query(List<String> param, String resource) {
        // For each serial number found, VerifyUtil returns a map holding the header under "main",
        // the file record under "file" and the detail under "detail".
        List<Map<String, DynamicObject>> list = VerifyUtil.queryInvoiceDynamicObjectBySerialNos(param);

        JSONArray data = new JSONArray();
        for (Map<String, DynamicObject> map : list) {
            DynamicObject mainObj = map.get("main");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
            // A converter is chosen for each row by its invoice type, so a request that mixes
            // types renders each invoice with its own converter. resource is null when the call
            // comes through query(List).
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
            convertService.setResource(resource);
            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));

            // File fields and then detail fields are merged into the header map, so the converter
            // sees one flat map per invoice.
            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, bodyMap);

            JSONObject json = convertService.convert(mainMap);
            data.add(json);
        }
        // The result is a success even when no serial number matched; data is then an empty array.
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        result.put("data", data);
        return result;
    }


    /**
     * 查询发票详情
     */
    public Map<String, Object> query(List<String> param) {
        // Uses a null resource, so the converter applies no resource-specific setting.
        return query(param, null);
    }

    /**
     * 查询发票核验状态
     */
    public Map<String, Object> queryVerify(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("queryVerify-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // companyInfo is split into two lists, buyer_tax_no and buyer_name, that keep the same
        // index for the same company. Example: [{taxNo:T1,name:N1},{taxNo:T2}] gives buyer_tax_no
        // [T1,T2] and buyer_name [N1,null].
        JSONArray companyInfo = jsonObj.getJSONArray("companyInfo");
        if (companyInfo != null) {
            List<String> taxList = new ArrayList<>(companyInfo.size());
            List<String> nameList = new ArrayList<>(companyInfo.size());
            for (int i = 0; i < companyInfo.size(); i++) {
                JSONObject info = companyInfo.getJSONObject(i);
                taxList.add(info.getString("taxNo"));
                nameList.add(info.getString("name"));
            }
            jsonObj.put("buyer_tax_no", taxList);
            jsonObj.put("buyer_name", nameList);
        }
        Map<String, Object> result = ResultContant.createSuccessJSONObject();

        //发票明细
        JSONArray serialNos = jsonObj.getJSONArray("serialNos");
        // With no serial numbers, the method returns success with an empty data array and never
        // calls VerifyUtil.
        if (serialNos == null || serialNos.isEmpty()) {
            result.put("data", new JSONArray());
            return result;
        }
        List<String> serialNoList = new ArrayList<>(serialNos.size());
        for (int i = 0; i < serialNos.size(); i++) {
            serialNoList.add(serialNos.getString(i));
        }

        // The whole request object, including the buyer lists added above, is passed to VerifyUtil
        // along with the serial numbers.
        JSONArray resultList = VerifyUtil.verifyBySerialNos(jsonObj, serialNoList, true);
        result.put("data", resultList);
        return result;
    }

    /**
     * 核验发票
     */
    public Map<String, Object> check(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("check-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);

        jsonObj.getString("billId");
        jsonObj.getString("entityId");
        String serialNo = jsonObj.getString("serialNo");
        String invoiceCode = jsonObj.getString("invoiceCode");
        String invoiceNo = jsonObj.getString("invoiceNo");
        String invoiceAmount = jsonObj.getString("invoiceAmount");
        String invoiceDate = jsonObj.getString("invoiceDate");
        String checkCode = jsonObj.getString("checkCode");

        // When a serial number is given, the stored invoice is looked up first. If it is already
        // checked, its stored details are returned and no external check is made.
        if (StringUtils.isNotEmpty(serialNo)) {
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice", "serial_no,check_status", new QFilter[]{serialFilter});
            if (dynamicObject != null) {
                String check_status = dynamicObject.getString("check_status");
                if ("1".equals(check_status)) {
                    //已经核验的不需要再核验
                    List<String> serailList = new ArrayList<>(8);
                    serailList.add(dynamicObject.getString("serial_no"));
                    Map<String, Object> map = query(serailList, "4");
                    Map<String, Object> result = ResultContant.createSuccessJSONObject();
                    // The success fields and query's map are merged; for any key in both, query's
                    // value wins because it is copied last.
                    result.putAll(map);
                    return result;
                }
            }
            // Blank request fields are filled from the unchecked-invoice record with the same
            // serial. A value in the request always wins over the stored one.
            DynamicObject uncheckDynamicObject = QueryServiceHelper.queryOne("rim_invoice_uncheck", "serial_no,check_status,invoice_code,invoice_no,invoice_date,invoice_amount,check_code", new QFilter[]{serialFilter});
            if (uncheckDynamicObject != null) {
                if (StringUtils.isEmpty(invoiceCode)) {
                    invoiceCode = uncheckDynamicObject.getString("invoice_code");
                }
                if (StringUtils.isEmpty(invoiceNo)) {
                    invoiceNo = uncheckDynamicObject.getString("invoice_no");
                }
                if (StringUtils.isEmpty(checkCode)) {
                    checkCode = uncheckDynamicObject.getString("check_code");
                }
                if (StringUtils.isEmpty(invoiceDate)) {
                    Date date = uncheckDynamicObject.getDate("invoice_date");
                    if (date != null) {
                        // The stored date is formatted as yyyyMMdd, which is the same compact form
                        // the dash-stripping below produces.
                        invoiceDate = DateUtils.format(date, "yyyyMMdd");
                    }
                }
                if (StringUtils.isEmpty(invoiceAmount)) {
                    // The stored amount goes through BigDecimalUtil and is then turned into text
                    // so it can be parsed as a BigDecimal again below.
                    invoiceAmount = BigDecimalUtil.transDecimal(uncheckDynamicObject.get("invoice_amount")).toString();
                }
            }
        }
        // These checks run after the fallback, so stored values can satisfy them. They run in this
        // order: date, code, number, then the amount and check code pair. The first one that fails
        // decides the message.
        if (StringUtils.isEmpty(invoiceDate)) {
            return ResultContant.createJSONObject("0001", "发票日期不能为空");
        }
        if (StringUtils.isEmpty(invoiceCode)) {
            return ResultContant.createJSONObject("0001", "发票代码不能为空");
        }
        if (StringUtils.isEmpty(invoiceNo)) {
            return ResultContant.createJSONObject("0001", "发票号码不能为空");
        }
        // Either a check code or an amount is enough; the request is rejected only when both are
        // empty.
        if (StringUtils.isEmpty(checkCode) && StringUtils.isEmpty(invoiceAmount)) {
            return ResultContant.createJSONObject("0001", "发票金额和校验码不能同时为空");
        }
        // Dashes are removed so a dashed date and a yyyyMMdd date reach the checker in the same
        // compact form.
        invoiceDate = invoiceDate.replace("-", "");
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        // A second lookup by invoice code and number covers requests with no serial number, or
        // whose serial matched nothing. Only the first row returned is examined.
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice", "serial_no,check_status", new QFilter[]{invoiceCodeFilter, invoiceNoFilter});
        if (!CollectionUtils.isEmpty(mainCollection)) {
            DynamicObject dynamicObject = mainCollection.get(0);
            String check_status = dynamicObject.getString("check_status");
            if ("1".equals(check_status)) {
                //已经核验的不需要再核验
                List<String> serailList = new ArrayList<>(8);
                serailList.add(dynamicObject.getString("serial_no"));
                // This path returns query's map directly, whereas the serial path above merges it
                // into a fresh success object.
                return query(serailList, "4");
            }
        }

        // The invoice type is worked out from the code and number, then mapped to the internal
        // type id that CheckParam expects.
        String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
        Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        Long orgId = RequestContext.get().getOrgId();
        // The tax number comes from the org of the current request, not from any org in the
        // parameters.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // 只有校验码时金额可以为空
        BigDecimal amount = StringUtils.isEmpty(invoiceAmount) ? null : new BigDecimal(invoiceAmount);
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate, amount, checkCode, null);

        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        // Errcode "0000" is the only outcome that leads to a save; any other code is returned with
        // its description.
        if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
            Object invoiceEntity = checkResult.getData();
            // The check data is serialised and parsed again to get a JSONObject whatever its
            // runtime class. checkStatus is set to "1" so the saved invoice counts as checked, and
            // later calls take the short path above.
            String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);

            JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
            invoiceJson.put("checkStatus", "1");
            // The save service is picked by the invoiceType string in the check data. The serial
            // number it returns is what gets rendered.
            InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
            InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceJson);
            List<String> serailList = new ArrayList<>(8);
            serailList.add(saveResult.getSerialNo());
            return query(serailList, "4");
        } else if (checkResult != null) {
            String errorCode = checkResult.getErrcode();
            result.put("errcode", errorCode);
            result.put("description", CheckContant.getCheckResultDesc(errorCode));
            return result;
        } else {
            // A null check result is reported with errcode 0005.
            result.put("errcode", "0005");
            result.put("description", CheckContant.getCheckResultDesc("请求参数不合法"));
            return result;
        }
    }


    /**
     * 从请求参数组装统一模型
     */
    private ExpenseDTO getExpenseDTO(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("getExpenseDTO-param:" + json);
        // Copies bill-level fields and the invoiceData, attachData and coverData sections into one
        // ExpenseDTO, and writes the request to the expense log as a side effect.
        JSONObject jsonObj = JSONObject.parseObject(json);

        String billId = jsonObj.getString("billId");
        String billNo = jsonObj.getString("billNo");
        String billType = jsonObj.getString("billType");
        String entityId = jsonObj.getString("entityId");
        String viewPage = jsonObj.getString("viewPage");
        String resource = jsonObj.getString("resource");
        String status = jsonObj.getString("status");
        String billUser = jsonObj.getString("billUser");

        // The bill user defaults to the user of the current request when none is sent.
        if (StringUtils.isEmpty(billUser)) {
            billUser = RequestContext.get().getUserId();
        }
        Long orgId = jsonObj.getLong("orgId");

        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(billId);
        dto.setExpenseNum(billNo);
        dto.setExpenseType(billType);
        dto.setResource(resource);
        dto.setEntityId(entityId);
        dto.setViewPage(viewPage);
        dto.setStatus(status);
        dto.setBillUser(billUser);
        dto.setOrgId(orgId);
        // A missing or negative orgId falls back to the org of the current request, while zero is
        // kept. Example: -1 becomes the current org, and 0 stays 0.
        if (dto.getOrgId() == null || dto.getOrgId() < 0L) {
            dto.setOrgId(RequestContext.get().getOrgId());
        }

        JSONArray invoiceData = jsonObj.getJSONArray("invoiceData");

        if (invoiceData != null) {
            List<ExpenseInvoiceDTO> subList = new ArrayList<>(invoiceData.size());
            for (int i = 0; i < invoiceData.size(); i++) {
                JSONObject invoice = invoiceData.getJSONObject(i);

                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setExpenseAmount(invoice.getBigDecimal("amount"));
                invoiceDto.setSerialNo(invoice.getString("serialNo"));
                String deductionFlag = invoice.getString("deductionFlag");
                // deductionFlag is normalised: "true" or "1" becomes "1", and "false" or "0"
                // becomes "0". Any other value, null included, leaves the flag unset on the DTO.
                if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("1");
                } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("0");
                }

                invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
                invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
                invoiceDto.setRemark(invoice.getString("remark"));
                invoiceDto.setEntryId(invoice.getString("entryId"));
                invoiceDto.setOriginalState(invoice.getString("originalState"));
                // Each invoice carries its own org from invoiceOrgId, separate from the bill-level
                // org above.
                invoiceDto.setOrgId(invoice.getLong("invoiceOrgId"));
                invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));

                subList.add(invoiceDto);
            }
            dto.setInvoiceList(subList);
        }

        JSONArray attachData = jsonObj.getJSONArray("attachData");
        if (attachData != null) {
            List<ExpenseAttachDTO> subList = new ArrayList<>(attachData.size());
            for (int i = 0; i < attachData.size(); i++) {
                ExpenseAttachDTO attachDTO = new ExpenseAttachDTO();
                JSONObject attach = attachData.getJSONObject(i);

                attachDTO.setAttachName(attach.getString("attachName"));
                attachDTO.setAttachRemark(attach.getString("remark"));
                attachDTO.setAttachUrl(attach.getString("attachUrl"));
                attachDTO.setAttachType(attach.getString("attachType"));
                attachDTO.setSerialNo(attach.getString("serialNo"));
                attachDTO.setAttachNo(attach.getString("attachNo"));

                subList.add(attachDTO);
            }
            dto.setAttachDTOList(subList);
        }

        // A single cover object becomes a one-element cover list.
        JSONObject coverData = jsonObj.getJSONObject("coverData");
        if (coverData != null) {
            List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
            ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
            expenseCoverDTO.setCoverNo(coverData.getString("coveNo"));
            expenseCoverDTO.setBase64(coverData.getString("base64"));
            String type = coverData.getString("coveType");
            // "pdf" in any case, or "1", gives file type 1. Every other value, null included,
            // gives 2.
            if (type != null && (type.equalsIgnoreCase("pdf") || "1".equals(type))) {
                expenseCoverDTO.setFileType(1);
            } else {
                expenseCoverDTO.setFileType(2);
            }
            coverList.add(expenseCoverDTO);
            dto.setCoverDTOList(coverList);
            // The cover section is removed only from the parsed copy and replaced by a count, so
            // the base64 content is not written to the expense log; the caller's map is left
            // unchanged.
            jsonObj.remove("coverData");
            jsonObj.put("coverMsg", "封面数量" + coverList.size());
            // Both callers set rim_operate_method first, so the log type is their operation name
            // and not the text "null".
            saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo, jsonObj.toJSONString());
        } else {
            // Without a cover, the JSON string first built from the request map is logged
            // unchanged.
            saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo, json);
        }
        return dto;
    }

    /**
     * 保存报销单日志
     */
    private void saveExpenseLog(String logType, String billId, String billNo, String content) {
        // The log entry is written in its own transaction. A failure only marks that transaction
        // for rollback and is not rethrown, so a failed log write never stops the calling
        // operation.
        try (TXHandle h = TX.requiresNew()) {
            try {
                InvoiceLog.insertExpenseLog(logType, billId, billNo, content);
            } catch (Throwable e) {
                h.markRollback();
            }
        }
    }

    /**
     * 保存凭证
     */
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        try {
            VoucherService service = new VoucherService();
            // The whole map goes to VoucherService, and only MsgException is turned into an error
            // result.
            service.saveVoucher(param);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 查询发票信息和附件
     */
    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = String.valueOf(param.get("billId"));
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // Each sub-query checks the same map again, and only its "data" entry is used; a
        // sub-result without data adds null to the combined result.
        Map<String, Object> invoice = queryInvoice(param);
        Map<String, Object> attach = queryAttach(param);
        Map<String, Object> cover = queryCover(param);

        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("invoiceData", invoice.get("data"));
        result.put("attachment", attach.get("data"));
        result.put("coverData", cover.get("data"));
        return result;
    }

    /**
     * 查询发票信息
     */
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = String.valueOf(param.get("billId"));
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String entityId = String.valueOf(param.get("entityId"));
        JSONObject jsonObj = new JSONObject();
        // The query condition carries the bill id as expenseId, together with entityId. The serial
        // numbers found are then rendered by query with a null resource.
        jsonObj.put("expenseId", billId);
        jsonObj.put("entityId", entityId);

        List<String> list = InvoiceQueryService.querySerialByCondition(jsonObj);
        return query(list);
    }

    /**
     * 查询附件信息
     */
    public Map<String, Object> queryAttach(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = String.valueOf(param.get("billId"));
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        JSONObject result = ResultContant.createSuccessJSONObject();
        String entityId = String.valueOf(param.get("entityId"));
        AttachQueryService attachQueryService = new AttachQueryService();
        // The null and true arguments are passed to queryFpzsAttach as they are; their meaning is
        // set inside that service.
        JSONArray array = attachQueryService.queryFpzsAttach(billId, entityId, null,true);
        result.put("data", array);
        return result;
    }

    /**
     * 查询封面信息
     */
    public Map<String, Object> queryCover(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = String.valueOf(param.get("billId"));


        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        ExpenseRelationService relationService = new ExpenseRelationService();
        // The cover array comes only from ExpenseRelationService, looked up by billId, and is
        // returned under data.
        JSONArray cover = relationService.queryCover(billId);
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("data", cover);

        return result;
    }

    /**
     * 删除凭证
     */
    public Map<String, Object> deleteVoucher(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        try {
            VoucherService service = new VoucherService();
            // Like saveVoucher, this only delegates, and turns MsgException into an error result.
            service.deleteVoucher(param);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 销项发票回调保存发票以及凭证
     */
    public Map<String, Object> syncSimInvoice(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        // Every exception is logged and reported as FAIL. No transaction is opened here, so an
        // invoice saved before a later voucher failure is not undone by this method.
        try {
            String json = SerializationUtils.toJsonString(param);
            logger.info("syncSimInvoice-param:" + json);
            JSONObject jsonObj = JSONObject.parseObject(json);
            String orgId = jsonObj.getString("orgId");
            String serialNo = jsonObj.getString("serialNo");
            QFilter filter = new QFilter("orderno", "=", serialNo);
            // Only the id is queried at first. The full record is then loaded, because the items
            // collection is needed below.
            DynamicObject idObject = QueryServiceHelper.queryOne("sim_vatinvoice", "id", new QFilter[]{filter});
            if (idObject == null) {
                logger.info("syncSimInvoice销项发票不存在{}", serialNo);
                // An unknown serial returns the PARAM_NULL code with its own message.
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "发票不存在");

            }
            DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "sim_vatinvoice");
            JSONObject invoiceObj = new JSONObject();
            invoiceObj.put("org_id", orgId);

            invoiceObj.put("serialNo", serialNo);
            String invoicetype = invoiceObject.getString("invoicetype");
            // The issued type code is mapped to the input type used by InvoiceSaveService.
            // Example: "026" gives "1". An unmatched code leaves the empty string, which is still
            // passed to newInstance.
            String inputType = "";
            if ("026".equals(invoicetype)) {
                inputType = "1";
            } else if ("028".equals(invoicetype)) {
                inputType = "2";
            } else if ("007".equals(invoicetype)) {
                inputType = "3";
            } else if ("004".equals(invoicetype)) {
                inputType = "4";
            }
            invoiceObj.put("invoiceType", inputType);
            invoiceObj.put("invoiceAmount", invoiceObject.get("invoiceamount"));
            invoiceObj.put("type", invoiceObject.get("issuetype"));
            invoiceObj.put("payee", invoiceObject.get("payee"));
            invoiceObj.put("salerTaxNo", invoiceObject.get("salertaxno"));
            invoiceObj.put("machineNo", invoiceObject.get("jqbh"));
            invoiceObj.put("invoiceNo", invoiceObject.get("invoiceno"));
            invoiceObj.put("buyerTaxNo", invoiceObject.get("buyertaxno"));
            invoiceObj.put("originalInvoiceNo", invoiceObject.get("originalinvoiceno"));
            invoiceObj.put("invoiceCode", invoiceObject.get("invoicecode"));
            invoiceObj.put("serialNo", serialNo);
            invoiceObj.put("checkCode", invoiceObject.get("checkcode"));
            invoiceObj.put("totalAmount", invoiceObject.get("totalamount"));
            invoiceObj.put("salerAddressPhone", invoiceObject.get("saleraddr"));

            invoiceObj.put("totalTaxAmount", invoiceObject.get("totaltax"));

            invoiceObj.put("originalInvoiceCode", invoiceObject.get("originalinvoicecode"));
            invoiceObj.put("salerName", invoiceObject.get("salername"));
            invoiceObj.put("remark", invoiceObject.get("remark"));
            invoiceObj.put("checkStatus", "1");
            invoiceObj.put("buyerAddressPhone", invoiceObject.get("buyeraddr"));
            invoiceObj.put("drawer", invoiceObject.get("drawer"));
            invoiceObj.put("reviewer", invoiceObject.get("reviewer"));
            invoiceObj.put("invoiceDate", invoiceObject.get("issuetime"));
            invoiceObj.put("buyerName", invoiceObject.get("buyername"));
            String issueSource = invoiceObject.getString("issuesource");
            invoiceObj.put("invalidDate", invoiceObject.get("invaliddate"));

            // For issue source "3" or "0", the file URL is stored as ofdUrl; for any other value
            // it is stored as pdfurl.
            if ("3".equals(issueSource) || "0".equals(issueSource)) {
                invoiceObj.put("ofdUrl", invoiceObject.get("fileurl"));
            } else {
                invoiceObj.put("pdfurl", invoiceObject.get("fileurl"));
            }
            invoiceObj.put("buyerAccount", invoiceObject.get("buyerbank"));
            invoiceObj.put("snapshotUrl", invoiceObject.get("snapshoturl"));
            String invoicestatus = invoiceObject.getString("invoicestatus");
             // Invoice status "6" is sent as "2"; every other status is copied unchanged.
             if("6".equals(invoicestatus)){
                invoiceObj.put("invoiceStatus", "2");
            }else {
                 invoiceObj.put("invoiceStatus", invoicestatus);
            }

            DynamicObjectCollection items = invoiceObject.getDynamicObjectCollection("items");
            JSONArray itemArray = new JSONArray();
            // Each item line is copied field by field under the names the save service reads. A
            // record with no items gives an empty items array.
            for (DynamicObject item : items) {
                JSONObject itemObj = new JSONObject();
                itemObj.put("unitPrice", item.get("unitprice"));
                itemObj.put("num", item.get("num"));
                itemObj.put("preferentialPolicy", item.get("taxpremark"));
                itemObj.put("zeroTaxRateFlag", item.get("zerotaxmark"));
                itemObj.put("taxRate", item.get("taxrate"));
                itemObj.put("unit", item.get("unit"));
                itemObj.put("specModel", item.get("specification"));
                itemObj.put("detailAmount", item.get("amount"));
                itemObj.put("vatException", item.get("zzstsgl"));
                itemObj.put("goodsCode", item.get("goodscode"));
                itemObj.put("taxAmount", item.get("tax"));
                itemObj.put("goodsName", item.get("goodsname"));
                itemArray.add(itemObj);
            }
            invoiceObj.put("items", itemArray);
            // resource and collect_type record which module the invoice came from.
            invoiceObj.put("resource", "开票管理");
            invoiceObj.put("collect_type", CollectTypeEnum.PC_SIM.getCode());

            InvoiceSaveService saveService = InvoiceSaveService.newInstance(inputType);
            InvoiceSaveResult saveResult = saveService.save(invoiceObj);

            // voucherInfo may be a list or a single object. Both branches send saveVoucher one
            // voucher together with a one-element serialNoArray holding the serial just saved.
            Object voucher = jsonObj.get("voucherInfo");
            if (voucher != null) {
                JSONObject voucherInfo = null;

                JSONArray serialNoArray = new JSONArray();
                serialNoArray.add(saveResult.getSerialNo());
                if (voucher instanceof List) {
                    JSONArray voucherInfoArray = jsonObj.getJSONArray("voucherInfo");
                    //承载同步凭证参数
                    Map<String, Object> voucherParam = new HashMap<>(8);
                    VoucherService voucherService = new VoucherService();
                    for (int i = 0; i < voucherInfoArray.size(); i++) {
                        JSONObject vouch = voucherInfoArray.getJSONObject(i);
                        String vouchId = vouch.getString("vouchId");
                        String resource = vouch.getString("resource");
                        // 非空校验
                        if (StringUtils.isNotEmpty(vouchId) && StringUtils.isNotEmpty(resource)) {
                            voucherParam.put("voucherInfo", vouch);
                            voucherParam.put("serialNoArray", serialNoArray);
                            voucherService.saveVoucher(voucherParam);
                        }
                    }
                } else {
                    // Any value that is not a List is read as a single JSON object.
                    voucherInfo = jsonObj.getJSONObject("voucherInfo");
                    //承载同步凭证参数
                    Map<String, Object> voucherParam = new HashMap<>(8);
                    String vouchId = voucherInfo.getString("vouchId");
                    String resource = voucherInfo.getString("resource");
                    // 非空校验
                    if (StringUtils.isNotEmpty(vouchId) && StringUtils.isNotEmpty(resource)) {
                        VoucherService voucherService = new VoucherService();
                        voucherParam.put("voucherInfo", voucherInfo);
                        voucherParam.put("serialNoArray", serialNoArray);
                        voucherService.saveVoucher(voucherParam);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("syncSimInvoice-error:", e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "处理失败");
        }
        return ResultContant.createSuccessJSONObject();
    }

    public List<Map<String, String>> queryFile(List<String> serialList) {
        // Empty or null input returns null, while input that matches no file row returns an empty
        // list.
        if (CollectionUtils.isEmpty(serialList)) {
            return null;
        }
        QFilter filter = new QFilter("serial_no", "in", serialList);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice_file",
                "ofd_url,pdf_url,image_url,original_type,snapshot_url,pixel,region,rotation_angle", new QFilter[]{filter});
        List<Map<String, String>> list = new ArrayList<>(serialList.size());
        if (!CollectionUtils.isEmpty(collection)) {
            for (DynamicObject obj : collection) {
                Map<String, String> map = new HashMap<>(8);
                String fileType = obj.getString("original_type");
                map.put("fileType", fileType);
                // downloadUrl follows original_type: "1" uses pdf_url, "4" uses ofd_url and "2"
                // uses image_url. Any other type has no downloadUrl key, though imageUrl and
                // snapshotUrl are always copied.
                if ("1".equals(fileType)) {
                    map.put("downloadUrl", obj.getString("pdf_url"));
                } else if ("4".equals(fileType)) {
                    map.put("downloadUrl", obj.getString("ofd_url"));
                } else if ("2".equals(fileType)) {
                    map.put("downloadUrl", obj.getString("image_url"));
                }
                map.put("imageUrl", obj.getString("image_url"));
                map.put("snapshotUrl", obj.getString("snapshot_url"));

                map.put("pixel", obj.getString("pixel"));
                map.put("region", obj.getString("region"));
                map.put("rotationAngle", obj.getString("rotation_angle"));

                // One map is added per file row, in query order, with no link back to the serial
                // number it belongs to.
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 查询组织下是否有授权
     */
    public Map<String, Object> queryPermissionByOrgId(Long orgId) {
        if (orgId == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // Access is checked through the org's tax number, so an org with no tax number is refused
        // before any permission lookup.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isEmpty(taxNo)) {
            logger.info("许可控制当前组织{}税号为空", orgId);
            return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
        }
        QFilter taxFilter = new QFilter("epinfo.number", "=", taxNo);
        QFilter groupFilter = new QFilter("servergroup", "=", "1");
        QFilter stateFilter = new QFilter("authstate", "=", "1");
        // Only rows matching the tax number, with servergroup "1" and authstate "1", count. Any
        // one of them grants access.
        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission", "id,orginfo.id as org_id,authstate", new QFilter[]{taxFilter, groupFilter, stateFilter});
        if (collect == null || collect.isEmpty()) {
            logger.info("许可控制当前组织{}税号{}未授权", orgId, taxNo);
            return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
        }
        Map<String, Object> returnResult = ResultContant.createSuccessJSONObject();
        return returnResult;
    }

    /**
     * 签收
     */
    public Map<String, Object> signInvoice(List<String> serialNos) {
        if (serialNos == null || serialNos.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        try {
            // Signing goes through the collect service with "1"; the expense callback runs only
            // after it succeeds. If the callback throws MsgException, an error is returned, but
            // the signing already done is not undone here.
            boolean signResult = invoiceCollectService.signInvoice(serialNos, "1");
            if (!signResult) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "签收失败。");
            }
            ExpenseCallBackService.signInvoiceBatch(serialNos, "1");

        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 反签收
     */
    public Map<String, Object> unSignInvoice(List<String> serialNos) {
        if (serialNos == null || serialNos.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        try {
            // Unsigning reuses signInvoice with "0". Its callback runs only if that call returns
            // true.
            boolean signResult = invoiceCollectService.signInvoice(serialNos, "0");
            if (!signResult) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "反签收失败。");
            }
            ExpenseCallBackService.unSignInvoiceBatch(serialNos);

        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return ResultContant.createSuccessJSONObject();
    }


    /***
     *  凭证反写到发票云，消费者执行
     * @param param 凭证信息 参数
     */
    public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {
        if(CollectionUtils.isEmpty(param)){
            logger.error("凭证反写发票云consumer执行,失败:参数不正确");
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        logger.info("同步凭证数据到收票管理参数：{}", JSON.toJSON(param));

        // The cast to String fails with ClassCastException if voucherOpValue holds another type.
        String voucherOpValue = (String)param.get("voucherOpValue");
        // The cast is unchecked, so the key and value types of billPkMap are not verified here.
        Map<Long, Long> billPkMap = (Map<Long, Long>) param.get("billPkMap");
        // An empty or missing billPkMap returns success without doing anything.
        if (!CollectionUtils.isEmpty(billPkMap)) {
            VoucherService service = new VoucherService();
                List<JSONObject> voucherInfoList = service.getVoucherInfoList(billPkMap);
                // Exceptions from the voucher service are not caught here. A failure stops the
                // loop, leaving earlier vouchers already processed.
                for (JSONObject paramObj : voucherInfoList) {
                    // 凭证赋值实体的状态位，如果非作废状态 执行正常的凭证数据同步流程
                    if ("2".equals(voucherOpValue)) {// 凭证作废,执行目标单据作废流程
                       // Only voucherOpValue "2" deletes; every other value, null included, saves.
                       service.deleteVoucher(paramObj);
                    } else {
                        service.saveVoucher(paramObj);
                    }
                }
        }
        return ResultContant.createSuccessJSONObject();
    }
}
