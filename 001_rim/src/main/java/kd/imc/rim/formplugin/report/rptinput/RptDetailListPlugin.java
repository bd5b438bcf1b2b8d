/*
 * Builds the rows of an input-invoice detail report from the search values stored in the page
 * cache. query turns those values into a filter on the rim_invoice main table, then joins the main
 * rows to a child table picked by the selected tree node: one helper per invoice kind, or, for the
 * VAT node, the union of four goods-item tables plus motor invoices. Each result then passes
 * through getFilteredDataSet, which turns the report's head filters into one where string. Tax
 * rate and unit price searches match within a 0.005 band.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.report.rptinput.constant.RptInputConstant;

/**
 * Keeps no per-request state: each call to query rebuilds everything from the page cache and the
 * ReportQueryParam it is given, and the static arrays below are only read, never changed.
 */
public class RptDetailListPlugin extends AbstractReportListDataPlugin {

    private static Log logger = LogFactory.getLog(RptDetailListPlugin.class);
    private static final String VATFields = "invoice_type, createtime, invoice_date, invoice_status, expense_status"
        + ", authenticate_flag, original_state, " + "deduction_purpose, " + "effective_tax_amount, select_time,"
        + "invoice_code, invoice_no, " + "saler_name, saler_tax_no, " + "buyer_name, buyer_tax_no, total_amount, "
        + "org, tax_org, " + "remark, goods_name, spec_model, unit_price, unit, num,"
        + "detail_amount, tax_rate, tax_amount";

    /**
     * Main-table columns of rim_invoice. It has no spaces, so each helper can split it on commas
     * and use the parts directly as output column names. The same string is used for every early,
     * empty return, so each result this class returns carries these main columns.
     */
    private static final String mainFieldsStr =
        "serial_no,invoice_type,createtime,invoice_date,invoice_status,expense_status,authenticate_flag,original_state"
            + ",deduction_purpose,effective_tax_amount,tax_period,select_time,invoice_code,invoice_no,saler_name,saler_tax_no"
            + ",buyer_name,buyer_tax_no,total_amount,org,tax_org,remark,resource,transport_deduction";
    private static final String[] mainFileds =
        new String[] {"serial_no", "invoice_type", "createtime", "invoice_date", "invoice_status", "expense_status",
            "authenticate_flag", "original_state", "deduction_purpose", "effective_tax_amount", "select_time",
            "invoice_code", "invoice_no", "saler_name", "saler_tax_no", "buyer_name", "buyer_tax_no", "total_amount",
            "resource", "org", "tax_org", "remark"};

    // 明细字段SQL
    private static final String detailFieldsStr = "serial_no, items.goods_name, items.spec_model, items.unit_price, "
        + "items.unit, items.num, items.detail_amount, items.tax_rate, items.tax_amount";

    // 选择字段SQL
    private static final String[] selectedFeilds =
        new String[] {"serial_no", "invoice_type", "createtime", "invoice_date", "invoice_status", "transport_deduction",
            "tax_period", "expense_status", "authenticate_flag", "original_state", "deduction_purpose",
            "effective_tax_amount", "select_time", "invoice_code", "invoice_no", "saler_name", "saler_tax_no",
            "buyer_name", "buyer_tax_no", "total_amount", "org", "tax_org", "remark", "items.goods_name as goods_name",
            "items.spec_model as spec_model", "items.unit_price as unit_price", "items.unit as unit",
            "items.num as num", "items.detail_amount as detail_amount", "items.tax_rate * 100 as tax_rate",
            "items.tax_amount as tax_amount"};

    String test = "round(items.tax_rate,2) * 100 as tax_rate";
    // 火车票字段SQL
    private static final String[] trainFields = new String[] {"train_num", "sequence_no", "train_time",
        "station_get_on", "station_get_off", "passenger_name", "seat_grade",};
    // 飞机票字段SQL
    private static final String[] airFields = new String[] {"eticket_no", "print_num", "place_of_departure",
        "destination", "customer_name", "customer_id_no", "seat_grade", "airport_construction_fee", "fuel_surcharge"};
    // 运输发票字段SQL
    private static final String[] transportFields =
        new String[] {"station_get_on", "station_get_off", "passenger_name",};
    // 出租车票字段SQL
    private static final String[] taxiFields = new String[] {"time_get_on", "time_get_off", "mileage",};
    // 通行费、通用机打发票字段SQL
    private static final String[] generalFields = new String[] {"entrance", "exit", "time",};
    // 海关缴款书字段SQL
    private static final String[] hgjksFields = new String[] {"custom_declaration_no", "dept_name", "declare_no",
        "contract_no", "trans_tool_no", "pay_limit_date", "get_office", "items.goods_name as goods_name",
        "items.num as num", "items.unit as unit", "items.unit_price as unit_price", "items.tax_rate * 100 as tax_rate",
        "items.tax_amount as tax_amount"};
    // 金融发票字段SQL
    private static final String[] financialFields =
        new String[] {"invoicing_party_code", "invoicing_party_name", "payer_party_code", "payer_party_name",};
    // 电子发票字段SQL
    private static final String[] electricFields = new String[] {"total_deduct", "main_goods_name",};

