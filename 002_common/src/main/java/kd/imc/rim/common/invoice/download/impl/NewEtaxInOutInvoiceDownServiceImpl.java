/*
 * Downloads the full set of input or output invoices for one batch record from the new e-tax
 * platform and stores the outcome on that record. invoiceDown builds a query from the record's
 * invoice type, direction and date range, takes a lock keyed by tax number and calls
 * downLoadInvoices. downLoadInvoices checks a cached login lockout, logs in through
 * NewEtaxDeductService and then posts the query. On success each returned invoice gets a type and
 * item discount type, and deductible input invoices also get deduction details from a second
 * summary query, after which the batch record gets status codes and a sync log and is saved.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * <p>
 * 新平台 查询 进销全量发票下载
 * </p>
 */
public class NewEtaxInOutInvoiceDownServiceImpl extends InvoiceDownService{


    private static Log LOGGER = LogFactory.getLog(NewEtaxInOutInvoiceDownServiceImpl.class);

    @Override
    public void invoiceDown(DynamicObject dynamicObject, RequestContext requestContext, Long orgId,
        String taxNo) {
        LOGGER.info("开始下载进销项发票{}", dynamicObject.get("batch_no"));
        // The stored invoice type is a long value that InputInvoiceTypeEnum.getAwsType maps to the
        // type code the remote query expects.
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
        // A zero org id means the caller gave none, so the request context's org is used for every
        // remote call below.
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }
        Date startDate = dynamicObject.getDate("invoice_startdate");
        Date endDate = dynamicObject.getDate("invoice_enddate");
        String inout = dynamicObject.getString("inout");
        // 请求报文
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        JSONObject searchOpt = new JSONObject();
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        searchOpt.put("invoiceType", awsType);
        searchOpt.put("dataType", inout);
        // Blank code, number and status leave those filters open, so the whole date range is
        // queried.
        searchOpt.put("invoiceCode", "");
        searchOpt.put("invoiceNo", "");
        searchOpt.put("invoiceStatus", "");
        // The same formatted strings are reused for the deduction summary query, so both queries
        // cover the same range.
        String startTime = DateUtils.format(startDate);
        String endTime = DateUtils.format(endDate);
        searchOpt.put("startTime", startTime);
        searchOpt.put("endTime", endTime);
        param.put("searchOpt", searchOpt);

