/*
 * Fetches the current tax period's cumulative invoice statistics for a tax number from the new
 * platform and saves them as a header sync log. Under a lock keyed by tax number it respects the
 * shared login lockout, logs in through deduct service "4", resolves the tax period and queries
 * that month's statistics.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * <p>
 * 新平台 - 申报期内 累计发票下载
 * </p>
 */
public class NewEtaxTaxperiodInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {


    private static Log logger = LogFactory.getLog(NewEtaxTaxperiodInvoiceDownServiceImpl.class);

    @Override
    public void invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        Date startDate = downInit.getDate("begin");
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }
        // tryLock does not wait, so while another run holds this tax number's lock, this call does
        // nothing.
        String key = getLockKey(taxNo);
        JSONObject resultJson = null;
        String batchNo = getDownBatchNo();
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct("4", orgId);

        try (DLock lock = DLock.create(key, "下载发票")) {
            if (lock.tryLock()) {
                String loginKey = "down_login_" + taxNo;
                // The down_login_ key is shared with the full invoice download. A 95333 login
                // failure below sets it for 1800 seconds, which blocks both downloads.
                if ("fail".equals(CacheHelper.get(loginKey))) {
                    logger.info("{}登陆已锁定30分钟", taxNo);
                    return;
                }

                JSONObject login = deductService.login(taxNo);
                if (ResultContant.isSuccess(login)) {
                    // The period comes from the platform first, then from
                    // DeductionConstant.getSkssq; if both are empty, nothing is queried or logged.
                    String taxperiod = deductService.syncGetTaxperiod(taxNo);
                    if (StringUtils.isEmpty(taxperiod)) {
                        taxperiod = DeductionConstant.getSkssq(taxNo);
                    }

                    if (StringUtils.isNotEmpty(taxperiod)) {
                        // The period arrives as yyyyMM and is sent as yyyy-MM.
                        Date taxperiodDate = DateUtils.stringToDate(taxperiod, "yyyyMM");
                        resultJson = deductService.queryHistoryStatistics(taxNo, DateUtils.format(taxperiodDate, "yyyy-MM"));
                        if (ResultContant.isSuccess(resultJson)) {
                            // The raw period is stored as taskNo, and only successful results are
                            // logged as type "4" with downInit's begin date.
                            resultJson.put("taskNo", taxperiod);
                            insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, "4", resultJson);
                        }
                    }
                } else if (login != null && "95333".equals(login.getString("errcode"))) {
                    CacheHelper.put(loginKey, "fail", 1800);
                }
            }
        }
    }


}
