/*
 * Registers query-report downloads for the new platform by building one local apply entry per date
 * range and passing it to dealResult; no remote apply request is made here. applyCurrentData runs
 * only on days of the month divisible by a configured interval and requests from the day after the
 * last logged end date, or from the first of the month, up to yesterday. applyInitHistoryData adds
 * a current-month request after the parent's history requests. checkDownCustom decides which
 * direction and type pairs are downloaded.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 查询报告 类发票下载
 */
public class NewEtaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(NewEtaxInputOutInvoiceApplyServiceImpl.class);

    @Override
    public void applyCurrentData(DynamicObject dynamicObject, String invoiceType, String dataType, Long orgId,
        String taxNo) {
        // 每隔一定天数获取一次当月到现在的发票数据
        int days = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_inputout_days");
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        cal.setTime(dateNow);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // With an interval of 3 the method proceeds only on days 3, 6, 9 and so on, and returns at
        // once on any other day.
        if (day % days != 0) {
            return;
        }
        Date endDate = DateUtils.trunc(dateNow);
        Date startDay = DateUtils.addDay(endDate, -days);
        // 往前一天，查询只支持查询到今天前一天
        endDate = DateUtils.addDay(endDate, -1);
        // 获取当月第一天
        Date firstMonthDate = DateUtils.getFirstDateOfMonth(endDate);
        // Looks up an existing type "2" log for this tax number, type and direction between the
        // first of the month and yesterday.
        Pair<DynamicObject, Integer> logDynamicObjectPair =
            getLogDynamicObject(taxNo, invoiceType, dataType, "2", firstMonthDate, endDate);
        DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
        // With no log, the whole month up to yesterday is requested; a run on the 12th asks for
        // the 1st through the 11th.
        if (logDynamicObject == null) {
            applyInputOutDownInvoice(null, dynamicObject, invoiceType, dataType, orgId, taxNo, firstMonthDate,
                endDate);
        } else {
            // 从已有数据初始
            Date lastEndDate = logDynamicObject.getDate("invoice_enddate");
            // 从上次申请结束日期的后一天开始
            if (lastEndDate.before(endDate)) {
                startDay = DateUtils.addDay(lastEndDate, 1);
                applyInputOutDownInvoice(null, dynamicObject, invoiceType, dataType, orgId, taxNo, startDay, endDate);
            }
        }
    }

    @Override
    public void applyInitHistoryData(DynamicObject dynamicObject, String invoiceType, String dataType, Long orgId,
            String taxNo, List<Map<String, Date>> initDateList) {
        // An empty list does nothing, and that includes skipping the extra current-month request.
        if (!CollectionUtils.isEmpty(initDateList)) {
            super.applyInitHistoryData(dynamicObject, invoiceType, dataType, orgId, taxNo, initDateList);

            // 当前月多申请一次
            applyHistoryData(dynamicObject, invoiceType, dataType, orgId, taxNo, DateUtils.getFirstDateOfMonth(new Date()), DateUtils.addDay(new Date(), -1));
        }
    }

    @Override
    public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType,
            String dataType, Long orgId, String taxNo, Date begin, Date end) {
        // The result is built locally as a success holding one entry: rwh gets a batch number made
        // from the tax number, kprqq and kprqz get the range, and sqrq gets today.
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        JSONArray data = new JSONArray();
        JSONObject applyData = new JSONObject();
        String rwh = UUID.getBatchNoByTaxNo(taxNo);
        applyData.put("rwh", rwh);
        applyData.put("kprqq", DateUtils.format(begin));
        applyData.put("sjlx", dataType);
        applyData.put("invoiceType", invoiceType);
        applyData.put("sqrq", DateUtils.format(new Date()));
        applyData.put("kprqz", DateUtils.format(end));
        data.add(applyData);
        resultJson.put("data", data);

        dealResult(resultJson, initDynamicObject, logId, orgId, taxNo);
    }

    @Override
    public boolean checkDownCustom(String inout, String invoiceType) {
        // Returns false for an empty direction or type, for direction "3", for types "21" and "5",
        // and for type "13" with direction "2". Every other pair returns true.
        if (StringUtils.isEmpty(inout) || StringUtils.isEmpty(invoiceType) || "3".equals(inout)) {
            return false;
        } else if ("21".equals(invoiceType) || "5".equals(invoiceType)) {
            // 版票、旅游不可查询
            return false;
        } else if ("2".equals(inout) && "13".equals(invoiceType)) {
            // 销项海关专用缴款书不下载
            return false;
        }

        return true;
    }

}