        // tryLock does not wait: if another download for this tax number holds the lock, this call
        // does nothing and the record is not saved.
        String key = getLockKey(taxNo);
        try (DLock lock = DLock.create(key, "下载新平台发票")) {
            if (lock.tryLock()) {
                try {
                    JSONObject resultJson = downLoadInvoices(param, orgId);
                    if (ResultContant.isSuccess(resultJson)) {
                        JSONArray data = resultJson.getJSONArray("data");
                        // Success with invoices sets gov_status 8 and download_errcode 3, while
                        // success with an empty list sets 9 and 4.
                        dynamicObject.set("gov_status", "8");
                        dynamicObject.set("download_errcode", "3");
                        // 根据金额设置发票类型及明细折扣类型
                        if (!CollectionUtils.isEmpty(data)) {
                            addTypeAndDiscountType(data);
                            // Only direction "1" with a deductible type gets deduction data; if
                            // merging fails, the invoices move to unFinishData and data is
                            // emptied, so the sync log receives an empty list.
                            if ("1".equals(inout) && InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                                boolean addResult = addDeductInfo(data, orgId, taxNo, awsType, startTime, endTime);
                                if (!addResult) {
                                    resultJson.put("unFinishData", data);
                                    resultJson.put("data", new JSONArray());
                                }
                            }
                        } else {
                            dynamicObject.set("gov_status", "9");
                            dynamicObject.set("download_errcode", "4");
                        }
                        insertInputOutDataSyncLog(dynamicObject, resultJson, inout);
                        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                    } else if (resultJson != null && "95333".equals(resultJson.getString("errcode"))) { 
                        dynamicObject.set("download_errcode", "12");
                        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                    }
                } catch (Exception e) {
                    LOGGER.error(dynamicObject.get("batch_no") + "下载失败", e);
                }
            }
        }
    }

    /**
     * The type is derived only when missing: a negative totalAmount gives "1", while zero,
     * positive or absent gives "0", so -100 becomes "1" and 0 becomes "0". A type that is already
     * present is kept.
     */
    private void addTypeAndDiscountType(JSONArray fullInvoices) {
        for (int i = 0; i < fullInvoices.size(); i++) {
            JSONObject invoiceJson = fullInvoices.getJSONObject(i);
            String type = invoiceJson.getString("type");

            if (StringUtils.isEmpty(type)) {
                BigDecimal totalAmount = invoiceJson.getBigDecimal("totalAmount");
                type = "0";

                if (totalAmount != null) {
                    if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                        type = "1";
                    }
                }

                invoiceJson.put("type", type);
            }

            // Item discount types follow the invoice type, whether it was supplied or derived
            // above.
            JSONArray items = invoiceJson.getJSONArray("items");
            if (!CollectionUtils.isEmpty(items)) {
                ConvertFieldUtil.setDisCountType(items, type);
            }
        }
    }

    /**
     * 添加抵扣信息
     * 
     * @param fullInvoices
     * @param orgId
     * @param taxNo
     * @param awsType
     * @param startTime
     * @param endTime
     * @return
     */
    private boolean addDeductInfo(JSONArray fullInvoices, Long orgId, String taxNo, String awsType, String startTime,
        String endTime) {
        // 汇总查询抵扣，获取抵扣日期等数据
        JSONObject bodyJson = new JSONObject();
        // The summary query reuses the download's tax number, invoice type and date range, with
        // the seller, number, code and authentication filters left blank.
        bodyJson.put("taxNo", taxNo);
        bodyJson.put("synccondition", "");
        bodyJson.put("currentOrgId", 0);
        bodyJson.put("jksbz", 1);
        bodyJson.put("synctype", "04");

        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startTime", startTime);
        searchOpt.put("endTime", endTime);
        searchOpt.put("authenticateFlags", "");
        searchOpt.put("invoiceType", awsType);
        searchOpt.put("salerTaxNo", "");
        searchOpt.put("invoiceNo", "");
        searchOpt.put("invoiceCode", "");
        bodyJson.put("searchOpt", searchOpt);

        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        JSONObject queryJson = deductService.queryInvoices(bodyJson);
        if (ResultContant.isSuccess(queryJson)) {
            JSONArray jsonArray = queryJson.getJSONArray("data");
            // An empty deduction list returns false, the same as a failed query, so the caller
            // marks all invoices unfinished.
            if (CollectionUtils.isEmpty(jsonArray)) {
                return false;
            }

            // Each deduction record is merged into the first invoice whose code and number match
            // under CommonUtils.compareInvoiceCodeNo. Records with no match are ignored, and the
            // scan costs deductions times invoices.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject dkJson = jsonArray.getJSONObject(i);

                for (int i1 = 0; i1 < fullInvoices.size(); i1++) {
                    JSONObject invoiceJson = fullInvoices.getJSONObject(i1);
                    if (CommonUtils.compareInvoiceCodeNo(dkJson, invoiceJson)) {
                        updateNewDeductData(invoiceJson, dkJson);
                        break;
                    }
                }
            }

            // Returns true even if no deduction record matched any invoice.
            return true;
        }

        return false;
    }

    /**
     * 下载全量发票
     * 
     * @param bodyParam
     * @param orgId
     * @return
     */
    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // A blank tax number returns 0201 before any login or remote call.
        String taxNo = bodyParam.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", "请确认当前企业税号软证书配置是否正确");
        }

        // After a 95333 login error, "fail" is cached under down_login_ plus the tax number for
        // 1800 seconds. Until it expires, every download for that tax number returns 0001 without
        // trying to log in.
        String loginKey = "down_login_" + taxNo;
        if ("fail".equals(CacheHelper.get(loginKey))) {
            LOGGER.info("{}登陆已锁定30分钟", taxNo);
            return ResultContant.createJSONObject("0001", "登陆已锁定30分钟");
        }

        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        JSONObject login = deductService.login(taxNo);
        if (!ResultContant.isSuccess(login)) {
            if (login != null && "95333".equals(login.getString("errcode"))) {
                CacheHelper.put(loginKey, "fail", 1800);
            }

            return login;
        }

        AwsFpyService service = AwsFpyService.newInstance();
        // The caller's parameters are posted unchanged to new_fpdk_inputDownloadQuery.
        JSONObject resultJson = service.postAppJson("new_fpdk_inputDownloadQuery", orgId, bodyParam);
        LOGGER.info("新电子平台全量发票下载结果返回:{}", resultJson);
        // A null response becomes 0202. Errcode 91300 clears the tax number's login state and is
        // replaced by 0204, so the next call logs in again; any other error is returned unchanged.
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "获取全量发票失败");
        } else if ("91300".equals(resultJson.getString("errcode"))) {
            // 重置当前税号的登录态，后期再登陆
            deductService.clearLoginState(taxNo);
            resultJson = ResultContant.createJSONObject("0204", "登录过期");
            deductService.clearLoginState(taxNo);
        }

        return resultJson;
    }

}
