/*
 * Builds the data and the columns of an input-invoice statistics report, grouping invoices by the
 * dimensions a user ticks and summing their amount columns with a per-group count. query turns
 * configuration, grid filters and head filter items into QFilters, works out the ticked dimensions
 * from a page-cached custom parameter or from the true "_check" items, and dispatches to one of
 * the tax-rate, business-bill, unit-price, single-dimension or multi-dimension builders. Each
 * builder reads the invoice entities through ORM DataSets, joins or unions them on serial_no and
 * groups the result; query then applies a where expression built from the head filters and the
 * requested sort. getColumns repeats the same dimension selection and getColumnsMap, so the
 * columns it declares carry the same keys as the DataSet fields, followed by a "count" column.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.report.rptinput.constant.RptInputConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * 进项统计
 */
public class RptInputListPlugin extends AbstractReportListDataPlugin {


    /**
     * Route key passed to DBRoute.of in convertByDBType, used only to look up the database type
     * that decides how invoice_date is cut to text.
     */
    private static final String DBROUTE = "taxc";
    private static Log LOGGER = LogFactory.getLog(RptInputListPlugin.class);

    /**
     * Columns kept after getMainInfoByExp joins expense relations to invoices; they are also the
     * grouping key that collapses identical joined rows, so any column added here must come from
     * one of the two joined selects.
     */
    private static String[] mainInfoSelectedFields = new String[]{"serial_no", "saler_name",
            "buyer_name", "invoice_date", "invoice_type", "expense_status", "original_state", "authenticate_flag",
            "expense_type", "remark", "total_amount", "invoice_amount", "total_tax_amount", "entry_amount", "effective_tax_amount"};