    /**
     *
     * @param reportQueryParam 报表的查询参数，包括查询条件、需要返回的字段、排序规则等
     * @param o 附加参数
     * @return 返回查询后的数据
     * @throws Throwable 查询失败时抛出异常
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Code of the tree node the report is opened on. It is compared with InputInvoiceTypeEnum
        // codes twice: once to pick the main invoice_type filter and once to pick the child table
        // to join. A null or unknown code matches no branch.
        Long nodeId = null; // 当前树节点ID
        String pageId = RptInputConstant.getPageId(this);
        // The cache is keyed by the page id from RptInputConstant, so the values come from the
        // form instance that owns this report page.
        PageCache cache = new PageCache(pageId);
        String customParamStr = cache.get("customParam");// 自定义参数
        // Without customParam no search can be built, so the query stops here with a KDException
        // carrying code 0001 instead of going on.
        if (StringUtils.isEmpty(customParamStr)) {
            throw new KDException(new ErrorCode("0001", "找不到自定义参数"));
        }
        logger.info("进项明细统计-请求参数:{}", reportQueryParam);

        JSONObject customParam = JSONObject.parseObject(customParamStr);
        // When customParam is empty nodeId stays null, and the node checks below then leave
        // mainFilter null, which leads to the early return at the mainFilter check.
        if (!CollectionUtils.isEmpty(customParam)) {
            nodeId = (Long)customParam.get("nodeId");
        }
        // 查询弹框勾选字段传值
        List<String> checkList = null;
        // checkSeqList names the boxes ticked in the query dialog, such as saler_check or
        // tax_check. For a ticked field an empty value becomes a search for the empty value rather
        // than no condition, as the blocks below show.
        if (!ObjectUtils.isEmpty(customParam.get("checkSeqList"))) {
            checkList = (List<String>)customParam.get("checkSeqList");
        }

        // 查询条件日志
        if (!ObjectUtils.isEmpty(customParam)) {
            logger.info("RptDetailListPlugin-请求参数:{}", JSON.toJSONString(customParam));
        }

        // 增值税发票类型
        Long[] vatInvoiceTypes = InputInvoiceTypeEnum.getVatTypes();

        // org_query and tax_org_query arrive as base-data objects; only their id is used, and a
        // missing object leaves the parameter null so no org or tax org condition is added.
        JSONObject orgObj = (JSONObject)customParam.get("org_query"); // 组织
        Long orgParam = null;
        if (!ObjectUtils.isEmpty(orgObj)) {
            orgParam = orgObj.getLong("id");
        }
        JSONObject taxOrgObj = (JSONObject)customParam.get("tax_org_query"); // 纳税组织
        Long taxOrgParam = null;
        if (!ObjectUtils.isEmpty(taxOrgObj)) {
            taxOrgParam = taxOrgObj.getLong("id");
        }

        // 发票基础数据-发票类型
        JSONObject searchInvoiceTypeObj = (JSONObject)customParam.get("invoice_type");
        // The invoice_type base-data object adds a second invoice_type equality on top of the node
        // filter; both are ANDed, so a type outside the node's types gives no rows.
        Long searchInvoiceType = null;
        if (!ObjectUtils.isEmpty(searchInvoiceTypeObj)) {
            searchInvoiceType = searchInvoiceTypeObj.getLong("id");
        }

        // Each of the four date ranges below has an optional start and end, and every bound that
        // is present adds its own condition on the main table.
        Boolean isAdmin = null; // 是否系统管理员
        Date collectTimeStart = null; // 采集时间区间
        Date collectTimeEnd = null;
        Date invoiceDateStartParam = null; // 开票日期区间
        Date invoiceDateEndParam = null;
        Date accountTimeStartParam = null; // 入账日期区间
        Date accountTimeEndParam = null;
        Date authenticateTimeStartParam = null; // 认证日期区间
        Date authenticateTimeEndParam = null;

        List<Long> authList = null; // 管理组织

        if (!ObjectUtils.isEmpty(customParam.get("create_time_startdate_query"))) {// 采集时间-开始时间
            // Start values are parsed with the pattern yyyy-MM-dd HH:mm:ss and keep whatever time
            // they carry.
            collectTimeStart = DateUtils.stringToDate((String)customParam.get("create_time_startdate_query"),
                "yyyy-MM-dd HH:mm:ss");
        }
        if (!ObjectUtils.isEmpty(customParam.get("create_time_enddate_query"))) {// 采集时间-结束时间
            collectTimeEnd = DateUtils.stringToDate((String)customParam.get("create_time_enddate_query"),
                "yyyy-MM-dd HH:mm:ss");
            // End values are moved to the end of their day with DateUtils.getDayEndTime, so a
            // range that ends on some day keeps rows stamped later that same day; the same step
            // follows each end value below.
            collectTimeEnd = DateUtils.getDayEndTime(collectTimeEnd);
        }

        if (!ObjectUtils.isEmpty(customParam.get("invoice_date_startdate_query"))) {// 开票日期-开始时间
            invoiceDateStartParam = DateUtils.stringToDate((String)customParam.get("invoice_date_startdate_query"),
                "yyyy-MM-dd HH:mm:ss");
        }
        if (!ObjectUtils.isEmpty(customParam.get("invoice_date_enddate_query"))) {// 开票日期-结束时间
            invoiceDateEndParam =
                DateUtils.stringToDate((String)customParam.get("invoice_date_enddate_query"), "yyyy-MM-dd HH:mm:ss");
            invoiceDateEndParam = DateUtils.getDayEndTime(invoiceDateEndParam);
        }
        if (!ObjectUtils.isEmpty(customParam.get("daterangefield_startdate_query"))) {// 入账时间-开始时间
            accountTimeStartParam =
                DateUtils.stringToDate((String)customParam.get("daterangefield_startdate_query"), "yyyy-MM-dd HH:mm:ss");
        }
        if (!ObjectUtils.isEmpty(customParam.get("daterangefield_enddate_query"))) {// 入账时间-结束时间
            accountTimeEndParam =
                DateUtils.stringToDate((String)customParam.get("daterangefield_enddate_query"), "yyyy-MM-dd HH:mm:ss");
            accountTimeEndParam = DateUtils.getDayEndTime(accountTimeEndParam);
        }
        if (!ObjectUtils.isEmpty(customParam.get("daterangefield1_startdate_query"))) {// 认证时间-开始时间
            authenticateTimeStartParam = DateUtils.stringToDate((String)customParam.get("daterangefield1_startdate_query"),
                "yyyy-MM-dd HH:mm:ss");
        }
        if (!ObjectUtils.isEmpty(customParam.get("daterangefield1_enddate_query"))) {// 认证时间-结束时间
            authenticateTimeEndParam =
                DateUtils.stringToDate((String)customParam.get("daterangefield1_enddate_query"), "yyyy-MM-dd HH:mm:ss");
            authenticateTimeEndParam = DateUtils.getDayEndTime(authenticateTimeEndParam);
        }

        // 封装权限参数
        if (!ObjectUtils.isEmpty(customParam.get("isAdmin"))) {
            // isAdmin stays null when the key is absent, which the main filter treats like an
            // administrator: the org restriction is added only for an explicit false.
            isAdmin = (Boolean)customParam.get("isAdmin");
        }
        if (!ObjectUtils.isEmpty(customParam.get("authList"))) {
            // authList is an array of objects whose value arrays hold org ids; all ids from all
            // objects are flattened into one list.
            JSONArray authListArray = (JSONArray)customParam.get("authList");
            if (!CollectionUtils.isEmpty(authListArray)) {
                for (int i = 0; i < authListArray.size(); i++) {
                    JSONArray detailAuthList = ((JSONObject)authListArray.get(i)).getJSONArray("value");
                    if (!CollectionUtils.isEmpty(detailAuthList)) {
                        for (int j = 0; j < detailAuthList.size(); j++) {
                            // The list is created on the first id, so it stays null when the array
                            // holds no ids at all.
                            if (authList == null) {
                                authList = new ArrayList<>(16);
                            }
                            // Each id goes through toString and Long.parseLong, so numbers and
                            // numeric strings both work, while a non-numeric entry throws
                            // NumberFormatException.
                            authList.add(Long.parseLong(detailAuthList.get(j).toString()));
                        }
                    }
                }
            }
        }

        // 销方名称
        String sellerNameParam = (String)customParam.get("saler_name");// 销方名称
        // Two seller values exist: saler_name is an exact value and saler_name_query a partial
        // text. When both are present the exact one wins, see the condition on saler_name in the
        // main filter.
        String sellerNameQueryParam = (String)customParam.get("saler_name_query");
        boolean containsSaler =
            checkList != null && checkList.size() > 0 && checkList.contains("saler_check");
        // The pattern used for several fields: a ticked box turns an empty value into "", which
        // later adds saler_name = '' and so matches rows with an empty seller name; an unticked
        // box turns it into null, which adds no condition. A non-empty value is used either way.
        if (containsSaler) {
            if (StringUtils.isEmpty(sellerNameParam)) {
                sellerNameParam = "";
            }
        } else {
            if (StringUtils.isEmpty(sellerNameParam)) {
                sellerNameParam = null;
            }
        }
        // 购方名称 buyername
        String buyerNameParam = (String)customParam.get("buyer_name");// 购方名称
        String buyerNameQueryParam = (String)customParam.get("buyer_name_query");
        // Buyer name follows the same exact-versus-partial and tick-box rules as the seller name
        // above.
        boolean containsBuyer =
            checkList != null && checkList.size() > 0 && checkList.contains("buyer_check");
        if (containsBuyer) {
            if (StringUtils.isEmpty(buyerNameParam)) {
                buyerNameParam = "";
            }
        } else {
            if (StringUtils.isEmpty(buyerNameParam)) {
                buyerNameParam = null;
            }
        }
        // 商品名称 goodsname
        String goodsNameParam = (String)customParam.get("goods_name");// 商品名称
        String goodsNameQueryParam = (String)customParam.get("goods_name_query");
        // Goods name has no tick box. An empty exact name becomes null, so the partial text
        // goods_name_query can be used instead when the detail filter is built.
        if (StringUtils.isEmpty(goodsNameParam)) {
            goodsNameParam = null;
        }
        // 发票类型 invoicetype
        Long invoiceTypeParam = Long.parseLong(customParam.get("invoice_type_id").toString());// 发票类型
        // invoice_type_id is read through toString and parsed as a long; a value of 0 is treated
        // as unset.
        if (invoiceTypeParam == 0 || ObjectUtils.isEmpty(invoiceTypeParam)) {
            invoiceTypeParam = null;
        }
        // Only when invoice_type_id gives nothing is invoice_type_query read, with the same rule
        // that 0 counts as unset.
        if (invoiceTypeParam == null) {
            if (!ObjectUtils.isEmpty(customParam.get("invoice_type_query"))) {
                JSONObject invoiveTypeInfo = (JSONObject)customParam.get("invoice_type_query");
                invoiceTypeParam = invoiveTypeInfo.getLong("id");
                if (invoiceTypeParam == 0 || ObjectUtils.isEmpty(invoiceTypeParam)) {
                    invoiceTypeParam = null;
                }
            }
        }
        // 开票日期
        String invoiceDateStr = (String)customParam.get("invoice_date");
        // invoice_date is a single month, given as yyyy-MM, separate from the date ranges above;
        // the main filter later widens it to the first and last dates of that month.
        boolean containsInvoiceData = checkList != null && checkList.size() > 0
            && checkList.contains("invoicedate_check");
        if (containsInvoiceData) {
            if (ObjectUtils.isEmpty(invoiceDateStr)) {
                invoiceDateStr = "";
            }
        } else {
            if (ObjectUtils.isEmpty(invoiceDateStr)) {
                invoiceDateStr = null;
            }
        }
        // 税率
        Object taxRateObj = customParam.get("tax_rate");
        // The rate is given in percent, such as 13 for 13%; BigDecimalUtil.transDecimal turns
        // whatever JSON type arrived into a BigDecimal.
        BigDecimal taxRateParam = null;
        if (taxRateObj != null) {
            taxRateParam = BigDecimalUtil.transDecimal(customParam.get("tax_rate"));
        }
        Boolean containsTax = checkList != null && checkList.size() > 0
            && checkList.contains("tax_check");
        // With the tax box ticked and no rate, the search is for a rate of 0, which later becomes
        // the band -0.0050 to 0.0050 after division by 100.
        if (containsTax) {
            if (ObjectUtils.isEmpty(taxRateParam)) {
                taxRateParam = BigDecimal.ZERO;
            }
        } else {
            if (ObjectUtils.isEmpty(taxRateParam)) {
                taxRateParam = null;
            }
        }

        // 报账状态
        String expenseStatusParam = (String)customParam.get("expense_status");// 报账状态
        // Expense status, original state, authentication flag, bill type and remark below all
        // follow the tick-box rule: ticked and empty searches for "", unticked and empty adds no
        // condition.
        boolean containStatus =
            checkList != null && checkList.size() > 0 && checkList.contains("status_check");
        if (containStatus) {
            if (ObjectUtils.isEmpty(expenseStatusParam)) {
                expenseStatusParam = "";
            }
        } else {
            if (ObjectUtils.isEmpty(expenseStatusParam)) {
                expenseStatusParam = null;
            }
        }
        // 原票状态
        String originalStateParam = (String)customParam.get("original_state");
        boolean containOriginalState =
            checkList != null && checkList.size() > 0 && checkList.contains("original_check");
        if (containOriginalState) {
            if (ObjectUtils.isEmpty(originalStateParam)) {
                originalStateParam = "";
            }
        } else {
            if (ObjectUtils.isEmpty(originalStateParam)) {
                originalStateParam = null;
            }
        }
        // 认证标志
        String authFlagParam = (String)customParam.get("authenticate_flag");
        boolean containAuthFlag =
            checkList != null && checkList.size() > 0 && checkList.contains("auth_check");
        if (containAuthFlag) {
            if (ObjectUtils.isEmpty(authFlagParam)) {
                authFlagParam = "";
            }
        } else {
            if (ObjectUtils.isEmpty(authFlagParam)) {
                authFlagParam = null;
            }
        }
        // 票据类型
        String billTypeParam = (String)customParam.get("expense_type");
        Boolean containsBill =
            checkList != null && checkList.size() > 0 && checkList.contains("bill_check");
        if (containsBill) {
            if (ObjectUtils.isEmpty(billTypeParam)) {
                billTypeParam = "";
            }
        } else {
            if (ObjectUtils.isEmpty(billTypeParam)) {
                billTypeParam = null;
            }
        }
        // 备注
        String remarkParam = (String)customParam.get("remark");
        // As with seller and buyer, an exact remark wins over the partial remark_query text.
        String remarkQueryParam = (String)customParam.get("remark_query");
        boolean containsRemark =
            checkList != null && checkList.size() > 0 && checkList.contains("remark_check");
        if (containsRemark) {
            if (ObjectUtils.isEmpty(remarkParam)) {
                remarkParam = "";
            }
        } else {
            if (ObjectUtils.isEmpty(remarkParam)) {
                remarkParam = null;
            }
        }

        // Unit price, unit and spec model can only be set by the unit price branch below; in every
        // other case they stay null and never filter.
        BigDecimal goodPriceParam = null;
        String unit = null;
        String specModel = null;
        boolean containsUnitPrice =
            checkList != null && checkList.size() > 0 && checkList.contains("unitprice_check");
        // With the unit price box ticked the item-level keys replace the goods name read above,
        // even with null when items.goods_name is missing, and set unit and spec model. The tax
        // rate is replaced only when items.tax_rate is present.
        if (containsUnitPrice) {
            // 勾选单价时从明细参数中取单价、商品名称、税率、计量单位、规格型号
            Object itemUnitPriceObj = customParam.get("items.unit_price");// 商品单价
            if (itemUnitPriceObj != null) {
                goodPriceParam = BigDecimalUtil.transDecimal(itemUnitPriceObj);
            }
            goodsNameParam = (String)customParam.get("items.goods_name");
            Object itemTaxRateObj = customParam.get("items.tax_rate");
            if (itemTaxRateObj != null) {
                taxRateParam = BigDecimalUtil.transDecimal(itemTaxRateObj);
            }
            unit = (String)customParam.get("items.unit");
            specModel = (String)customParam.get("items.spec_model");
        } else {
            goodPriceParam = null;
        }

        // Unless the unit price or tax box is ticked, any tax rate read so far is dropped, so a
        // rate entered without ticking either box never filters.
        boolean containsUnitPriceOrTax =
            checkList != null && checkList.size() > 0 && (checkList.contains("unitprice_check")
                || checkList.contains("tax_check"));
        if (!containsUnitPriceOrTax) {
            taxRateParam = null;
        }

        // detailFilter applies to the goods-item tables and sonTaxFilter to the motor table; both
        // stay null when no item-level value was given.
        QFilter mainFilter = null;// 主表查询条件
        QFilter detailFilter = null;// 明细查询条件
        QFilter sonTaxFilter = null;// 机动车税率查询条件
        // Filled only by the bill type lookup below, with serial numbers of invoices linked to
        // that expense type.
        List<String> serialNos = new ArrayList<>(16);
        // 根据节点ID封装主表查询条件（发票类型）
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(nodeId)) {
            // 增值税发票
            mainFilter = new QFilter("invoice_type", "in", vatInvoiceTypes);
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(nodeId)) {
            // 二手车
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode());
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(nodeId)) {
            // 铁路
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(nodeId)) {
            // 飞机
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.AIR_INVOICE.getCode());
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(nodeId)) {
            // 运输服务
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode());
        } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(nodeId)) {
            // 船票
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.BOAT_INVOICE.getCode());
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(nodeId)) {
            // 出租车
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.TAXI_INVOICE.getCode());
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(nodeId)) {
            // 定额
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.QUOTA_INVOICE.getCode());
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(nodeId)) {
            // 通行费
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.ROAD_BRIDGE.getCode());
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(nodeId)) {
            // 海关进口增值税专用缴款书
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.HGJKS.getCode());
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(nodeId)) {
            // 完税凭证
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.TAX_PROOF.getCode());
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(nodeId)) {
            // 其他
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(nodeId)) {
            // 通用机打发票（纸质、电子）
            mainFilter = new QFilter("invoice_type", "in",
                new Long[] {InputInvoiceTypeEnum.GENERAL_PAPER.getCode(), InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode()});
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(nodeId)) {
            // 火车退票
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.TRAIN_REFUND.getCode());
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(nodeId)) {
            // 金融发票
            mainFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode());
        }
        // A node code that matches none of the branches above leaves mainFilter null; the query
        // then runs on rim_invoice with invoice_type = "-1" and returns with the main columns,
        // skipping every other filter and join.
        if (mainFilter == null) {
            mainFilter = new QFilter("invoice_type", "=", "-1");
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_invoice", mainFieldsStr,
                mainFilter.toArray(), null);
        }
        // The rim_config setting show_uncheck decides whether unverified invoices are listed; an
        // empty value or "0" limits the list to check_status = 1.
        String isShowUncheck = RimConfigUtils.getConfig("rim_config", "show_uncheck");// 是否显示未验真的发票
        if (org.apache.commons.lang.StringUtils.isEmpty(isShowUncheck) || "0".equals(isShowUncheck)) {
            mainFilter.and("check_status", "=", "1");// 只显示已验真的发票
        }
        mainFilter.and("delete", "=", "1");

        // From here on each present value adds one more condition to mainFilter, all of them
        // ANDed, so the order of the calls does not change the result.
        if (!ObjectUtils.isEmpty(searchInvoiceType)) {
            mainFilter.and("invoice_type", "=", searchInvoiceType);
        }
        if (!ObjectUtils.isEmpty(orgParam)) {
            mainFilter.and("org", "=", orgParam);
        }
        if (!ObjectUtils.isEmpty(taxOrgParam)) {
            mainFilter.and("tax_org", "=", taxOrgParam);
        }

        // Non-administrators are limited to the orgs in authList; an administrator, or a missing
        // isAdmin, gets no org list condition.
        if (isAdmin != null && !isAdmin) {// 系统管理员不用添加管理组织筛选条件
            mainFilter.and("org", "in", authList);
        }
        if (!ObjectUtils.isEmpty(collectTimeStart)) {
            mainFilter.and("createtime", ">=", collectTimeStart);
        }
        if (!ObjectUtils.isEmpty(collectTimeEnd)) {
            mainFilter.and("createtime", "<=", collectTimeEnd);
        }
        if (!ObjectUtils.isEmpty(invoiceDateStartParam)) {
            mainFilter.and("invoice_date", ">=", invoiceDateStartParam);
        }
        if (!ObjectUtils.isEmpty(invoiceDateEndParam)) {
            mainFilter.and("invoice_date", "<=", invoiceDateEndParam);
        }
        if (!ObjectUtils.isEmpty(accountTimeStartParam)) {
            mainFilter.and("account_time", ">=", accountTimeStartParam);
        }
        if (!ObjectUtils.isEmpty(accountTimeEndParam)) {
            mainFilter.and("account_time", "<=", accountTimeEndParam);
        }
        if (!ObjectUtils.isEmpty(authenticateTimeStartParam)) {
            mainFilter.and("authenticate_time", ">=", authenticateTimeStartParam);
        }
        if (!ObjectUtils.isEmpty(authenticateTimeEndParam)) {
            mainFilter.and("authenticate_time", "<=", authenticateTimeEndParam);
        }

        // An exact seller name, including the "" set for a ticked empty box, takes precedence;
        // only when it is null does the partial text add a like '%text%' condition.
        if (sellerNameParam != null) {
            mainFilter.and("saler_name", "=", sellerNameParam);
        } else if (!StringUtils.isEmpty(sellerNameQueryParam)) {
            mainFilter.and("saler_name", "like", "%" + sellerNameQueryParam + "%");
        }
        if (buyerNameParam != null) {
            mainFilter.and("buyer_name", "=", buyerNameParam);
        } else if (!StringUtils.isEmpty(buyerNameQueryParam)) {
            mainFilter.and("buyer_name", "like", "%" + buyerNameQueryParam + "%");
        }
        // goodsNameParam不影响主表筛选
        // specModel不影响主表筛选
        // goodPriceParam不影响主表筛选
        if (invoiceTypeParam != null) {
            // invoiceTypeParam adds another invoice_type equality; because all conditions are
            // ANDed it can only narrow the node's own types.
            mainFilter = mainFilter.and("invoice_type", "=", invoiceTypeParam);
        }
        // taxRateParam不影响主表筛选
        if (expenseStatusParam != null) {
            mainFilter = mainFilter.and("expense_status", "=", expenseStatusParam);
        }
        if (originalStateParam != null) {
            mainFilter = mainFilter.and("original_state", "=", originalStateParam);
        }
        if (authFlagParam != null) {
            mainFilter = mainFilter.and("authenticate_flag", "=", authFlagParam);
        }
        if (remarkParam != null) {
            // Remark uses exact equality when set, including "", and otherwise a like '%text%'
            // condition from remark_query.
            mainFilter = mainFilter.and("remark", "=", remarkParam);
        } else if (!StringUtils.isEmpty(remarkQueryParam)) {
            mainFilter = mainFilter.and("remark", "like", "%" + remarkQueryParam + "%");
        }

        if (invoiceDateStr != null) {
            // The month string is parsed with pattern yyyy-MM and widened to the first and last
            // dates of that month, both inclusive.
            Date invoiceDate = DateUtils.stringToDate(invoiceDateStr, "yyyy-MM");
            Date invoiceDateStart = DateUtils.getFirstDateOfMonth(invoiceDate);
            Date invoiceDateEnd = DateUtils.getLastDateOfMonth(invoiceDate);
            mainFilter = mainFilter.and("invoice_date", ">=", invoiceDateStart).and("invoice_date", "<=", invoiceDateEnd);
        }

        // 票据类型：按费用类型关联的发票流水号筛选
        if (billTypeParam != null) {
            // Bill type is matched by expense-type name, mapped to its number, then to the invoice
            // serial numbers in rim_expense_relation. When the name is unknown or no relation rows
            // exist, no serial_no condition is added and the bill type does not narrow the result.
            QFilter expenseTypeFilter = new QFilter("name", "=", billTypeParam);
            DynamicObject expenseTypeObj =
                QueryServiceHelper.queryOne("rim_expense_type", "number", expenseTypeFilter.toArray());
            if (!ObjectUtils.isEmpty(expenseTypeObj)) {
                String expenseTypeNumber = expenseTypeObj.getString("number");
                QFilter expenseSerialNosFilter = new QFilter("expense_type", "=", expenseTypeNumber);
                DynamicObjectCollection serialNosCollection =
                    QueryServiceHelper.query("rim_expense_relation", "serial_no", expenseSerialNosFilter.toArray());
                if (!serialNosCollection.isEmpty()) {
                    for (DynamicObject serialNoObj : serialNosCollection) {
                        if (ObjectUtils.isEmpty(serialNoObj)) {
                            continue;
                        }
                        serialNos.add(serialNoObj.getString("serial_no"));
                    }
                }
                // serial_no in serialNos restricts the main rows to invoices linked to the chosen
                // expense type.
                if (!CollectionUtils.isEmpty(serialNos)) {
                    mainFilter.and("serial_no", "in", serialNos);
                }
            }
        }
        DataSet mainInvoiceDataSet = null;
        // The null case returned earlier, so the main query runs here; its data set is the left
        // side of every join that follows.
        if (mainFilter != null) {
            // 保存主表查询结果
            mainInvoiceDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_invoice", mainFieldsStr,
                    mainFilter.toArray(), null);
        }

        // 单价筛选仅支持增值税发票、海关进口增值税专用缴款书
        boolean containsUnitPriceCheck = checkList != null && checkList.size() > 0
            && checkList.contains("unitprice_check")
            && !InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(nodeId)
            && !InputInvoiceTypeEnum.HGJKS.getCode().equals(nodeId);
        // Unit price search applies only to the VAT and customs payment nodes. For any other node
        // with the box ticked, an empty result is built by querying invoice_no = "-1" with the
        // main columns, so the report still has its columns.
        if (containsUnitPriceCheck) {
            // 返回空报表
            DataSet nullReult = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_invoice", mainFieldsStr,
                new QFilter[] {new QFilter("invoice_no", "=", "-1")}, null);
            return nullReult;
        }
        // 税率筛选仅支持增值税发票、海关进口增值税专用缴款书、火车票、飞机票、船票、运输发票
        boolean containsTaxCheck = checkList != null && checkList.size() > 0
            && checkList.contains("tax_check")
            && !InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(nodeId)
            && !InputInvoiceTypeEnum.HGJKS.getCode().equals(nodeId)
            && !InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(nodeId)
            && !InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(nodeId)
            && !InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(nodeId)
            && !InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(nodeId);
        // Tax rate search is allowed for the VAT, customs, train, air, boat and transport nodes;
        // any other node with the tax box ticked gets the same empty result as above.
        if (containsTaxCheck) {
            // 返回空报表
            DataSet nullReult = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_invoice", mainFieldsStr,
                new QFilter[] {new QFilter("invoice_no", "=", "-1")}, null);
            return nullReult;
        }

        // 根据节点ID关联从表数据
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(nodeId)
            || InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(nodeId)) {
            // 二手车、其他
            mainInvoiceDataSet = getFilteredDataSet(mainInvoiceDataSet, reportQueryParam);
            // Used-car and other invoices are not joined to any child table: the main rows alone
            // are filtered by the head filters and returned. Like every branch in this chain they
            // return before the sort at the end, so sortInfo is applied only on the VAT path.
            return mainInvoiceDataSet;
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(nodeId)) {
            // 铁路
            DataSet trainDataSet = getFilteredDataSet(train(mainInvoiceDataSet, taxRateParam), reportQueryParam);
            // Train, air and transport receive the tax rate; when it is set their join becomes
            // inner and keeps only tickets in the band.
            return trainDataSet;
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(nodeId)) {
            // 飞机
            DataSet airDataSet = getFilteredDataSet(air(mainInvoiceDataSet, taxRateParam), reportQueryParam);
            return airDataSet;
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(nodeId)
            || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(nodeId)) {
            // 运输
            DataSet transportDataSet = getFilteredDataSet(transport(mainInvoiceDataSet, taxRateParam), reportQueryParam);
            // Boat tickets are read through the same transport table query as transport invoices.
            return transportDataSet;
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(nodeId)) {
            // 出租车
            DataSet taxiDataSet = getFilteredDataSet(taxi(mainInvoiceDataSet), reportQueryParam);
            return taxiDataSet;
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(nodeId)) {
            // 定额
            DataSet quotaDataSet = getFilteredDataSet(quota(mainInvoiceDataSet), reportQueryParam);
            return quotaDataSet;
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(nodeId)
            || InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(nodeId)) {
            // 通行费、通用机打发票（纸质、电子）
            DataSet generalDataSet = getFilteredDataSet(general(mainInvoiceDataSet), reportQueryParam);
            // Toll invoices and general machine-printed invoices both read rim_inv_general; the
            // node filter already covers the paper and electronic general types.
            return generalDataSet;
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(nodeId)) {
            // 海关进口增值税专用缴款书
            DataSet hgjksDataSet =
                getFilteredDataSet(hgjks(mainInvoiceDataSet, goodsNameParam, taxRateParam, goodPriceParam),
                    reportQueryParam);
            // The customs path receives the exact goods name, the tax rate and the unit price, but
            // not the partial goods name text, unit or spec model.
            return hgjksDataSet;
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(nodeId)) {
            // 完税凭证
            DataSet taxProofDataSet = getFilteredDataSet(taxProof(mainInvoiceDataSet), reportQueryParam);
            return taxProofDataSet;
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(nodeId)) {
            // 火车退票
            DataSet trainRefundDataSet = getFilteredDataSet(trainRefund(mainInvoiceDataSet), reportQueryParam);
            return trainRefundDataSet;
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(nodeId)) {
            // 金融发票
            DataSet financialInvoiceDataSet = getFilteredDataSet(financialInvoice(mainInvoiceDataSet), reportQueryParam);
            // Every node with a main filter except ORDINARY_ELECTRON has returned by this point,
            // so only the VAT node goes on to the goods-item logic below.
            return financialInvoiceDataSet;
        }

        // 发票明细查询筛选
        if (goodPriceParam != null) {
            // Unit price matches a half-open band of ±0.005: for 10.00 the rows with 9.995 <=
            // unit_price < 10.005 pass, that is, prices that round half up to 10.00 at two
            // decimals.
            detailFilter =
                new QFilter("items.unit_price", ">=", goodPriceParam.subtract(BigDecimal.valueOf(0.005))).and(
                    "items.unit_price", "<", goodPriceParam.add(BigDecimal.valueOf(0.005)));
        }
        // As for seller and buyer, an exact goods name wins over the partial text; each item
        // condition is either started or ANDed onto detailFilter, so the order of these blocks
        // does not matter.
        if (goodsNameParam != null) {
            if (detailFilter == null) {
                detailFilter = new QFilter("items.goods_name", "=", goodsNameParam);
            } else {
                detailFilter = detailFilter.and("items.goods_name", "=", goodsNameParam);
            }
        } else if (!StringUtils.isEmpty(goodsNameQueryParam)) {
            if (detailFilter == null) {
                detailFilter = new QFilter("items.goods_name", "like", "%" + goodsNameQueryParam + "%");
            } else {
                detailFilter = detailFilter.and("items.goods_name", "like", "%" + goodsNameQueryParam + "%");
            }
        }
        // 税率按百分比换算后上下浮动0.005
        if (taxRateParam != null) {
            // The percent rate is divided by 100 to scale 4 with rounding mode 2 (ROUND_CEILING),
            // then widened by 0.005 on each side, inclusive: 13 gives 0.1300 and the band 0.1250
            // to 0.1350. train, air, transport and hgjks build the same band.
            BigDecimal subtract =
                taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).subtract(BigDecimal.valueOf(0.005));
            BigDecimal add = taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).add(BigDecimal.valueOf(0.005));
            if (detailFilter == null) {
                detailFilter = new QFilter("items.tax_rate", ">=", subtract).and("items.tax_rate", "<=", add);
            } else {
                detailFilter = detailFilter.and("items.tax_rate", ">=", subtract).and("items.tax_rate", "<=", add);
            }
            // sonTaxFilter uses the same band on the motor table's tax_rate column, which has no
            // items prefix.
            if (!ObjectUtils.isEmpty(taxRateParam)) {
                // taxRateParam不空的话，建立子表中的过滤规则
                sonTaxFilter = new QFilter("tax_rate", ">=", subtract).and("tax_rate", "<=", add);
            }
        }
        // Unit and spec model are set only when the unit price box is ticked, and they then filter
        // by exact equality.
        if (unit != null) {
            if (detailFilter == null) {
                detailFilter = new QFilter("items.unit", "=", unit);
            } else {
                detailFilter = detailFilter.and("items.unit", "=", unit);
            }
        }
        if (specModel != null) {
            if (detailFilter == null) {
                detailFilter = new QFilter("items.spec_model", "=", specModel);
            } else {
                detailFilter = detailFilter.and("items.spec_model", "=", specModel);
            }
        }

        // 查询明细表数据
        DataSet detailDataSet = null;
        // Each of the four item tables gets its own query, with the same filter on the same nine
        // columns from detailFieldsStr.
        DataSet ordinaryDataSet = null;
        DataSet specialDataSet = null;
        DataSet tollDataSet = null;
        DataSet sonDataSet = null;
        DataSet electricDataSet = null;
        // With a detail filter only matching item rows are read; without one every item row of the
        // four tables is read and the join alone decides which rows remain.
        if (detailFilter != null) {
            ordinaryDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_ordinary", detailFieldsStr,
                    detailFilter.toArray(), null);
            specialDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_special", detailFieldsStr,
                    detailFilter.toArray(), null);
            tollDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_toll", detailFieldsStr,
                detailFilter.toArray(), null);
            electricDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_electric", detailFieldsStr,
                    detailFilter.toArray(), null);
            // The four item sets are unioned into one set keyed by serial_no, which is joined to
            // the main rows below.
            detailDataSet = ordinaryDataSet.union(specialDataSet).union(tollDataSet).union(electricDataSet);
        } else {
            ordinaryDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_ordinary", detailFieldsStr, null,
                    null);
            specialDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_special", detailFieldsStr, null,
                    null);
            tollDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_toll", detailFieldsStr, null, null);
            electricDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_electric", detailFieldsStr, null,
                    null);
            detailDataSet = ordinaryDataSet.union(specialDataSet).union(tollDataSet).union(electricDataSet);
        }
        boolean containsUnit = checkList != null && checkList.size() > 0
            && checkList.contains("unitprice_check");
        // Motor invoices are added only when the unit price box is not ticked. They have no goods
        // lines, so invoice_amount is reported as unit price and detail amount,
        // effective_tax_amount as tax amount, and the text columns are empty.
        if (!containsUnit) {
            // 查询机动车表数据
            if (sonTaxFilter != null) {
                // Under a tax band the motor rows report num 1 and are limited to the band. The
                // nine columns follow the order of detailFieldsStr so they can be unioned with the
                // item rows.
                String motorFieldsStr =
                    "serial_no, '' as goods_name, '' as spec_model, invoice_amount as items.unit_price, '' as items.unit, 1 as items.num, invoice_amount as items.detail_amount, tax_rate as items.tax_rate, effective_tax_amount as items.tax_amount";
                sonDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_motor", motorFieldsStr,
                    sonTaxFilter.toArray(), null);
                if (detailDataSet == null) {
                    detailDataSet = sonDataSet;
                } else {
                    detailDataSet = detailDataSet.union(sonDataSet);
                }
            } else {
                // Without a tax band every motor row is read, with num reported as 0.
                String motorFieldsStr =
                    "serial_no, '' as goods_name, '' as spec_model, invoice_amount as items.unit_price, '' as items.unit, 0 as items.num, invoice_amount as items.detail_amount, tax_rate as items.tax_rate, effective_tax_amount as items.tax_amount";
                sonDataSet =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_motor", motorFieldsStr, null,
                        null);
                if (detailDataSet == null) {
                    detailDataSet = sonDataSet;
                } else {
                    detailDataSet = detailDataSet.union(sonDataSet);
                }
            }
        }
        DataSet dataSet = null;
        // 主表明细表融合
        if (goodsNameParam == null && taxRateParam == null && goodPriceParam == null) {
            // With no goods name, tax rate or unit price a left join keeps invoices that have no
            // item row and gives one row per item otherwise. The else branch joins inner, keeping
            // only invoices with at least one matching item.
            if (mainInvoiceDataSet != null) {
                // 主表明细关联
                dataSet = mainInvoiceDataSet.join(detailDataSet, JoinType.LEFT)// 左连接
                    .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                    .select(selectedFeilds)// 选择需要的字段
                    .finish();
            }
        } else {
            if (mainInvoiceDataSet != null) {
                // selectedFeilds multiplies items.tax_rate by 100, so a stored 0.13 is shown as
                // 13, the same unit the search form uses.
                dataSet = mainInvoiceDataSet.join(detailDataSet, JoinType.INNER)// 内连接
                    .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                    .select(selectedFeilds)// 选择需要的字段
                    .finish();
            }
        }
        // 应用过滤条件
        dataSet = getFilteredDataSet(dataSet, reportQueryParam);
        // 排序(简单排序处理)
        List<String> orderBy = new ArrayList<>(16);
        // Only the single sort expression from getSortInfo is used; when it is empty no orderBy is
        // applied.
        if (!StringUtils.isEmpty(reportQueryParam.getSortInfo())) {
            orderBy.add(reportQueryParam.getSortInfo());
        }
        if (!CollectionUtils.isEmpty(orderBy)) {
            dataSet = dataSet.orderBy(orderBy.toArray(new String[0]));
        }
        return dataSet;
    }

    /**
     * Turns the report's head filters into one where string for DataSet.where, joining the parts
     * with and. Date columns become to_date literals, invoice_type names are looked up as ids,
     * numeric columns are written as numbers, and other columns use QFilter.toCurrentString, where
     * is null and is not null also match empty strings. A filter giving no text is skipped, and
     * with no parts the data set is returned unchanged.
     */
    private DataSet getFilteredDataSet(DataSet dataSet, ReportQueryParam reportQueryParam) {
        // 报表过滤条件拼接到dataset中
        String whereCondition = "";
        List<QFilter> headfilters = reportQueryParam.getFilter().getHeadFilters();
        int countFilterNum = 0;
        for (QFilter filter : headfilters) {

            String filterStr = "";
            // Date columns are written as to_date with the pattern yyyy-MM-dd HH:mm:ss, matching
            // the SimpleDateFormat used to format the values.
            if ("invoice_date".equals(filter.getProperty()) || "createtime".equals(filter.getProperty())
                || "select_time".equals(filter.getProperty()) || "entry_date".equals(filter.getProperty())
                || "tax_period".equals(filter.getProperty())) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = null;
                Date startDate = null;
                Date endDate = null;
                // For = the value arrives as a yyyy-MM-dd string and is expanded to a whole day.
                // For invoice_date, tax_period and select_time the day is first moved back one:
                // choosing day D gives the range from the parsed time of D-1 to the end of D-1.
                // createtime and entry_date use D itself.
                if ("=".equals(filter.getCP())) {
                    startDate = DateUtils.stringToDate((String)filter.getValue(), "yyyy-MM-dd");
                    if ("invoice_date".equals(filter.getProperty()) || "tax_period".equals(filter.getProperty())
                        || "select_time".equals(filter.getProperty())) {
                        startDate = DateUtils.addDay(startDate, -1);
                    }
                    endDate = DateUtils.getDayEndTime(startDate);
                    String startDateStr = sdf.format(startDate);
                    String endDateStr = sdf.format(endDate);
                    filterStr = filterStr.concat(filter.getProperty().concat(" >= ").concat("to_date(")
                        .concat("'" + startDateStr + "'").concat(", 'yyyy-MM-dd HH:mm:ss') and "))
                        .concat(filter.getProperty().concat(" <= ").concat("to_date(").concat("'" + endDateStr + "'")
                            .concat(", 'yyyy-MM-dd HH:mm:ss')"));
                } else if ("<".equals(filter.getCP())) {
                    // For < the bound becomes the end of the given day, so rows on that day are
                    // kept; any other operator uses the Date value as given.
                    date = (Date)filter.getValue();
                    date = DateUtils.getDayEndTime(date);
                } else {
                    date = (Date)filter.getValue();
                }
                // filterStr is still empty only when the operator was not =, so this block builds
                // the single-operator form.
                if (StringUtils.isEmpty(filterStr)) {
                    // The one-day shift back for invoice_date, tax_period and select_time applies
                    // here too, after any end-of-day move.
                    if ("invoice_date".equals(filter.getProperty()) || "tax_period".equals(filter.getProperty())
                        || "select_time".equals(filter.getProperty())) {
                        date = DateUtils.addDay(date, -1);
                    }
                    String dateStr = sdf.format(date);
                    filterStr = filter.getProperty().concat(" " + filter.getCP() + " ").concat("to_date(")
                        .concat("'" + dateStr + "'").concat(", 'yyyy-MM-dd HH:mm:ss')");
                    // 处理嵌套参数
                    List<QFilter.QFilterNest> nestFilters = filter.getNests(false);
                    // Nested filters are read only in this non-= branch. Each nested date gets the
                    // same one-day shift for those three columns, a < nest gets the end-of-day
                    // move, and each part is appended with and.
                    if (!CollectionUtils.isEmpty(nestFilters)) {
                        for (QFilter.QFilterNest nestFilter : nestFilters) {
                            QFilter nest = nestFilter.getFilter();
                            if (ObjectUtils.isEmpty(nest)) {
                                continue;
                            }
                            String nestStr = null;
                            Date nestDate = (Date)nest.getValue();
                            if ("invoice_date".equals(nest.getProperty()) || "tax_period".equals(nest.getProperty())
                                || "select_time".equals(nest.getProperty())) {
                                nestDate = DateUtils.addDay(nestDate, -1);
                            }
                            if ("<".equals(nest.getCP())) {
                                nestStr = sdf.format(DateUtils.getDayEndTime(nestDate));
                            } else {
                                nestStr = sdf.format(nestDate);
                            }
                            filterStr =
                                filterStr.concat(" and ").concat(nest.getProperty().concat(" " + nest.getCP() + " ")
                                    .concat("to_date(").concat("'" + nestStr + "'").concat(", 'yyyy-MM-dd HH:mm:ss')"));
                        }
                    }
                }
            } else if ("invoice_type".equals(filter.getProperty())) {
                // For invoice_type the null checks are written as = null and <> null, unlike the
                // other text columns, which also check for empty strings.
                if ("is not null".equals(filter.getCP())) {
                    filterStr = "invoice_type <> null";
                } else if ("is null".equals(filter.getCP())) {
                    filterStr = "invoice_type = null";
                } else {
                    // Other invoice_type operators are treated as conditions on type names:
                    // filterdInvoiceType runs the filter text against bd_invoicetype names, and
                    // the matching ids become an in list, so ids 1 and 2 give invoice_type in
                    // (1,2). With no match invoice_type = -1 is used.
                    List<Long> invoiceType = filterdInvoiceType(filter.toCurrentString());
                    if (CollectionUtils.isEmpty(invoiceType)) {
                        filterStr = "invoice_type = -1";
                    } else {
                        String invoiceTypeStr = "(";
                        for (Long type : invoiceType) {
                            if (ObjectUtils.isEmpty(type)) {
                                continue;
                            }
                            invoiceTypeStr = invoiceTypeStr.concat(type.toString() + ",");
                        }
                        // Each id was appended with a trailing comma; the last comma is cut off
                        // before the closing parenthesis is added.
                        invoiceTypeStr = invoiceTypeStr.substring(0, invoiceTypeStr.length() - 1).concat(")");
                        filterStr = "invoice_type in " + invoiceTypeStr;
                    }
                }
            } else if ("effective_tax_amount".equals(filter.getProperty()) || "total_amount".equals(filter.getProperty())
                || "num".equals(filter.getProperty()) || "detail_amount".equals(filter.getProperty())
                || "tax_rate".equals(filter.getProperty()) || "tax_amount".equals(filter.getProperty())
                || "unit_price".equals(filter.getProperty()) || "mileage".equals(filter.getProperty())
                || "fuel_surcharge".equals(filter.getProperty())
                || "airport_construction_fee".equals(filter.getProperty())) {
                // Amount, rate, quantity, mileage and fee columns are written as double values,
                // taken either from a BigDecimal or from a numeric string.
                Number numValue = null;
                if (filter.getValue() instanceof BigDecimal) {
                    numValue = BigDecimalUtil.transDecimal(filter.getValue()).doubleValue();
                } else if (filter.getValue() instanceof String) {
                    numValue = Double.valueOf((String)filter.getValue());
                }
                filterStr = filter.getProperty() + " " + filter.getCP() + " " + numValue;
            } else {
                // For the remaining columns is not null requires a value that is neither null nor
                // '', and is null accepts either null or ''.
                if ("is not null".equals(filter.getCP())) {
                    filterStr = filter.getProperty() + " <> null and " + filter.getProperty() + "<> ''";
                } else if ("is null".equals(filter.getCP())) {
                    filterStr = "(" + filter.getProperty() + " = null or " + filter.getProperty() + " = '')";
                } else {
                    filterStr = filter.toCurrentString();
                }
            }
            // Empty parts are skipped and and is added only between parts, so the where string
            // never starts or ends with and.
            if (StringUtils.isEmpty(filterStr)) {
                continue;
            }
            if (!StringUtils.isEmpty(whereCondition)) {
                whereCondition = whereCondition.concat(" and ");
            }
            whereCondition = whereCondition.concat(filterStr);
        }
        if (!StringUtils.isEmpty(whereCondition)) {
            dataSet = dataSet.where(whereCondition);
        }
        return dataSet;
    }

    private void showField(Long nodeId) {
    }

    // 根据发票种类名称查id
    private List<Long> filterdInvoiceType(String filterStr) {
        // The filter text is reused by renaming its first invoice_type to name, so a condition on
        // invoice_type becomes the same condition on bd_invoicetype.name. All invoice types are
        // read and filtered with DataSet.where, and the ids of the matching rows are returned.
        // Empty text returns null, which the caller handles like an empty list.
        if (!StringUtils.isEmpty(filterStr)) {
            filterStr = filterStr.replaceFirst("invoice_type", "name");
            DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_invoicetype", "id, name", null, null);
            dataSet = dataSet.where(filterStr);
            List<Long> invoiceTypes = new ArrayList<>(16);
            while (dataSet.hasNext()) {
                Row typeRow = dataSet.next();
                if (ObjectUtils.isEmpty(typeRow)) {
                    continue;
                }
                invoiceTypes.add(typeRow.getLong("id"));
            }
            return invoiceTypes;
        }
        return null;
    }

    // 铁路发票明细查询
    private DataSet train(DataSet mainInvoiceDataSet, BigDecimal taxRateParam) {
        // The output columns are the main columns split from mainFieldsStr plus trainFields; the
        // child query also lists serial_no because the join needs it.
        String[] mainFields = mainFieldsStr.split(",");
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, trainFields);

        QFilter trainFilter = null;
        // With a tax rate the train rows are limited to the band and joined inner, so invoices
        // without a matching ticket row are dropped; without one a left join keeps every main row.
        if (!ObjectUtils.isEmpty(taxRateParam)) {
            trainFilter = new QFilter("tax_rate", ">=",
                taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).subtract(BigDecimal.valueOf(0.005))).and("tax_rate",
                    "<=", taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).add(BigDecimal.valueOf(0.005)));
        }

        // 查询子表数据
        DataSet trainDataSet = null;
        DataSet dataSet = null;
        if (trainFilter != null) {
            trainDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_train",
                    "train_num,serial_no, sequence_no, train_time, station_get_on, station_get_off, passenger_name, seat_grade",
                    trainFilter.toArray(), null);
            // 主表与子表数据关联
            dataSet = mainInvoiceDataSet.join(trainDataSet, JoinType.INNER)// 内连接
                .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                .select(selectedFields)// 选择需要的字段
                .finish();
        } else {
            trainDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_train",
                    "train_num,serial_no, sequence_no, train_time, station_get_on, station_get_off, passenger_name, seat_grade",
                    null, null);
            // 主表与子表数据关联
            dataSet = mainInvoiceDataSet.join(trainDataSet, JoinType.LEFT)// 左连接
                .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                .select(selectedFields)// 选择需要的字段
                .finish();
        }
        return dataSet;
    }

    // 飞机发票明细查询
    private DataSet air(DataSet mainInvoiceDataSet, BigDecimal taxRateParam) {
        // Same pattern as train on rim_inv_air: an inner join under a tax band, and a left join
        // otherwise.
        String[] mainFields = mainFieldsStr.split(",");
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, airFields);
        // 查询子表数据
        QFilter airFilter = null;
        if (!ObjectUtils.isEmpty(taxRateParam)) {
            airFilter = new QFilter("tax_rate", ">=",
                taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).subtract(BigDecimal.valueOf(0.005))).and("tax_rate",
                    "<=", taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).add(BigDecimal.valueOf(0.005)));
        }
        DataSet airDataSet = null;
        DataSet resultDataSet = null;
        if (airFilter != null) {
            airDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_air",
                    "eticket_no,serial_no, print_num, place_of_departure, destination, customer_name, customer_id_no, seat_grade, airport_construction_fee,fuel_surcharge",
                    airFilter.toArray(), null);
            resultDataSet = mainInvoiceDataSet.join(airDataSet, JoinType.INNER)// 内连接
                .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                .select(selectedFields)// 选择需要的字段
                .finish();
        } else {
            airDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_air",
                "eticket_no,serial_no, print_num, place_of_departure, destination, customer_name, customer_id_no, seat_grade, airport_construction_fee,fuel_surcharge",
                null, null);
            resultDataSet = mainInvoiceDataSet.join(airDataSet, JoinType.LEFT)// 左连接
                .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                .select(selectedFields)// 选择需要的字段
                .finish();
        }
        return resultDataSet;
    }

    // 运输明细查询
    private DataSet transport(DataSet mainInvoiceDataSet, BigDecimal taxRateParam) {
        // Used for both the transport and the boat node, with the same tax band rule as train and
        // air.
        String[] mainFields = mainFieldsStr.split(",");
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, transportFields);
        // 查询子表数据
        QFilter transportFilter = null;
        if (!ObjectUtils.isEmpty(taxRateParam)) {
            transportFilter = new QFilter("tax_rate", ">=",
                taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).subtract(BigDecimal.valueOf(0.005))).and("tax_rate",
                    "<=", taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).add(BigDecimal.valueOf(0.005)));
        }
        DataSet resultDataSet;
        if (transportFilter != null) {
            DataSet transportDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_transport",
                "station_get_on,serial_no, station_get_off, passenger_name, time", transportFilter.toArray(), null);
            resultDataSet = mainInvoiceDataSet.join(transportDataSet, JoinType.INNER)// 内连接
                .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                .select(selectedFields)// 选择需要的字段
                .finish();
        } else {
            DataSet transportDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_transport",
                    "station_get_on,serial_no, station_get_off, passenger_name, time", null, null);
            resultDataSet = mainInvoiceDataSet.join(transportDataSet, JoinType.LEFT)// 左连接
                .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                .select(selectedFields)// 选择需要的字段
                .finish();
        }
        return resultDataSet;
    }

    // 出租车明细查询
    private DataSet taxi(DataSet mainInvoiceDataSet) {
        // The taxi, quota, general, tax proof, train refund and financial helpers take no search
        // values. Each reads its whole child table and left-joins it, so a main row without a
        // child row keeps empty child columns and a main row with several child rows appears once
        // per child row.
        String[] mainFields = mainFieldsStr.split(",");
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, taxiFields);
        // 查询子表数据
        DataSet taxiDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_taxi",
            "serial_no, time_get_on,time_get_off, mileage", null, null);
        // 主表与子表数据关联
        DataSet dataSet = mainInvoiceDataSet.join(taxiDataSet, JoinType.LEFT)// 左连接
            .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
            .select(selectedFields)// 选择需要的字段
            .finish();
        return dataSet;
    }

    // 定额明细查询
    private DataSet quota(DataSet mainInvoiceDataSet) {
        String[] mainFields = mainFieldsStr.split(",");
        // Quota invoices add only the place column to the main columns.
        String[] quotaFields = new String[] {"place"};
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, quotaFields);
        // 查询子表数据
        DataSet quotaDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_quota",
            "serial_no, place", null, null);
        // 主表与子表数据关联
        DataSet dataSet = mainInvoiceDataSet.join(quotaDataSet, JoinType.LEFT)// 左连接
            .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
            .select(selectedFields)// 选择需要的字段
            .finish();
        return dataSet;
    }

    // 通行费、通用机打发票（纸质、电子）明细查询
    private DataSet general(DataSet mainInvoiceDataSet) {
        // Adds entrance, exit and time from rim_inv_general to the main columns.
        String[] mainFields = mainFieldsStr.split(",");
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, generalFields);
        // 查询子表数据
        DataSet generalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_general",
            "serial_no, entrance, exit, time", null, null);
        // 主表与子表数据关联
        DataSet dataSet = mainInvoiceDataSet.join(generalDataSet, JoinType.LEFT)// 左连接
            .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
            .select(selectedFields)// 选择需要的字段
            .finish();
        return dataSet;
    }

    // 海关进口增值税专用缴款书
    private DataSet hgjks(DataSet mainInvoiceDataSet, String goodsNameParam, BigDecimal taxRateParam,
        BigDecimal goodPriceParam) {
        // Builds its own item filter from the exact goods name, the tax band and the unit price
        // band, with the same bands as the VAT path. Any of them switches the join from left to
        // inner.
        String[] mainFields = mainFieldsStr.split(",");
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, hgjksFields);
        // 查询子表数据
        QFilter hgjksFilter = null;
        if (!ObjectUtils.isEmpty(goodsNameParam)) {
            hgjksFilter = new QFilter("items.goods_name", "=", goodsNameParam);
        }
        if (!ObjectUtils.isEmpty(taxRateParam)) {
            if (hgjksFilter == null) {
                hgjksFilter = new QFilter("items.tax_rate", ">=",
                    taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).subtract(BigDecimal.valueOf(0.005))).and(
                        "items.tax_rate", "<=",
                        taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).add(BigDecimal.valueOf(0.005)));
            } else {
                hgjksFilter = hgjksFilter.and("items.tax_rate", ">=",
                    taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).subtract(BigDecimal.valueOf(0.005))).and(
                        "items.tax_rate", "<=",
                        taxRateParam.divide(BigDecimal.valueOf(100), 4, 2).add(BigDecimal.valueOf(0.005)));
            }
        }
        if (!ObjectUtils.isEmpty(goodPriceParam)) {
            if (hgjksFilter == null) {
                hgjksFilter =
                    new QFilter("items.unit_price", ">=", goodPriceParam.subtract(BigDecimal.valueOf(0.005))).and(
                        "items.unit_price", "<", goodPriceParam.add(BigDecimal.valueOf(0.005)));
            } else {
                hgjksFilter = hgjksFilter.and("items.unit_price", ">=",
                    goodPriceParam.subtract(BigDecimal.valueOf(0.005))).and("items.unit_price", "<",
                        goodPriceParam.add(BigDecimal.valueOf(0.005)));
            }
        }
        DataSet hgjksDataSet = null;
        DataSet dataSet = null;
        if (hgjksFilter == null) {
            // hgjksFields aliases the items.* columns to plain names and multiplies tax_rate by
            // 100, as selectedFeilds does on the VAT path.
            hgjksDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_custom",
                    "serial_no, custom_declaration_no, dept_name,declare_no, contract_no,trans_tool_no,pay_limit_date,get_office,items.goods_name,items.num,items.unit,items.unit_price,items.tax_rate,items.tax_amount",
                    null, null);
            // 主表与子表数据关联
            dataSet = mainInvoiceDataSet.join(hgjksDataSet, JoinType.LEFT)// 左连接
                .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                .select(selectedFields)// 选择需要的字段
                .finish();
        } else {
            hgjksDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_custom",
                    "serial_no, custom_declaration_no, dept_name,declare_no, contract_no,trans_tool_no,pay_limit_date,get_office,items.goods_name,items.num,items.unit,items.unit_price,items.tax_rate,items.tax_amount",
                    hgjksFilter.toArray(), null);
            // 主表与子表数据关联
            dataSet = mainInvoiceDataSet.join(hgjksDataSet, JoinType.INNER)// 内连接
                .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
                .select(selectedFields)// 选择需要的字段
                .finish();
        }
        return dataSet;
    }

    // 完税凭证
    private DataSet taxProof(DataSet mainInvoiceDataSet) {
        // Adds tax_paid_proof_no from rim_inv_tax_proof to the main columns.
        String[] mainFields = mainFieldsStr.split(",");
        String[] taxProofFields = new String[] {"tax_paid_proof_no"};
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, taxProofFields);
        // 查询子表数据
        DataSet taxProofDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_tax_proof",
            "serial_no, tax_paid_proof_no", null, null);
        // 主表与子表数据关联
        DataSet dataSet = mainInvoiceDataSet.join(taxProofDataSet, JoinType.LEFT)// 左连接
            .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
            .select(selectedFields)// 选择需要的字段
            .finish();
        return dataSet;
    }

    // 火车退票
    private DataSet trainRefund(DataSet mainInvoiceDataSet) {
        String[] mainFields = mainFieldsStr.split(",");
        // Adds the number column of rim_inv_train_refund to the main columns.
        String[] taxProofFields = new String[] {"number"};
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, taxProofFields);
        // 查询子表数据
        DataSet taxProofDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_train_refund",
            "serial_no, number", null, null);
        // 主表与子表数据关联
        DataSet dataSet = mainInvoiceDataSet.join(taxProofDataSet, JoinType.LEFT)// 左连接
            .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
            .select(selectedFields)// 选择需要的字段
            .finish();
        return dataSet;
    }

    // 金融发票
    private DataSet financialInvoice(DataSet mainInvoiceDataSet) {
        // Adds the invoicing party and payer party codes and names from rim_inv_financial to the
        // main columns.
        String[] mainFields = mainFieldsStr.split(",");
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, financialFields);
        // 查询子表数据
        DataSet taxProofDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_financial",
            "serial_no, invoicing_party_code, invoicing_party_name, payer_party_code, payer_party_name", null, null);
        // 主表与子表数据关联
        DataSet dataSet = mainInvoiceDataSet.join(taxProofDataSet, JoinType.LEFT)// 左连接
            .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
            .select(selectedFields)// 选择需要的字段
            .finish();
        return dataSet;
    }

    // 电子发票
    private DataSet electric(DataSet mainInvoiceDataSet) {
        String[] mainFields = mainFieldsStr.split(",");
        String[] selectedFields = (String[])ArrayUtils.addAll(mainFields, electricFields);
        // 查询子表数据
        DataSet electricDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_electric",
            "serial_no, total_deduct, main_goods_name", null, null);
        // 主表与子表数据关联
        DataSet dataSet = mainInvoiceDataSet.join(electricDataSet, JoinType.LEFT)// 左连接
            .on("serial_no", "serial_no")// 按照主表从表的serial_no相等进行关联
            .select(selectedFields)// 选择需要的字段
            .finish();
        return dataSet;
    }
}
