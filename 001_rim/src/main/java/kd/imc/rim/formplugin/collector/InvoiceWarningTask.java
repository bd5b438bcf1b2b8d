/*
 * Recomputes invoice-warning statistics from the invoice data on a schedule and rewrites them into
 * two stores. Per-organisation figures go to rim_inv_warning_data, keyed by org, data_period and
 * data_type, and per-invoice rows go to rim_inv_warning_detail, keyed by serial_no, org,
 * warning_type and detail_period. execute records the run time in the cache, then calls
 * countBaseData twice: first with "1" for all invoices, then with "0" for invoices created this
 * month. It finishes with sumCardData, which writes only period "0" figures. Most statistics
 * follow one pattern: query, build new objects in memory, delete the existing rows for those types
 * and that period, then save. In the monthly pass countAllRisk runs last because it reads back the
 * detail rows the earlier steps have just saved.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 *@description 定时收集并保存发票统计数据
 */

public class InvoiceWarningTask extends AbstractTask {

    /**
     * Used only by execute, to log the start and end of a run with the elapsed milliseconds.
     */
    private static final Log logger = LogFactory.getLog(InvoiceWarningTask.class);
    /**
     * Route name given to DBRoute.of in sumCardData to look up the database type of that route.
     */
    private static final String DBROUTE = "taxc";
    /**
     * Entity name of the invoice records that most queries in this task read.
     */
    public final static String RIM_INVOICE = "rim_invoice";
    /**
     * Invoice creation-time field; each monthly filter compares it with the first day of the
     * current month.
     */
    private static final String CREATE_TIME = "createtime";
    /**
     * Period value for statistics over all undeleted invoices; methods that take a period test for
     * it with equals.
     */
    private static final String ALL_INVOICE = "1";
    /**
     * Period value for invoices created since the first day of the current month; sumCardData and
     * countAllRisk write only this period.
     */
    private static final String MONTHLY_INVOICE = "0";
    // 查询类型：1为异常状态发票，2为查验失败，3为非原件电子发票
    private static final String QUERY_TYPE_INVOICE_STATUS = "1";
    /**
     * These three values select the warning_type that buildMapResult deletes and writes: 9 to 12
     * by invoice status for type 1, 13 for type 2 and 14 for type 3.
     */
    private static final String QUERY_TYPE_CHECK_FAIL = "2";
    private static final String QUERY_TYPE_EINVOICE_UNORIGINAL = "3";

    /**异常状态发票对应的预警类型*/
    private static final String[] invoiceStatusType = { "9", "10", "11", "12" };
    
