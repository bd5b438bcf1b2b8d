/*
 * Processes one downloaded incoming-invoice record (rim_down_input) into the invoice store and
 * records the outcome in its sync_status. call loads the record by id under the captured request
 * context and hands it to dealSingle. dealSingle, under a lock on the record's serial number,
 * branches on data_type. It saves the invoice directly, updates an existing one through the
 * deduction service, or runs checkInvoice. checkInvoice consults a cached per-org is_check setting
 * to decide whether to verify the invoice with the check service before saving. setBaseStatus
 * stamps common fields on every invoice JSON before saving. A handling counter caps retries: from
 * the fourth attempt on, a record not marked synced is forced to sync_status "0".
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Runs as a Callable so each downloaded record can be processed on a worker thread; the Boolean
 * result is always TRUE once dealSingle returns.
 */
public class InputInvoiceDealService extends InvoiceDealService implements Callable<Boolean> {

    /**
     * Request context and primary key captured at construction and used only by call.
     */
    private RequestContext rc;
    private Object id;

    public InputInvoiceDealService(RequestContext rc, Object id) {
        this.rc = rc;
        this.id = id;
    }

    private static final Log LOGGER = LogFactory.getLog(InputInvoiceDealService.class);

    /**
     * 处理进项下载的数据
     */
    @Override
    public void dealSingle(RequestContext requestContext, DynamicObject data) {
        Integer handleNum = data.getInt("handle_num");
        // The local handleNum now holds the incremented count, which the retry cap below compares
        // against; the increment is persisted only when the record is saved.
        data.set("handle_num", ++handleNum);
        String serialNo = data.getString("serial_no");
        String key = "rim.dealinputinvoice-" + serialNo;
        // The lock key is per serial number; if another worker holds it, nothing is saved, so this
        // attempt's handle_num increment is lost.
        try (DLock lock = DLock.create(key, "处理进项发票")) {
            if (lock.tryLock()) {
                String dataType = data.getString("data_type");
                String invoiceJsonStr = data.getString("invoice_json_tag");
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(data.get("invoice_type"));
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(data.get("org"));
                if (orgId == 0) {
                    orgId = requestContext.getOrgId();
                }
                JSONObject invoiceJson = JSONObject.parseObject(invoiceJsonStr);
                invoiceJson.put("invoiceType", invoiceType);
                // Base fields are set before the data_type branches, so every save path carries
                // them.
                setBaseStatus(invoiceJson);
                InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceType.toString());
                invoiceJson.put("org_id", orgId);
                invoiceJson.put("rim_user", requestContext.getUserId());
                // Data types 2 and 3 are saved directly as downloaded, with checkStatus defaulting
                // to "1"; only type 3 is marked synced, type 2 is saved but left at "0".
                if ("3".equals(dataType) || "2".equals(dataType)) {
                    String checkStatus = invoiceJson.getString("checkStatus");
                    if (StringUtils.isEmpty(checkStatus)) {
                        checkStatus = "1";
                    }
                    invoiceJson.put("checkStatus", checkStatus);

                    if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                        RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
                    }
                    InvoiceSaveResult saveResult = service.save(invoiceJson);
                    invoiceJson.put("serialNo", saveResult.getSerialNo());
                    String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                    // The attachment relation is built only after saving, because it needs the
                    // serialNo just put back into the JSON.
                    if ("1".equals(isSaleListInvoice)) {
                        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                    }
                    data.set("fpy_serial_no", saveResult.getSerialNo());
                    if ("3".equals(dataType)) {
                        data.set("sync_status", "1");
                    } else {
                        data.set("sync_status", "0");
                    }
                } else if ("1".equals(dataType)) {
                    DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
                    // Type 1 first asks whether an existing invoice can simply be updated; the
                    // pair's left side says whether that happened and its right side carries the
                    // stored serial number.
                    Pair<Boolean, String> updatePair = operateService.isUpdateDownInvoice(service, invoiceType, invoiceJson);

                    if (updatePair.getLeft()) {
                        data.set("sync_status", "1");
                        data.set("fpy_serial_no", updatePair.getRight());
                    } else {
                        checkInvoice(requestContext, data, invoiceType, orgId, invoiceJson, service);
                    }

                } else {
                    data.set("sync_status", "0");
                }
                data.set("modifytime", new Date());
                // Example: a record stored with handle_num 3 is handled a fourth time, handleNum
                // becomes 4 and is over 3, so any status other than "1" (including one never set,
                // as after a failed check) becomes "0".
                if (!"1".equals(data.getString("sync_status"))) {
                    if (handleNum > 3) {
                        data.set("sync_status", "0");
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{data});
                // The outcome and invoice serial number are also passed to updateDownAccount after
                // the record is saved.
                updateDownAccount(data.getString("sync_status"), serialNo, data.getString("fpy_serial_no"), "1");
            }
        } catch (Throwable e) {
            data.set("modifytime", new Date());
            if (!"1".equals(data.getString("sync_status"))) {
                if (handleNum > 3) {
                    data.set("sync_status", "0");
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
            LOGGER.error("InputInvoiceDownDealTask-error:" + serialNo, e);
        }
    }

    private void checkInvoice(RequestContext requestContext, DynamicObject data, Long invoiceType, Long orgId,
                              JSONObject invoiceJson, InvoiceSaveService service) {

        // is_check is cached per org; on a miss it is read from the rim_down_init row whose
        // userorg.taxpayer_org matches, defaulting to "1" when absent or blank.
        String cacheKey = "down_check_config_key" + orgId;
        String isCheck = CacheHelper.get(cacheKey);
        if (StringUtils.isEmpty(isCheck)) {
            QFilter qFilter = new QFilter("userorg.taxpayer_org", "=", orgId);
            DynamicObject downInitObj = QueryServiceHelper.queryOne("rim_down_init", "is_check", qFilter.toArray());
            if (ObjectUtils.isEmpty(downInitObj) || StringUtils.isEmpty(downInitObj.getString("is_check"))) {
                isCheck = "1";
            } else {
                isCheck = downInitObj.getString("is_check");
            }
            int hours =3;
            hours = InvoiceDownloadConstant.getPageSizeFromConfig(hours, "check_config_hours");
            // The cache lifetime is hours * 60 * 60, e.g. the default 3 hours gives 10800, unless
            // check_config_hours configures another value.
            CacheHelper.put(cacheKey, isCheck, hours * 60 * 60);
        }
        // down_uncheck_save controls whether invoices that skip verification are still saved.
        String isSave = RimConfigUtils.getConfig("rim_deduction", "down_uncheck_save");
        // is_check "1" verifies and saves the checked data, "2" verifies without saving, and any
        // other value saves unverified with checkStatus "3".
        if ("1".equals(isCheck) || "2".equals(isCheck)) {

            String invoiceCode = invoiceJson.getString("invoiceCode");
            String invoiceNo = invoiceJson.getString("invoiceNo");

            // Toll electronic invoices and HGJKS invoices are never sent for verification: they
            // are saved only when down_uncheck_save is "1" and stay at sync_status "0".
            if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                if ("1".equals(isSave)) {
                    service.save(invoiceJson);
                }
                data.set("sync_status", "0");
            } else {
                // 查验后保存
                Date invoiceDate = invoiceJson.getDate("invoiceDate");
                BigDecimal invoiceAmount = invoiceJson.getBigDecimal("invoiceAmount");
                if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                    // For electric ordinary and special invoices the check uses totalAmount
                    // instead of invoiceAmount.
                    invoiceAmount = invoiceJson.getBigDecimal("totalAmount");
                }
                String checkCode = invoiceJson.getString("checkCode");
                CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceAmount,
                        checkCode, null);
                Map<String, Object> extMap = Maps.newHashMap();
                extMap.put("orgId", orgId);
                String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                extMap.put("taxNo", taxNo);
                extMap.put("eid", requestContext.getUserId());
                checkParam.setExtMap(extMap);
                CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
                // Only error code "0000" counts as a passed check; on any other code with is_check
                // "1", sync_status is left as it was, so the record is retried until the handling
                // cap.
                if ("0000".equals(checkResult.getErrcode())) {
                    Object invoiceEntity = checkResult.getData();
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
                    String checkStatus = invoiceData.getString("checkStatus");
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
                        invoiceData.put("checkStatus", "1");
                    }
                    ConvertFieldUtil.getStandardInvoice(invoiceData);
                    // Deduction fields come from the downloaded JSON, not the check result;
                    // authenticateTime is taken from the select time for flag "2" and the scan
                    // time for flag "3".
                    String authenticateFlag = invoiceJson.getString("authenticateFlag");
                    invoiceData.put("authenticateFlag", invoiceJson.get("authenticateFlag"));
                    if ("2".equals(authenticateFlag)) {
                        invoiceData.put("authenticateTime", invoiceJson.get("selectAuthenticateTime"));
                    } else if ("3".equals(authenticateFlag)) {
                        invoiceData.put("authenticateTime", invoiceJson.get("scanAuthenticateTime"));
                    }
                    invoiceData.put("selectTime", invoiceJson.get("selectTime"));
                    invoiceData.put("taxPeriod", invoiceJson.get("taxPeriod"));
                    invoiceData.put("deductionPurpose", invoiceJson.get("deductionPurpose"));
                    invoiceData.put("effectiveTaxAmount", invoiceJson.get("effectiveTaxAmount"));
                    invoiceData.put("manageStatus", invoiceJson.get("manageStatus"));
                    invoiceData.put("notDeductibleType", invoiceJson.get("notDeductibleType"));
                    invoiceData.put("invoiceStatus", invoiceJson.get("invoiceStatus"));

                    if (service != null) {
                        invoiceData.put("org_id", orgId);
                        invoiceData.put("rim_user", requestContext.getUserId());
                        // 设置参数
                        setBaseStatus(invoiceData);

                        // Saving the checked invoice happens only for is_check "1"; with "2" the
                        // check result is discarded.
                        if ("1".equals(isCheck)) {
                            InvoiceSaveResult saveResult = service.save(invoiceData);
                            invoiceData.put("serialNo", saveResult.getSerialNo());
                            String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                            if ("1".equals(isSaleListInvoice)) {
                                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                            }
                            data.set("fpy_serial_no", saveResult.getSerialNo());
                        }
                    }
                    data.set("sync_status", "1");
                }
                // With is_check "2" the record is marked synced whether or not the check passed.
                if ("2".equals(isCheck)) {
                    data.set("sync_status", "1");
                }
            }
        } else {
            // Unverified invoices are marked checkStatus "3" and the record is marked synced even
            // when down_uncheck_save is not "1" and nothing is saved.
            invoiceJson.put("checkStatus", "3");
            if ("1".equals(isSave)) {
                if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                    RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
                }
                InvoiceSaveResult uncheckSaveResult = service.save(invoiceJson);
                invoiceJson.put("serialNo", uncheckSaveResult.getSerialNo());
                String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                }
                data.set("fpy_serial_no", uncheckSaveResult.getSerialNo());
            }
            data.set("sync_status", "1");
        }
    }

    /**
     * 一些基础的转换或者赋值操作
     */
    private void setBaseStatus(JSONObject invoiceJson) {
        // Every downloaded invoice is marked deductible, sourced from the tax disk with the
        // PC_SHUIPAN collect type, and not allowed to override the org.
        invoiceJson.put("allowDeduction", "1");
        invoiceJson.put("resource", "税盘");
        invoiceJson.put("collect_type", CollectTypeEnum.PC_SHUIPAN.getCode());
        invoiceJson.put("overrideOrg", "0");

        String updateDelete = RimConfigUtils.getConfig("rim_deduction", "update_delete");
        // When the update_delete setting is "0", the invoice is saved with delete "99".
        if ("0".equals(updateDelete)) {
            invoiceJson.put("delete", "99");
        }
    }

    @Override
    public Boolean call() throws Exception {
        // The captured context is installed on the worker thread first, so the load, the saves and
        // the getUserId calls in dealSingle use the original caller's context.
        RequestContext.copyAndSet(this.rc);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_input");
        DynamicObject data = BusinessDataServiceHelper.loadSingle(this.id, mainEntityType);
        dealSingle(rc, data);
        return Boolean.TRUE;
    }

}