    /**
     * Runs for each report refresh and must return a non-null DataSet whose fields match the
     * columns from getColumns. Filters collect in searchFilterList in this order: check status,
     * delete flag, grid filters, then head filter items. The ticked dimensions decide both the
     * select list (dimensions first, then measures from getColumnsMap) and which builder runs: one
     * ticked dimension picks a builder by checkbox name, while zero or several go to
     * checkMultiQuery.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        List<QFilter> searchFilterList = Lists.newArrayList();
        LOGGER.info("进项统计-请求参数:{}", reportQueryParam);
        //发票未校验
        String isShowUncheck = RimConfigUtils.getConfig("rim_config", "show_uncheck");
        // Unchecked invoices are hidden unless the rim_config key show_uncheck holds a value other
        // than "0"; a blank setting counts as hiding them.
        if (StringUtils.isBlank(isShowUncheck) || "0".equals(isShowUncheck)) {
            QFilter checkFilter = new QFilter("check_status", "=", "1");
            searchFilterList.add(checkFilter);
        }
        // 发票状态
        QFilter deleteFilter = new QFilter("delete", "=", "1");
        // Applied on every path; getTaxFinishInfo removes this delete filter again before it
        // queries the item entities.
        searchFilterList.add(deleteFilter);
        // 列过滤
        List<QFilter> orgFilters = reportQueryParam.getFilter().getQFilters();
        // Grid column filters are passed through as they are, ahead of the head filter items
        // converted below.
        if (CollectionUtils.isNotEmpty(orgFilters)) {
            searchFilterList.addAll(orgFilters);
        }
        // 头过滤
        List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();
        // 显示列排序
        String pageId = RptInputConstant.getPageId(this);
        // The page cache is keyed by this form's page id, so the customParam stored for this page
        // decides the dimension order here and in getColumns alike.
        PageCache pageCache = new PageCache(pageId);
        String customParamStr = pageCache.get("customParam");
        JSONObject customParam = null;
        if (!StringUtils.isEmpty(customParamStr)) {
            customParam = JSONObject.parseObject(customParamStr);
        }
        List<FilterItemInfo> checkboxTrueList = Lists.newArrayList();
        // With a custom parameter, its key order sets the dimension order and every filter item
        // whose name equals a key is taken, without looking at its value; otherwise only "_check"
        // items whose value is Boolean TRUE count, in filter-item order.
        if (customParam != null && customParam.size() > 0) {
            for (String key : customParam.keySet()) {
                for (FilterItemInfo f : filterItems) {
                    if (StringUtils.equals(f.getPropName(), key)) {
                        checkboxTrueList.add(f);
                    }
                }
            }
        } else {
            checkboxTrueList = filterItems.stream().filter(f -> f.getPropName().endsWith("_check")  && Boolean.TRUE.equals(f.getValue())).collect(Collectors.toList());
        }
        // getColumnsMap puts the dimension columns first and the measure columns after them, so
        // the first dimenisonNum keys are the grouping columns. Example: saler_check and
        // invoicetype_check ticked give keys saler_name, invoice_type, then the normal measure
        // columns, and columnsArray becomes {saler_name, invoice_type}.
        LinkedHashMap<String, String> columnsMap = getColumnsMap(checkboxTrueList);
        Set<String> keySet = columnsMap.keySet();
        String[] selected_field = keySet.toArray(new String[columnsMap.size()]);
        int dimenisonNum = checkboxTrueList.size();
        String[] columnsArray = keySet.stream().limit(dimenisonNum).collect(Collectors.toList()).toArray(new String[dimenisonNum]);
        // Source names per ticked dimension, comma-joined, for example "rim_invoice,taxmulti"; see
        // getTagName.
        String tag_name = getTagName(checkboxTrueList);
        FilterInfo filter = reportQueryParam.getFilter();
        List<FilterItemInfo> filterItems1 = filter.getFilterItems();
        List<QFilter> qFilters = Lists.newArrayList();
        // Head filter items become QFilters by value type: a DynamicObject gives an equality on
        // the item's field, a non-empty String gives a contains match, and a Date gives one bound
        // of a date range. Items of other types, including Boolean checkboxes and null values, add
        // nothing here.
        for (FilterItemInfo f : filterItems1) {
            String propName = f.getPropName();
            Object value = f.getValue();
            if (value instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject) value;
                // getLong(0) reads the first property of the selected object, and the item's field
                // is compared against that number.
                long aLong = dynamicObject.getLong(0);
                QFilter qFilter = new QFilter(propName, "=", aLong);
                qFilters.add(qFilter);
            } else if (value instanceof String && !StringUtils.isEmpty((String) value)) {
                // Example: value "abc" on remark gives remark like "%abc%".
                QFilter qFilter = new QFilter(propName, "like", "%" + value + "%");
                qFilters.add(qFilter);
            } else if (value instanceof Date && !ObjectUtils.isEmpty(value)) {
                // Start dates are truncated to the start of their day and end dates moved to the
                // end of their day, so a range from D1 to D2 takes in every time on both days.
                if (StringUtils.equals(propName, "create_time_startdate")) {
                    QFilter qFilter = new QFilter("createtime", ">=", DateUtils.trunc((Date) value));
                    qFilters.add(qFilter);
                } else if (StringUtils.equals(propName, "create_time_enddate")) {
                    QFilter qFilter = new QFilter("createtime", "<=", DateUtils.getDayEndTime(DateUtils.trunc((Date) value)));
                    qFilters.add(qFilter);
                }
                if (StringUtils.equals(propName, "invoice_date_startdate")) {
                    QFilter qFilter = new QFilter("invoice_date", ">=", DateUtils.trunc((Date) value));
                    qFilters.add(qFilter);
                } else if (StringUtils.equals(propName, "invoice_date_enddate")) {
                    QFilter qFilter = new QFilter("invoice_date", "<=", DateUtils.getDayEndTime(DateUtils.trunc((Date) value)));
                    qFilters.add(qFilter);
                }
                // Both the generic daterangefield names and the account_time names map to the
                // account_time field; daterangefield1 likewise maps to authenticate_time.
                if (StringUtils.equals(propName, "daterangefield_startdate")
                        || StringUtils.equals(propName, "account_time_startdate")) {
                    QFilter qFilter = new QFilter("account_time", ">=", DateUtils.trunc((Date) value));
                    qFilters.add(qFilter);
                } else if (StringUtils.equals(propName, "daterangefield_enddate")
                        || StringUtils.equals(propName, "account_time_enddate")) {
                    QFilter qFilter = new QFilter("account_time", "<=", DateUtils.getDayEndTime(DateUtils.trunc((Date) value)));
                    qFilters.add(qFilter);
                }
                if (StringUtils.equals(propName, "daterangefield1_startdate")
                        || StringUtils.equals(propName, "authenticate_time_startdate")) {
                    QFilter qFilter = new QFilter("authenticate_time", ">=", DateUtils.trunc((Date) value));
                    qFilters.add(qFilter);
                } else if (StringUtils.equals(propName, "daterangefield1_enddate")
                        || StringUtils.equals(propName, "authenticate_time_enddate")) {
                    QFilter qFilter = new QFilter("authenticate_time", "<=", DateUtils.getDayEndTime(DateUtils.trunc((Date) value)));
                    qFilters.add(qFilter);
                }
            }
        }
        searchFilterList.addAll(qFilters);

        //query
        List<QFilter> mainFilters = new ArrayList<>();
        // Collections.copy needs a destination at least as long as the source, so the list is
        // first filled with as many nulls; the copy then overwrites them, giving a separate list
        // that can be filtered without touching searchFilterList.
        CollectionUtils.addAll(mainFilters, new Object[searchFilterList.size()]);
        Collections.copy(mainFilters, searchFilterList);
        // goods_name is a detail-line field, so it is taken out of the header filters and rebuilt
        // below as an items.goods_name filter for the item entities.
        mainFilters = mainFilters.stream().filter(f -> !StringUtils.equals(f.getProperty(), "goods_name")).collect(Collectors.toList());

        List<QFilter> itemFilters = new ArrayList<>();
        searchFilterList.stream().filter(f -> StringUtils.equals(f.getProperty(), "goods_name")).forEach(i -> {
            String property = "items." + i.getProperty();
            // The new filter reuses the original value with "like", so a contains value such as
            // "%abc%" keeps its wildcards.
            QFilter qfilter = new QFilter(property, "like", i.getValue());
            itemFilters.add(qfilter);
        });
        String sortInfo = reportQueryParam.getSortInfo();
        List<String> orderBy = new ArrayList<>(16);
        if (!StringUtils.isEmpty(sortInfo)) {
            // Sort keys arrive with items_ where the DataSet fields use items., so
            // items_unit_price becomes items.unit_price.
            sortInfo = sortInfo.replace("items_", "items.");
            orderBy.add(sortInfo);
        }
        // A single ticked dimension selects a dedicated builder. The default case handles any
        // other single dimension and queries with searchFilterList, which still holds the
        // goods_name filter, rather than mainFilters.
        if (checkboxTrueList.size() == 1) {
            String propName = checkboxTrueList.get(0).getPropName();
            DataSet result = null;
            switch (propName) {
                case "tax_check":
                    //税率维度
                    result = checkTaxQuery(columnsArray, mainFilters, itemFilters);
                    break;
                //业务单据
                case "bill_check":
                    result = checkBillQuery(mainFilters);
                    break;
                //填报项
                case "unitprice_check":
                    result = checkUnitPriceQuery(selected_field, columnsArray, mainFilters, itemFilters);
                    break;
                //维度
                default:
                    result = checkOneNormalQuery(selected_field, columnsArray, tag_name, searchFilterList, reportQueryParam);
                    break;
            }
            if (result == null) {
                //避免返回null，当result为空时，返回空集合
                return QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_invoice", null, new QFilter[]{new QFilter("invoice_no", "=", "@")}, null);
            }
            // The where expression drops rows whose dimension values are empty and applies the
            // head filters; orderBy gets an empty array when no sort is requested.
            return result.where(appendWhereExper(reportQueryParam, columnsArray, keySet)).orderBy(orderBy.toArray(new String[0]));
        } else {
            // Zero or several dimensions land here; a null result falls back to an empty DataSet
            // read from rim_inv_custom.
            DataSet result = checkMultiQuery(selected_field, columnsArray, tag_name, mainFilters, itemFilters, reportQueryParam);
            if (result == null) {
                return getDetailEmptyDataSet();
            }
            return result.where(appendWhereExper(reportQueryParam, columnsArray, keySet)).orderBy(orderBy.toArray(new String[0]));
        }
    }

    /**
     * Builds the text where expression for the grouped DataSet from two parts joined by and: a
     * non-empty test for each grouping column, then one clause per head filter on a report column
     * or on count. Example: columns {saler_name, tax_rate} and head filter tax_rate >= 13 give
     * "saler_name != '' and saler_name is not null and tax_rate is not null and tax_rate >= 13 "
     * once the last "and " is cut.
     */
    private String appendWhereExper(ReportQueryParam reportQueryParam, String[] columnsArray, Set<String> keySet) {
        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        StringBuilder whereExpr = new StringBuilder();
        Arrays.asList(columnsArray).stream().forEach(f->{
            // invoice_type and tax_rate hold numbers here, so they are only tested against null;
            // text columns must also be non-empty.
            if (!StringUtils.equals(f, "invoice_type")
                    && !StringUtils.equals(f, "tax_rate")){
                whereExpr.append(f).append(" != '' and ").append(f).append(" is not null and ");
            } else {
                whereExpr.append(f).append(" is not null and ");
            }
        });
        if (!CollectionUtils.isEmpty(headFilters)) {
            for (QFilter q : headFilters) {
                // Head filter names use items_ where the DataSet uses items., so the replace makes
                // them comparable with keySet.
                String property = q.getProperty().replace("items_", "items" + ".");
                // Filters on columns the current report does not show are skipped, as those fields
                // are absent from the grouped DataSet.
                if (!keySet.contains(property) && !StringUtils.equals(property, "count")) {
                    continue;
                }
                String headFilterStr;
                // Any name containing rate, amount or price, and the count column, is compared as
                // a number, e.g. total_amount > 100.50 gives "total_amount > 100.50".
                if (property.contains("rate") || property.contains("amount") || property.contains("price")|| StringUtils.equals(property, "count")) {
                    headFilterStr = property + " " + q.getCP() + " " + toNumberLiteral(q.getValue());
                } else if ("invoice_type".equals(property)) {
                    // is not null is already implied by the non-null test added for each grouping
                    // column.
                    if (q.getCP().equals("is not null")) {
                        continue;
                    }
                    if (q.getCP().equals("is null")) {
                        // Grouped rows never keep a null invoice_type, so an is-null filter can
                        // match nothing and becomes the always-false 1 = 2.
                        whereExpr.append("1 = 2").append(" and ");
                        continue;
                    }
                    String value = q.getValue().toString();
                    // The grouped invoice_type holds type ids while the user filters by name text,
                    // so the value is matched against bd_invoicetype names and replaced by the
                    // matching ids.
                    List<Long> matchInvoiceTypes = getMatchInvoiceTypes(value);
                    // List.toString gives "[3, 7]" and stripping the brackets leaves "3, 7" for
                    // the in-list; with no match, "-1" keeps the list non-empty.
                    String invoiceTypes = StringUtil.stripChar(StringUtil.stripChar(matchInvoiceTypes.toString(), '['), ']');
                    if (StringUtils.isEmpty(invoiceTypes)) {
                        invoiceTypes = "-1";
                    }
                    // Negated operators become not in and all others in; e.g. != on a name
                    // matching ids 3 and 7 gives "invoice_type not in (3, 7)".
                    if (StringUtils.equals(q.getCP(), "not like") || StringUtils.equals(q.getCP(), "!=")) {
                        headFilterStr = property + " not in (" + invoiceTypes + ")";
                    } else {
                        headFilterStr = property + " in (" + invoiceTypes + ")";
                    }

                } else {
                    // The same null reasoning applies to the other shown columns: is null gives 1
                    // = 2 and is not null adds nothing.
                    if (keySet.contains(property) && q.getCP().equals("is null")) {
                        headFilterStr = "1 = 2";
                    } else if (keySet.contains(property) && q.getCP().equals("is not null")) {
                        continue;
                    } else {
                        // Other operators compare against a quoted literal, with embedded single
                        // quotes doubled by toStringLiteral.
                        headFilterStr = property + " " + q.getCP() + " '" + toStringLiteral(q.getValue()) + "'";
                    }
                }

                whereExpr.append(headFilterStr).append(" and ");
            }
        }
        String whereExprStr = whereExpr.toString();
        if (!StringUtils.isEmpty(whereExprStr)) {
            // Cuts the last four characters, the "and " of the final clause, leaving a trailing
            // space; an empty expression stays empty.
            whereExprStr = whereExprStr.substring(0, whereExprStr.length() - 4);
        }
        return whereExprStr;
    }