    /**
     * Entry point run by the scheduler. The three steps run in sequence, and each statistic group
     * is deleted and saved on its own, so an exception in a later step leaves the groups written
     * before it already replaced.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Start time in milliseconds, subtracted from the end time for the closing log line.
        Long startTime = System.currentTimeMillis();
        //记录任务执行时间
        CacheHelper.put("rim_warning_execute_time",
            DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), 90000000);
        logger.info("[InvoiceWarningTask]发票预警定时任务执行开始...");
        // The value passed here is "1", the same as ALL_INVOICE, so this pass counts over every
        // undeleted invoice regardless of creation date.
        countBaseData(QUERY_TYPE_INVOICE_STATUS);
        // Monthly pass. Only this pass reaches countAllRisk, which needs the period "0" detail
        // rows written earlier in the same call.
        countBaseData(MONTHLY_INVOICE);
        // Runs after both countBaseData passes and writes only period "0" card figures.
        sumCardData();
        Long endTime = System.currentTimeMillis();
        logger.info("[InvoiceWarningTask]发票预警定时任务执行结束...，耗时:" + (endTime - startTime));
    }

    /**
     * Writes dashboard card figures: invoices collected more than 60 or 90 days after issue, large
     * invoices created this month, non-deductible invoices, and selected but unsigned invoices.
     * Each group is built in memory, then its old rows are deleted by data_type and period before
     * the new rows are saved. The groups are therefore independent, and an empty result leaves no
     * rows for that group.
     */
    private void sumCardData() {
        //超60、90天发票统计
        Long org = null;
        // Every row written by this method carries period "0". The 60/90-day SQL has no
        // creation-date bound, while the large-amount filter limits to invoices created this
        // month.
        String data_period = MONTHLY_INVOICE;
        DBType dbType = DB.getDBType(DBRoute.of(DBROUTE));
        dbType.getValue();
        // Matches invoices created more than 60 days after their invoice date, with fdelete '1'
        // and expense status 1, 30 or 60. Example: issued on 1 March and created on 3 May is 63
        // days, so it appears in this set but not in the 90-day set. Every row of the 90-day query
        // also matches this one.
        String beyond60Sql =
            "select forg_id as org, fserial_no as serial_no from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 60 and fdelete = '1' and fexpense_status in('1', '30', '60')";
        String beyond90Sql =
            "select forg_id as org, fserial_no as serial_no from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 90 and fdelete = '1' and fexpense_status in('1', '30', '60')";
        // An empty parameter array is passed because the SQL has no placeholders.
        JSONArray beyond60Array = DBUtils.queryJSONArray(beyond60Sql, new Object[0]);
        JSONArray beyond90Array = DBUtils.queryJSONArray(beyond90Sql, new Object[0]);
        List<DynamicObject> beyondDetails = new ArrayList<>(16);
        List<DynamicObject> saveBeyondDeadLine = new ArrayList<>(16);
        // If no invoice exceeds 60 days, none can exceed 90, so the whole block is skipped and no
        // detail or count rows are built. The deletes after the block still clear the previous
        // run's figures.
        if (beyond60Array != null && beyond60Array.size() > 0) {
            //填入子表数据
            for (int i = 0; i < beyond60Array.size(); i++) {
                JSONObject beyond60Obj = beyond60Array.getJSONObject(i);
                JSONObject beyond90Obj = null;
                if (i < beyond90Array.size()) {
                    beyond90Obj = beyond90Array.getJSONObject(i);
                }
                if (beyond60Obj != null) {
                    // Detail rows use warning_type 6 for over 60 days and 7 for over 90 days, the
                    // same two types the detail delete below removes.
                    DynamicObject beyond60Detail = buildWarningDetail(beyond60Obj, "6", data_period);
                    beyondDetails.add(beyond60Detail);
                }
                if (beyond90Obj != null) {
                    DynamicObject beyond90Detail = buildWarningDetail(beyond90Obj, "7", data_period);
                    beyondDetails.add(beyond90Detail);
                }
            }
            //填入主表数据
            String beyond60CountSql =
                "select forg_id as org, count(1) as count60 from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 60 and fdelete = '1' and fexpense_status in('1', '30', '60') group by forg_id";
            String beyond90CountSql =
                "select forg_id as org, count(1) as count90 from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 90 and fdelete = '1' and fexpense_status in('1', '30', '60') group by forg_id";
            JSONArray beyond60CountArray = DBUtils.queryJSONArray(beyond60CountSql, new Object[0]);
            JSONArray beyond90CountArray = DBUtils.queryJSONArray(beyond90CountSql, new Object[0]);
            if (beyond60CountArray != null && beyond60CountArray.size() > 0) {
                for (int i = 0; i < beyond60CountArray.size(); i++) {
                    JSONObject beyond60CountObj = beyond60CountArray.getJSONObject(i);
                    JSONObject beyond90CountObj = null;
                    if (i < beyond90CountArray.size()) {
                        beyond90CountObj = beyond90CountArray.getJSONObject(i);
                    }
                    if (beyond60CountObj != null) {
                        // Keys are read in upper case (ORG, COUNT60) rather than as the lower-case
                        // aliases written in the SQL.
                        org = beyond60CountObj.getLong("ORG");
                        int beyond60Count = beyond60CountObj.getInteger("COUNT60");
                        // Stored with data_type beyond_60days or beyond_90days, the two types
                        // deleted below for period "0".
                        DynamicObject beyond60DaysObj = createDynamicObject(org, data_period, "beyond_60days", beyond60Count);
                        saveBeyondDeadLine.add(beyond60DaysObj);
                    }
                    if (beyond90CountObj != null) {
                        org = beyond90CountObj.getLong("ORG");
                        int beyond90Count = beyond90CountObj.getInteger("COUNT90");
                        DynamicObject beyond90DaysObj = createDynamicObject(org, data_period, "beyond_90days", beyond90Count);
                        saveBeyondDeadLine.add(beyond90DaysObj);
                    }
                }
            }
        }
        // The delete runs whether or not anything was found, so stale 60/90-day counts disappear
        // even when nothing is saved.
        DeleteServiceHelper.delete("rim_inv_warning_data",
            new QFilter("data_type", "in", new String[] {"beyond_60days",
                "beyond_90days"}).and("data_period", "=", data_period)
                    .toArray());
        if (!CollectionUtils.isEmpty(saveBeyondDeadLine)) {
            SaveServiceHelper.save(saveBeyondDeadLine.toArray(new DynamicObject[saveBeyondDeadLine.size()]));
            saveBeyondDeadLine.clear();
        }
        // Removes the previous type 6 and 7 detail rows for period "0" before the new details are
        // saved.
        DeleteServiceHelper.delete("rim_inv_warning_detail", new QFilter("warning_type", "in",
            new String[] {"6", "7"}).and("detail_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(beyondDetails)) {
            SaveServiceHelper.save(beyondDetails.toArray(new DynamicObject[beyondDetails.size()]));
            beyondDetails.clear();
        }

        //大额发票(本月)
        List<DynamicObject> saveBigAmountInvoice = new ArrayList<>(16);
        // The threshold defaults to 100000 and is replaced by the rim_config large_amount setting
        // when that setting is non-empty. A non-numeric setting makes new BigDecimal throw.
        // Example: a setting of "50000" counts invoices with total_amount of 50000 or more.
        BigDecimal largeAmount = BigDecimal.valueOf(100000);
        String largeAmountStr = RimConfigUtils.getConfig("rim_config", "large_amount");
        if (!StringUtils.isEmpty(largeAmountStr)) {
            largeAmount = new BigDecimal(largeAmountStr);
        }
        // An invoice is large when its total_amount reaches the threshold, it was created on or
        // after the first day of this month and its delete flag is "1".
        QFilter bigAmountInvoiceFilter =
            new QFilter("total_amount", ">=", largeAmount).and(
                CREATE_TIME, ">=", DateUtils.getFirstDateOfMonth(new Date())).and("delete", "=",
                    "1");

        QFilter newBigAmountInvoiceFilter = bigAmountInvoiceFilter.copy();
        //大额发票分组统计
        DataSet bigAmountDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), RIM_INVOICE,
                "org,total_amount as big_amount_sum, serial_no as big_amount_num",
                newBigAmountInvoiceFilter.toArray(), null).groupBy(new String[] {"org"})
                    .sum("big_amount_sum").count("big_amount_num").finish();
        // Grouping by org with a sum and a count gives one row per organisation, and each row
        // becomes two data rows. Example: invoices of 120000 and 150000 in one org give
        // big_amount_num 2 and big_amount_sum 270000.
        int bigAmountNum = 0;
        BigDecimal bigAmountSum = BigDecimal.ZERO;
        while (bigAmountDataSet != null && bigAmountDataSet.hasNext()) {
            Row row = bigAmountDataSet.next();
            bigAmountNum = row.getInteger("big_amount_num");
            bigAmountSum = row.getBigDecimal("big_amount_sum");
            org = row.getLong("org");
            DynamicObject bigAmountNumObj =
                createDynamicObject(org, data_period, "big_amount_num", bigAmountNum);
            DynamicObject bigAmountSumObj =
                createDynamicObject(org, data_period, "big_amount_sum", bigAmountSum);
            saveBigAmountInvoice.add(bigAmountNumObj);
            saveBigAmountInvoice.add(bigAmountSumObj);
        }
        // Deletes both large-invoice types for period "0" before the new rows are saved.
        DeleteServiceHelper.delete("rim_inv_warning_data",
            new QFilter("data_type", "in",
                new String[] {"big_amount_num", "big_amount_sum"})
                    .and("data_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(saveBigAmountInvoice)) {
            SaveServiceHelper.save(saveBigAmountInvoice.toArray(new DynamicObject[saveBigAmountInvoice.size()]));
            saveBigAmountInvoice.clear();
        }

        //不抵扣发票
        List<DynamicObject> saveUndeduction = new ArrayList<>(16);
        // Non-deductible means expense status 65 and authenticate_flag 0 among six invoice type
        // codes, including the customs code HGJKS.
        QFilter undeductionFilter =
            new QFilter("expense_status", "=", "65").and("authenticate_flag", "=", "0")
                .and("invoice_type", "in",
                    new Long[] {InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                        InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),
                        InputInvoiceTypeEnum.HGJKS.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()});
        // One row per org, holding how many serial numbers matched and the sum of their
        // total_amount.
        DataSet undeductionDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), RIM_INVOICE,
                "org, serial_no as undeduction_num, total_amount as undeduction_amount",
                undeductionFilter.toArray(), null).groupBy(new String[] {"org"})
                    .count("undeduction_num").sum("undeduction_amount").finish();
        int undeductionNum = 0;
        BigDecimal undeductionAmount = BigDecimal.ZERO;
        while (undeductionDataSet != null && undeductionDataSet.hasNext()) {
            Row row = undeductionDataSet.next();
            undeductionNum = row.getInteger("undeduction_num");
            undeductionAmount = row.getBigDecimal("undeduction_amount");
            org = row.getLong("org");
            DynamicObject undeductionNumObj =
                createDynamicObject(org, data_period, "undeduction_num", undeductionNum);
            DynamicObject undeductionAmountObj =
                createDynamicObject(org, data_period, "undeduction_amount", undeductionAmount);
            saveUndeduction.add(undeductionNumObj);
            saveUndeduction.add(undeductionAmountObj);
        }
        // Deletes the previous non-deductible figures for period "0" before the new rows are
        // saved.
        DeleteServiceHelper.delete("rim_inv_warning_data",
            new QFilter("data_type", "in", new String[] {"undeduction_num",
                "undeduction_amount"}).and("data_period", "=", data_period)
                    .toArray());
        if (!CollectionUtils.isEmpty(saveUndeduction)) {
            SaveServiceHelper.save(saveUndeduction.toArray(new DynamicObject[saveUndeduction.size()]));
            saveUndeduction.clear();
        }

        //已选未签收
        List<DynamicObject> saveUnreceiveInvoice = new ArrayList<>(16);
        // Selected but unsigned means authenticate_flag not 0, original_state 0 and delete "1",
        // among five type codes. The customs code used in the previous filter is not in this list.
        QFilter unreceiveFilter =
            new QFilter("authenticate_flag", "!=", "0")
                .and("original_state", "=", "0")
                .and("invoice_type", "in",
                    new Long[] {InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                        InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()}).and("delete", "=", "1");
        // Grouped per org into a count of serial numbers and a sum of total_amount, as in the two
        // groups above.
        DataSet unreceiveDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), RIM_INVOICE,
                "org, serial_no as selected_unsigned_num, total_amount as selected_unsigned_amount",
                unreceiveFilter.toArray(), null).groupBy(new String[] {"org"})
                    .count("selected_unsigned_num").sum("selected_unsigned_amount").finish();
        int unreceiveNum = 0;
        BigDecimal unReceiveAmount = BigDecimal.ZERO;
        while (unreceiveDataSet != null && unreceiveDataSet.hasNext()) {
            Row row = unreceiveDataSet.next();
            org = row.getLong("org");
            unreceiveNum = row.getInteger("selected_unsigned_num");
            unReceiveAmount = row.getBigDecimal("selected_unsigned_amount");
            DynamicObject unreceiveNumObj =
                createDynamicObject(org, data_period, "selected_unsigned_num", unreceiveNum);
            DynamicObject unreceiveAmountObj =
                createDynamicObject(org, data_period, "selected_unsigned_amount",
                    unReceiveAmount);
            saveUnreceiveInvoice.add(unreceiveNumObj);
            saveUnreceiveInvoice.add(unreceiveAmountObj);
        }
        // Deletes the previous selected-unsigned figures for period "0" before the new rows are
        // saved.
        DeleteServiceHelper.delete("rim_inv_warning_data",
            new QFilter("data_type", "in",
                new String[] {"selected_unsigned_num",
                    "selected_unsigned_amount"}).and("data_period", "=", data_period)
                        .toArray());
        if (!CollectionUtils.isEmpty(saveUnreceiveInvoice)) {
            SaveServiceHelper.save(saveUnreceiveInvoice.toArray(new DynamicObject[saveUnreceiveInvoice.size()]));
            saveUnreceiveInvoice.clear();
        }
    }

    //data_period：1为全部发票，0为本月发票
    private void countBaseData(String data_period) {
        // Computes the per-organisation warning figures for one period; a blank period falls back
        // to "1". The risk-status counts come first and need no org list. The remaining counters
        // take the list of orgs that own at least one invoice with delete "1", so an org without
        // such an invoice gets no rows from them. If no such org exists, the method returns after
        // the status counts.
        if (StringUtils.isBlank(data_period)) {
            data_period = ALL_INVOICE;
        }
        // Status counts group over all orgs in SQL themselves, so they run before the org list is
        // built.
        countRiskInvoiceStatus(data_period);

        //查询所有的企业
        QFilter orgFilter = new QFilter("delete", "=", "1");
        // Grouping on org alone yields each distinct organisation once; null orgs are dropped in
        // the loop below.
        DataSet dynamicObjects =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), RIM_INVOICE, "org",
                orgFilter.toArray(), null).groupBy(new String[] {"org"}).finish();
        if (dynamicObjects == null) {
            return;
        }
        List<Long> orgList = new ArrayList<>();
        while (dynamicObjects.hasNext()) {
            Row row = dynamicObjects.next();
            Long org = row.getLong("org");
            if (org != null) {
                orgList.add(org);
            }
        }
        // With no organisation, none of the per-org counters runs and none of their deletes runs
        // either, so their rows from earlier runs stay.
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }
        //黑名单/敏感词发票统计
        countBlackAndSensitive(orgList, data_period);
        //非原件电子发票
        countEinviceUnoriginal(data_period, orgList);
        //专票信息不全
        countSpecialUncomplete(data_period, orgList);

        //超期报销
        countBeyondExpense(data_period, orgList);

        // Only the monthly pass runs this. It must come after the counters above because it reads
        // back the detail rows of types 1, 2, 3 and 5 that they saved for period "0".
        if (MONTHLY_INVOICE.equals(data_period)) {
            //统计异常票合计
            countAllRisk(orgList);
        }
    }

    /**
     * 不设置数据类型和数据值
     */
    private DynamicObject createDynamicObject(Long org, String dataPeriod) {
        // Builds a warning data row without data_type or data_value; the caller sets both before
        // saving. create_time is stamped with the current time.
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_data");
        dynamicObject.set("create_time", new Date());
        dynamicObject.set("org", org);
        dynamicObject.set("data_period", dataPeriod);
        return dynamicObject;
    }

    /**
     * Builds a complete warning data row. dataValue is stored as given, so counts arrive as
     * Integer and amounts as BigDecimal.
     */
    private DynamicObject createDynamicObject(Long org, String dataPeriod, String dataType,
        Object dataValue) {
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_data");
        dynamicObject.set("create_time", new Date());
        dynamicObject.set("org", org);
        dynamicObject.set("data_period", dataPeriod);
        dynamicObject.set("data_type", dataType);
        dynamicObject.set("data_value", dataValue);
        return dynamicObject;
    }

    //data_period：1为全部发票，0为本月发票
    private void countRiskInvoiceStatus(String data_period) {
        // Counts and sums, per org, the invoices whose invoice_status is 1 to 4 and those whose
        // check_status is 2, using direct SQL. It then replaces the ten related data types for the
        // period. With "1" every undeleted invoice counts; otherwise only invoices created since
        // the first day of the month, which is bound as a parameter.
        JSONArray abnormalStatusArray = null;
        JSONArray checkFailArray = null;
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        if (ALL_INVOICE.equals(data_period)) {
            // Grouped by status and org, so each JSON row stands for one (org, status) pair.
            // Example: org 100 with three status-2 invoices totalling 900 gives one row, which
            // becomes abounded_num 3 and abounded_amount 900.
            String abnormalStatusSql =
                "select forg_id as org, finvoice_status as status, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where fdelete = '1' and (finvoice_status = '1' or finvoice_status = '2'or finvoice_status = '3' or finvoice_status = '4') group by finvoice_status, forg_id";
            // Null parameters are passed because this SQL has no placeholders.
            abnormalStatusArray = DBUtils.queryJSONArray(abnormalStatusSql, null);
        } else {
            // Same query with one placeholder for the creation-date lower bound, filled with the
            // first day of the current month.
            String abnormalStatusSql =
                "select  forg_id as org, finvoice_status as status, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where fdelete = '1' and (finvoice_status = '1' or finvoice_status = '2'or finvoice_status = '3' or finvoice_status = '4') and fcreatetime >= ? group by finvoice_status, forg_id";
            Object[] abnormalStatusParam =
                new Object[] {firstDateOfTheMonth};
            abnormalStatusArray = DBUtils.queryJSONArray(abnormalStatusSql, abnormalStatusParam);
        }
        List<DynamicObject> saveRiskInvoiceList = new ArrayList<>(16);
        if (abnormalStatusArray != null && abnormalStatusArray.size() > 0) {
            for (int i = 0; i < abnormalStatusArray.size(); i++) {
                JSONObject abnormalObj = abnormalStatusArray.getJSONObject(i);
                // Keys are read in upper case (STATUS, ORG, NUM, TOTAL) rather than as the SQL
                // aliases.
                String status = abnormalObj.getString("STATUS");
                Long org = abnormalObj.getLong("ORG");
                // Rows without a status or an org are skipped, so they produce neither a count nor
                // an amount.
                if (ObjectUtils.isEmpty(abnormalObj) || StringUtils.isEmpty(status)
                    || ObjectUtils.isEmpty(org)) {
                    continue;
                }
                // Status 1 maps to lost_control, 2 to abounded, 3 to red and 4 to abnormal; each
                // case adds a _num and an _amount row.
                switch (status) {
                    case "1":
                        DynamicObject lostControlNumObj =
                            createDynamicObject(org, data_period,
                                "lost_control_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(lostControlNumObj);
                        DynamicObject lostControlAmountObj =
                            createDynamicObject(org, data_period,
                                "lost_control_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(lostControlAmountObj);
                        break;
                    case "2":
                        DynamicObject aboundedNumObj =
                            createDynamicObject(org, data_period,
                                "abounded_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(aboundedNumObj);
                        DynamicObject aboundedAmountObj =
                            createDynamicObject(org, data_period,
                                "abounded_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(aboundedAmountObj);
                        break;
                    case "3":
                        DynamicObject redNumObj =
                            createDynamicObject(org, data_period,
                                "red_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(redNumObj);
                        DynamicObject redAmountObj =
                            createDynamicObject(org, data_period,
                                "red_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(redAmountObj);
                        break;
                    case "4":
                        DynamicObject abnormalNumObj =
                            createDynamicObject(org, data_period,
                                "abnormal_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(abnormalNumObj);
                        DynamicObject abnormalAmountObj =
                            createDynamicObject(org, data_period,
                                "abnormal_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(abnormalAmountObj);
                        break;
                    // The SQL already limits status to 1 to 4, so no other value is expected here.
                    default:
                        break;
                }
            }
        }

        if (ALL_INVOICE.equals(data_period)) {
            // The placeholders are bound to "1" for fdelete and "2" for fcheck_status.
            String checkFailSql =
                "select forg_id as org, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where fdelete = ? and fcheck_status = ? group by forg_id";
            Object[] checkFailParam =
                new Object[] {"1", "2"};
            checkFailArray = DBUtils.queryJSONArray(checkFailSql, checkFailParam);
        } else {
            String checkFailSql =
                "select forg_id as org, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where fdelete = ? and fcheck_status = ? and fcreatetime >= ? group by forg_id";
            Object[] checkFailParam =
                new Object[] {"1", "2", firstDateOfTheMonth};
            checkFailArray = DBUtils.queryJSONArray(checkFailSql, checkFailParam);
        }
        if (checkFailArray != null && checkFailArray.size() > 0) {
            for (int i = 0; i < checkFailArray.size(); i++) {
                JSONObject checkFailObj = checkFailArray.getJSONObject(i);
                Long org = checkFailObj.getLong("ORG");
                // Rows without an org are skipped, so no check_fail row is written for them.
                if (ObjectUtils.isEmpty(checkFailObj) || org == null) {
                    continue;
                }
                DynamicObject checkFailNum =
                    createDynamicObject(org, data_period,
                        "check_fail_num", checkFailObj.getInteger("NUM"));
                saveRiskInvoiceList.add(checkFailNum);
                DynamicObject checkFailAmount =
                    createDynamicObject(org, data_period,
                        "check_fail_amount", checkFailObj.getBigDecimal("TOTAL"));
                saveRiskInvoiceList.add(checkFailAmount);
            }
        }

        //先删除，后插入
        QFilter deleteFilter =
            new QFilter("data_type", "in", new String[] {"lost_control_num",
                "abounded_num", "red_num",
                "abnormal_num", "check_fail_num", "lost_control_amount",
                "abounded_amount", "red_amount",
                "abnormal_amount", "check_fail_amount"}).and("data_period", "=", data_period);
        // All ten types for the period are deleted even when nothing is saved, so an org whose
        // risky invoices are gone loses its old figures.
        DeleteServiceHelper.delete("rim_inv_warning_data", deleteFilter.toArray());

        if (!CollectionUtils.isEmpty(saveRiskInvoiceList)) {
            SaveServiceHelper.save(saveRiskInvoiceList.toArray(new DynamicObject[saveRiskInvoiceList.size()]));
        }
        saveRiskInvoiceList.clear();
    }

    /**
     * For each org, gathers into one map keyed by serial number the invoices created this month
     * that have an abnormal status, failed checking or are non-original e-invoices, plus the
     * invoices named in the period "0" detail rows of types 1, 2, 3 and 5. Through the map, an
     * invoice that falls into several categories counts once in exception_count and
     * exception_amount, and each key becomes one type 8 detail row. As a side effect,
     * buildMapResult rewrites each org's type 9 to 14 detail rows.
     */
    private void countAllRisk(List<Long> orgList) {
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        // Base condition shared by the status and check-fail queries: delete "1" and created in
        // the current month.
        QFilter commonFilter =
            new QFilter("delete", "=", "1").and(CREATE_TIME, ">=",
                firstDateOfTheMonth);
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }
        List<DynamicObject> saveDetailObjs = new ArrayList<>(16);
        List<DynamicObject> saveWarningObjs = new ArrayList<>(16);
        for (Long org : orgList) {
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            // Keyed by serial number. A later put for the same invoice replaces the amount, which
            // every source reads from the same total_amount field.
            Map<String, BigDecimal> invoiceAmountMap = new HashMap<>(16);
            // Works on a copy, so the org condition goes into a separate filter and not into
            // commonFilter.
            QFilter orgFilter = commonFilter.copy().and("org", "=", org);
            QFilter invoiceFilter =
                orgFilter.copy().and("invoice_status", "in",
                    new String[] {"1", "2", "3", "4"});
            DynamicObjectCollection queryResult =
                QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount, invoice_status",
                    invoiceFilter.toArray());
            //统计异常状态发票
            buildMapResult(invoiceAmountMap, queryResult, QUERY_TYPE_INVOICE_STATUS, org);

            QFilter checkFailFilter = orgFilter.copy().and("check_status", "=", "2");
            queryResult =
                QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount",
                    checkFailFilter.toArray());
            //统计查验失败票
            buildMapResult(invoiceAmountMap, queryResult, QUERY_TYPE_CHECK_FAIL, org);
            
            // The five electronic type codes from getEinvoice; this filter has its own month
            // condition and does not use commonFilter.
            List<Long> einvoiceTypes = getEinvoice();
            QFilter unoriginalFilter =
                new QFilter("invoice_type", "in", einvoiceTypes).and("original_state", "=", "0")
                    .and("org", "=", org).and(CREATE_TIME, ">=", firstDateOfTheMonth);

            queryResult =
                QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount",
                    unoriginalFilter.toArray());
            //统计非原件电子发票
            buildMapResult(invoiceAmountMap, queryResult, QUERY_TYPE_EINVOICE_UNORIGINAL, org);

            // Reads the detail rows saved earlier in the monthly pass: 1 black list, 2 sensitive
            // words, 3 incomplete special invoice and 5 beyond expense date.
            QFilter blackListAndSoOnFilter =
                new QFilter("org", "=", org)
                    .and("detail_period", "=", "0")
                    .and("warning_type", "in", new String[] {"1", "2", "3", "5"});
            queryResult =
                QueryServiceHelper.query("rim_inv_warning_detail", "serial_no",
                    blackListAndSoOnFilter.toArray());
            if (!queryResult.isEmpty()) {
                for (DynamicObject dynamicObject : queryResult) {
                    if (ObjectUtils.isEmpty(dynamicObject)) {
                        continue;
                    }
                    String serialNo = dynamicObject.getString("serial_no");
                    if (StringUtils.isBlank(serialNo)) {
                        continue;
                    }
                    // Each detail row costs one further query, which fetches that invoice's
                    // total_amount from rim_invoice by serial number.
                    QFilter serialNoFilter =
                        new QFilter("serial_no", "=", dynamicObject.getString("serial_no"));
                    DynamicObject serialNoObj =
                        QueryServiceHelper.queryOne("rim_invoice", "total_amount",
                            serialNoFilter.toArray());
                    if (!ObjectUtils.isEmpty(serialNoObj)) {
                        invoiceAmountMap.put(serialNo, serialNoObj.getBigDecimal("total_amount"));
                    }
                }
            }

            // Orgs with no risky invoice get no exception rows; the delete after the loop still
            // removes their previous figures.
            if (invoiceAmountMap.size() > 0) {
                BigDecimal sumAmount = BigDecimal.ZERO;
                for (Map.Entry<String, BigDecimal> entry : invoiceAmountMap.entrySet()) {
                    if (ObjectUtils.isEmpty(entry)) {
                        continue;
                    }
                    DynamicObject detailObj =
                        BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                    detailObj.set("serial_no", entry.getKey());
                    detailObj.set("org", org);
                    // Type 8 marks the combined exception list; its period is fixed at "0",
                    // matching the delete below.
                    detailObj.set("warning_type", "8");
                    detailObj.set("detail_period", "0");
                    saveDetailObjs.add(detailObj);
                    sumAmount = sumAmount.add(entry.getValue());
                }
                // The count is the number of distinct serial numbers. Example: invoice A that is
                // abnormal and also failed checking, plus invoice B on a black list, gives
                // exception_count 2 and exception_amount equal to the totals of A and B.
                DynamicObject allRiskCount =
                    createDynamicObject(org, "0", "exception_count",
                        invoiceAmountMap.size());
                saveWarningObjs.add(allRiskCount);
                DynamicObject allRiskAmount =
                    createDynamicObject(org, "0",
                        "exception_amount", sumAmount);
                saveWarningObjs.add(allRiskAmount);
            }
        }
        // The delete runs once after all orgs are processed and covers every org, not only those
        // in orgList.
        DeleteServiceHelper.delete(
            "rim_inv_warning_data",
            new QFilter("data_type", "in",
                new String[] {"exception_count", "exception_amount"})
                .and("data_period", "=", "0").toArray());
        if (!CollectionUtils.isEmpty(saveWarningObjs)) {
            SaveServiceHelper.save(saveWarningObjs.toArray(new DynamicObject[saveWarningObjs
                .size()]));
            saveWarningObjs.clear();
        }
        // Replaces every type 8 detail for period "0" with the rows built in the loop.
        DeleteServiceHelper.delete("rim_inv_warning_detail",
            new QFilter("warning_type", "=", "8").and("detail_period", "=", "0").toArray());
        if (!CollectionUtils.isEmpty(saveDetailObjs)) {
            SaveServiceHelper.save(saveDetailObjs.toArray(new DynamicObject[saveDetailObjs.size()]));
            saveDetailObjs.clear();
        }
    }

    /**
     * Replaces one org's period "0" detail rows for one query type and adds every invoice in the
     * result to the shared amount map. The delete runs even for an empty result, so an org that no
     * longer has such invoices loses its old details of that type.
     */
    private void buildMapResult(Map<String, BigDecimal> invoiceAmountMap,
        DynamicObjectCollection queryResult, String queryType, Long org) {
        //先删除该组织已有的对应明细
        if (QUERY_TYPE_INVOICE_STATUS.equals(queryType)) {
            DeleteServiceHelper.delete("rim_inv_warning_detail",
                new QFilter("warning_type", "in", invoiceStatusType).and("detail_period", "=", "0").and("org", "=", org).toArray());
        } else if (QUERY_TYPE_CHECK_FAIL.equals(queryType)) {
            DeleteServiceHelper.delete("rim_inv_warning_detail",
                new QFilter("warning_type", "=", "13").and("detail_period", "=", "0").and("org", "=", org).toArray());
        } else if (QUERY_TYPE_EINVOICE_UNORIGINAL.equals(queryType)) {
            DeleteServiceHelper.delete("rim_inv_warning_detail",
                new QFilter("warning_type", "=", "14").and("detail_period", "=", "0").and("org", "=", org).toArray());
        }
        if (!queryResult.isEmpty()) {
            List<DynamicObject> detailObjs = new ArrayList<>(16);
            // The status query limits invoice_status to 1 to 4, so each row maps to 9, 10, 11 or
            // 12, in the same order as invoiceStatusType. Types 2 and 3 set 13 or 14 for every
            // row.
            String warningType = "99";
            for (DynamicObject dynamicObj : queryResult) {
                if (ObjectUtils.isEmpty(dynamicObj)) {
                    continue;
                }
                if (QUERY_TYPE_INVOICE_STATUS.equals(queryType)) {
                    String invoiceStatus = dynamicObj.getString("invoice_status");
                    switch (invoiceStatus) {
                        case "1":
                            warningType = "9";
                            break;
                        case "2":
                            warningType = "10";
                            break;
                        case "3":
                            warningType = "11";
                            break;
                        case "4":
                            warningType = "12";
                            break;
                        default:
                            break;
                    }
                }
                if (QUERY_TYPE_CHECK_FAIL.equals(queryType)) {
                    warningType = "13";
                }
                if (QUERY_TYPE_EINVOICE_UNORIGINAL.equals(queryType)) {
                    warningType = "14";
                }
                // The serial number becomes both the detail row key and the map key, which is how
                // countAllRisk removes duplicates across categories.
                String serialNo = dynamicObj.getString("serial_no");
                DynamicObject detailObj = buildWarningDetail(serialNo, org, warningType, "0");
                detailObjs.add(detailObj);
                invoiceAmountMap.put(serialNo, dynamicObj.getBigDecimal("total_amount"));
            }
            // This org's details for the type are saved at once, during countAllRisk's loop, not
            // batched across orgs.
            if (!CollectionUtils.isEmpty(detailObjs)) {
                SaveServiceHelper.save(detailObjs.toArray(new DynamicObject[detailObjs.size()]));
                detailObjs.clear();
            }
        }
    }

    /**
     * For each org, counts the invoices whose seller name is on a black list and the invoices
     * whose goods lines contain a configured sensitive word. It writes black_list and
     * black_list_amount, sensitive_words and sensitive_words_amount, and detail rows of types 1
     * and 2. The black list merges the org's configured names with each company_name in
     * rim_black_list_data whose type is not 4. Old rows of these four data types and two detail
     * types are deleted once before the org loop; detail rows are saved per org inside it.
     */
    private void countBlackAndSensitive(List<Long> orgList, String data_period) {
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        int countBlackList;
        BigDecimal blackListAmount;
        List<DynamicObject> saveBlackListObjs = new ArrayList<>(16);
        List<DynamicObject> saveSensitiveWordsObjs = new ArrayList<>(16);
        // A set, so a company name listed several times in the shared table is added to each org's
        // list only once.
        Set<String> outerBlackListSet = new HashSet<>(16);
        //查询黑名单数据表中的企业名称
        QFilter blackListFilter = new QFilter("company_name", "is not null", null);
        // blackListFilter first selects names from rim_black_list_data; it is reassigned inside
        // the loop to filter invoices.
        blackListFilter = blackListFilter.and("black_list_type", "!=", "4");
        DynamicObjectCollection blackListCollection =
            QueryServiceHelper
                .query("rim_black_list_data", "company_name", blackListFilter.toArray());
        if (!CollectionUtils.isEmpty(blackListCollection)) {
            for (DynamicObject dynamicObject : blackListCollection) {
                if (!ObjectUtils.isEmpty(dynamicObject)
                    && StringUtils.isNotBlank(dynamicObject.getString("company_name"))) {
                    outerBlackListSet.add(dynamicObject.getString("company_name"));
                }
            }
        }
        //查询删除状态为2、3的发票
        QFilter deleteFilter =
            new QFilter("delete", "in",
                new String[] {"2", "3"}).and(
                    "invoice_type",
                    "in",
                    new Long[] {InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                        InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),
                        InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()});
        // Serial numbers of invoices with delete status 2 or 3 among seven type codes.
        // getSensitiveWordsList skips them, since its per-entity queries carry no delete
        // condition.
        DynamicObjectCollection deletedSpecialInvoice =
            QueryServiceHelper.query(RIM_INVOICE, "serial_no", deleteFilter.toArray());
        // Stays null when nothing matched; the null-tolerant CollectionUtils checks handle that
        // case.
        List<String> deletedSerialNo = null;
        if (!CollectionUtils.isEmpty(deletedSpecialInvoice)) {
            deletedSerialNo = new ArrayList<>(deletedSpecialInvoice.size());
            for (DynamicObject dynamicObject : deletedSpecialInvoice) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                deletedSerialNo.add(dynamicObject.getString("serial_no"));
            }
        }
        // Deleting before the loop means an org without invoices in the window loses its old
        // black-list and sensitive figures and gets no new ones.
        DeleteServiceHelper.delete("rim_inv_warning_data",
            new QFilter("data_type", "in", new String[] {"sensitive_words",
                "sensitive_words_amount", "black_list",
                "black_list_amount"}).and("data_period", "=", data_period)
                    .toArray());
        DeleteServiceHelper.delete("rim_inv_warning_detail",
            new QFilter(
                "warning_type",
                "in",
                new String[] {"1", "2"})
                .and("detail_period", "=", data_period).toArray());
        for (Long org : orgList) {
            countBlackList = 0;
            blackListAmount = BigDecimal.ZERO;
            if (org == null) {
                continue;
            }
            // The org's verification settings are looked up by orgId; black_list_value,
            // sensitive_word_value and the expense settings read elsewhere come from them.
            Map<String, Object> orgMap = new HashMap<>(1);
            orgMap.put("orgId", org);
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(orgMap);
            JSONArray blackListArray = verifyConfig.getJSONArray("black_list_value");
            List<String> localBlackList = new ArrayList<>(16);
            if (blackListArray != null && blackListArray.size() > 0) {
                // The org's configured names replace the empty default list, then every outer name
                // is appended, so a seller matches when it appears in either source.
                localBlackList = blackListArray.toJavaList(String.class);
            }
            localBlackList.addAll(outerBlackListSet);
            JSONArray sensitiveWords = verifyConfig.getJSONArray("sensitive_word_value");
            List<QFilter> sensitiveWordFilters = new ArrayList<>(16);
            
            // Non-empty words are OR-ed into one like-filter on items.goods_name. Example: two
            // words w1 and w2 give goods_name like %w1% or like %w2%.
            if (sensitiveWords != null && sensitiveWords.size() > 0) {
                QFilter wordFilter = null;
                for (int i = 0; i < sensitiveWords.size(); i++) {
                    if (!ObjectUtils.isEmpty(sensitiveWords.get(i))) {
                        if (wordFilter == null) {
                            wordFilter = new QFilter("items.goods_name", "like", "%" + sensitiveWords.get(i) + "%");
                        }
                        wordFilter.or("items.goods_name", "like", "%" + sensitiveWords.get(i) + "%");
                    }
                }
                if (wordFilter != null) {
                    sensitiveWordFilters.add(wordFilter);
                }
            }
            // The filter list is rebuilt for each org, so word, org and month conditions never
            // carry over to the next org.
            QFilter orgFilter = new QFilter("org", "=", org);
            sensitiveWordFilters.add(orgFilter);
            // The month condition is applied to both the black-list invoice filter and the
            // sensitive-word filter list only in the monthly period.
            if (ALL_INVOICE.equals(data_period)) {
                blackListFilter = new QFilter("delete", "=", "1").and("org", "=", org);
            } else {
                blackListFilter =
                    new QFilter("delete", "=", "1")
                        .and(CREATE_TIME, ">=", firstDateOfTheMonth).and("org", "=", org);
                QFilter monthlyFilter = new QFilter(CREATE_TIME, ">=", firstDateOfTheMonth);
                sensitiveWordFilters.add(monthlyFilter);
            }
            DynamicObjectCollection allBlackListObjs =
                QueryServiceHelper.query(RIM_INVOICE,
                    "serial_no, total_amount, saler_name",
                    blackListFilter.toArray());
            
            // An org with at least one invoice in the window always gets black_list rows, with a
            // zero count when no seller matches; an org with none gets no rows.
            if (!CollectionUtils.isEmpty(allBlackListObjs)) {
                DynamicObject blackListObj = createDynamicObject(org, data_period);
                List<DynamicObject> blackListDetails = new ArrayList<>(16);
                for (DynamicObject allBlackListObj : allBlackListObjs) {
                    if (ObjectUtils.isEmpty(allBlackListObj)) {
                        continue;
                    }
                    String salerName = allBlackListObj.getString("saler_name");
                    // Exact, case-sensitive match of the whole seller name against the merged
                    // list.
                    if (!StringUtils.isBlank(salerName)
                        && localBlackList.contains(salerName)) {
                        blackListAmount = blackListAmount.add(allBlackListObj.getBigDecimal("total_amount"));
                        countBlackList++;
                        //子表
                        DynamicObject blackListDetail =
                            BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                        blackListDetail.set("serial_no", allBlackListObj.getString("serial_no"));
                        blackListDetail.set("org", org);
                        blackListDetail.set("warning_type", "1");
                        blackListDetail.set("detail_period", data_period);
                        blackListDetails.add(blackListDetail);
                    }
                }
                //黑名单数量与金额
                blackListObj.set("data_type", "black_list");
                blackListObj.set("data_value", countBlackList);
                saveBlackListObjs.add(blackListObj);
                DynamicObject blackListObjAmount = createDynamicObject(org, data_period);
                blackListObjAmount.set("data_type", "black_list_amount");
                blackListObjAmount.set("data_value", blackListAmount);
                saveBlackListObjs.add(blackListObjAmount);
                // Detail rows are saved per org, while the summary rows are batched and saved
                // after the loop.
                if (!CollectionUtils.isEmpty(blackListDetails)) {
                    SaveServiceHelper.save(blackListDetails
                        .toArray(new DynamicObject[blackListDetails.size()]));
                }
            }

            // Running totals shared by the four entity queries below; each call adds its count and
            // amount.
            JSONObject sensitiveObj = new JSONObject();
            sensitiveObj.put("sensitive_words", 0);
            sensitiveObj.put("sensitive_words_amount", BigDecimal.ZERO);
            // Sensitive rows are written only when the config yields sensitive words; each call
            // below queries one invoice entity with the same filter list.
            if (!ObjectUtils.isEmpty(sensitiveWords)) {
                getSensitiveWordsList(org, data_period, sensitiveWordFilters, "rim_inv_ordinary", sensitiveObj, deletedSerialNo);
                getSensitiveWordsList(org, data_period, sensitiveWordFilters, "rim_inv_special", sensitiveObj, deletedSerialNo);
                getSensitiveWordsList(org, data_period, sensitiveWordFilters, "rim_inv_toll", sensitiveObj, deletedSerialNo);
                getSensitiveWordsList(org, data_period, sensitiveWordFilters, "rim_inv_electric", sensitiveObj, deletedSerialNo);
                DynamicObject saveSensitiveNumObj =
                        createDynamicObject(org, data_period,
                                "sensitive_words", sensitiveObj.getInteger("sensitive_words"));
                saveSensitiveWordsObjs.add(saveSensitiveNumObj);
                DynamicObject saveSensitiveAmountObj =
                    createDynamicObject(org, data_period,
                        "sensitive_words_amount", sensitiveObj.getBigDecimal("sensitive_words_amount"));
                saveSensitiveWordsObjs.add(saveSensitiveAmountObj);
            }
        }
        // Summary rows for all orgs are saved in one batch after the loop.
        if (!CollectionUtils.isEmpty(saveBlackListObjs)) {
            SaveServiceHelper.save(saveBlackListObjs.toArray(new DynamicObject[saveBlackListObjs
                .size()]));
            saveBlackListObjs.clear();
        }
        if (!CollectionUtils.isEmpty(saveSensitiveWordsObjs)) {
            SaveServiceHelper.save(saveSensitiveWordsObjs
                .toArray(new DynamicObject[saveSensitiveWordsObjs.size()]));
            saveSensitiveWordsObjs.clear();
        }
        if (!CollectionUtils.isEmpty(deletedSerialNo)) {
            deletedSerialNo.clear();
        }

    }

    /**
     * 电子发票类型列表
     */
    private List<Long> getEinvoice() {
        // Builds a fresh list on each call with the five electronic type codes used by the
        // non-original e-invoice filters.
        List<Long> einvoiceTypes = new ArrayList<>();
        einvoiceTypes.add(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode());
        einvoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        einvoiceTypes.add(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode());
        einvoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
        einvoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        return einvoiceTypes;
    }
    /**
     * Counts, per org, the undeleted electronic invoices with original_state 0 and sums their
     * totals. It writes unoriginal_einvoice and unoriginal_einvoice_amount for every non-null org
     * in the list, with zero when nothing matches. No detail rows are written here; the type 14
     * details come from countAllRisk.
     */
    private void countEinviceUnoriginal(String data_period, List<Long> orgList) {
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        int unoriginalEinvoice;
        BigDecimal unoriginalEinvoiceAmount;
        List<DynamicObject> saveEinvoiceUnoriginalObjs = new ArrayList<>(16);
        //查询电子发票(原票状态为0）
        QFilter einvoiceFilter;
        List<Long> einvoiceTypes = getEinvoice();
        // With "1", original_state and delete are the only limits; otherwise creation must also be
        // on or after the first day of the month.
        if (ALL_INVOICE.equals(data_period)) {
            einvoiceFilter =
                new QFilter("invoice_type", "in", einvoiceTypes).and("delete", "=", "1")
                    .and("original_state", "=", "0");
        } else {
            einvoiceFilter =
                new QFilter("invoice_type", "in", einvoiceTypes).and("delete", "=", "1")
                    .and("original_state", "=", "0").and(CREATE_TIME, ">=", firstDateOfTheMonth);
        }
        //按组织统计非原件电子发票
        for (Long org : orgList) {
            // Reset for each org, so an org with no matching invoice stores 0 and zero amount, not
            // the previous org's values.
            unoriginalEinvoice = 0;
            unoriginalEinvoiceAmount = BigDecimal.ZERO;
            if (org == null) {
                continue;
            }
            // Each org gets a copy of the base filter, so the org condition goes into a separate
            // filter.
            QFilter neweinvoiceFilter = einvoiceFilter.copy().and("org", "=", org);
            // An aggregate query without grouping returns a single row holding the count and the
            // sum for this org.
            DataSet einvoiceDataSet = 
                QueryServiceHelper.queryDataSet(this.getClass().getName(), RIM_INVOICE,
                    "count (1) as unoriginal_einvoice, sum (total_amount) as unoriginal_einvoice_amount",
                    neweinvoiceFilter.toArray(), null);
            while (einvoiceDataSet != null && einvoiceDataSet.hasNext()) {
                Row row = einvoiceDataSet.next();
                if (ObjectUtils.isEmpty(org)) {
                    continue;
                }
                unoriginalEinvoice = row.getInteger("unoriginal_einvoice");
                unoriginalEinvoiceAmount = row.getBigDecimal("unoriginal_einvoice_amount");
            }
            DynamicObject einvoiceUnoriginal =
                createDynamicObject(org, data_period,
                    "unoriginal_einvoice", unoriginalEinvoice);
            saveEinvoiceUnoriginalObjs.add(einvoiceUnoriginal);
            DynamicObject einvoiceUnoriginalAmount =
                createDynamicObject(org, data_period,
                    "unoriginal_einvoice_amount", unoriginalEinvoiceAmount);
            saveEinvoiceUnoriginalObjs.add(einvoiceUnoriginalAmount);
        }
        // Deletes both types for the period, then saves, even when the list to save is empty.
        DeleteServiceHelper.delete(
            "rim_inv_warning_data",
            new QFilter("data_type", "in", new String[] {"unoriginal_einvoice",
                "unoriginal_einvoice_amount"}).and("data_period", "=", data_period)
                    .toArray());
        SaveServiceHelper.save(saveEinvoiceUnoriginalObjs
            .toArray(new DynamicObject[saveEinvoiceUnoriginalObjs.size()]));
        saveEinvoiceUnoriginalObjs.clear();

    }

    /**
     * 专票信息不全：专票判断购方地址电话、开户行及账号、纳税人识别号是否为空，
     * 数电专票只判断购方纳税人识别号是否为空
     */
    private void countSpecialUncomplete(String data_period, List<Long> orgList) {
        // Runs two queries per org: one on the entity mapped from the SPECIAL_ELECTRON code with
        // the three-field rule, and one on the entity mapped from ELECTRIC_SPECIAL with the
        // tax-number-only rule. Each query that returns rows adds its own special_uncompelete and
        // special_uncompelete_amount pair, so one org can receive two pairs. Detail rows from both
        // queries use warning_type 3.
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        List<DynamicObject> saveSpecialUncomplete = new ArrayList<>(16);
        //查询删除状态为2、3的专票
        QFilter deleteFilter =
            new QFilter("delete", "in",
                new String[] {"2", "3"}).and(
                    "invoice_type",
                    "in",
                    new Long[] {InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()});
        // Serial numbers of special invoices with delete status 2 or 3, excluded below through a
        // not-in filter.
        DynamicObjectCollection deletedSpecialInvoice =
            QueryServiceHelper.query(RIM_INVOICE, "serial_no", deleteFilter.toArray());
        List<String> deletedSerialNo = null;
        if (!CollectionUtils.isEmpty(deletedSpecialInvoice)) {
            deletedSerialNo = new ArrayList<>(deletedSpecialInvoice.size());
            for (DynamicObject dynamicObject : deletedSpecialInvoice) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                deletedSerialNo.add(dynamicObject.getString("serial_no"));
            }
        }

        // Two filter lists share the same month and deleted-invoice filter objects; the org filter
        // is added and removed in each iteration.
        List<QFilter> specialFilters = new ArrayList<>(2);
        List<QFilter> specialFilters1 = new ArrayList<>(2);
        // Matches when any of buyer_address_phone, buyer_account or buyer_tax_no is null or an
        // empty string.
        QFilter nullFilter =
            new QFilter("buyer_address_phone", "is null", null).or("buyer_account", "is null",
                null).or("buyer_tax_no", "is null", null)
                .or("buyer_address_phone", "=", "").or("buyer_account", "=", "")
                .or("buyer_tax_no", "=", "");
        QFilter nullFilter1 =
                new QFilter("buyer_tax_no", "is null", null).or("buyer_tax_no", "=", "");
        specialFilters.add(nullFilter);
        specialFilters1.add(nullFilter1);
        if (MONTHLY_INVOICE.equals(data_period)) {
            QFilter monthlyFilter = new QFilter(CREATE_TIME, ">=", firstDateOfTheMonth);
            specialFilters.add(monthlyFilter);
            specialFilters1.add(monthlyFilter);
        }
        // With no deleted special invoices, no not-in filter is added.
        if (!CollectionUtils.isEmpty(deletedSerialNo)) {
            QFilter deletedFilter = new QFilter("serial_no", "not in", deletedSerialNo);
            specialFilters.add(deletedFilter);
            specialFilters1.add(deletedFilter);
        }
        // The data type names are spelled special_uncompelete as stored, and the delete and the
        // saved rows must use the same spelling.
        DeleteServiceHelper.delete("rim_inv_warning_data",
            new QFilter("data_type", "in", new String[] {"special_uncompelete",
                "special_uncompelete_amount"}).and("data_period", "=", data_period)
                    .toArray());

        DeleteServiceHelper.delete("rim_inv_warning_detail",
            new QFilter("warning_type", "=", "3").and("detail_period", "=", data_period)
                .toArray());
        List<DynamicObject> specialUncompeleteDetails = new ArrayList<>(16);
        //查询所有专票信息不全
        for (Long org : orgList) {
            if (org == null) {
                continue;
            }

            QFilter orgFilter = new QFilter("org", "=", org);
            // Added here and removed at the end of the iteration, so each query sees exactly one
            // org condition. Example: for orgs 10 then 20, the list holds nullFilter, the optional
            // month and deleted filters, and org 10, then the same with org 20.
            specialFilters.add(orgFilter);
            DataSet specialDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()),
                        "serial_no, total_amount as special_uncompelete_amount",
                    specialFilters
                    .toArray(new QFilter[specialFilters.size()]), null);
            //填入子表数据
            DynamicObject specialUncompeleteObj = createDynamicObject(org, data_period);
            // The pair is written only when rows come back; the count is the number of rows and
            // the amount is the sum of their total_amount. Example: rows of 1000 and 2500 give 2
            // and 3500.
            if (!specialDataSet.isEmpty()) {
                int specialUncompeleteNum = 0;
                BigDecimal specialUncompeleteAmount = BigDecimal.ZERO;
                while (specialDataSet.hasNext()) {
                    Row row = specialDataSet.next();
                    if (ObjectUtils.isEmpty(org)) {
                        continue;
                    }
                    DynamicObject specialUncompeleteDetail =
                        BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                    specialUncompeleteDetail.set("serial_no", row.getString("serial_no"));
                    specialUncompeleteDetail.set("org", org);
                    specialUncompeleteDetail.set("warning_type", "3");
                    specialUncompeleteDetail.set("detail_period", data_period);
                    specialUncompeleteDetails.add(specialUncompeleteDetail);
                    specialUncompeleteAmount = specialUncompeleteAmount.add(row.getBigDecimal("special_uncompelete_amount"));
                    specialUncompeleteNum++;
                }
                specialUncompeleteObj.set("data_type", "special_uncompelete");
                specialUncompeleteObj.set("data_value", specialUncompeleteNum);
                saveSpecialUncomplete.add(specialUncompeleteObj);
                DynamicObject specialUncompeleteAmountObj = createDynamicObject(org, data_period);
                specialUncompeleteAmountObj.set("data_type",
                    "special_uncompelete_amount");
                specialUncompeleteAmountObj.set("data_value", specialUncompeleteAmount);
                saveSpecialUncomplete.add(specialUncompeleteAmountObj);
            }
            specialFilters1.add(orgFilter);
            DataSet specialDataSet1 =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()),
                            "serial_no, total_amount as special_uncompelete_amount",
                            specialFilters1
                                    .toArray(new QFilter[specialFilters1.size()]), null);
            //填入子表数据
            DynamicObject especialUncompeleteObj1 = createDynamicObject(org, data_period);
            // Same counting for the ELECTRIC_SPECIAL entity, using its own filter list and adding
            // to the same detail and save lists.
            if (!specialDataSet1.isEmpty()) {
                int specialUncompeleteNum = 0;
                BigDecimal specialUncompeleteAmount = BigDecimal.ZERO;
                while (specialDataSet1.hasNext()) {
                    Row row = specialDataSet1.next();
                    if (ObjectUtils.isEmpty(org)) {
                        continue;
                    }
                    DynamicObject specialUncompeleteDetail =
                            BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                    specialUncompeleteDetail.set("serial_no", row.getString("serial_no"));
                    specialUncompeleteDetail.set("org", org);
                    specialUncompeleteDetail.set("warning_type", "3");
                    specialUncompeleteDetail.set("detail_period", data_period);
                    specialUncompeleteDetails.add(specialUncompeleteDetail);
                    specialUncompeleteAmount = specialUncompeleteAmount.add(row.getBigDecimal("special_uncompelete_amount"));
                    specialUncompeleteNum++;
                }
                especialUncompeleteObj1.set("data_type", "special_uncompelete");
                especialUncompeleteObj1.set("data_value", specialUncompeleteNum);
                saveSpecialUncomplete.add(especialUncompeleteObj1);
                DynamicObject specialUncompeleteAmountObj = createDynamicObject(org, data_period);
                specialUncompeleteAmountObj.set("data_type",
                        "special_uncompelete_amount");
                specialUncompeleteAmountObj.set("data_value", specialUncompeleteAmount);
                saveSpecialUncomplete.add(specialUncompeleteAmountObj);
            }
            // The same orgFilter object was added to both lists, so removing it leaves both lists
            // ready for the next org.
            specialFilters.remove(orgFilter);
            specialFilters1.remove(orgFilter);
        }
        // Details from all orgs and both queries are saved together after the loop.
        if (!CollectionUtils.isEmpty(specialUncompeleteDetails)) {
            SaveServiceHelper.save(specialUncompeleteDetails
                .toArray(new DynamicObject[specialUncompeleteDetails.size()]));
            specialUncompeleteDetails.clear();
        }
        if (!CollectionUtils.isEmpty(saveSpecialUncomplete)) {
            SaveServiceHelper.save(saveSpecialUncomplete
                .toArray(new DynamicObject[saveSpecialUncomplete.size()]));
            saveSpecialUncomplete.clear();
        }
        if (!CollectionUtils.isEmpty(deletedSerialNo)) {
            deletedSerialNo.clear();
        }
    }

    /**
     * For each org, checks undeleted invoices with expense status 60 or 30 against that org's
     * expense rules from VerifyService and counts those expensed too late. An invoice counts at
     * most once, because the rules are tried in order and a match moves on to the next invoice.
     * Every non-null org in the list gets beyond_expense_date and beyond_expense_date_amount rows,
     * zero when nothing matches; matching invoices also get type 5 detail rows.
     */
    private void countBeyondExpense(String data_period, List<Long> orgList) {
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        List<DynamicObject> saveBeyondExpenses = new ArrayList<>(16);

        QFilter beyondExpenseFilter;
        if (ALL_INVOICE.equals(data_period)) {
            beyondExpenseFilter =
                    new QFilter("expense_status", "in", new String[] { "60", "30" })
                            .and("delete", "=", "1");
        } else {
            beyondExpenseFilter =
                    new QFilter("expense_status", "in", new String[] { "60", "30" })
                            .and(CREATE_TIME, ">=", firstDateOfTheMonth)
                            .and("delete", "=", "1");
        }
        List<DynamicObject> beyondExpenseDetails = new ArrayList<>(16);
        // The previous figures and type 5 details for the period are removed before the loop, and
        // both are saved again after it.
        DeleteServiceHelper.delete("rim_inv_warning_data",
            new QFilter("data_type", "in", new String[] {"beyond_expense_date",
                "beyond_expense_date_amount"}).and("data_period", "=", data_period).toArray());
        DeleteServiceHelper.delete("rim_inv_warning_detail",
            new QFilter("warning_type", "=", "5").and("detail_period", "=",
                data_period).toArray());
        //按组织统计超期报销发票
        for (Long org : orgList) {
            if (org == null) {
                continue;
            }
            QFilter newBeyondExpenseFilter = beyondExpenseFilter.copy().and("org", "=", org);
            DynamicObjectCollection beyondExpenseObjs =
                QueryServiceHelper.query(RIM_INVOICE, "serial_no, invoice_date,expense_time,total_amount,org", newBeyondExpenseFilter.toArray());
            DynamicObject beyondExpenseObj = createDynamicObject(org, data_period);
            Map<String, Object> orgMap = new HashMap<>(1);
            orgMap.put("orgId", org);
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(orgMap);
            int beyondExpenseNum = 0;
            BigDecimal beyondExpenseAmount = BigDecimal.ZERO;
            for (DynamicObject expenseObj : beyondExpenseObjs) {
                // Without a verification config nothing can count, so every invoice of the org is
                // skipped and only zero rows are written.
                if (ObjectUtils.isEmpty(expenseObj) || ObjectUtils.isEmpty(verifyConfig)) {
                    continue;
                }
                Date invoiceDate = expenseObj.getDate("invoice_date");
                Date expenseTime =  expenseObj.getDate("expense_time");
                BigDecimal invoiceAmount = expenseObj.getBigDecimal("total_amount");
                // Both the invoice date and the expense time are needed to measure the gap.
                if (ObjectUtils.isEmpty(expenseTime) || ObjectUtils.isEmpty(invoiceDate)) {
                    continue;
                }
                String deadLineStr = verifyConfig.getString("expense_deadline");
                // Without expense_deadline the invoice is skipped entirely, including the year
                // rules further down.
                if (StringUtils.isEmpty(deadLineStr)) {
                    continue;
                }
                // The deadline is configured in months and converted at 30 days each; the day gap
                // is truncated by integer division. Example: "3" gives 90, and an invoice issued
                // on 1 January and expensed on 15 April is 104 days apart, so it counts.
                int deadLine = Integer.parseInt(deadLineStr) * 30;
                if ((expenseTime.getTime() - invoiceDate.getTime()) / (1000 * 60 * 60 * 24) > deadLine) {
                    beyondExpenseNum++;
                    beyondExpenseAmount = beyondExpenseAmount.add(invoiceAmount);
                    beyondExpenseDetails.add(buildWarningDetail(expenseObj.getString("serial_no"),org,"5", data_period));
                    continue;
                }
                // With expense_next_year "0", any expense in a later calendar year than the
                // invoice counts. Date.getYear returns years since 1900, so the difference is the
                // calendar-year difference.
                String expenseNextYear = verifyConfig.getString("expense_next_year");
                if ((expenseTime.getYear() - invoiceDate.getYear() > 0)
                        && "0".equals(expenseNextYear)) {
                    beyondExpenseNum++;
                    beyondExpenseAmount = beyondExpenseAmount.add(invoiceAmount);
                    beyondExpenseDetails.add(buildWarningDetail(expenseObj.getString("serial_no"),org,"5", data_period));
                    continue;
                }
                // 报销时间为跨年，跨月("下年份1-？月即为跨月")
                String nextExpenseMonthStr = verifyConfig.getString("next_year_month");
                if (StringUtils.isEmpty(nextExpenseMonthStr)) {
                    continue;
                }
                // With expense_next_year "1", a later-year expense counts only after the
                // configured month. Date.getMonth is zero-based: with next_year_month "3", a March
                // expense (2) is not above 2 and passes, while an April expense (3) counts.
                int nextExpenseMonth = Integer.parseInt(nextExpenseMonthStr);
                int isCrossYear =
                    expenseTime.getYear() - invoiceDate.getYear();
                boolean isCrossMonth = expenseTime.getMonth() > (nextExpenseMonth - 1);
                if (isCrossYear > 0 && isCrossMonth && "1".equals(expenseNextYear)) {
                    beyondExpenseAmount = beyondExpenseAmount.add(invoiceAmount);
                    beyondExpenseNum++;
                    beyondExpenseDetails.add(buildWarningDetail(expenseObj.getString("serial_no"), org,
                        "5", data_period));
                }
            }
            // Rows are added for every org processed, including those with no late invoice.
            beyondExpenseObj.set("data_type", "beyond_expense_date");
            beyondExpenseObj.set("data_value", beyondExpenseNum);
            saveBeyondExpenses.add(beyondExpenseObj);
            DynamicObject beyondExpenseAmountObj = createDynamicObject(org, data_period);
            beyondExpenseAmountObj.set("data_type",
                "beyond_expense_date_amount");
            beyondExpenseAmountObj.set("data_value", beyondExpenseAmount);
            saveBeyondExpenses.add(beyondExpenseAmountObj);

        }
        if (!CollectionUtils.isEmpty(beyondExpenseDetails)) {
            SaveServiceHelper.save(beyondExpenseDetails
                .toArray(new DynamicObject[beyondExpenseDetails.size()]));
            beyondExpenseDetails.clear();
        }
        if (!CollectionUtils.isEmpty(saveBeyondExpenses)) {
            SaveServiceHelper.save(saveBeyondExpenses
                .toArray(new DynamicObject[saveBeyondExpenses.size()]));
            saveBeyondExpenses.clear();
        }
    }

    /**
     * Reads SERIAL_NO and ORG in upper case from a direct-SQL result row, then builds the detail
     * with the four-argument overload.
     */
    private DynamicObject buildWarningDetail(JSONObject beyondObj, String warningType,
        String detailPeriod) {
        String serialNo = beyondObj.getString("SERIAL_NO");
        Long org = beyondObj.getLong("ORG");
        return buildWarningDetail(serialNo, org, warningType, detailPeriod);
    }

    /**
     * Builds an unsaved detail row; callers collect the rows and save them in batches.
     */
    private DynamicObject buildWarningDetail(String serialNo, Long org, String warningType,
        String detailPeriod) {
        DynamicObject detailObj =
            BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
        detailObj.set("serial_no", serialNo);
        detailObj.set("org", org);
        detailObj.set("warning_type", warningType);
        detailObj.set("detail_period", detailPeriod);
        return detailObj;
    }

    /**
     * Queries one invoice entity with the shared filter list and adds its matches to the running
     * totals in sensitiveResultObj, saving one type 2 detail per counted invoice. Serial numbers
     * in deletedSerialNos are skipped, and a serial number returned more than once by this query
     * is counted only once within this call.
     */
    private void getSensitiveWordsList(Long org, String data_period, List<QFilter> sensitiveWordFilters,
                                       String table, JSONObject sensitiveResultObj, List<String> deletedSerialNos) {
        int countSensitiveWords = 0;
        BigDecimal sumSensitiveWordsAmount = BigDecimal.ZERO;
        DynamicObjectCollection sensitiveWordsObjs =
                QueryServiceHelper.query(table, "serial_no, total_amount",
                        sensitiveWordFilters.toArray(new QFilter[sensitiveWordFilters.size()]));
        if (!CollectionUtils.isEmpty(sensitiveWordsObjs)) {
            List<DynamicObject> sensitiveWordsDetails = new ArrayList<>(16);
            Set<String> countedSerialNos = new HashSet<>(16);
            String serialNo = null;
            for (DynamicObject dynamicObject : sensitiveWordsObjs) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                serialNo = dynamicObject.getString("serial_no");
                // A null or empty deleted list lets every serial number through; otherwise listed
                // ones are skipped.
                if ((CollectionUtils.isEmpty(deletedSerialNos) || !deletedSerialNos.contains(serialNo))
                        && !countedSerialNos.contains(serialNo)) {
                    DynamicObject sensitiveWordsDetail =
                            BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                    sensitiveWordsDetail.set("serial_no", serialNo);
                    sensitiveWordsDetail.set("org", org);
                    sensitiveWordsDetail.set("warning_type", "2");
                    sensitiveWordsDetail.set("detail_period", data_period);
                    countSensitiveWords++;
                    sumSensitiveWordsAmount =
                            sumSensitiveWordsAmount.add(dynamicObject.getBigDecimal("total_amount"));
                    sensitiveWordsDetails.add(sensitiveWordsDetail); //子表该发票不存在，直接增加一条
                    countedSerialNos.add(serialNo);
                }
            }
            // Totals are added to what earlier calls stored for the same org. Example: the
            // ordinary entity adds 2 and 300, then the special entity adds 1 and 500, leaving 3
            // and 800.
            sensitiveResultObj.put("sensitive_words", countSensitiveWords + sensitiveResultObj.getInteger("sensitive_words"));
            sensitiveResultObj.put("sensitive_words_amount", sumSensitiveWordsAmount.add(sensitiveResultObj.getBigDecimal("sensitive_words_amount")));
            if (!CollectionUtils.isEmpty(sensitiveWordsDetails)) {
                SaveServiceHelper.save(sensitiveWordsDetails
                        .toArray(new DynamicObject[sensitiveWordsDetails.size()]));
            }
            if (CollectionUtils.isNotEmpty(countedSerialNos)) {
                countedSerialNos.clear();
            }
        }
    }
}
