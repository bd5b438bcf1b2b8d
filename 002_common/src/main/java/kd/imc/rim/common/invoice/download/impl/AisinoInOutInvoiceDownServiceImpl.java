/*
 * Downloads input and output invoices for one tax number from the Aisino service, one page at a
 * time, under a distributed lock keyed by that tax number. Each returned invoice is converted into
 * the platform's invoice JSON shape and passed to the inherited sync-account insert. invoiceDown
 * fetches page 1, sets the download log's status fields and stores that page. downSurplusInvoice
 * then fetches pages 2 through totalPages with the same request object, and each stored page adds
 * to the log's total_num. The log record is saved only when page 1 and every later page succeed.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AisinoConvertUtil;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @Description: 进销项下载
 */

public class AisinoInOutInvoiceDownServiceImpl extends InvoiceDownService {

    private static Log LOGGER = LogFactory.getLog(AisinoInOutInvoiceDownServiceImpl.class);

    /**
     * If tryLock returns false or page 1 is unsuccessful, the method ends without changing or
     * saving downLog. An orgId of 0 is replaced by the request context's org before any request is
     * built.
     */
    @Override
    public void invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载进销项发票{}", downLog.get("batch_no"));
        String taskNo = downLog.getString("taskno");
        Long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        int pageNum = 1;