    /**
     * Returns the value as a plain decimal literal, or the text null. BigDecimal rejects
     * non-numeric text with NumberFormatException and expands exponent forms, so "1E+3" gives
     * "1000" and " 13 " gives "13".
     */
    private String toNumberLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }

    /**
     * Doubles single quotes so the value stays one quoted literal, e.g. a'b becomes a''b; a null
     * value becomes the text "null".
     */
    private String toStringLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Reads every bd_invoicetype row and keeps the ids whose name matches a like-style pattern: %
     * at both ends means contains, only at the start means ends-with, only at the end means
     * starts-with, none means equal. Every % is removed before matching, so "%ab%c%" is treated as
     * contains "abc". Returns an empty list when nothing matches.
     */
    private List<Long> getMatchInvoiceTypes(String enumName) {
        List<Long> matchInvoiceTypes = Lists.newArrayList();
        DynamicObjectCollection invoiceTypeCollection = QueryServiceHelper.query("bd_invoicetype", "id, name", null);
        invoiceTypeCollection.stream().forEach(f -> {
            String invoiceTypeName = f.getString("name");
            Long invoiceTypeId = f.getLong("id");
            if (enumName.startsWith("%") && enumName.endsWith("%")) {
                if (invoiceTypeName.contains(enumName.replace("%", ""))) {
                    matchInvoiceTypes.add(invoiceTypeId);
                }
            } else if (enumName.startsWith("%") && !enumName.endsWith("%")) {
                if (invoiceTypeName.endsWith(enumName.replace("%", ""))) {
                    matchInvoiceTypes.add(invoiceTypeId);
                }
            } else if (!enumName.startsWith("%") && enumName.endsWith("%")) {
                if (invoiceTypeName.startsWith(enumName.replace("%", ""))) {
                    matchInvoiceTypes.add(invoiceTypeId);
                }
            } else {
                if (StringUtils.equals(invoiceTypeName, enumName)) {
                    matchInvoiceTypes.add(invoiceTypeId);
                }
            }
        });
        return matchInvoiceTypes;
    }

    //填报项查询
    private DataSet checkUnitPriceQuery(String[] selected_field, String[] columnsArray, List<QFilter> mainFilters, List<QFilter> itemsList) {
        // Counts detail lines per distinct combination of the unit-price columns. Serial numbers
        // of invoices that pass mainFilters are read first, item rows from five item entities are
        // filtered by itemFilters and unioned, and an inner join on serial_no keeps only lines
        // whose invoice passed.
        ORM orm = ORM.create();
        DataSet mainSerial = orm.queryDataSet(this.getClass().getName(), "rim_invoice", "serial_no", mainFilters.toArray(new QFilter[0]));
        String selectedField = StringUtil.stripChar(StringUtil.stripChar(Arrays.asList(selected_field).toString(), '['), ']');
        // Unit price is rounded to two places and tax rate turned into a percentage, e.g. 0.13
        // gives 13; the aliases keep the original field names so the union and join still find
        // them.
        selectedField = selectedField.replace("items.unit_price", "round(items.unit_price,2) as items.unit_price").replace("items.tax_rate", "round(items.tax_rate,2) * 100 as items.tax_rate");
        DataSet rim_inv_ordinary = orm.queryDataSet(this.getClass().getName(), "rim_inv_ordinary", "serial_no," + selectedField, itemsList.toArray(new QFilter[0]));
        // rim_inv_custom has its own select list that fills spec_model, saler_name and buyer_name
        // with empty text; it is kept in step with the fields of selected_field so the five
        // selects can be unioned.
        DataSet rim_inv_custom = orm.queryDataSet(this.getClass().getName(), "rim_inv_custom", "serial_no, items.goods_name, '' as items.spec_model, '' as saler_name, '' as buyer_name, round(items.unit_price,2) as items.unit_price, items.unit, round(items.tax_rate,2) * 100 as items.tax_rate", itemsList.toArray(new QFilter[0]));
        DataSet rim_inv_toll = orm.queryDataSet(this.getClass().getName(), "rim_inv_toll", "serial_no," + selectedField, itemsList.toArray(new QFilter[0]));
        DataSet rim_inv_special = orm.queryDataSet(this.getClass().getName(), "rim_inv_special", "serial_no," + selectedField, itemsList.toArray(new QFilter[0]));
        DataSet rim_inv_electric = orm.queryDataSet(this.getClass().getName(), "rim_inv_electric", "serial_no," + selectedField, itemsList.toArray(new QFilter[0]));
        DataSet union = rim_inv_ordinary.union(rim_inv_custom).union(rim_inv_toll).union(rim_inv_special).union(rim_inv_electric);
        DataSet finshBySerialNo = mainSerial.join(union, JoinType.INNER).on("serial_no", "serial_no")
                .select(selected_field).finish();
        // Grouping on every selected field collapses identical lines into one row, and count gives
        // how many lines had that combination.
        DataSet count = finshBySerialNo.groupBy(selected_field).count("count").finish();
        return count.orderBy(columnsArray);
    }

    //多维度查询
    private DataSet checkMultiQuery(String[] selected_field, String[] columnsArray, String tag_name,
                                    List<QFilter> mainFilters, List<QFilter> itemFilters, ReportQueryParam reportQueryParam) {
        // Handles zero or several ticked dimensions. When all dimensions share one source entity,
        // that entity is queried and grouped directly; otherwise a header DataSet is built,
        // expense-relation based or plain rim_invoice, and then either grouped or, for taxmulti,
        // expanded to tax-rate lines. Returns null when no header DataSet could be built, which
        // query turns into an empty DataSet.
        ORM orm = ORM.create();
        List<String> tagNameList = Arrays.asList(tag_name.split(","));
        Set<String> tagNameSet = new HashSet<>(tagNameList);
        // Example: saler_check plus buyer_check give "rim_invoice,rim_invoice", one distinct
        // source, so this branch queries rim_invoice once.
        if (tagNameSet.size() == 1) {
            String tagName = tagNameSet.iterator().next();
            String selects = StringUtil.stripChar(StringUtil.stripChar(Arrays.asList(selected_field).toString(), '['), ']');
            selects = convertByDBType(selects);
            DataSet rows = orm.queryDataSet(this.getClass().getName(), tagName, selects, mainFilters.toArray(new QFilter[0]));
            GroupbyDataSet groupbyDataSet = rows.groupBy(columnsArray);
            // The fields after the grouping columns are the measures; only those whose names
            // contain amount are summed.
            List<String> sunColumnsList = Arrays.asList(selected_field).subList(columnsArray.length, Arrays.asList(selected_field).size());
            sunColumnsList.stream().forEach(f -> {
                if (f.contains("amount")) {
                    groupbyDataSet.sum(f);
                }
            });
            return groupbyDataSet.count("count").finish();
        }
        DataSet mainInfo = null;
        // An expense-relation dimension takes priority: getMainInfoByExp supplies expense_type and
        // also adds a serial_no filter to mainFilters, which the tax path below then sees.
        if (tagNameSet.contains("rim_expense_relation")) {
            mainInfo = getMainInfoByExp(orm, mainFilters);
        }
        if (!tagNameSet.contains("rim_expense_relation") && tagNameSet.contains("rim_invoice")) {
            // Plain header columns used when invoice dimensions are mixed with taxmulti;
            // invoice_date is cut to text by convertByDBType.
            String selectedField = "serial_no, saler_name, buyer_name, invoice_date, invoice_type, expense_status, original_state, authenticate_flag, remark, total_amount, invoice_amount, total_tax_amount, entry_amount, effective_tax_amount";
            selectedField = convertByDBType(selectedField);
            mainInfo = orm.queryDataSet(this.getClass().getName(), "rim_invoice", selectedField, mainFilters.toArray(new QFilter[0]));
        }
        if (tagNameSet.contains("taxmulti")) {
            // Tax lines are joined onto the header DataSet, so without one there is nothing to
            // join.
            if (mainInfo == null) {
                return null;
            }
            DataSet finishInfo = getTaxFinishInfo(orm, selected_field, columnsArray, mainInfo, mainFilters, itemFilters);
            return finishInfo;
        } else {
            DataSet finishInfo = mainInfo;
            if (finishInfo == null) {
                return null;
            }
            // The first groupBy on all selected fields merges identical rows, so an invoice joined
            // to duplicate relation rows is counted once; the second groups by the dimensions.
            GroupbyDataSet groupbyDataSet = finishInfo.groupBy(selected_field).finish().groupBy(columnsArray);
            List<String> sunColumnsList = Arrays.asList(selected_field).subList(columnsArray.length, Arrays.asList(selected_field).size());
            sunColumnsList.stream().forEach(f -> {
                if (f.contains("amount")) {
                    groupbyDataSet.sum(f);
                }
            });
            return groupbyDataSet.count("count").finish();
        }
    }

    /**
     * Replaces invoice_date in a select list with a leading substring of its yyyy-MM-dd text, so
     * grouping by it groups by that prefix. The substring length argument is 8 when the route's DB
     * type value is 5 and 7 otherwise.
     */
    private String convertByDBType(String selects) {
        DBType dbType = DB.getDBType(DBRoute.of(DBROUTE));
        int value = dbType.getValue();
        if (value == 5) {
            selects = selects.replace("invoice_date", "substring(to_char(invoice_date,'yyyy-MM-dd'),0,8) as invoice_date");
        } else {
            selects = selects.replace("invoice_date", "substring(to_char(invoice_date,'yyyy-MM-dd'),0,7) as invoice_date");
        }
        return selects;
    }

    /**
     * Builds header rows for invoices that have an expense relation, each carrying the expense
     * type name. Relations are left-joined to rim_expense_type so expense_type becomes the name
     * (null when no type matches), their serial numbers become an in-filter added to the caller's
     * mainFilters list, and the filtered rim_invoice rows are joined back. Returns null when there
     * are no relations.
     */
    private DataSet getMainInfoByExp(ORM orm, List<QFilter> mainFilters) {
        DataSet mainInfo = null;
        DataSet expInvoice = orm.queryDataSet(this.getClass().getName(), "rim_expense_relation", "expense_type, serial_no", null);
        DataSet expTypeInfo = orm.queryDataSet(this.getClass().getName(), "rim_expense_type", "number, name", null);
        DataSet finish = expInvoice.join(expTypeInfo, JoinType.LEFT).on("expense_type", "number")
                .select(new String[]{"name as expense_type", "serial_no",}).finish();
        // The copy is iterated to collect serial numbers, leaving finish itself for the join
        // below.
        DataSet expInvoiceCopy = finish.copy();
        Iterator<Row> iterator = expInvoiceCopy.iterator();
        List<String> serialNoList = Lists.newArrayList();
        while (iterator.hasNext()) {
            Row info = iterator.next();
            String serialNo = info.getString("serial_no");
            serialNoList.add(serialNo);
        }
        if (serialNoList.size() > 0) {
            QFilter qFilter = new QFilter("serial_no", "in", serialNoList);
            mainFilters.add(qFilter);
            String selectColumns = "serial_no, saler_name, buyer_name, invoice_date, invoice_type, expense_status, original_state, authenticate_flag,  remark, total_amount,invoice_amount, total_tax_amount, entry_amount, effective_tax_amount";
            String selectColumnsConvert = convertByDBType(selectColumns);
            DataSet result = orm.queryDataSet(this.getClass().getName(), "rim_invoice", selectColumnsConvert, mainFilters.toArray(new QFilter[0]));
            // The right join keeps every filtered invoice; an invoice linked to two types yields
            // two rows, and the final groupBy removes rows that are exact duplicates.
            mainInfo = finish.join(result, JoinType.RIGHT).on("serial_no", "serial_no")
                    .select(mainInfoSelectedFields).finish().groupBy(mainInfoSelectedFields).finish();
        }
        return mainInfo;
    }


    //税率明细
    private DataSet getTaxFinishInfo(ORM orm, String[] selected_field, String[] columnsArray, DataSet mainInfo,
                                     List<QFilter> mainFilters, List<QFilter> itemFilters) {
        // Expands header rows into tax-rate lines. Rates come from the four VAT item entities and,
        // depending on the active filters, from the transport, customs and motor entities; each
        // set is right-joined to mainInfo on serial_no, projected to selected_field and unioned,
        // then grouped by the dimensions with amount sums and a count.
        List<QFilter> allFilter = Lists.newArrayList();
        // The delete filter is dropped for the line entities; mainInfo rows have already passed
        // the full filter list.
        allFilter.addAll(mainFilters.stream().filter(f -> !StringUtils.equals(f.getProperty(), "delete")).collect(Collectors.toList()));
        allFilter.addAll(itemFilters);
        // Each flag is false when a filter its entity set is not queried with is active: transport
        // when saler_name, buyer_name, remark or items.goods_name is filtered, customs when
        // saler_name or buyer_name is, motor when items.goods_name is.
        boolean queryTransportFlag = getTransportFlag(allFilter);
        boolean queryCustomFlag = getCustomFlag(allFilter);
        boolean queryMotorFlag = getMotorFlag(allFilter);
        // VAT item entities get every filter except account_time and check_status.
        List<QFilter> vatFilters = allFilter.stream().filter(f -> !StringUtils.equals(f.getProperty(), "account_time") && !StringUtils.equals(f.getProperty(), "check_status")).collect(Collectors.toList());
        DataSet ordinaryItem = orm.queryDataSet(this.getClass().getName(), "rim_inv_ordinary", "serial_no, round(items.tax_rate,2) * 100 as tax_rate", vatFilters.toArray(new QFilter[0]));
        DataSet specialItem = orm.queryDataSet(this.getClass().getName(), "rim_inv_special", "serial_no, round(items.tax_rate,2) * 100 as tax_rate", vatFilters.toArray(new QFilter[0]));
        DataSet tollItem = orm.queryDataSet(this.getClass().getName(), "rim_inv_toll", "serial_no, round(items.tax_rate,2) * 100 as tax_rate", vatFilters.toArray(new QFilter[0]));
        DataSet electricItem = orm.queryDataSet(this.getClass().getName(), "rim_inv_electric", "serial_no, round(items.tax_rate,2) * 100 as tax_rate", vatFilters.toArray(new QFilter[0]));

        // A right join keeps every tax line; header columns are null for lines whose invoice is
        // not in mainInfo, and the non-null test from appendWhereExper later removes such rows
        // when those columns are dimensions.
        DataSet ordFinish = mainInfo.join(ordinaryItem, JoinType.RIGHT).on("serial_no", "serial_no")
                .select(selected_field).finish();
        DataSet specFinish = mainInfo.join(specialItem, JoinType.RIGHT).on("serial_no", "serial_no")
                .select(selected_field).finish();
        DataSet tollFinish = mainInfo.join(tollItem, JoinType.RIGHT).on("serial_no", "serial_no")
                .select(selected_field).finish();
        DataSet electricFinish = mainInfo.join(electricItem, JoinType.RIGHT).on("serial_no", "serial_no")
                .select(selected_field).finish();
        DataSet finishInfo = ordFinish.union(specFinish).union(tollFinish).union(electricFinish);
        if (queryTransportFlag) {
            // Only type, organisation and creation-time filters are passed to the air, train and
            // transport entities.
            List<QFilter> transportFilters = allFilter.stream().filter(f -> StringUtils.equals(f.getProperty(), "invoice_type")
                    || StringUtils.equals(f.getProperty(), "org")
                    || StringUtils.equals(f.getProperty(), "tax_org")
                    || StringUtils.equals(f.getProperty(), "createtime")
            ).collect(Collectors.toList());

            DataSet airInfo = orm.queryDataSet(this.getClass().getName(), "rim_inv_air", "serial_no, round(tax_rate,2) * 100 as tax_rate", transportFilters.toArray(new QFilter[0]));
            DataSet trainInfo = orm.queryDataSet(this.getClass().getName(), "rim_inv_train", "serial_no, round(tax_rate,2) * 100 as tax_rate", transportFilters.toArray(new QFilter[0]));
            DataSet transportInfo = orm.queryDataSet(this.getClass().getName(), "rim_inv_transport", "serial_no, round(tax_rate,2) * 100 as tax_rate", transportFilters.toArray(new QFilter[0]));
            DataSet airFinish = mainInfo.join(airInfo, JoinType.RIGHT).on("serial_no", "serial_no")
                    .select(selected_field).finish();
            DataSet trainFinish = mainInfo.join(trainInfo, JoinType.RIGHT).on("serial_no", "serial_no")
                    .select(selected_field).finish();
            DataSet transportFinish = mainInfo.join(transportInfo, JoinType.RIGHT).on("serial_no", "serial_no")
                    .select(selected_field).finish();

            finishInfo = finishInfo.union(airFinish).union(trainFinish).union(transportFinish);
        }
        if (queryCustomFlag) {
            // Customs lines receive the same filters as transport plus the goods name filter.
            List<QFilter> coustomFilter = allFilter.stream().filter(f -> StringUtils.equals(f.getProperty(), "invoice_type")
                    || StringUtils.equals(f.getProperty(), "org")
                    || StringUtils.equals(f.getProperty(), "tax_org")
                    || StringUtils.equals(f.getProperty(), "createtime")
                    || StringUtils.equals(f.getProperty(), "items.goods_name")
            ).collect(Collectors.toList());
            DataSet customItem = orm.queryDataSet(this.getClass().getName(), "rim_inv_custom", "serial_no, round(items.tax_rate,2) * 100 as tax_rate", coustomFilter.toArray(new QFilter[0]));
            DataSet customFinish = mainInfo.join(customItem, JoinType.RIGHT).on("serial_no", "serial_no")
                    .select(selected_field).finish();
            finishInfo = finishInfo.union(customFinish);
        }
        if (queryMotorFlag) {
            // The motor entity receives only the org, createtime, remark and authenticate_time
            // filters.
            List<QFilter> transportFilters = allFilter.stream().filter(f -> StringUtils.equals(f.getProperty(), "org")
                    || StringUtils.equals(f.getProperty(), "createtime")
                    || StringUtils.equals(f.getProperty(), "remark")
                    || StringUtils.equals(f.getProperty(), "authenticate_time")
            ).collect(Collectors.toList());
            DataSet motorInfo = orm.queryDataSet(this.getClass().getName(), "rim_inv_motor", "serial_no, round(tax_rate,2) * 100 as tax_rate", transportFilters.toArray(new QFilter[0]));
            DataSet motorFinish = mainInfo.join(motorInfo, JoinType.RIGHT).on("serial_no", "serial_no")
                    .select(selected_field).finish();
            finishInfo = finishInfo.union(motorFinish);
        }
        // count here counts joined rows: one per detail line for the item entities, one per
        // invoice for the header-level ones.
        GroupbyDataSet groupbyDataSet = finishInfo.groupBy(columnsArray);
        List<String> sunColumnsList = Arrays.asList(selected_field).subList(columnsArray.length, Arrays.asList(selected_field).size());
        sunColumnsList.stream().forEach(f -> {
            if (f.contains("amount")) {
                groupbyDataSet.sum(f);
            }
        });
        return groupbyDataSet.count("count").finish();
    }

    /**
     * True unless a goods-name filter is active.
     */
    private boolean getMotorFlag(List<QFilter> allFilter) {
        for (QFilter qFilter : allFilter) {
            if (StringUtils.equals(qFilter.getProperty(), "items.goods_name")) {
                return false;
            }
        }
        return true;
    }

    /**
     * True unless a seller or buyer name filter is active.
     */
    private boolean getCustomFlag(List<QFilter> allFilter) {
        for (QFilter qFilter : allFilter) {
            if (StringUtils.equals(qFilter.getProperty(), "saler_name")
                    || StringUtils.equals(qFilter.getProperty(), "buyer_name")) {
                return false;
            }
        }
        return true;
    }

    /**
     * True unless a seller, buyer, remark or goods-name filter is active.
     */
    private boolean getTransportFlag(List<QFilter> allFilter) {
        for (QFilter qFilter : allFilter) {
            if (StringUtils.equals(qFilter.getProperty(), "saler_name")
                    || StringUtils.equals(qFilter.getProperty(), "items.goods_name")
                    || StringUtils.equals(qFilter.getProperty(), "remark")
                    || StringUtils.equals(qFilter.getProperty(), "buyer_name")) {
                return false;
            }
        }
        return true;
    }


    //业务单据
    private DataSet checkBillQuery(List<QFilter> searchFilterList) {
        // Sums invoice amounts per business-document type. All expense relations are read without
        // filters, their serial numbers become an in-filter on rim_invoice, the invoices are
        // right-joined back to the relations and grouped per expense type code with sums and a
        // count, and finally the code is replaced by the rim_expense_type name.
        ORM orm = ORM.create();
        DataSet expInvoice = orm.queryDataSet(this.getClass().getName(), "rim_expense_relation", "expense_type, serial_no", null);
        // The copy is made before iterating, so expInvoiceCopy is still available for the join
        // after expInvoice has been read.
        DataSet expInvoiceCopy = expInvoice.copy();
        Iterator<Row> iterator = expInvoice.iterator();
        // A set, so a serial number linked by several relations enters the in-filter once.
        Set<String> serialNoList = new HashSet<>(16);
        while (iterator.hasNext()) {
            Row info = iterator.next();
            String serialNo = info.getString("serial_no");
            serialNoList.add(serialNo);
        }
        QFilter qFilter = new QFilter("serial_no", "in", serialNoList);
        // Adds to the list passed in, which is query's mainFilters.
        searchFilterList.add(qFilter);
        DataSet result = orm.queryDataSet(this.getClass().getName(), "rim_invoice", "serial_no, total_amount, invoice_amount, total_tax_amount, entry_amount, effective_tax_amount",
                searchFilterList.toArray(new QFilter[0]));

        // Grouping on every column keeps one row per invoice and expense type, so repeated
        // relation rows for the same pair are not summed twice; an invoice under two types still
        // counts once for each.
        DataSet finish = expInvoiceCopy.join(result, JoinType.RIGHT).on("serial_no", "serial_no").select(new String[]{
                        "serial_no", "expense_type", "total_amount", "invoice_amount", "total_tax_amount", "entry_amount", "effective_tax_amount"
                }).finish()
                .groupBy(new String[]{"serial_no", "expense_type", "total_amount", "invoice_amount", "total_tax_amount", "entry_amount", "effective_tax_amount"}).finish();
        // Sums each amount per expense type code and counts the invoice rows in it.
        result = finish.copy().groupBy(new String[]{"expense_type"}).sum("total_amount").sum("invoice_amount").
                sum("total_tax_amount").sum("entry_amount").sum("effective_tax_amount").count("count")
                .finish();
        DataSet expTypeInfo = orm.queryDataSet(this.getClass().getName(), "rim_expense_type", "number, name", null);
        // The left join keeps totals for a code with no rim_expense_type row; its expense_type
        // then shows null.
        result = result.join(expTypeInfo, JoinType.LEFT).on("expense_type", "number")
                .select(new String[]{"name as expense_type", "total_amount", "invoice_amount", "total_tax_amount",
                        "entry_amount", "effective_tax_amount", "count"}).finish();
        return result.orderBy(new String[]{"expense_type"});
    }

    //税率维度
    private DataSet checkTaxQuery(String[] columnsArray, List<QFilter> mainFilters, List<QFilter> itemFilters) {
        // Groups amounts by tax rate for the single tax dimension. Distinct invoice type and
        // serial pairs from rim_invoice are bucketed by type, queryInvoiceTaxBySerialMap reads
        // each type's tax rows from its own entity, and those rows are grouped by columnsArray
        // with invoice and tax amounts summed and a row count. Returns null when no type produced
        // rows.
        ORM orm = ORM.create();
        long starttime1 = System.currentTimeMillis();
        // Grouping on both columns gives one row per type and serial pair even when the header
        // query returns repeats.
        DataSet rimInvoice = orm.queryDataSet(this.getClass().getName(), "rim_invoice", "invoice_type, serial_no", mainFilters.toArray(new QFilter[0]))
                .groupBy(new String[]{"invoice_type", "serial_no"}).finish();
        LOGGER.info("税率维度统计查询主表时间："+(System.currentTimeMillis() - starttime1));
        Iterator<Row> iterator = rimInvoice.iterator();
        Map<Long, StringBuilder> serialTypeMap = Maps.newHashMap();
        long starttime = System.currentTimeMillis();
        // Builds one comma-joined serial string per type, e.g. rows (type 1, A), (type 1, B),
        // (type 2, C) give {1: "A,B", 2: "C"}.
        while (iterator.hasNext()) {
            Row info = iterator.next();
            Long invoiceType = info.getLong("invoice_type");
            StringBuilder serialNo = new StringBuilder(info.getString("serial_no"));
            StringBuilder savedValue = serialTypeMap.get(invoiceType);
            if (savedValue != null) {
                serialTypeMap.put(invoiceType, savedValue.append(',').append(serialNo));
            } else {
                serialTypeMap.put(invoiceType, serialNo);
            }
        }
        long endtime = System.currentTimeMillis();
        LOGGER.info("税率维度统计组合serialNo时间："+(endtime-starttime));
        long starttime2 = System.currentTimeMillis();
        DataSet result = queryInvoiceTaxBySerialMap(serialTypeMap, itemFilters);
        LOGGER.info("税率维度统计查询明细表时间："+(System.currentTimeMillis() - starttime2));
        if (result != null) {
            // count counts the rows from queryInvoiceTaxBySerialMap: detail lines for item types,
            // one row per invoice for header types.
            result = result.groupBy(columnsArray).sum("invoice_amount").sum("total_tax_amount")
                    .count("count").finish()
                    .orderBy(columnsArray);
        }
        return result;
    }


    /**
     * For each invoice type, chooses the entity from InputInvoiceTypeEnum and a select list
     * yielding the same five columns id, eid, tax_rate, invoice_amount and total_tax_amount,
     * queries it with that type's serial numbers plus itemFilters, and unions the results.
     */
    private DataSet queryInvoiceTaxBySerialMap(Map<Long, StringBuilder> serialTypeMap, List<QFilter> itemFilters) {
        List<QFilter> resultFilter = Lists.newArrayList();
        DataSet entityInfo = null;
        int i = 0;
        DataSet result = null;
        for (Map.Entry<Long, StringBuilder> entry : serialTypeMap.entrySet()) {
            resultFilter.clear();
            Long invoiceType = entry.getKey();
            String searchFileds = "";
            String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
            // Train, transport, boat and air types carry rate and amounts on the header, with eid
            // fixed at -1; they are read only when no item filter is active, otherwise the type is
            // skipped.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                if (CollectionUtils.isEmpty(itemFilters)) {
                    searchFileds = "id, -1 as eid, round(tax_rate,2) * 100 as tax_rate, total_amount as invoice_amount, total_tax_amount as total_tax_amount";
                }
            } else if (checkVatItem(invoiceType)) {
                // VAT types listed in checkVatItem give one row per detail line, using the line
                // amount and line tax.
                searchFileds = "id, items.id as eid, round(items.tax_rate,2) * 100 as tax_rate, items.detail_amount as invoice_amount, items.tax_amount as total_tax_amount";
            } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
                // Motor invoices are header-level like the transport types but are read even when
                // item filters are active.
                searchFileds = "id, -1 as eid, round(tax_rate,2) * 100 as tax_rate, invoice_amount as invoice_amount, total_tax_amount as total_tax_amount";
            }
            // 无可查询字段或实体时跳过，避免重复合并上一类型的结果
            if (StringUtils.isEmpty(searchFileds) || StringUtils.isEmpty(entityName)) {
                continue;
            }
            // Splits the joined string back into the serial list built in checkTaxQuery.
            List<String> serialNoList = Arrays.asList(entry.getValue().toString().split(","));
            QFilter qFilter = new QFilter("serial_no", "in", serialNoList);
            resultFilter.add(qFilter);
            resultFilter.addAll(itemFilters);
            entityInfo = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, searchFileds,
                    resultFilter.toArray(new QFilter[0]), null);
            // i counts the non-null results so far; the first becomes result and later ones are
            // unioned onto it.
            if (i == 0) {
                result = entityInfo;
            } else {
                if (entityInfo != null && result != null) {
                    result = result.union(entityInfo);
                }
            }
            if (entityInfo != null) {
                i++;
            }
        }
        if (result != null) {
            // Grouping on all five columns keeps once any rows that share id, eid, rate and
            // amounts; eid keeps different lines of one invoice apart.
            result = result.groupBy(new String[]{"id", "eid", "tax_rate", "invoice_amount", "total_tax_amount"}).finish();
        }
        return result;
    }

    private DataSet getEntityInfo(String entityName, String searchFileds, QFilter[] toArray) {
        ORM orm = ORM.create();
        return orm.queryDataSet(this.getClass().getName(), entityName, searchFileds, toArray);
    }

    /**
     * Used by query's multi-dimension path; filters on id = -1 and selects tax_rate,
     * invoice_amount and total_tax_amount columns.
     */
    private DataSet getDetailEmptyDataSet() {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_custom", "round(items.tax_rate,2) * 100 as tax_rate, items.unit_price as invoice_amount, items.tax_amount as total_tax_amount",
                new QFilter[]{new QFilter("id", "=", -1)}, null);
    }

    /**
     * True for the eight VAT type codes whose tax details are read per item line.
     */
    private boolean checkVatItem(Long invoiceType) {
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            return true;
        } else {
            return false;
        }
    }

    //单/无维度
    private DataSet checkOneNormalQuery(String[] selected_field, String[] columnsArray, String tag_name,
                                        List<QFilter> searchFilterList, ReportQueryParam reportQueryParam) {
        // Queries the single source named by tag_name with the selected fields, groups by the
        // dimension columns, sums the measures whose names contain amount, counts rows per group
        // and sorts by the dimensions. query uses it for one ticked dimension with no dedicated
        // builder.
        ORM orm = ORM.create();
        String selectedField = StringUtil.stripChar(StringUtil.stripChar(Arrays.asList(selected_field).toString(), '['), ']');
        selectedField = convertByDBType(selectedField);
        DataSet rowsInfo = orm.queryDataSet(this.getClass().getName(), tag_name, selectedField, searchFilterList.toArray(new QFilter[0]));
        GroupbyDataSet groupInfo = rowsInfo.groupBy(columnsArray);
        List<String> sunColumnsList = Arrays.asList(selected_field).subList(columnsArray.length, Arrays.asList(selected_field).size());
        sunColumnsList.stream().forEach(f -> {
            if (f.contains("amount")) {
                groupInfo.sum(f);
            }
        });
        return groupInfo.count("count")
                .finish()
                .orderBy(columnsArray);
    }


    //获取查询数据源
    private String getTagName(List<FilterItemInfo> checkboxTrueList) {
        // Maps each ticked checkbox to a source: unit price to rim_inv_ordinary, bill to
        // rim_expense_relation, tax to the marker taxmulti, anything else to rim_invoice. Names
        // keep the ticked order and duplicates, so checkMultiQuery can tell one source from a mix;
        // an empty list gives rim_invoice.
        StringBuilder tagName = new StringBuilder();
        for (FilterItemInfo f : checkboxTrueList) {
            if ("unitprice_check".equals(f.getPropName())) {
                tagName.append("rim_inv_ordinary,");
            } else if ("bill_check".equals(f.getPropName())) {
                tagName.append("rim_expense_relation,");
            } else if ("tax_check".equals(f.getPropName())) {
                tagName.append("taxmulti,");
            } else {
                tagName.append("rim_invoice,");
            }
        }
        String result = tagName.toString();
        if (!StringUtils.isEmpty(result)) {
            // Drops the trailing comma, e.g. "rim_invoice,taxmulti," becomes
            // "rim_invoice,taxmulti".
            result = result.substring(0, tagName.length() - 1);
        } else {
            result = "rim_invoice";
        }
        return result;
    }

    //设置列
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Declares the report columns in the key order of getColumnsMap, then the count column.
        // The checkbox selection below repeats the logic in query; both must pick the same items
        // in the same order, or the column keys and the DataSet fields will differ.
        List<AbstractReportColumn> cols = super.getColumns(columns);
        List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
        // 显示列排序
        String pageId = RptInputConstant.getPageId(this);
        PageCache pageCache = new PageCache(pageId);
        String customParamStr = pageCache.get("customParam");
        JSONObject customParam = null;
        if (!StringUtils.isEmpty(customParamStr)) {
            customParam = JSONObject.parseObject(customParamStr);
        }
        List<FilterItemInfo> checkboxTrueList = Lists.newArrayList();
        if (customParam != null && customParam.size() > 0) {
            for (String key : customParam.keySet()) {
                for (FilterItemInfo f : filterItems) {
                    if (StringUtils.equals(f.getPropName(), key)) {
                        checkboxTrueList.add(f);
                    }
                }
            }
        } else {
            checkboxTrueList = filterItems.stream().filter(f -> f.getPropName().endsWith("_check") && Boolean.TRUE.equals(f.getValue())).collect(Collectors.toList());
        }
        LinkedHashMap<String, String> columnsMap = getColumnsMap(checkboxTrueList);
        String[] selected_field = columnsMap.keySet().toArray(new String[columnsMap.size()]);
        for (String selectedField : Arrays.asList(selected_field)) {
            // These three status fields hold codes, so they become combo columns showing the names
            // from the matching combo lists.
            if (StringUtils.equals(selectedField, "expense_status")) {
                addComboReportColumn(cols, selectedField, columnsMap, expenseStatusCombo());
            } else if (StringUtils.equals(selectedField, "original_state")) {
                addComboReportColumn(cols, selectedField, columnsMap, originalStatusCombo());
            } else if (StringUtils.equals(selectedField, "authenticate_flag")) {
                addComboReportColumn(cols, selectedField, columnsMap, authStatusCombo());
            } else {
                ReportColumn totalRpt = new ReportColumn();
                // The caption is the map's label text passed through ResManager under one shared
                // resource key.
                totalRpt.setCaption(new LocaleString(ResManager.loadKDString(columnsMap.get(selectedField), "RptInputListPlugin_1", "imc-rim-formplugin")));

                totalRpt.setWidth(new LocaleString("250px"));
                totalRpt.setFieldKey(selectedField);
                // Field type follows the key name: price or amount gives an amount column and is
                // tested first, then rate gives a decimal; both show two decimals and display zero
                // values. Example: items.unit_price is amount, tax_rate decimal, saler_name text.
                if (selectedField.contains("price") || selectedField.contains("amount")) {
                    totalRpt.setFieldType("amount");
                    totalRpt.setScale(2);
                    totalRpt.setZeroShow(true);
                } else if (selectedField.contains("rate")) {
                    totalRpt.setFieldType("decimal");
                    totalRpt.setScale(2);
                    totalRpt.setZeroShow(true);
                } else {
                    totalRpt.setFieldType("text");
                }
                cols.add(totalRpt);
            }
        }
        // count is added last and matches the "count" aggregate that every builder produces.
        cols.add(this.addCountColumns());
        return cols;
    }

    /**
     * Adds a combo column keyed by the field, with the shared caption lookup and the same 250px
     * width as plain columns.
     */
    private void addComboReportColumn(List<AbstractReportColumn> cols, String selectedField, LinkedHashMap<String, String> columnsMap, List<ValueMapItem> comboItems) {
        ComboReportColumn comboReportColumn = new ComboReportColumn();
        comboReportColumn.setComboItems(comboItems);
        comboReportColumn.setCaption(new LocaleString(ResManager.loadKDString(columnsMap.get(selectedField), "RptInputListPlugin_1", "imc-rim-formplugin")));

        comboReportColumn.setWidth(new LocaleString("250px"));
        comboReportColumn.setFieldKey(selectedField);
        comboReportColumn.setFieldType("combofield");
        cols.add(comboReportColumn);
    }


    /**
     * Expense status codes 1, 30, 60, 65 and 2 with their display names, in the listed order.
     */
    private List<ValueMapItem> expenseStatusCombo() {
        List<ValueMapItem> comboItems = Lists.newArrayList();
        ValueMapItem valueMapItem = new ValueMapItem();
        valueMapItem.setValue("1");
        valueMapItem.setName(new LocaleString("未用"));

        ValueMapItem valueMapItem2 = new ValueMapItem();
        valueMapItem2.setValue("30");
        valueMapItem2.setName(new LocaleString("在用"));

        ValueMapItem valueMapItem3 = new ValueMapItem();
        valueMapItem3.setValue("60");
        valueMapItem3.setName(new LocaleString("已用"));

        ValueMapItem valueMapItem4 = new ValueMapItem();
        valueMapItem4.setValue("65");
        valueMapItem4.setName(new LocaleString("已入账"));

        ValueMapItem valueMapItem5 = new ValueMapItem();
        valueMapItem5.setValue("2");
        valueMapItem5.setName(new LocaleString("已打包"));
        comboItems.add(valueMapItem);
        comboItems.add(valueMapItem2);
        comboItems.add(valueMapItem3);
        comboItems.add(valueMapItem4);
        comboItems.add(valueMapItem5);
        return comboItems;
    }

    /**
     * Original-state codes 0 and 1 with their display names.
     */
    private List<ValueMapItem> originalStatusCombo() {
        List<ValueMapItem> comboItems = Lists.newArrayList();
        ValueMapItem valueMapItem = new ValueMapItem();
        valueMapItem.setValue("0");
        valueMapItem.setName(new LocaleString("未签收"));

        ValueMapItem valueMapItem2 = new ValueMapItem();
        valueMapItem2.setValue("1");
        valueMapItem2.setName(new LocaleString("已签收"));

        comboItems.add(valueMapItem);
        comboItems.add(valueMapItem2);

        return comboItems;
    }

    /**
     * Authentication status codes 0 to 5 with their display names.
     */
    private List<ValueMapItem> authStatusCombo() {
        List<ValueMapItem> comboItems = Lists.newArrayList();
        ValueMapItem valueMapItem = new ValueMapItem();
        valueMapItem.setValue("0");
        valueMapItem.setName(new LocaleString("未勾选"));
        ValueMapItem valueMapItem1 = new ValueMapItem();
        valueMapItem1.setValue("1");
        valueMapItem1.setName(new LocaleString("已勾选"));
        ValueMapItem valueMapItem2 = new ValueMapItem();
        valueMapItem2.setValue("2");
        valueMapItem2.setName(new LocaleString("已认证"));
        ValueMapItem valueMapItem3 = new ValueMapItem();
        valueMapItem3.setValue("3");
        valueMapItem3.setName(new LocaleString("扫描认证"));
        ValueMapItem valueMapItem4 = new ValueMapItem();
        valueMapItem4.setValue("4");
        valueMapItem4.setName(new LocaleString("预勾选"));
        ValueMapItem valueMapItem5 = new ValueMapItem();
        valueMapItem5.setValue("5");
        valueMapItem5.setName(new LocaleString("勾选中"));
        comboItems.add(valueMapItem);
        comboItems.add(valueMapItem1);
        comboItems.add(valueMapItem2);
        comboItems.add(valueMapItem3);
        comboItems.add(valueMapItem4);
        comboItems.add(valueMapItem5);
        return comboItems;
    }


    //列顺序处理
    private LinkedHashMap<String, String> getColumnsMap(List<FilterItemInfo> checkboxTrueList) {
        // Maps field key to caption in insertion order: one dimension column per recognised ticked
        // item, in ticked order, then a measure block chosen by whether the tax dimension is
        // ticked. Unrecognised items add nothing, and a repeated item puts the same key again,
        // which keeps its first position.
        LinkedHashMap<String, String> resultMap = Maps.newLinkedHashMap();
        boolean taxNormalFlag = false;
        for (FilterItemInfo itemInfo : checkboxTrueList) {
            if ("saler_check".equals(itemInfo.getPropName())) {
                resultMap.put("saler_name", "销方名称");
            } else if ("buyer_check".equals(itemInfo.getPropName())) {
                resultMap.put("buyer_name", "购方名称");
            } else if ("unitprice_check".equals(itemInfo.getPropName())) {
                // Unit price returns at once with the unit-price column set, so neither measure
                // block is added and later ticked items are ignored.
                resultMap.putAll(RptInputConstant.unitPriceColumnsMap);
                return resultMap;
            } else if ("bill_check".equals(itemInfo.getPropName())) {
                resultMap.put("expense_type", "业务单据类型");
            } else if ("invoicedate_check".equals(itemInfo.getPropName())) {
                resultMap.put("invoice_date", "月份(开票月份)");
            } else if ("invoicetype_check".equals(itemInfo.getPropName())) {
                resultMap.put("invoice_type", "发票类型");
            } else if ("tax_check".equals(itemInfo.getPropName())) {
                resultMap.put("tax_rate", "税率(%)");
                taxNormalFlag = true;
            } else if ("status_check".equals(itemInfo.getPropName())) {
                resultMap.put("expense_status", "使用状态");
            } else if ("remark_check".equals(itemInfo.getPropName())) {
                resultMap.put("remark", "备注");
            } else if ("original_check".equals(itemInfo.getPropName())) {
                resultMap.put("original_state", "签收状态");
            } else if ("auth_check".equals(itemInfo.getPropName())) {
                resultMap.put("authenticate_flag", "认证状态");
            }
        }
        // The tax dimension takes the taxNormalColumnsMap measures; every other selection takes
        // normalColumnsMap.
        if (taxNormalFlag) {
            resultMap.putAll(RptInputConstant.taxNormalColumnsMap);
        } else {
            resultMap.putAll(RptInputConstant.normalColumnsMap);
        }
        return resultMap;
    }

    /**
     * The count column is an integer with no decimals and is shown as a hyperlink.
     */
    private ReportColumn addCountColumns() {
        ReportColumn totalRpt = new ReportColumn();
        totalRpt.setCaption(new LocaleString(ResManager.loadKDString("票据份数", "RptInputListPlugin_1", "imc-rim-formplugin")));

        totalRpt.setWidth(new LocaleString("250px"));
        totalRpt.setFieldKey("count");
        totalRpt.setFieldType("integer");
        totalRpt.setHyperlink(true);
        totalRpt.setScale(0);
        return totalRpt;
    }

}
