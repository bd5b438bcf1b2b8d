/*
 * Selects invoices for tax deduction and records the outcome. moreTaxNoInvoiceSelect groups the
 * request's invoices by buyer tax number and hands each group to batchSelectInvoices. That method
 * cuts a group into chunks of selectSize and sends each chunk through selectedResult to the
 * DeductService that a subclass supplies via getDeductServiceImpl. Each service response is then
 * written back in one of two ways. updateInvoiceStatus updates the successful invoices and logs
 * every matched one, while insertSelectAccount logs a whole chunk as failed. One paramJson object
 * is reused and overwritten at each stage, so callers see it changed after the call.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 勾选基础类
 */
public abstract class DeductSelectService {
    /**
     * One logger serves every method here, including the request and response dumps and the timing
     * of failure assembly.
     */
    private static Log LOGGER = LogFactory.getLog(DeductSelectService.class);
    /**
     * Chunk threshold for batchSelectInvoices. Nothing in this class assigns it, so it stays 0
     * unless a subclass sets it. The comparison is "<=", so a list of exactly selectSize invoices
     * goes out in a single call.
     */
    protected int selectSize;

    /**
     * @Description : 按购方税号分组后分别勾选
     * @Param : [paramJson]
     * @Return : com.alibaba.fastjson.JSONObject
     */
    public JSONObject moreTaxNoInvoiceSelect(JSONObject paramJson) {
        // Starts as a success object; later steps only overwrite errcode and add the totals.
        JSONObject result = ResultContant.createSuccessJSONObject();
        LOGGER.info("勾选参数:{}", paramJson);
        // A blank parameter object is rejected with errcode 0201 before any field is read.
        if (StringUtils.isBlank(paramJson)) {
            result.put("errcode", "0201");
            result.put("description", "参数错误");
            return result;
        }
        if (CollectionUtils.isEmpty(paramJson.getJSONArray("invoices"))) {
            result.put("errcode", "0201");
            result.put("description", "勾选数据不能为空");
            return result;
        }
        JSONArray invoices = paramJson.getJSONArray("invoices");
        // Serialising and re-parsing gives fresh JSONObject copies, so the removals below do not
        // alter the objects inside the caller's original array.
        List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(), JSONObject.class);
        // Invoices without buyerTaxNo are dropped here and never counted in successNum or failNum.
        // For example, with three invoices where two carry tax number A and one has none, only a
        // single group of two is processed.
        Map<String, List<JSONObject>> invoiceGroupMap = list.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("buyerTaxNo")))
                .collect(Collectors.groupingBy(s -> s.getString("buyerTaxNo")));
        // The map is empty only when no invoice carried a buyer tax number.
        if (CollectionUtils.isEmpty(invoiceGroupMap)) {
            result.put("errcode", "0201");
            result.put("description", "勾选数据没有传入购方税号");
            return result;
        }
        int successNum = 0;
        int failNum = 0;
        // Reported as "1" when there are no groups to run; otherwise the last group's value is
        // kept.
        String sync = "1";
        StringBuilder message = new StringBuilder();
        Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
        // paramJson is reused for every group, so after the loop it holds the last group's taxNo,
        // orgId and invoices.
        for (Map.Entry<String, List<JSONObject>> entry : entrySet) {
            Long orgId = null;
            // batchSelectInvoices reads the tax number from this key.
            paramJson.put("taxNo", entry.getKey());
            List<JSONObject> invoiceList = entry.getValue();
            for (JSONObject invoice : invoiceList) {
                invoice.remove("buyerTaxNo");
                // The org id comes from the first invoice in the group that has one; orgIds on
                // later invoices are discarded. If none has an org id, null is passed and
                // batchSelectInvoices falls back to the request context org.
                if (ObjectUtils.isEmpty(orgId)) {
                    orgId = invoice.getLong("orgId");
                }
                // buyerTaxNo and orgId are stripped so that they are not forwarded to the
                // deduction service as invoice fields.
                invoice.remove("orgId");
            }
            paramJson.put("orgId", orgId);
            paramJson.put("invoices", invoiceList);
            JSONObject selectRtn = batchSelectInvoices(paramJson);
            // Each group overwrites sync, so the final value reflects the last group processed.
            sync = selectRtn.getString("sync");
            // Only the errcode of the most recent failing group survives; its description is not
            // copied across.
            if (!ResultContant.isSuccess(selectRtn)) {
                result.put("errcode", selectRtn.get("errcode"));
            }
            // Totals are summed across groups; messages are simply concatenated in group order.
            successNum += selectRtn.getInteger("successNum");
            failNum += selectRtn.getInteger("failNum");
            message.append(selectRtn.get("message"));
        }
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("sync", sync);
        return result;
    }

    /**
     * @Description : 批量勾选方法，按selectSize分批调用勾选接口
     * @Param : [paramJson]
     * @Return : com.alibaba.fastjson.JSONObject
     */
    public JSONObject batchSelectInvoices(JSONObject paramJson) {
        JSONObject result = ResultContant.createSuccessJSONObject();
        String taxNo = paramJson.getString("taxNo");
        // A missing tax number ends the call before any service lookup or counting.
        if (StringUtils.isBlank(taxNo)) {
            result.put("errcode", "0201");
            result.put("description", "请先配置当前组织税号");
            return result;
        }
        Long orgId = paramJson.getLong("orgId");
        // The current user is stamped into the shared parameters so every chunk carries it.
        paramJson.put("userId", RequestContext.get().getUserId());
        if (ObjectUtils.isEmpty(orgId)) {
            // When no org id was supplied, the request context org is used and written back so
            // later steps and logs see it.
            orgId = RequestContext.get().getOrgId();
            paramJson.put("orgId", orgId);
        }

        // One service instance is resolved for the org and reused for every chunk.
        DeductService service = getDeductServiceImpl(orgId);
        int successNum = 0;
        int failNum = 0;
        String sync = "1";
        StringBuilder message = new StringBuilder();
        JSONArray invoices = paramJson.getJSONArray("invoices");
        // Collects batch numbers for the async result hook called at the end.
        List<String> batchNoList = new ArrayList<>(8);
        // 如果发票数小于等于阈值，直接调用勾选接口返回
        if (invoices.size() <= selectSize) {
            // Every service call gets its own request id.
            paramJson.put("requestId", UUID.randomUUID());
            Map<String, Object> resultMap = selectedResult(service, paramJson);
            // selectedResult stores these counts as boxed Integers, which the casts unbox.
            successNum += (int) resultMap.get("successNum");
            failNum += (int) resultMap.get("failNum");
            message.append(resultMap.get("message"));
            // An entry is added only when the result map carries a non-empty batchNo. The base
            // selectedResult does not set that key.
            String batchNo = (String) resultMap.get("batchNo");
            sync = (String) resultMap.get("sync");
            if (StringUtils.isNotEmpty(batchNo)) {
                batchNoList.add(batchNo);
            }
        } else {
            // 按数量拆分成多份
            List<Map> invoiceList = JSONObject.parseArray(invoices.toJSONString(), Map.class);
            // Each chunk becomes one selectedResult call with its own request id.
            List<List<Map>> groups = ListUtils.splitList(invoiceList, selectSize);
            if (!CollectionUtils.isEmpty(groups)) {
                for (List<Map> info : groups) {
                    paramJson.put("requestId", UUID.randomUUID());
                    JSONArray array = JSONArray.parseArray(JSON.toJSONString(info));
                    // The chunk replaces "invoices" in the shared paramJson, so after the loop it
                    // holds only the last chunk.
                    paramJson.put("invoices", array);
                    Map<String, Object> resultMap = selectedResult(service, paramJson);
                    // As with groups, the last chunk's sync value wins.
                    sync = (String) resultMap.get("sync");
                    successNum += (int) resultMap.get("successNum");
                    failNum += (int) resultMap.get("failNum");
                    message.append(resultMap.get("message"));
                    String batchNo = (String) resultMap.get("batchNo");
                    if (StringUtils.isNotEmpty(batchNo)) {
                        batchNoList.add(batchNo);
                    }
                }
            }
        }
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("sync", sync);
        // Runs after the totals are built and also when the list is empty; the base implementation
        // does nothing.
        queryAsyncSelectResult(batchNoList);
        return result;
    }

    /**
     * @Description : 获取勾选服务
     * @Param : [orgId]
     * @Return : kd.imc.rim.common.invoice.deduction.DeductService
     */
    public abstract DeductService getDeductServiceImpl(Long orgId);

    /**
     * @Description : 获取一批发票的勾选结果
     * @Param : [service, paramJson]
     * @Return : java.util.Map<java.lang.String,java.lang.Object>
     */
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        // Result keys are errcode, successNum, failNum, message and sync.
        Map<String, Object> result = Maps.newHashMap();
        int successNum = 0;
        int failNum = 0;
        String taxNo = paramJson.getString("taxNo");
        // 调用勾选接口进行发票勾选处理

        JSONObject gxInvoicesRtn = service.gxInvoices(paramJson);
        LOGGER.info("勾选返回结果:{}", gxInvoicesRtn);
        // A fresh batch number derived from the tax number ties this chunk's log rows together.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        StringBuilder message = new StringBuilder();
        JSONObject resultData = gxInvoicesRtn.getJSONObject("data");
        // Invoices are processed one by one only when the response data has both "success" and
        // "fail" keys. Any other shape counts the whole chunk as failed.
        if (null != resultData && null != resultData.get("success") && null != resultData.get("fail")) {
            updateInvoiceStatus(paramJson, resultData, batchNo, message, "1");
            // Counts come from the response arrays themselves, not from how many entries matched a
            // request invoice.
            successNum = resultData.getJSONArray("success").size();
            JSONArray failArray = resultData.getJSONArray("fail");
            failNum = failArray.size();
        } else if (Objects.equals("10006", gxInvoicesRtn.getString("errcode"))) {
            // 没有申请软证书的情况
            insertSelectAccount(paramJson, "10006", batchNo, "1", "2");

            // Every invoice in the chunk is counted as failed. The log rows written above get
            // select_result 33.
            failNum = paramJson.getJSONArray("invoices").size();
            setFailMessage(paramJson, String.format("税号:%s 没有申请软证书。", taxNo), message);
        } else {
            // 如果返回的成功失败数组为空，生成失败记录
            insertSelectAccount(paramJson, "0200", batchNo, "1", "2");
            // The generic failure path logs with errcode 0200, which insertSelectAccount maps to
            // select_result 34. The service description is attached to each invoice's message.
            failNum = paramJson.getJSONArray("invoices").size();
            setFailMessage(paramJson, String.format("勾选失败:%s", gxInvoicesRtn.getString("description")), message);
        }
        // The raw service errcode is returned even when per-invoice results were processed.
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("sync", "1");
        return result;
    }

    /**
     * @Description : 更新发票勾选状态
     */
    public void updateInvoiceStatus(JSONObject paramJson, JSONObject resultData, String batchNo, StringBuilder message,
            String selectType) {
        // Success entries update invoices and produce log rows with handle_status 1. Fail entries
        // only produce log rows with handle_status 2 plus one message line each.
        LOGGER.info("更新发票认证状态");
        JSONArray invoiceParams = paramJson.getJSONArray("invoices");
        JSONArray successArray = resultData.getJSONArray("success");
        JSONArray failArray = resultData.getJSONArray("fail");
        // 用于记录勾选日志

        JSONArray selectAccountList = new JSONArray();
        // This period from the response data goes into the log header; the per-invoice tax_period
        // is taken from each success entry instead.
        String taxPeriod = resultData.getString("taxPeriod");
        String deductibleMode = paramJson.getString("deductibleMode");
        // The left value of the pair becomes authenticate_flag and select_status. The right value
        // is the default deduction purpose when the response gives none.
        Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductibleMode);
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        String selectOperationType = paramJson.getString("selectOperationType");
        // An absent operation type defaults to "1", both here and in insertSelectAccount.
        if (StringUtils.isEmpty(selectOperationType)) {
            selectOperationType = "1";
        }
        JSONArray updateSelectInvoiceArray = new JSONArray();

        // 记录发票勾选认证结果
        if (!CollectionUtils.isEmpty(successArray)) {
            JSONObject success = null;
            JSONObject param = null;
            JSONObject example = null;
            JSONObject selectAccount = null;
            // Each response entry is matched against the request invoices by code and number. The
            // first match is used and the loop breaks. A response entry that matches no request
            // invoice writes nothing.
            for (int i = 0; i < successArray.size(); i++) {
                success = successArray.getJSONObject(i);
                for (int j = 0; j < invoiceParams.size(); j++) {
                    param = invoiceParams.getJSONObject(j);
                    if (!CommonUtils.compareInvoiceCodeNo(success, param)) {
                        continue;
                    }
                    String serialNo = param.getString("serialNo");
                    String invoiceTypeStr = param.getString("invoiceType");
                    // Converted type code used for the invoice update; the log row below keeps the
                    // raw request value instead.
                    Long invoiceType = getInvoiceType(invoiceTypeStr);
                    // 实体传过来serialNo值为空，从数据库查询
                    if (StringUtils.isEmpty(serialNo)) {
                        // Both the serial number and the type are replaced from the rim_invoice
                        // row. If no row exists, serialNo becomes null and type 0.
                        Pair<String, Long> serialNoPair = querySerialNoByCodeNo(param.getString("invoiceCode"), param.getString("invoiceNo"));
                        serialNo = serialNoPair.getLeft();
                        invoiceType = serialNoPair.getRight();
                    }
                    // The service's non-deductible type takes precedence, and the request value
                    // fills in when it is empty.
                    String notDeductibleType = success.getString("notDeductibleType");
                    if (StringUtils.isEmpty(notDeductibleType)) {
                        notDeductibleType = param.getString("notDeductibleType");
                    }
                    // 更新批量勾选发票
                    if (StringUtils.isNotEmpty(serialNo)) {
                        // Only invoices with a serial number are queued for the update; a log row
                        // is written in either case.
                        example = new JSONObject();
                        example.put("serial_no", serialNo);
                        example.put("invoice_type", invoiceType);
                        String deductionPurpose = success.getString("deductiblePurpose");
                        if (StringUtils.isEmpty(deductionPurpose)) {
                            deductionPurpose = deductionPurposeMap.getRight();
                        }
                        example.put("deduction_purpose", deductionPurpose);
                        example.put("effective_tax_amount", success.getBigDecimal("effectiveTaxAmount"));
                        // Tax period and select time come from the per-invoice success entry.
                        example.put("tax_period", success.getString("taxPeriod"));
                        example.put("authenticate_flag", deductionPurposeMap.getLeft());
                        example.put("select_time", success.getString("selectDate"));
                        example.put("cancel_select_type", selectOperationType);
                        example.put("not_deductible_type", notDeductibleType);
                        updateSelectInvoiceArray.add(example);
                    }
                    // 记录勾选认证日志

                    selectAccount = new JSONObject();
                    selectAccount.put("batch_no", batchNo);
                    selectAccount.put("serial_no", serialNo);
                    selectAccount.put("invoice_code", param.getString("invoiceCode"));
                    selectAccount.put("invoice_no", param.getString("invoiceNo"));
                    selectAccount.put("invoice_type", param.get("invoiceType"));
                    selectAccount.put("select_opera_type", selectOperationType);
                    selectAccount.put("pre_authenticate_flag", param.get("preAuthenticateFlag"));
                    // The log keeps the raw deductibleMode, whereas the invoice update stores the
                    // derived or returned purpose.
                    selectAccount.put("deduction_purpose", deductibleMode);
                    selectAccount.put("not_deductible_type", notDeductibleType);
                    selectAccount.put("select_status", deductionPurposeMap.getLeft());
                    selectAccount.put("effective_tax_amount", success.getBigDecimal("effectiveTaxAmount"));
                    // Success rows are fixed at select_result "1" and handle_status "1".
                    selectAccount.put("select_result", "1");
                    selectAccount.put("handle_status", "1");
                    selectAccountList.add(selectAccount);
                    break;
                }
            }
        }
        if (!CollectionUtils.isEmpty(failArray)) {
            // Used only to log how long the failure rows took to assemble.
            long failStartTime = System.currentTimeMillis();
            JSONObject fail = null;
            JSONObject param = null;
            JSONObject selectAccount = null;
            for (int i = 0; i < failArray.size(); i++) {
                fail = failArray.getJSONObject(i);
                for (int j = 0; j < invoiceParams.size(); j++) {
                    param = invoiceParams.getJSONObject(j);
                    if (!CommonUtils.compareInvoiceCodeNo(fail, param)) {
                        continue;
                    }
                    String serialNo = param.getString("serialNo");
                    if (StringUtils.isEmpty(serialNo)) {
                        // Only the serial number is taken from the database here; invoice_type
                        // stays the request string.
                        Pair<String, Long> failSerialNoPair = querySerialNoByCodeNo(param.getString("invoiceCode"), param.getString("invoiceNo"));
                        serialNo = failSerialNoPair.getLeft();
                    }

                    // 记录勾选认证日志

                    selectAccount = new JSONObject();
                    selectAccount.put("batch_no", batchNo);
                    selectAccount.put("serial_no", serialNo);
                    selectAccount.put("invoice_code", param.getString("invoiceCode"));
                    selectAccount.put("invoice_no", param.getString("invoiceNo"));
                    selectAccount.put("invoice_type", param.getString("invoiceType"));
                    selectAccount.put("select_opera_type", selectOperationType);
                    selectAccount.put("deduction_purpose", deductibleMode);
                    selectAccount.put("not_deductible_type", param.getString("notDeductibleType"));
                    selectAccount.put("pre_authenticate_flag", param.get("preAuthenticateFlag"));
                    selectAccount.put("select_status", deductionPurposeMap.getLeft());
                    // Failure rows take the tax amount from the request, since the service
                    // supplied none.
                    selectAccount.put("effective_tax_amount", param.getBigDecimal("effectiveTaxAmount"));
                    String select_result = fail.getString("selectResult");
                    // Sub-codes such as "8-12" collapse to "8" so that the combo lookup below
                    // finds a display name.
                    if (StringUtils.isNotEmpty(select_result) && select_result.startsWith("8-")) {
                        select_result = "8";
                    }
                    selectAccount.put("select_result", select_result);
                    selectAccount.put("handle_status", "2");
                    selectAccountList.add(selectAccount);
                    // Adds one line per failed invoice, giving its code and number and the display
                    // name of select_result from the rim_select_account combo.
                    message.append(String.format(ResManager.loadKDString("发票:%s 勾选失败:%s。", "InvoiceDeductService_2", "imc-rim-formplugin",
                            new Object[0]), CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), param.getString("invoiceNo")), MetadataUtil.getComboItemName("rim_select_account", "select_result", select_result))).append(ViewUtil.LINE_SEPARATOR);
                    break;
                }
            }
            LOGGER.info("组装失败的数据耗时:{}", System.currentTimeMillis() - failStartTime);
        }
        // A single batch update covers only the successful invoices gathered above.
        deductInvoiceOperateService.updateBatchSelectedInvoice(updateSelectInvoiceArray, deductibleMode);
        SelectAccountService selectAccountService = new SelectAccountService();
        JSONObject logParam = new JSONObject();
        logParam.put("taxPeriod", taxPeriod);
        logParam.put("orgId", paramJson.getLong("orgId"));
        logParam.put("taxNo", paramJson.getString("taxNo"));
        logParam.put("batchNo", batchNo);
        logParam.put("selectType", selectType);
        logParam.put("selectOperaType", selectOperationType);
        logParam.put("deductibleMode", deductibleMode);
        // The log header is marked handled "1" even when the batch contains failure rows.
        logParam.put("handleStatus", "1");

        // Log and account rows are handed over as one batch for asynchronous saving.
        selectAccountService.asyncSaveSelectLogAndAccount(logParam, selectAccountList);
    }

    private Long getInvoiceType(String invoiceTypeStr) {
        // Returns 0 for an empty type string or when conversion throws.
        Long invoiceType = 0L;
        if (StringUtils.isEmpty(invoiceTypeStr)) {
            return invoiceType;
        }
        try {
            // Strings longer than six characters are parsed as a numeric type id, for example
            // "12345678" becomes 12345678. Shorter strings are looked up as service type codes
            // through InputInvoiceTypeEnum.
            if (invoiceTypeStr.length() > 6) {
                invoiceType = Long.parseLong(invoiceTypeStr);
            } else {
                invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeStr);
            }
        } catch (Exception e) {
            // Conversion failures are only logged, and the method then returns 0.
            LOGGER.info("发票类型格式转换失败:" + e);
        }
        return invoiceType;
    }

    /**
     * @Description : 插入勾选记录
     */
    public void insertSelectAccount(JSONObject paramJson, String errcode, String batchNo, String selectType,
            String handleStatus) {
        // Writes one row per request invoice, all sharing the same select_result derived from
        // errcode.
        JSONArray selectAccountList = new JSONArray();
        String deductibleMode = paramJson.getString("deductibleMode");
        Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductibleMode);
        JSONArray invoiceParams = paramJson.getJSONArray("invoices");
        JSONObject param = null;
        JSONObject selectAccount = null;
        String selectOperationType = paramJson.getString("selectOperationType");
        if (StringUtils.isEmpty(selectOperationType)) {
            selectOperationType = "1";
        }
        // Unlike updateInvoiceStatus, no response entries are involved; every invoice in paramJson
        // is logged.
        for (int j = 0; j < invoiceParams.size(); j++) {
            param = invoiceParams.getJSONObject(j);
            String serialNo = param.getString("serialNo");
            String invoiceTypeStr = param.getString("invoiceType");
            Long invoiceType = getInvoiceType(invoiceTypeStr);
            // A missing serial number is looked up in rim_invoice, and that row's type replaces
            // the converted request type. If no row is found, both values stay as they were.
            if (StringUtils.isEmpty(serialNo)) {
                QFilter invoiceCodeNoFilter = new QFilter("invoice_code", "=", param.getString("invoiceCode"));
                invoiceCodeNoFilter = invoiceCodeNoFilter.and(new QFilter("invoice_no", "=", param.getString("invoiceNo")));
                DynamicObject dbInvoiceObj = QueryServiceHelper.queryOne("rim_invoice", "invoice_type, serial_no",
                        invoiceCodeNoFilter.toArray());
                if (dbInvoiceObj != null) {
                    serialNo = dbInvoiceObj.getString("serial_no");
                    invoiceType = dbInvoiceObj.getLong("invoice_type");
                }
            }
            selectAccount = new JSONObject();
            selectAccount.put("batch_no", batchNo);
            selectAccount.put("serial_no", serialNo);
            selectAccount.put("invoice_code", param.getString("invoiceCode"));
            selectAccount.put("invoice_no", param.getString("invoiceNo"));
            selectAccount.put("invoice_type", invoiceType);
            selectAccount.put("not_deductible_type", param.getString("notDeductibleType"));
            selectAccount.put("select_opera_type", selectOperationType);
            selectAccount.put("select_status", deductionPurposeMap.getLeft());
            selectAccount.put("deduction_purpose", deductibleMode);
            selectAccount.put("pre_authenticate_flag", param.get("preAuthenticateFlag"));
            selectAccount.put("effective_tax_amount", param.getBigDecimal("effectiveTaxAmount"));
            // The error code decides the select_result: 10006 gives 33, 0289 gives 35 and any
            // other code gives 34. selectedResult's "0200" therefore becomes 34.
            if ("10006".equals(errcode)) {
                selectAccount.put("select_result", "33");
            } else if ("0289".equals(errcode)) {
                selectAccount.put("select_result", "35");
            } else {
                selectAccount.put("select_result", "34");
            }
            selectAccount.put("handle_status", handleStatus);
            selectAccountList.add(selectAccount);
        }
        String taxNo = paramJson.getString("taxNo");
        String taxPeriod = paramJson.getString("taxPeriod");
        // Without a tax period in the request, one is derived from the tax number through
        // DeductionConstant.
        if (StringUtils.isEmpty(taxPeriod)) {
            taxPeriod = DeductionConstant.getSkssq(taxNo);
        }
        SelectAccountService selectAccountService = new SelectAccountService();
        JSONObject logParam = new JSONObject();
        logParam.put("taxPeriod", taxPeriod);
        logParam.put("orgId", paramJson.getLong("orgId"));
        logParam.put("taxNo", taxNo);
        logParam.put("batchNo", batchNo);
        logParam.put("selectType", selectType);
        logParam.put("selectOperaType", selectOperationType);
        logParam.put("deductibleMode", deductibleMode);
        // The caller's handleStatus is used for the header and for every row; selectedResult
        // passes "2".
        logParam.put("handleStatus", handleStatus);

        selectAccountService.asyncSaveSelectLogAndAccount(logParam, selectAccountList);
    }

    public void setFailMessage(JSONObject paramJson, String failResult, StringBuilder message) {
        // Adds one line per request invoice, each with the same failure text after the invoice
        // code and number.
        JSONArray invoiceParams = paramJson.getJSONArray("invoices");
        for (int i = 0; i < invoiceParams.size(); i++) {
            JSONObject invoice = invoiceParams.getJSONObject(i);
            message.append(String.format(
                            ResManager.loadKDString("发票:%s %s。", "DeductSelectService_4",
                                    "imc-rim-formplugin", new Object[0]),
                            CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"),
                                    invoice.getString("invoiceNo")),
                            failResult))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
    }

    /**
     * 查询异步处理的勾选结果，供子类重写
     */
    public void queryAsyncSelectResult(List<String> batchNoList) {

    }

    /**
     * 更新发票的状态，供子类重写
     */
    public void updateInvoiceSelecting(Map<String, String> serialNoStatusMap) {

    }

    /**
     * Looks up the serial number and type by invoice code and number. This returns (null, 0) when
     * rim_invoice has no matching row.
     */
    private Pair<String, Long> querySerialNoByCodeNo(String invoiceCode, String invoiceNo) {
        String serialNo = null;
        Long invoiceType = 0L;
        QFilter invoiceCodeNoFilter = new QFilter("invoice_code", "=", invoiceCode);
        invoiceCodeNoFilter = invoiceCodeNoFilter.and(new QFilter("invoice_no", "=", invoiceNo));
        DynamicObject dbInvoiceObj = QueryServiceHelper.queryOne("rim_invoice", "invoice_type, serial_no",
                invoiceCodeNoFilter.toArray());
        if (dbInvoiceObj != null) {
            serialNo = dbInvoiceObj.getString("serial_no");
            // The type is read through DynamicObjectUtil rather than getLong directly.
            invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dbInvoiceObj.get("invoice_type"));
        }
        return Pair.of(serialNo, invoiceType);
    }
}
