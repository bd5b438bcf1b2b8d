/*
 * Base class for certification and deduction services: subclasses supply the platform calls, such
 * as the tax-period query, invoice selection, history statistics and statistic-table create,
 * cancel and confirm. This class supplies default login and query behaviour and the shared
 * tax-period caching. The tax period flows from queryTaxperiod into DeductionConstant: updateSkssq
 * decides whether a refresh is due, cacheSkssq stores the raw result and getSkssq reads it back.
 * syncGetTaxperiod refreshes in the caller's thread and returns the first period, while
 * getTaxPeriodByTaxNo refreshes in a pool task under a distributed lock and returns nothing.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 认证抵扣服务基类
 *  
 */
public abstract class DeductService {

    protected AbstractFormPlugin plugin;
    /**
     * Read by getTaxPeriod() to find the tax number; nothing in this class assigns it, so a
     * subclass must set it before that call.
     */
    protected Long orgId;

    private static Log LOGGER = LogFactory.getLog(DeductService.class);

    /**
     * 登录
     * 
     * @param param 登录参数
     * @return 认证抵扣系统登录返回结果
     */
    public JSONObject login(JSONObject param) {
        // Default returns null, so callers of this overload get null unless a subclass overrides
        // it.
        return null;
    }

    /**
     * 登陆
     *
     * @param taxNo
     * @return
     */
    public Boolean login(String taxNo, final String operationKey, final AbstractFormPlugin plugin) {
        // Default reports success for any tax number without contacting an external system.
        return true;
    }

    /**
     * 
     * 方法描述：获取登录结果
     * 
     * @param taxNo
     * @return 登录返回结果
     * 
     */
    public JSONObject login(String taxNo) {

        // Default always returns a success result, so callers treat login as done.
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 清除登录缓存
     */
    public void clearLoginState(String taxNo) {

    }


    /**
     * 同步获取税期
     * 
     * @param taxNo
     * @return 税期
     */
    public String syncGetTaxperiod(String taxNo) { // NOSONAR

        // Stays empty when the tax number is blank, or when a refresh is due but the query fails
        // or returns no skssq.
        String taxPeriod = "";
        if (StringUtils.isBlank(taxNo)) {
            return taxPeriod;
        }
        // When a refresh is due, the query runs synchronously in this thread; otherwise the cached
        // value is returned without a remote call.
        if (DeductionConstant.updateSkssq(taxNo)) {

            JSONObject resultJson = this.queryTaxperiod(taxNo);
            if (ResultContant.isSuccess(resultJson)) {
                JSONObject data = resultJson.getJSONObject("data");
                if (data != null) {
                    String ssq = data.getString("skssq");
                    if (StringUtils.isNotEmpty(ssq)) {
                        // The full string is cached before splitting, so later reads see every
                        // period. For example, skssq "A;B" caches "A;B" and returns "A".
                        DeductionConstant.cacheSkssq(taxNo, ssq);
                        String[] ssqs = ssq.split(";");
                        taxPeriod = ssqs[0];
                    }
                }
            }
        } else {
            // Returned exactly as DeductionConstant stores and gives it back.
            taxPeriod = DeductionConstant.getSkssq(taxNo);
        }

        return taxPeriod;
    }

    /**
     * 
     * 方法描述：查询税期，需要子类实现
     * 
     * @param taxNo
     * @return 返回结果，data 中的 skssq 为税款所属期，多个以分号分隔
     */
    public abstract JSONObject queryTaxperiod(String taxNo);

    /**
     * Resolves the tax number from orgId, then schedules the same asynchronous refresh as
     * getTaxPeriodByTaxNo.
     */
    public void getTaxPeriod() {
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        getTaxPeriodByTaxNo(taxNo);
    }

    public void getTaxPeriodByTaxNo(String taxNo) {

        // An empty tax number schedules nothing.
        if (StringUtils.isEmpty(taxNo)) {
            return;
        }

        if (DeductionConstant.updateSkssq(taxNo)) {
            // The task runs in a thread pool and carries the request context. This method returns
            // before the query finishes, so the cache may still hold the old value right after the
            // call.
            ThreadPools.executeOnceIncludeRequestContext("HolytaxCommonsService.getTaxPeriod", () -> {
                // The lock is keyed per tax number. tryLock does not wait, so while another task
                // holds the lock for the same tax number, this task skips the query;
                // try-with-resources releases the lock.
                try (DLock lock = DLock.create("rim.getTaxPeriod" + taxNo, "获取所属税期")) {
                    if (lock.tryLock()) {

                        JSONObject resultJson = queryTaxperiod(taxNo);
                        LOGGER.info("获取税期结果返回:" + resultJson);
                        if (ResultContant.isSuccess(resultJson)) {
                            JSONObject data = resultJson.getJSONObject("data");
                            if (data != null) {
                                String ssq = data.getString("skssq");
                                if (StringUtils.isNotEmpty(ssq)) {
                                    // Unlike syncGetTaxperiod, the result is only cached and
                                    // nothing is returned.
                                    DeductionConstant.cacheSkssq(taxNo, ssq);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 
     * 方法描述：异步获取税期
     * 
     * @param taxNo
     */
    public void getTaxPeriod(String taxNo) {

        getTaxPeriodByTaxNo(taxNo);
    }

    /**
     * 
     * 方法描述：批量查询待统计发票，具体子类实现
     * 
     * @param body
     * @return
     */
    public abstract JSONObject queryInvoices(JSONObject body);

    /**
     * 
     * 方法描述：获取统计表
     * 
     * @param body
     */
    public abstract JSONObject getStatisticTable(JSONObject body);

    /**
     * 
     * 方法描述：查询最新统计表
     * 
     * @param body
     */
    public JSONObject queryStatisticTable(JSONObject body) {
        // Default returns null; subclasses that support this query override it.
        return null;
    }

    /**
     * 
     * 方法描述：生成认证表
     * 
     * @param body
     */
    public abstract JSONObject createStatisticTable(JSONObject body);

    /**
     * 
     * 方法描述：撤销报表
     * 
     * @param body
     */
    public abstract JSONObject cancelStatisticTable(JSONObject body);

    /**
     * 
     * 方法描述：确认勾选统计表
     * 
     * @return
     */
    public abstract JSONObject confirmStatisticTable(JSONObject body);

    /**
     * 
     * 方法描述：查询确认结果
     * 
     * @param paramJson
     */
    public JSONObject queryConfirmStatisticTable(JSONObject paramJson) {
        // Default returns null unless a subclass overrides it.
        return null;
    }

    /**
     * 
     * 方法描述：勾选发票
     *
     * @param body
     */
    public abstract JSONObject gxInvoices(JSONObject body);

    /**
     * 
     * 方法描述：查询勾选结果
     *
     * @param bodyJson
     */
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        // Default returns null unless a subclass overrides it.
        return null;
    }
    
    public abstract JSONObject queryHistoryStatistics(String taxNo, String gxArchiveId);

    public abstract JSONObject queryHistoryStatistics(String taxNo, String gxArchiveId, boolean sync);


}