        String status = "1";
        Date startDate = downLog.getDate("invoice_startdate");
        Date endDate = downLog.getDate("invoice_enddate");
        // The dates are widened to whole days, so a range of one date runs from that day's start
        // to its end-of-day time, formatted as yyyy-MM-dd HH:mm:ss.
        startDate = DateUtils.getDayStart(startDate);
        endDate = DateUtils.getDayEndTime(endDate);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);// 税号
        param.put("batchNo", taskNo);// 批次号
        param.put("fplx", HolytaxInvoiceTypeEnum.getHolytaxType(invoice_type));// 发票类型
        param.put("pageNum", pageNum);// 第几页
        param.put("status", status);// 发票状态
        param.put("startDate", DateUtils.format(startDate, "yyyy-MM-dd HH:mm:ss"));// 开票日期起
        param.put("endDate", DateUtils.format(endDate, "yyyy-MM-dd HH:mm:ss"));// 开票日期止
        // The key contains the tax number, so two downloads for the same tax number contend for
        // the same lock.
        String key = "rim.aisinoinoutCollectinvoicedata-" + taxNo;
        try (DLock lock = DLock.create(key, "下载航信发票");) {
            if (lock.tryLock()) {
                JSONObject resultJson = downLoadInvoices(param, orgId);
                String inout = downLog.getString("inout");
                if (ResultContant.isSuccess(resultJson)) {
                    JSONObject data = resultJson.getJSONObject("data");
                    int totalPages = data.getInteger("totalPages");
                    // These status codes depend only on page 1: 8/3 when it has invoices, and 9/4
                    // when its invoicesData is empty or missing. Later pages do not change them.
                    downLog.set("gov_status", "8");
                    downLog.set("download_errcode", "3");
                    if (CollectionUtils.isEmpty(data.getJSONArray("invoicesData"))) {
                        downLog.set("gov_status", "9");
                        downLog.set("download_errcode", "4");
                    }
                    // Page 1 is inserted before any later page is requested, so its rows remain
                    // even if a later page fails.
                    insertInputOutDataSyncLog(downLog, data, inout);
                    try {
                        downSurplusInvoice(downLog, param, totalPages, orgId, inout);
                    } catch (IllegalStateException e) {
                        LOGGER.error("下载进销项发票失败{}", e.getMessage());
                        return;
                    }
                    downLog.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                }
            }
        }
    }

    /**
     * page is the totalPages value from page 1. With 1 or fewer, nothing more is fetched; with 3,
     * pages 2 and 3 are requested. paramJson is reused, so its pageNum ends at the last page
     * fetched. Any unsuccessful page throws IllegalStateException with the page number and the raw
     * result, which stops the loop.
     */
    private void downSurplusInvoice(DynamicObject downLog, JSONObject paramJson, int page, Long orgId, String inout) {
        if (page <= 1) return;
        int currentPage = 2;
        JSONObject result = null;
        for (; currentPage <= page; currentPage++) {
            paramJson.put("pageNum", currentPage);
            result = downLoadInvoices(paramJson, orgId);
            if (!ResultContant.isSuccess(result)) {
                throw new IllegalStateException("航信发票第" + currentPage + "页下载失败:" + result);
            }
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                // A successful page with empty data is skipped and adds nothing to total_num.
                if (!ObjectUtils.isEmpty(data)) {
                    insertInputOutDataSyncLog(downLog, data, inout);
                }
            }
        }
    }

    /**
     * total_num grows by the raw invoicesData size, counted before conversion, and only in memory;
     * saving is left to the caller. For example, 100 plus a page of 50 gives 150. An empty or
     * missing array leaves the count unchanged and inserts nothing. The rows are tagged with the
     * log's batch number and org.
     */
    @Override
    public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String downDataType) {
        JSONArray fullDataArray = dataJson.getJSONArray("invoicesData");
        String batchNo = downLog.getString("batch_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        int totalNum = downLog.getInt("total_num");
        if (!CollectionUtils.isEmpty(fullDataArray)) {
            totalNum = totalNum + fullDataArray.size();
            fullDataArray = convertInvoiceList(fullDataArray);
            insertSyncInputOutDataAccount(fullDataArray, batchNo, "5", "3", orgId, downDataType);
        }
        downLog.set("total_num", totalNum);
    }


    /**
     * 航信发票List转化
     */
    private JSONArray convertInvoiceList(JSONArray aisinoInvoiceList) {
        // Builds a new array in the source order. convertInvoice also writes the new keys into
        // each source object.
        JSONArray invoiceList = new JSONArray();
        JSONObject aisinoInvoice = null;
        for (int i = 0; i < aisinoInvoiceList.size(); i++) {
            aisinoInvoice = aisinoInvoiceList.getJSONObject(i);
            invoiceList.add(convertInvoice(aisinoInvoice));
        }
        return invoiceList;
    }


    /**
     * 航信发票转化为汇算发票
     */
    private JSONObject convertInvoice(JSONObject aisinoInvoice) {
        // Writes platform-named keys into the Aisino object in place so that ConvertFieldUtil can
        // read them. The resulting entity is then round-tripped through JSON to get a plain
        // JSONObject.
        LOGGER.info("航信下载发票信息：" + aisinoInvoice);
        String holytaxInvoiceType = aisinoInvoice.getString("fplxs");
        Long invoiceType = HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(holytaxInvoiceType);
        aisinoInvoice.put("invoiceType", invoiceType);
        // A non-empty customs payment document number replaces invoiceNo.
        if (StringUtils.isNotEmpty(aisinoInvoice.getString("jkshm"))) {//海关缴款书号码
            aisinoInvoice.put("invoiceNo", aisinoInvoice.getString("jkshm"));
        }
        aisinoInvoice.put("deductionPurpose", AisinoConvertUtil.deductionPurposeConvert(aisinoInvoice.getString("rzlx")));
        String checkFlag = aisinoInvoice.getString("gxzt"); //勾选状态
        String checkAuthenticateFlag = aisinoInvoice.getString("rzzt"); //认证状态
        // rzzt "1" gives "2" whatever gxzt is. Otherwise gxzt "1" gives "1", and anything else
        // gives "0". For example, gxzt "1" with rzzt "0" yields "1".
        String authenticateFlag = "0";
        if ("1".equals(checkAuthenticateFlag)) {
            authenticateFlag = "2";
        } else if ("1".equals(checkFlag)) {
            authenticateFlag = "1";
        }
        aisinoInvoice.put("checkFlag", checkFlag);
        aisinoInvoice.put("checkAuthenticateFlag", checkAuthenticateFlag);
        aisinoInvoice.put("authenticateFlag", authenticateFlag);

        // For customs payment documents, yt overrides the deductionPurpose derived from rzlx
        // above, so this step must come after that one.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {//海关缴款书
            aisinoInvoice.put("deductionPurpose", aisinoInvoice.getString("yt"));//海关缴款书用途
        }
        String cancellationMark = aisinoInvoice.getString("cancellationMark");//航信发票状态
        // The default is "0". cancellationMark "Y" gives "2" and "3" gives "3"; any other value,
        // or a missing one, stays "0".
        aisinoInvoice.put("invoiceStatus", "0");
        if ("Y".equals(cancellationMark)) {
            aisinoInvoice.put("invoiceStatus", "2");
        } else if ("3".equals(cancellationMark)) {//红冲
            aisinoInvoice.put("invoiceStatus", "3");
        }
        BigDecimal totalAmount = aisinoInvoice.getBigDecimal("totalAmount");
        aisinoInvoice.put("type", "0");
        // type becomes "1" only for a negative totalAmount; zero, positive or missing amounts stay
        // "0".
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {//负数金额就是冲红
            aisinoInvoice.put("type", "1");
        }
        String itemsKey = "detailList";
        aisinoInvoice.put("gxsj", DateUtils.getStandardDate(aisinoInvoice.getString("gxsj")));//勾选时间
        aisinoInvoice.put("rzrq", DateUtils.getStandardDate(aisinoInvoice.getString("rzrq")));//认证时间
        Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, aisinoInvoice, itemsKey);
        //航信勾选信息字段转化为 汇算的进项发票字段
        JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(entity));
        // The invoiceType carried by the converted entity is mapped again, this time to its
        // aws-type value.
        invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoiceType")));
        invoice.put("notDeductibleType", aisinoInvoice.getString("bdkyy"));//不可抵扣原因
        //日期转换
        String invoiceDate = "";
        String selectAuthenticateTime = "";
        String selectTime = "";
        if (invoice.getDate("invoiceDate") != null) {
            invoiceDate = DateUtils.format(invoice.getDate("invoiceDate"));
        }
        if (invoice.getDate("selectTime") != null) {
            selectTime = DateUtils.format(invoice.getDate("selectTime"));
        }
        if (invoice.getDate("authenticateTime") != null) {
            selectAuthenticateTime = DateUtils.format(invoice.getDate("authenticateTime"));
        }
        invoice.put("checkFlag", checkFlag);
        invoice.put("checkAuthenticateFlag", checkAuthenticateFlag);
        invoice.put("authenticateFlag", authenticateFlag);
        invoice.put("invoiceDate", invoiceDate);
        invoice.put("selectTime", selectTime);
        invoice.put("selectAuthenticateTime", selectAuthenticateTime);
        return invoice;
    }

    /**
     * 下载进销项发票
     *
     * @param bodyParam 下载参数
     * @return 响应信息
     */
    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // Never returns null. A blank taxNo returns 0201 without calling the service, and a null
        // reply returns 0202. Otherwise the raw reply is returned whether or not it reports
        // success.
        String taxNo = bodyParam.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", "请确认当前企业税号软证书配置是否正确");
        }
        AisinoService service = AisinoService.newInstance();
        JSONObject resultJson = service.postAppJson("jx.rz.invoicesQuery", orgId, taxNo, bodyParam);
        LOGGER.info("航信全量发票下载结果返回:{}", resultJson);
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202", "获取全量发票失败");
        }
        return resultJson;
    }

}
