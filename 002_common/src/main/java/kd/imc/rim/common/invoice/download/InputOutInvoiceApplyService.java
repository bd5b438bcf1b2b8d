/*
 * Schedules invoice download applications for one tax number, from a qualification record that
 * holds a begin date, an end date, data types, invoice types and a download frequency.
 * divideObject takes a distributed lock per tax number. It builds one range per past month when
 * the record has no end date yet. For each permitted pair of data type and invoice type, it
 * applies for initial history months, the current month's slices and the previous one or two
 * months. Before applying, each path looks up rim_down_log through getLogDynamicObject to avoid
 * duplicates. It then calls the abstract applyInputOutDownInvoice. dealResult writes a successful
 * reply into rim_down_log and moves the record's end date forward.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

public abstract class InputOutInvoiceApplyService {
    private static final Log LOGGER = LogFactory.getLog(InputOutInvoiceApplyService.class);

    /**
     * 初始化数据处理
     *
     * @param dynamicObject  认证资格
     * @param orgId
     * @param taxNo
     * @param initDateList
     */
    public void divideObject(DynamicObject dynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // The lock is per tax number, so different tax numbers can be processed at the same time
        // but one tax number is never processed twice at once.
        String lockKey = "InvoiceDownApplyLock-" + taxNo;
        try (DLock lock = DLock.create(lockKey, "InvoiceDownApplyLock锁")) {
            // tryLock does not wait. When another holder has the lock, this run only logs and
            // applies for nothing. The try-with-resources block releases the lock when it
            // finishes.
            boolean acquired = lock.tryLock();
            if (acquired) {
                LOGGER.info("进销项申请:{}", taxNo);
                //判断是否是初始化开始日期，或历史日志都没有
                Date initEnd = dynamicObject.getDate("end");
                // A null end means dealResult has never saved a result for this record, so all
                // months from begin up to the current month are added to the caller's list. That
                // list is then reused for every type pair in the loops below.
                if (initEnd == null) {
                    dealMonth(dynamicObject.getDate("begin"), initDateList);
                }
                List<String> outputDownloads = CommonUtils.getMultiValues(dynamicObject.getString("output_download"));//销项发票
                List<String> invoiceTypes = CommonUtils.getMultiValues(dynamicObject.getString("invoice_type"));//发票类型
                for (String outputDownload : outputDownloads) {
                    for (String invoiceType : invoiceTypes) {
                        //看放行的数据才向下走
                        if (!checkDownCustom(outputDownload, invoiceType)) {
                            continue;
                        }
                        //先处理初始化历史数据
                        applyInitHistoryData(dynamicObject, invoiceType, outputDownload, orgId, taxNo, initDateList);
                        //执行当前数据,当前数据可能有多次
                        applyCurrentData(dynamicObject, invoiceType, outputDownload, orgId, taxNo);
                        //期间历史数据 上期、上上期
                        applyBeforeHistoryData(dynamicObject, invoiceType, outputDownload, orgId, taxNo);
                    }
                }
            } else {
                LOGGER.info("InvoiceDownApplyLock-tryLock");
            }
        }
    }

    /**
     * 申请期间历史数据
     *
     * @param dynamicObject
     * @param invoiceType
     * @param dataType
     * @param orgId
     * @param taxNo
     */
    public void applyBeforeHistoryData(DynamicObject dynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        // The three thresholds below are days of the month. For example, if they resolve to 2, 6
        // and 12 and today is the 10th, last month is applied for output ("2") and input ("1"),
        // but the month before that is not yet applied.
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        cal.setTime(dateNow);
        Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);

        int day = cal.get(Calendar.DAY_OF_MONTH);

        Date startDate;
        Date endDate;

        int outputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(2, "output_apply_date");
        if (day >= outputApplyDate && "2".equals(dataType)) {
            //上期销项
            Date behindMonth = DateUtils.addMonth(firstDay, -1);
            startDate = DateUtils.getFirstDateOfMonth(behindMonth);
            endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
            // Each range runs from the first day of the target month to the end date given by
            // getLastDateOfMonthZero. applyHistoryData then matches that range exactly against the
            // log.
            applyHistoryData(dynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);
        }
        int inputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(6, "input_apply_date");
        if (day >= inputApplyDate && "1".equals(dataType)) {
            //上期进项
            Date behindMonth = DateUtils.addMonth(firstDay, -1);
            startDate = DateUtils.getFirstDateOfMonth(behindMonth);
            endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
            applyHistoryData(dynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);
        }
        int before2MonthApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(12, "before2_month_apply_date");
        // This check has no data-type test, so the month two back is applied for every data type
        // that passed checkDownCustom.
        if (day >= before2MonthApplyDate) {
            //上上期
            Date behind2Month = DateUtils.addMonth(firstDay, -2);
            startDate = DateUtils.getFirstDateOfMonth(behind2Month);
            endDate = DateUtils.getLastDateOfMonthZero(behind2Month);
            applyHistoryData(dynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);
        }
    }

    /**
     * 初始化历史数据申请
     *
     * @param dynamicObject
     * @param invoiceType
     * @param dataType
     * @param orgId
     * @param taxNo
     * @param initDateList
     */
    public void applyInitHistoryData(DynamicObject dynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // Each map holds the "begin" and "end" keys that dealMonth writes. An empty or null list
        // applies nothing.
        if (!CollectionUtils.isEmpty(initDateList)) {
            for (Map<String, Date> stringDateMap : initDateList) {
                applyHistoryData(dynamicObject, invoiceType, dataType, orgId, taxNo, stringDateMap.get("begin"), stringDateMap.get("end"));
            }
        }
    }

    /**
     * Adds one range for each month from begin's month up to the current month, but not including
     * it, and recurses one month at a time. For example, a begin in a month two months ago adds
     * that month and last month, and then stops at the current month. A begin in the current month
     * adds nothing.
     */
    public void dealMonth(Date begin, List<Map<String, Date>> dateList) {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        Calendar calendar = Calendar.getInstance();

        Date currentDate = new Date();
        String data = format.format(begin);
        String current = format.format(currentDate);

        calendar.setTime(begin);
        if (!data.equals(current)) {
            Map<String, Date> dealDate = new HashMap<>(2);
            dealDate.put("begin", DateUtils.getFirstDateOfMonth(begin));
            dealDate.put("end", DateUtils.getLastDateOfMonthZero(begin));
            // Moving to day 1 before adding a month makes each recursive call start at the first
            // of the next month, whatever day begin had.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
            dateList.add(dealDate);
            dealMonth(calendar.getTime(), dateList);
        }

    }

    /**
     * 申请历史数据
     *
     * @param initDynamicObject
     * @param invoiceType
     * @param dataType
     * @param orgId
     * @param taxNo
     * @param firstDay
     * @param endDate
     */
    public void applyHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date firstDay, Date endDate) {

        //看下生效的日期区间，如果页面配置的开始日期 大于 当前申请的开始日期则不申请
        Date beginDownDate = initDynamicObject.getDate("begin");
        beginDownDate = DateUtils.getFirstDateOfMonth(beginDownDate);
        // Ranges that start before the first of the configured begin month are never applied, even
        // when they come from the fixed last-month or two-months-back rules.
        if (firstDay.before(beginDownDate)) {
            return;
        }

        // Sync type "3" makes the log lookup match this exact start and end date, so each history
        // month has its own log row.
        Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, "3", firstDay, endDate);
        DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
        if (logDynamicObject != null) {
            // 申请日期不是本月的，或者下载错误码为7
            boolean isTimeBefore = logDynamicObject.getDate("apply_date").before(DateUtils.getFirstDateOfMonth(new Date())) ||
                    "7".equals(logDynamicObject.getString("download_errcode"));
            // 状态为7且申请日期在本月之前的重新申请
            if (isTimeBefore && "7".equals(logDynamicObject.getString("gov_status")) &&
                    logDynamicObject.getDate("apply_date").before(DateUtils.getFirstDateOfMonth(new Date()))
            ) {
                applyInputOutDownInvoice(logDynamicObject.getLong("id"), initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, endDate);
            }
        } else {
            applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, endDate);

        }
    }

    /**
     * 处理日常申请（依据的是申请日期）
     *
     * @param dynamicObject
     * @param invoiceType
     * @param dataType
     * @param orgId
     * @param taxNo
     */
    public void applyCurrentData(DynamicObject dynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();

        // 处理一下系统参数，看如果配置了当前处理日期，就拿当前日期来进行
        String downDate = RimConfigUtils.getConfig("down_date");
        // A non-empty down_date configuration value replaces today's date for every date check in
        // this method.
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }

        // 当天为月末最后一天时不申请
        Date lastDate = DateUtils.getLastDateOfMonth(dateNow);
        // The compare uses only the formatted day, so on the last day of the month no
        // current-period application is made at any hour.
        if (Objects.equals(DateUtils.format(dateNow), DateUtils.format(lastDate))) {
            return;
        }

        cal.setTime(dateNow);
        Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Date endDate = null;

        // The default slice days 2, 8, 14, 20 and 26 apply unless the record has its own
        // down_frequency. That value may be separated by commas or, if it has no comma, by
        // semicolons.
        String downFrequency = "2;8;14;20;26";
        String[] downFrequencyArray = downFrequency.split(";");
        downFrequency = dynamicObject.getString("down_frequency");//下载频率
        if (StringUtils.isNotEmpty(downFrequency)) {
            if (StringUtils.contains(downFrequency, ",")) {
                downFrequencyArray = downFrequency.split(",");
            } else {
                downFrequencyArray = downFrequency.split(";");
            }
        }
        List<Integer> frequencyList = Lists.newArrayList();
        for (String frequency : downFrequencyArray) {
            // "-1" stands for the day before the last day of the month, for example 29 in a 30-day
            // month.
            if ("-1".equals(frequency)) {
                // 取本月的最大日期，然后-1作为频率
                Date date1 = DateUtils.getLastDateOfMonth(dateNow);
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date1);
                frequencyList.add(cal1.get(Calendar.DAY_OF_MONTH) - 1);
            } else {
                try {
                    frequencyList.add(Integer.parseInt(frequency));
                } catch (NumberFormatException e) {
                    // 忽略无法解析的频率
                }
            }
        }
        // At least five valid values are needed, and only the first five are used, read as
        // ascending slice days. Extra values are ignored, and too few values only log a message.
        if (frequencyList.size() >= 5) {
            if (day >= frequencyList.get(0)) {

                int index = 0;
                // The slice is the last threshold reached, and endDate is that threshold day of
                // this month. For example, the 15th with the default days falls between 14 and 20,
                // so index is 3 and endDate is firstDay plus 13, which is the 14th.
                if (day >= frequencyList.get(0) && day < frequencyList.get(1)) {
                    index = 1;
                    endDate = DateUtils.addDay(firstDay, frequencyList.get(0) - 1);
                } else if (day >= frequencyList.get(1) && day < frequencyList.get(2)) {
                    index = 2;
                    endDate = DateUtils.addDay(firstDay, frequencyList.get(1) - 1);
                } else if (day >= frequencyList.get(2) && day < frequencyList.get(3)) {
                    index = 3;
                    endDate = DateUtils.addDay(firstDay, frequencyList.get(2) - 1);
                } else if (day >= frequencyList.get(3) && day < frequencyList.get(4)) {
                    index = 4;
                    endDate = DateUtils.addDay(firstDay, frequencyList.get(3) - 1);
                } else if (day >= frequencyList.get(4)) {
                    index = 5;
                    endDate = DateUtils.addDay(firstDay, frequencyList.get(4) - 1);
                }
                if (endDate != null) {
                    // Sync type "2" counts every log row in this month whose range starts on or
                    // after the first and ends by the month's last day. Count is the number of
                    // distinct task numbers.
                    Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, "2", firstDay, endDate);
                    DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
                    Integer count = logDynamicObjectPair.getRight();

                    //本期次数已申请过，直接跳过
                    if (index <= count) {
                        return;
                    }

                    if (logDynamicObject != null) {
                        Date downEndDate = logDynamicObject.getDate("invoice_enddate");// 结束时间

                        Date applyDate = logDynamicObject.getDate("apply_date");// 申请时间
                        // 计算天数
                        Calendar applyDateCal = Calendar.getInstance();
                        applyDateCal.setTime(applyDate);

                        int applyDays = applyDateCal.get(Calendar.DAY_OF_YEAR);
                        int nowDays = cal.get(Calendar.DAY_OF_YEAR);

                        int applyYear = applyDateCal.get(Calendar.YEAR);
                        int nowYear = cal.get(Calendar.YEAR);

                        // 上次申请的结束日期早于本次结束日期
                        if (downEndDate.before(endDate) &&
                                // 跨年或距上次申请超过一天
                                (nowYear > applyYear || nowDays - applyDays > 1)) {
                            applyInputOutDownInvoice(null, dynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, endDate);
                        }
                    } else {
                        applyInputOutDownInvoice(null, dynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, endDate);
                    }
                }
            }
        } else {
            LOGGER.info("下载频率配置错误:{},{}", taxNo, downFrequency);
        }
    }

    /**
     * 通过查询获取日志数据
     *
     * @param taxNo
     * @param invoiceType
     * @param dataType
     * @param syncType
     * @param startDate
     * @param endDate
     * @return
     */
    public Pair<DynamicObject, Integer> getLogDynamicObject(String taxNo, String invoiceType, String dataType, String syncType, Date startDate, Date endDate) {
        // The invoice type is mapped with InputInvoiceTypeEnum before filtering, so callers pass
        // the same form that comes from the qualification record.
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));
        QFilter dataTypeFilter = new QFilter("inout", "=", dataType);
        QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
        QFilter startFilter = null;
        QFilter endFilter = null;
        if ("2".equals(syncType)) {
            startFilter = new QFilter("invoice_startdate", ">=", startDate);
            endFilter = new QFilter("invoice_enddate", "<=", DateUtils.getLastDateOfMonth(endDate));
        } else {
            startFilter = new QFilter("invoice_startdate", "=", startDate);
            endFilter = new QFilter("invoice_enddate", "=", endDate);
        }

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log",
                "id,taskno,invoice_type,gov_status,invoice_enddate,download_errcode,apply_date",
                new QFilter[]{invoiceTypeFilter, dataTypeFilter, taxNoFilter, startFilter, endFilter}, "invoice_enddate desc");
        if (!CollectionUtils.isEmpty(collection)) {
            Set<String> tasknoSet = collection.stream().map(s -> s.getString("taskno")).collect(Collectors.toSet());
            // 返回最新的一个申请记录，总共申请的次数
            return Pair.of(collection.get(0), tasknoSet.size());
        }
        return Pair.of(null, 0);
    }

    /**
     * Implemented by subclasses to send the application for one range. A non-null logId names an
     * existing rim_down_log row to reuse, and null means a new application.
     */
    public abstract void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date startDate, Date endDate);

    /**
     * 处理返回结果
     *
     * @param resultJson
     * @param initDynamicObject
     * @param logId
     * @param orgId
     * @param taxNo
     */
    public void dealResult(JSONObject resultJson, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo) {
        if (ResultContant.isSuccess(resultJson)) {
            JSONArray data = resultJson.getJSONArray("data");
            // Only the first element of the returned data array is recorded.
            JSONObject datum = data.getJSONObject(0);
            String batchNo = UUID.getBatchNo("DOWN");
            DynamicObject applyData = null;
            // A non-null logId reloads that log row, so a re-application overwrites its fields
            // while keeping any batch_no it already has.
            if (logId != null) {
                applyData = BusinessDataServiceHelper.loadSingle(logId, "rim_down_log");
            } else {
                applyData = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            }

            Long invoiceType = 0L;
            // The invoice type comes from invoiceType through the AWS mapping when that field is
            // present, and from fplx through the Holytax mapping otherwise.
            if (StringUtils.isNotEmpty(datum.getString("invoiceType"))) {
                invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(datum.getString("invoiceType"));
            } else {
                invoiceType = HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(datum.getString("fplx"));
            }

            applyData.set("invoice_type", invoiceType);
            applyData.set("taskno", datum.get("rwh"));
            applyData.set("apply_date", DateUtils.stringToDate(datum.getString("sqrq")));
            // Every recorded application starts with gov_status "6" and apply_step 1 and has its
            // download_errcode cleared. This clearing affects the "7" error check in
            // applyHistoryData on the next run.
            applyData.set("gov_status", "6");
            applyData.set("apply_step", 1);
            applyData.set("inout", datum.get("sjlx"));
            applyData.set("requestid", datum.get("requuid"));

            Date startDate = DateUtils.stringToDate(datum.getString("kprqq"));
            Date endDate = DateUtils.stringToDate(datum.getString("kprqz"));

            applyData.set("invoice_startdate", startDate);
            applyData.set("invoice_enddate", endDate);

            if (StringUtils.isEmpty(applyData.getString("batch_no"))) {
                applyData.set("batch_no", batchNo);
            }
            applyData.set("tax_no", taxNo);
            applyData.set("org", orgId);
            applyData.set("download_errcode", "");
            // A range that starts in the current month is logged with sync type 2, and any other
            // with 3. These are the same values that applyCurrentData and applyHistoryData use in
            // their log lookups.
            if ((DateUtils.format(new Date(), "yyyyMM")).equals(DateUtils.format(startDate, "yyyyMM"))) {
                applyData.set("sync_type", 2);
            } else {
                applyData.set("sync_type", 3);
            }
            applyData.set("createtime", new Date());
            applyData.set("modifytime", new Date());

            // The record's end date only moves forward. Once it is set, divideObject stops
            // building the initial month list for this record.
            if (null == initDynamicObject.getDate("end") || initDynamicObject.getDate("end").compareTo(endDate) < 0) {
                initDynamicObject.set("end", endDate);
                SaveServiceHelper.save(new DynamicObject[]{initDynamicObject});
            }

            // The qualification record is saved before the log row, so its end date is already
            // stored when the application is written.
            SaveServiceHelper.save(new DynamicObject[]{applyData});
        }
    }

    /**
     * 判断该数据类型和发票类型是否需要下载
     *
     * @param inout       数据类型
     * @param invoiceType 发票类型
     * @return
     */
    public boolean checkDownCustom(String inout, String invoiceType) {
        // Empty values, data type "3" and invoice types "26" or "27" are never downloaded,
        // whatever the configuration says.
        if (StringUtils.isEmpty(inout) || StringUtils.isEmpty(invoiceType) || "3".equals(inout)) {
            return false;
        }
        if (!"26".equals(invoiceType) && !"27".equals(invoiceType)) {
            if ("2".equals(inout)) {
                // 销项的21、13类型需开启down_output_hgjks配置
                if ("21".equals(invoiceType) || "13".equals(invoiceType)) {
                    String downHGJKSFlag = RimConfigUtils.getConfig("down_output_hgjks");
                    if (!"1".equals(downHGJKSFlag)) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }
}
