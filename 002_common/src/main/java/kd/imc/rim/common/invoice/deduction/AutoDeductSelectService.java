/*
 * Selects a tax number's purchase invoices for automatic deduction and submits them to the tax
 * bureau in the current tax period. autoDeductSelect resolves the period through a DeductService,
 * then calls queryInvoiceByConfig to collect candidates under the configuration's filters. It
 * splits the candidates into customs payment bills, other deductible VAT invoices and passenger
 * transport invoices. The first two kinds are grouped by deduction purpose and batch-selected
 * through a DeductSelectService, and transport invoices go to DeductInvoiceOperateService. When
 * the configuration enables the amount limit, candidates are sorted and trimmed so their summed
 * tax stays within the period's remaining allowance.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;

public class AutoDeductSelectService {
    private static Log LOGGER = LogFactory.getLog(AutoDeductSelectService.class);

    /**
     * Columns loaded for every candidate: serial_no is what gets submitted, deduction_purpose
     * drives grouping, total_tax_amount feeds the limit check, and createtime or invoice_date
     * drive sorting.
     */
    private static final String QUERY_FILEDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount," +
            "total_amount,authenticate_flag,effective_tax_amount,org,deduction_purpose,createtime,buyer_tax_no,not_deductible_type";

    /**
     * 自动勾选
     * 发票按类型和抵扣用途分组提交勾选，旅客运输发票单独抵扣
     */
    public void autoDeductSelect(DynamicObject config, Long orgId, String taxNo) {

        // The deduction channel type is derived from the tax number and picks both the deduct
        // service and the select service below.
        String dkType = DeductionConstant.getDkType(taxNo);
        try {
            // A zero organization id or empty tax number ends the run before any bureau call is
            // made.
            if (StringUtils.isEmpty(taxNo) || Objects.equals(orgId, Long.valueOf("0"))) {
                LOGGER.info("税号或者组织id为空,{}-{}", taxNo, orgId);
                return;
            }

            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId, null);
            if (deductService == null) {
                LOGGER.info("税局接口配置错误");
                return;
            }

            // The bureau's current period comes back as a yyyyMM string, and every later period
            // filter and the invoice-date cutoff depend on it.
            String taxperiodStr = deductService.syncGetTaxperiod(taxNo);//查询税局当前属期

            Date taxperiod = null;
            if (!StringUtils.isNotEmpty(taxperiodStr)) {
                LOGGER.info("获取当前属期错误{}", taxNo);
                return;
            } else {
                taxperiod = DateUtils.stringToDate(taxperiodStr, "yyyyMM");
            }

            // Returns null or an empty list when the limit is used up, no business bill matches,
            // or nothing passes the filters, and the run stops here in those cases.
            List<DynamicObject> invoiceList = queryInvoiceByConfig(config, taxperiod, orgId, taxNo);
            if (CollectionUtils.isEmpty(invoiceList)) {
                return;
            }

            List<String> vatDeductSerialNos = Lists.newArrayList();
            List<String> taxDeductSerialNos = Lists.newArrayList();
            Map<String, JSONArray> customMap = Maps.newHashMap();
            Map<String, JSONArray> vatMap = Maps.newHashMap();
            // Customs payment bills are tested first so they land in customMap even if they also
            // count as deductible, and their serial numbers share the VAT log list with other
            // deductible invoices; types that match neither test are dropped.
            for (DynamicObject dynamicObject : invoiceList) {
                Long invoictType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
                if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoictType)) {
                    getDeductType(dynamicObject, customMap);
                    vatDeductSerialNos.add(dynamicObject.getString("serial_no"));
                } else if (InputInvoiceTypeEnum.canDeduction(invoictType)) {
                    getDeductType(dynamicObject, vatMap);
                    vatDeductSerialNos.add(dynamicObject.getString("serial_no"));
                } else if (InputInvoiceTypeEnum.canTransportDeduction(invoictType)) {
                    taxDeductSerialNos.add(dynamicObject.getString("serial_no"));
                }
            }

            // One JSON object is reused for every batch call, and each call overwrites billType,
            // deductibleMode and invoices before sending.
            JSONObject param = new JSONObject();
            param.put("orgId", orgId);
            param.put("taxNo", taxNo);
            LOGGER.info("自动抵扣-税局发票抵扣:{},{}", taxNo, vatDeductSerialNos);

            // The literal code values placed in param are passed to the select service as they
            // stand.
            param.put("selectOperationType", "2");

            DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            if (invoiceDeductService != null) {
                //海关进口税票 可抵扣 用途是认证的
                param.put("deductibleMode", "1");
                param.put("billType", "1");
                // Customs bills go with billType 1 and ordinary VAT invoices with billType 0; the
                // deductibleMode set just before is replaced per purpose group inside
                // handleDeductSelect.
                handleDeductSelect(param, customMap, invoiceDeductService);
                param.put("billType", "0");
                handleDeductSelect(param, vatMap, invoiceDeductService);
                // Transport invoices are not batch-selected; they are sent by serial number
                // together with the period read above.
                if (!CollectionUtils.isEmpty(taxDeductSerialNos)) {
                    LOGGER.info("自动抵扣-旅客运输抵扣:{},{}", taxNo, taxDeductSerialNos);
                    DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
                    operateService.transportDeductBySerialNo(taxDeductSerialNos, "1", taxperiod, "6", "2");
                }
            } else {
                LOGGER.info("税局接口配置错误");
            }

        } catch (Exception e) {
            // Any exception, including bureau failures, is logged with the tax number and
            // swallowed, so one taxpayer's failure does not reach the caller.
            LOGGER.info("autoDeductSelectError" + taxNo, e);
        }
    }

    /**
     * Makes one batch selection call per deduction purpose group, mapping the purpose key to a
     * deductible mode with 1 as the fallback; results are only logged, not checked.
     */
    private void handleDeductSelect(JSONObject param, Map<String, JSONArray> map, DeductSelectService invoiceDeductService) {
        if (!CollectionUtils.isEmpty(map)) {
            Set<Map.Entry<String, JSONArray>> entrySet = map.entrySet();
            for (Map.Entry<String, JSONArray> entry : entrySet) {
                String deductibleMode = DeductionConstant.getDeductibleMode(entry.getKey(), "1");
                param.put("deductibleMode", deductibleMode);
                param.put("invoices", entry.getValue());
                JSONObject result = invoiceDeductService.batchSelectInvoices(param);
                LOGGER.info("自动勾选结果:{},{}", param.getString("taxNo"), result);
            }
        }
    }

    /**
     * 按抵扣用途分组勾选数据，抵扣用途为空时按1处理
     */
    private void getDeductType(DynamicObject invoice, Map<String, JSONArray> map) {
        // Invoices with an empty purpose are grouped under 1, so they join the purpose 1 batch.
        String deductionPurpose = invoice.getString("deduction_purpose");

        if (StringUtils.isEmpty(deductionPurpose)) {
            deductionPurpose = "1";
        }
        // getOrDefault hands back a fresh array for a new purpose, and the put afterwards stores
        // it; without the put that first invoice would be lost.
        JSONArray invoiceList = map.getOrDefault(deductionPurpose, new JSONArray());
        invoiceList.add(DeductionConstant.createSelectJson(invoice));
        map.put(deductionPurpose, invoiceList);
    }

    /**
     * Builds the candidate list in up to three queries on rim_invoice that share one mutable
     * filter list, so the order of adds and removes below decides which filters each query sees.
     */
    public List<DynamicObject> queryInvoiceByConfig(DynamicObject config, Date taxperiod, Long orgId, String taxno) {

        //如果是按照税号执行，按照税号去查询组织，发票只查询当前税号下的，因为不能为下级组织申报
        //查询当前组织下的分公司
        List<Map<String, String>> businessOrgIdList = TenantUtils.queryChildOrgList(orgId);
        List<Long> orgList = Lists.newArrayList();
        // Keeps only organizations whose tax number equals taxno, plus orgId itself; for example a
        // child with another tax number is skipped, so its invoices are never deducted here.
        for (Map<String, String> map : businessOrgIdList) {
            Long orgIdSub = Long.valueOf(map.get("orgId"));
            if (!Objects.equals(taxno, map.get("taxNo")) && !orgId.equals(orgIdSub)) {
                continue;
            }
            orgList.add(orgIdSub);
        }

        String deductconfig = config.getString("deductconfig");
        BigDecimal inputTaxAmount = config.getBigDecimal("input_taxamount");
        String orderBy = null;

        BigDecimal surplusDeductAmount = BigDecimal.ZERO;
        String deductconfigtype = config.getString("deductconfigtype");
        // Deductconfig 1 turns on the amount limit and the ordering; with any other value, all
        // matching invoices are returned unsorted by tax amount.
        if ("1".equals(deductconfig)) {
            //当月抵扣进项金额 如果有小于等于0 属期不抵扣
            if (inputTaxAmount == null || inputTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                LOGGER.info("当期抵扣税额小于0,不可抵扣,{}", taxno);
                return null;
            } else {
                // Deductconfigtype 1 orders by creation time and any other value by invoice date;
                // the same choice is reapplied to the merged list at the end.
                if ("1".equals(deductconfigtype)) {
                    orderBy = "createtime asc";
                } else {
                    orderBy = "invoice_date asc";
                }
                BigDecimal totalDeductedTaxAmount = getDeductedTaxAmount(orgList, taxno, taxperiod);
                // The configured amount is scaled by 1000 before the period's already deducted tax
                // is subtracted; for example 5 configured and 1200 deducted leave 3800, while 1
                // configured and 1200 deducted give -200 and the method returns null.
                surplusDeductAmount = inputTaxAmount.multiply(new BigDecimal("1000")).subtract(totalDeductedTaxAmount);
                if (surplusDeductAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    LOGGER.info("剩余抵扣税额小于0,{}不再自动抵扣", taxno);
                    return null;
                }


            }
        }

        //配置了业务单据时，先从费用单据确定流水号
        //如果没有则不抵扣

        Set<String> serialNos = Sets.newHashSet();
        DynamicObjectCollection businessbill = config.getDynamicObjectCollection("businessbill");
        List<String> expenseTypeNumbers = Lists.newArrayList();
        // With business bill types configured, only serial numbers linked to expenses of those
        // types are eligible, and finding none stops the run.
        if (!CollectionUtils.isEmpty(businessbill)) {
            for (DynamicObject dynamicObject : businessbill) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                expenseTypeNumbers.add(fbasedataid.getString("number"));
            }
            String tick = config.getString("tick");
            List<String> deductionFlagList = null;
            // A tick value containing -1 means no restriction, so no deduction flag filter is
            // built; the same -1 convention applies to every multi-value setting below.
            if (StringUtils.isNotEmpty(tick) && !tick.contains("-1")) {
                deductionFlagList = CommonUtils.getMultiValues(tick);
            }
            serialNos = getExpenseSerialNos(orgList, expenseTypeNumbers, deductionFlagList);
            if (CollectionUtils.isEmpty(serialNos)) {
                LOGGER.info("没有单据数据,不抵扣{}", taxno);
                return null;
            }
        }


        List<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("org", "in", orgList));

        if (!CollectionUtils.isEmpty(serialNos)) {
            filters.add(new QFilter("serial_no", "in", serialNos));
        }
        // Only invoices flagged deductible, dated no later than the last day of the current
        // period, and issued to this buyer tax number are candidates.
        filters.add(new QFilter("deduction_flag", "=", "1"));
        //不查询开票日期晚于当前属期的数据
        filters.add(new QFilter("invoice_date", "<=", DateUtils.getLastDateOfMonth(taxperiod)));
        //税号下的发票
        QFilter taxnoFilter = new QFilter("buyer_tax_no", "=", taxno);
        filters.add(taxnoFilter);

        String pretick = config.getString("pretick");
        QFilter selectStatusFilter = null;
        QFilter transportStatusFilter = null;
        // Pretick picks the select statuses allowed for VAT invoices, with 0 and 4 as the default;
        // for transport invoices each value is reused except 4, which maps to 2, so pretick 0,4
        // yields transport statuses 0,2.
        if (StringUtils.isNotEmpty(pretick)) {
            if (pretick.contains("-1")) {
                selectStatusFilter = new QFilter("authenticate_flag", "in", new String[]{"0", "4"});
                transportStatusFilter = new QFilter("transport_deduction", "in", new String[]{"0", "2"});
            } else {
                List<String> multiValues = CommonUtils.getMultiValues(pretick);
                selectStatusFilter = new QFilter("authenticate_flag", "in", multiValues);
                //旅客运输处理，有抵扣失败的
                List<String> transportStatus = Lists.newArrayList();
                for (String value : multiValues) {
                    if ("4".equals(value)) {
                        transportStatus.add("2");
                    } else {
                        transportStatus.add(value);
                    }
                }
                transportStatusFilter = new QFilter("transport_deduction", "in", transportStatus);
            }
        } else {
            selectStatusFilter = new QFilter("authenticate_flag", "in", new String[]{"0", "4"});
            transportStatusFilter = new QFilter("transport_deduction", "in", new String[]{"0", "2"});
        }


        //费用状态
        String invovicestatus = config.getString("invovicestatus");
        if (StringUtils.isNotEmpty(invovicestatus) && !invovicestatus.contains("-1")) {
            filters.add(new QFilter("expense_status", "in", CommonUtils.getMultiValues(invovicestatus)));
        }
        //关联类型
        String receipttype = config.getString("receipttype");
        if (StringUtils.isNotEmpty(receipttype) && !receipttype.contains("-1")) {
            filters.add(new QFilter("original_state", "in", CommonUtils.getMultiValues(receipttype)));
        }
        //采集来源
        String invoiceresouce = config.getString("invoiceresouce");
        if (StringUtils.isNotEmpty(invoiceresouce) && !invoiceresouce.contains("-1")) {
            filters.add(new QFilter("collect_type", "in", CommonUtils.getMultiValues(invoiceresouce)));
        }

        // 查询发票审批结果
        String auditStatus = config.getString("audit_result");
        if (StringUtils.isNotEmpty(auditStatus) && !auditStatus.contains("-1")) {
            filters.add(new QFilter("audit_result", "in", CommonUtils.getMultiValues(auditStatus)));
        }

        //判断验真状态
        String checkStatus = config.getString("check_status");
        //默认只查询验真成功的发票
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        //如果配置了check_status的值，则按配置的值过滤
        if (StringUtils.isNotEmpty(checkStatus) && !checkStatus.contains("-1")) {
            checkFilter = new QFilter("check_status", "in", CommonUtils.getMultiValues(checkStatus));
        }
        filters.add(checkFilter);

        // Every query also requires delete equal to 1 and cancel_select_type not equal to 1.
        filters.add(new QFilter("delete", "=", "1"));
        filters.add(new QFilter("cancel_select_type", "!=", "1"));

        //发票类型
        String invoicetype = config.getString("invoicetype");
        List<Long> vatInvoiceTypes = Lists.newArrayList();
        List<Long> transportInvoiceTypes = Lists.newArrayList();
        Collections.addAll(transportInvoiceTypes, InputInvoiceTypeEnum.getTransportTypes());
        // Code 00 in the invoice type setting marks passenger transport; when a specific type list
        // omits it, transport types are cleared and only the VAT query runs, while selecting only
        // 00 leaves the VAT type list empty so only transport queries run.
        if (StringUtils.isNotEmpty(invoicetype) && !invoicetype.contains("-1")) {
            if (!invoicetype.contains("00")) {
                //没有选旅客运输
                transportInvoiceTypes.clear();
            }
            List<String> values = CommonUtils.getMultiValues(invoicetype);

            for (String value : values) {
                if ("00".equals(value)) {
                    continue;
                }
                // Each configured code is mapped to an internal invoice type and kept only if that
                // type can be deducted, so non-deductible picks are ignored.
                Long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(value);
                if (InputInvoiceTypeEnum.canDeduction(longType)) {
                    vatInvoiceTypes.add(longType);
                }
            }

        } else {
            Collections.addAll(vatInvoiceTypes, InputInvoiceTypeEnum.getDeductionTypes());
        }


        List<DynamicObject> invoiceCollectionAll = Lists.newArrayList();

        //可勾选的增值税发票（含海关缴款书）
        QFilter vatTypes = new QFilter("invoice_type", "in", vatInvoiceTypes);
        // The VAT query uses the select status filter, and both it and the type filter are removed
        // by instance before the transport queries.
        if (!CollectionUtils.isEmpty(vatInvoiceTypes)) {
            filters.add(vatTypes);
            filters.add(selectStatusFilter);
            DynamicObjectCollection vatInvoiceCollection = QueryServiceHelper.query("rim_invoice", QUERY_FILEDS, filters.toArray(new QFilter[filters.size()]), orderBy);
            invoiceCollectionAll.addAll(vatInvoiceCollection);
        }

        //旅客运输发票
        if (!CollectionUtils.isEmpty(transportInvoiceTypes)) {
            filters.remove(selectStatusFilter);
            filters.remove(vatTypes);

            // The electronic ordinary invoice query uses the transport status filter and still
            // requires the buyer tax number.
            filters.add(transportStatusFilter);
            QFilter eTypeFiler = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            filters.add(eTypeFiler);
            DynamicObjectCollection eInvoiceCollection = QueryServiceHelper.query("rim_invoice", QUERY_FILEDS, filters.toArray(new QFilter[filters.size()]), orderBy);
            invoiceCollectionAll.addAll(eInvoiceCollection);

            //查询行程单和定额
            transportInvoiceTypes.remove(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            filters.add(new QFilter("invoice_type", "in", transportInvoiceTypes));
            filters.remove(taxnoFilter);
            filters.remove(eTypeFiler);

            DynamicObjectCollection otherInvoiceCollection = QueryServiceHelper.query("rim_invoice", QUERY_FILEDS, filters.toArray(new QFilter[filters.size()]), orderBy);
            invoiceCollectionAll.addAll(otherInvoiceCollection);
        }

        if ("1".equals(deductconfig)) {
            if ("1".equals(deductconfigtype)) {
                // Each query sorted only its own rows, so the merged list is sorted again before
                // the limit is applied in order.
                invoiceCollectionAll.sort((o1, o2) -> o1.getDate("createtime").compareTo(o2.getDate("createtime")));
            } else {
                invoiceCollectionAll.sort((o1, o2) -> o1.getDate("invoice_date").compareTo(o2.getDate("invoice_date")));
            }
            return getCanDeductInvoices(invoiceCollectionAll, surplusDeductAmount);
        } else {
            return invoiceCollectionAll;
        }
    }

    /**
     * Two-step lookup: expense ids for the organizations and expense types, then serial numbers
     * from relations to those expenses, optionally limited by deduction flag; an empty set is
     * returned when either step finds nothing.
     */
    private Set<String> getExpenseSerialNos(List<Long> orgList, List<String> expenseTypeNumbers, List<String> deductionFlagList) {
        //查询费用
        QFilter orgFilter = new QFilter("orgid", "in", orgList);
        QFilter expenseTypeFilter = new QFilter("expense_type", "in", expenseTypeNumbers);

        DynamicObjectCollection queryExpenses = QueryServiceHelper.query("rim_expense", "expense_id", new QFilter[]{orgFilter, expenseTypeFilter},
                "create_time desc");
        if (!CollectionUtils.isEmpty(queryExpenses)) {
            Object[] expenseIds = queryExpenses.stream().map(s -> s.get("expense_id")).toArray();
            //查询关联
            QFilter expenseIdFilter = new QFilter("expense_id", "in", expenseIds);
            QFilter deductFilter = null;
            if (!CollectionUtils.isEmpty(deductionFlagList)) {
                deductFilter = new QFilter("deduction_flag", "in", deductionFlagList);
            }
            DynamicObjectCollection queryExpenseRelations = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{expenseIdFilter, expenseTypeFilter, deductFilter},
                    "create_time desc");
            if (!CollectionUtils.isEmpty(queryExpenseRelations)) {
                // Collecting into a set drops serial numbers linked from several expenses, so the
                // create_time ordering has no effect on the result.
                return queryExpenseRelations.stream().map(s -> s.getString("serial_no")).collect(Collectors.toSet());
            }
        }

        return Sets.newHashSet();
    }

    /**
     * 当期已抵扣税额：已勾选已认证（1）、已申报已抵扣(2)、已申报未抵扣（3）且用途为抵扣的发票有效税额，
     * 加上已抵扣的旅客运输发票有效税额
     */
    private BigDecimal getDeductedTaxAmount(List<Long> orgList, String taxno, Date taxperiod) {
        // Adds up effective tax already used in this period from three groups that mirror the
        // candidate queries.
        BigDecimal totalDeductAmount = BigDecimal.ZERO;

        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter vatTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes());
        QFilter authenticateFlagFilter = new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"});
        QFilter taxnoFilter = new QFilter("buyer_tax_no", "=", taxno);
        QFilter taxperiodFilter = new QFilter("tax_period", "=", taxperiod);
        QFilter deductionPurposeFilter = new QFilter("deduction_purpose", "=", "1");


        // VAT invoices count when selected, declared or deducted (statuses 1 to 3) for purpose 1
        // in this period under this buyer tax number.
        QFilter[] vatFilters = new QFilter[]{orgFilter, vatTypeFilter, taxnoFilter, taxperiodFilter, authenticateFlagFilter, deductionPurposeFilter};

        totalDeductAmount = totalDeductAmount.add(querySumEffectiveTaxAmount(vatFilters));

        //电子票需要获取
        QFilter transportDeductionFilter = new QFilter("transport_deduction", "=", "1");
        QFilter eInvoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        // Electronic ordinary invoices count only when their transport deduction status is 1.
        QFilter[] eInvoiceFilters = new QFilter[]{orgFilter, eInvoiceTypeFilter, taxnoFilter, taxperiodFilter, transportDeductionFilter};

        totalDeductAmount = totalDeductAmount.add(querySumEffectiveTaxAmount(eInvoiceFilters));

        //查询行程单和定额
        List<Long> otherTranportTypes = Lists.newArrayList();
        Collections.addAll(otherTranportTypes, InputInvoiceTypeEnum.getTransportTypes());
        otherTranportTypes.remove(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        QFilter otherTypeFilter = new QFilter("invoice_type", "in", otherTranportTypes);
        // Itinerary and quota invoices are summed without the buyer tax number, across the
        // organization list.
        QFilter[] otherInvoiceFilters = new QFilter[]{orgFilter, otherTypeFilter, taxperiodFilter, transportDeductionFilter};

        totalDeductAmount = totalDeductAmount.add(querySumEffectiveTaxAmount(otherInvoiceFilters));

        return totalDeductAmount;
    }

    private BigDecimal querySumEffectiveTaxAmount(QFilter[] qFilters) {
        ORM orm = ORM.create();
        // An aggregate query returns at most one row holding the sum, which transDecimal converts
        // before it is returned.
        DataSet vatDataSet = orm.queryDataSet(getClass().getName(), "rim_invoice", "sum(effective_tax_amount) as effective_tax_amount", qFilters);
        try {
            if (!vatDataSet.isEmpty()) {
                Row row = vatDataSet.next();
                return BigDecimalUtil.transDecimal(row.getBigDecimal("effective_tax_amount"));
            } else {
                return BigDecimal.ZERO;
            }
        } finally {
            // Closing in finally releases the data set even when reading the row throws.
            vatDataSet.close();
        }
    }

    /**
     * 按顺序累加发票税额，累计不超过剩余抵扣税额的发票才选入；超出额度的发票跳过
     */
    private List<DynamicObject> getCanDeductInvoices(List<DynamicObject> invoiceCollectionAll, BigDecimal surplusDeductAmount) {
        // Walks invoices in the given order and keeps each one whose tax still fits the allowance,
        // skipping the ones that do not fit rather than stopping; with an allowance of 100 and
        // taxes 60, 50, 30, it keeps 60, skips 50 because 110 is over 100, then keeps 30 for a
        // total of 90.
        if (CollectionUtils.isEmpty(invoiceCollectionAll)) {
            return invoiceCollectionAll;
        }
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        List<DynamicObject> selectInvoices = Lists.newArrayList();
        for (DynamicObject invoice : invoiceCollectionAll) {
            BigDecimal invoiceTaxAmount = BigDecimalUtil.transDecimal(invoice.get("total_tax_amount"));
            BigDecimal subTotalTaxAmount = totalTaxAmount.add(invoiceTaxAmount);

            // An exact fit counts, since equality passes the comparison.
            if (subTotalTaxAmount.compareTo(surplusDeductAmount) <= 0) {
                selectInvoices.add(invoice);
                // The running total grows only for kept invoices, so a skipped large invoice does
                // not block smaller later ones.
                totalTaxAmount = totalTaxAmount.add(invoiceTaxAmount);
            }

        }
        return selectInvoices;
    }


}
