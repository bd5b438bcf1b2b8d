/*
 * Downloads invoice headers for one tax number from the Aisino invoice-state query, page by page,
 * and stores them in the sync ledger under a download log. invoiceDown builds a query window that
 * ends now and starts a configured number of days back at midnight, takes a per-tax-number
 * distributed lock, and fetches page one. The totalPages of that page drive downSurplusInvoice for
 * the rest. Each page goes through insertHeaderSyncLog, which saves non-toll invoices at once into
 * the first log and collects toll invoices (type "15") from all pages. The toll invoices are saved
 * at the end under a second batch number and log.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.AisinoConvertUtil;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * @Description:航信下载接口实现类，调用航信相关接口下载发票
 */
public class AisinoHeaderInvoiceDownServiceImpl extends InvoiceDownService {
    private static Log LOGGER = LogFactory.getLog(AisinoHeaderInvoiceDownServiceImpl.class);

    /**
     * The begin date from downInit is not used in the query window; it is only passed to the
     * ledger inserts. An orgId of 0 is replaced by the request context's org.
     */
    @Override
    public void invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {

        //开始日期
        Date beginDate = downInit.getDate("begin");
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        String batchNo = getDownBatchNo();
        String taskNo = UUID.getBatchNoByTaxNo(taxNo);
        int pageNum = 1;

        String status = "1";
        Date endDate = new Date();
        // The window length in days is read from configuration under aisino_header_days.
        int days = InvoiceDownloadConstant.getPageSizeFromConfig(1, "aisino_header_days");
        Date startDate = DateUtils.addDay(endDate, -days);
        //开始日期 设置为0时
        startDate = DateUtils.getDayStart(startDate);
        // The service receives the tax-number-based task number as batchNo; the local batchNo only
        // keys the download logs.
        param.put("batchNo", taskNo);
        //发票类型
        param.put("fplx", "00");
        param.put("startDate", DateUtils.format(startDate, "yyyy-MM-dd HH:mm:ss"));
        param.put("endDate", DateUtils.format(endDate, "yyyy-MM-dd HH:mm:ss"));
        param.put("pageNum", pageNum);
        param.put("status", status);

        String key = "rim.aisinoHeadercollectinvoicedata-" + taxNo;
        // One download runs per tax number at a time. If tryLock fails the call does nothing, and
        // try-with-resources releases the lock.
        try (DLock lock = DLock.create(key, "下载航信发票表头")) {
            if (lock.tryLock()) {
                JSONObject resultJson = downLoadInvoices(param, orgId);
                if (ResultContant.isSuccess(resultJson)) {
                    JSONObject data = resultJson.getJSONObject("data");
                    int totalPages = data.getInteger("totalPages");
                    JSONArray invoicesData = data.getJSONArray("invoicesData");
                    // If page one has no invoices, no log is created and later pages are not
                    // fetched.
                    if (!CollectionUtils.isEmpty(invoicesData)) {
                        JSONArray tollInvoices = new JSONArray();
                        // The log starts at a total of 0, and every saveAccount call adds to it.
                        DynamicObject syncLog = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, 0, "1");
                        //保存数据到台账
                        insertHeaderSyncLog(syncLog, taxNo, data, tollInvoices, beginDate);
                        //查询剩余页发票
                        downSurplusInvoice(syncLog, param, totalPages, orgId, tollInvoices, beginDate);
                        if (!CollectionUtils.isEmpty(tollInvoices)) {
                            // Toll invoices get a separate batch number and log, so each batch
                            // holds only one kind.
                            batchNo = getDownBatchNo();
                            DynamicObject syncLoToll = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, 0, "1");
                            saveAccount(syncLoToll, tollInvoices, beginDate);
                        }
                    }
                }

            }

        }
    }

    /**
     * 下载剩余页发票数据
     *
     * @param page totalPages 总页码
     */
    private void downSurplusInvoice(DynamicObject syncLog, JSONObject paramJson, int page, Long orgId, JSONArray tollInvoices, Date beginDate) {

        // A single page (or a totalPages of 0) means page one already held everything.
        if (page <= 1) {
            return;
        }
        JSONObject result = null;
        //记录查询页码
        for (int currentPage = 2; currentPage <= page; currentPage++) {
            // The shared param is changed in place. A page that does not succeed is skipped
            // silently, so its invoices are not stored.
            paramJson.put("pageNum", currentPage);
            result = downLoadInvoices(paramJson, orgId);
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                insertHeaderSyncLog(syncLog, syncLog.getString("tax_no"), data, tollInvoices, beginDate);
            }
        }
    }

    /**
     * 调用表头接口请求数据入日志
     */
    private void insertHeaderSyncLog(DynamicObject syncLog, String taxNo, JSONObject dataJson, JSONArray tollInvoices, Date beginDate) {
        JSONArray dataArray = dataJson.getJSONArray("invoicesData");
        if (CollectionUtils.isEmpty(dataArray)) {
            return;
        }
        LOGGER.info("表头下载入同步台账日志表:{},发票数量:{}", taxNo, dataArray.size());
        JSONObject newInvoice = null;
        JSONArray newDataArray = new JSONArray();
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            //转换表头字段
            newInvoice = AisinoConvertUtil.convertInvoiceMainInfo(invoice);
            String invoiceType = newInvoice.getString("invoiceType");
            //通行费发票另行入账
            if ("15".equals(invoiceType)) {
                tollInvoices.add(newInvoice);
            } else {
                newDataArray.add(newInvoice);
            }
        }
        // 调用添加基类方法添加到同步台账
        if (CollectionUtils.isEmpty(newDataArray)) {
            return;
        }
        saveAccount(syncLog, newDataArray, beginDate);
    }

    /**
     * 保存发票到台账
     *
     * @param syncLog   日志
     * @param dataArray 发票数据
     */
    private void saveAccount(DynamicObject syncLog, JSONArray dataArray, Date beginDate) {
        //更新日志信息
        int totalNum = syncLog.getInt("total_num");
        // Adds this batch to the running count, so the log total grows with each page saved.
        totalNum += dataArray.size();
        //保存同步台账
        insertHeaderSyncAccount(syncLog, beginDate, dataArray);
        syncLog.set("total_num", totalNum);
        syncLog.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{syncLog});
    }
    /**
     * 表头接口查询发票
     */
    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        String taxNo = bodyParam.getString("taxNo");
        // Callers test the returned object with ResultContant.isSuccess, so a blank tax number
        // yields error "0201" and no remote call is made.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", "请确认当前企业税号软证书配置是否正确");
        }
        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.invoicesStateQuery", orgId, taxNo, bodyParam);
        LOGGER.info("航信表头发票下载结果返回:{}", resultJson);

        // A null response becomes error "0202"; any other response is returned as the service gave
        // it.
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "获取全量发票失败");
        }
        return resultJson;
    }

}
