/*
 * Aisino variant of input/output download applications. It makes no remote apply call; instead it
 * builds a local success result holding one task record (task number, invoice date range, data
 * type, invoice type) and passes it to the inherited dealResult. applyCurrentData applies for a
 * single day a configured number of days back. applyInitHistoryData adds a month-to-date range
 * after the inherited history handling. checkDownCustom decides which invoice types qualify.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 航信进销项申请实现类
 */

public class AisinoInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(AisinoInputOutInvoiceApplyServiceImpl.class);


    @Override
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        // The days value comes from the config key aisino_inputout_days. With a value of 1, a run
        // at any time today targets yesterday from 00:00.
        int days = InvoiceDownloadConstant.getPageSizeFromConfig(1, "aisino_inputout_days");
        Date firstDay = DateUtils.addDay(new Date(), -1 * days);
        firstDay = DateUtils.getDayStart(firstDay);

        // Both range ends are firstDay, so each application covers one day. It runs when no log is
        // found, or when the found log's invoice_enddate is before firstDay; a log ending on or
        // after firstDay means nothing is applied.
        Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, "2", firstDay, firstDay);
        DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
        //本次需要开始下载的日期
        if (logDynamicObject != null) {
            Date downEndDate = logDynamicObject.getDate("invoice_enddate");
            if (downEndDate.before(firstDay)) {//下载结束日期早于本次申请日期，则继续下载
                applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, firstDay);
            }
        } else {
            applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, firstDay);
        }
    }

    @Override
    public void applyInitHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // A null or empty list returns at once, so the month-to-date application below is skipped
        // as well.
        if (CollectionUtils.isEmpty(initDateList)) {//没有需要申请的日期区间
            return;
        }
        super.applyInitHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, initDateList);

        //本月第一天到当前日期区间申请
        applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, DateUtils.getFirstDateOfMonth(new Date()), new Date());
    }


    @Override
    public void applyInputOutDownInvoice(Long downBatchId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {

        // The result starts as a local success object. The task number rwh is generated from the
        // tax number.
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        JSONArray data = new JSONArray();
        JSONObject applyData = new JSONObject();
        String rwh = UUID.getBatchNoByTaxNo(taxNo);
        applyData.put("rwh", rwh); // 任务号
        applyData.put("kprqq", DateUtils.format(begin)); // 开票日期起
        applyData.put("sjlx", dataType); // 数据类型
        applyData.put("invoiceType", invoiceType); // 发票类型
        applyData.put("sqrq", DateUtils.format(new Date())); // 申请日期
        applyData.put("kprqz", DateUtils.format(end)); // 开票日期止
        data.add(applyData);
        resultJson.put("data", data);
        dealResult(resultJson, initDynamicObject, downBatchId, orgId, taxNo);
    }

    /**
     * 检查是否需要申请进销项发票
     *
     * @param invoiceType 发票类型
     * @param inOutType   进销项类型
     * @return 匹配结果
     */
    @Override
    public boolean checkDownCustom(String inOutType, String invoiceType) {

        // Returns true only when invoiceType is non-empty and not 26 or 27, inOutType is neither 2
        // nor 3, and the mapped type passes canDeduction. For example, inOutType "2" gives false
        // for every invoice type.
        if (StringUtils.isEmpty(invoiceType)) {
            return false;
        }

        if ("26".equals(invoiceType) || "27".equals(invoiceType)) {
            return false;
        }

        if (!"2".equals(inOutType) && !"3".equals(inOutType)) {
            Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            return InputInvoiceTypeEnum.canDeduction(invoiceTypeLong);
        }
        return false;
    }
}
