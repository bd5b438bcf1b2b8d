/*
 * Checks invoices against configurable verification rules and produces the result entries and
 * messages shown to users. getVerfifyConfig picks the active rim_verify configuration for an
 * organization and bill type, then adds blacklist and sensitive-word lists to it. getVerifyItem
 * turns that config plus the bill parameters into VerifyItem objects carrying VerifyQFilter
 * conditions. compare(VerifyItem, ...) evaluates each item against an invoice map and, on a hit,
 * returns a VerifyResultDto filled by setMsg. Separately, the verifySequenceNo overloads flag
 * consecutive invoice numbers within a batch or among stored invoices, and rewrite each invoice's
 * errorLevel, verifyResult and message fields.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.html.HtmlEscapers;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyQFilter;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.ScriptUtils;

/**
 * Holds only static methods and keeps no state besides the logger. Callers obtain the config
 * first, then build items from it, then run compare for each item and invoice. The order matters
 * because item construction reads keys such as black_list_value, sensitive_word_value and
 * expense_deadline, which only the config supplies.
 */
public class VerifyService {

    /**
     * Records the boolean expressions sent to the script engine, their failures, and the serial
     * number used for modify_invoice messages.
     */
    private static Log LOGGER = LogFactory.getLog(VerifyService.class);

    /**
     * 对发票进行校验
     * @param item 校验项
     * @param dataMap 单据数据
     * @param invoiceMap 发票
     * @return
     */
    public static VerifyResultDto compare(VerifyItem item, Map<String, Object> dataMap, Map<String, Object> invoiceMap) {
        // A single filter is evaluated directly. Several filters are joined into one boolean
        // expression string so that the configured brackets and and/or logic are honoured.
        List<VerifyQFilter> filterList = item.getFilterList();
        StringBuilder sb = new StringBuilder();
        // Kept as a string because the multi-filter path takes its answer from the script engine's
        // toString. Any value other than "true" counts as no hit.
        String result = "false";
        // After the loop these hold the last filter's values. setMsg uses them for texts such as
        // the buyer-name mismatch message.
        Object invoiceValue = null;
        Object compareValue = null;
        if (filterList.size() == 1) {
            VerifyQFilter filter = filterList.get(0);
            invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap, filter.getProperty());
            compareValue = filter.getValue();
            result = compare(invoiceValue, filter.getCp(), compareValue, invoiceMap).toString();
        }else {
            for (VerifyQFilter filter : filterList) {
                // Brackets are copied verbatim, so the configured rows must balance them.
                // getVerifyItem adds one outer pair around custom rows.
                if(StringUtils.isNotEmpty(filter.getLeftBracket())) {
                    sb.append(filter.getLeftBracket());
                }
                invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap, filter.getProperty());
                compareValue = filter.getValue();
                // Appends the literal true or false. For example, filters A (true, logic 0), B
                // (false, logic 1) and C (true) build "true&&false||true".
                sb.append(compare(invoiceValue, filter.getCp(), compareValue, invoiceMap));
                if(StringUtils.isNotEmpty(filter.getRightBracket())) {
                    sb.append(filter.getRightBracket());
                }
                // Logic code 0 maps to and, code 1 to or; any other code adds no operator.
                if("0".equals(filter.getLogic())) {
                    sb.append("&&");
                }
                if("1".equals(filter.getLogic())) {
                    sb.append("||");
                }
            }
            String resutlStr = sb.toString();
            // The last filter's logic code still appends an operator, so a dangling && or || is
            // cut off before evaluation.
            if(resutlStr.endsWith("&&") || resutlStr.endsWith("||")) {
                resutlStr = resutlStr.substring(0, resutlStr.length() - 2);
            }
            try {
                LOGGER.info("compare_scriptEngine:" + resutlStr);
                // A malformed expression, for example one with unbalanced brackets, throws here.
                // It is then treated as no hit rather than propagated.
                result = ScriptUtils.eval(resutlStr).toString();
            } catch (Exception e) {
                LOGGER.error("compare异常:" + resutlStr + e);
                result = "false";
            }
        }
        if("true".equals(result)) {
            // The dto starts with the item's type and level; setMsg then fills the key, name and
            // messages according to the type.
            VerifyResultDto dto = new VerifyResultDto(item.getConfigType(), item.getConfig());
            setMsg(dto, invoiceValue, compareValue, invoiceMap);
            // For repeat expense the status filter alone does not decide. The hit stands only when
            // a bill other than the current one uses the invoice, as queryExpenseNum reports.
            if("repeat_expense".equals(item.getConfigType())) {
                // 判断是否被其他单据报销
                Boolean flag = queryExpenseNum(dataMap, invoiceMap.get("serial_no"), dto);
                if(!flag) {
                    return null;
                }
            }else if("custom_config".equals(item.getConfigType())) {
                dto.setName(item.getName());
                dto.setMsg(item.getMsg());
            }
            return dto;
        }else {
            return null;
        }
    }

    /**
     * 发票连号 单组验证重载
     *
     * @param oneJson 单组
     * @return 单组
     */
    public static JSONArray verifySequenceNo(Map<String, Object> param,JSONArray oneJson) {
        //获取验证配置项
        JSONObject config = getVerfifyConfig(param);
        // An empty config leaves the array untouched. Otherwise each invoice object is updated in
        // place and also written back into its slot.
        if(config!=null) {
            // sequence_no is the level to report. The value 3 switches the check off, and an empty
            // sequence_type also disables it.
            String configValue = config.getString("sequence_no");
            String seqinvoiceType =config.getString("sequence_type");
            // 未设置类型，不执行连号验证。不配置类型，却配置连号错误等级，是配置接口错误，保持无错误默认值。
            if(StringUtils.isNotEmpty(seqinvoiceType) && StringUtils.isNotEmpty(configValue) && !"3".equals(configValue)) {
                // sequence_size is how many numbers on each side count as consecutive; when absent
                // it is 1, so number 100 checks 99 and 101.
                Integer seqinvoiceSize = config.getInteger("sequence_size");
                if(seqinvoiceSize==null) {
                    seqinvoiceSize=1;
                }
                int size = oneJson.size();
                //存放关键字=已存在的发票号码
                Map<String, String> existMap = new HashMap<>(8);
                //收集同类型同代码的发票号码
                for(int i=0;i<oneJson.size();i++) {
                    //获取发票
                    JSONObject invoice = oneJson.getJSONObject(i);
                    // First pass: builds one string of known numbers per type-plus-code key across
                    // the whole batch. This lets the second pass find neighbours inside the batch
                    // before asking the database.
                    String invoiceCode = verifySequenceNoGetValue(invoice, "invoiceCode", "invoice_code");
                    String invoiceNo = verifySequenceNoGetValue(invoice, "invoiceNo", "invoice_no");
                    String invoiceType = verifySequenceNoGetValue(invoice, "invoiceType", "invoice_type");
                    String key = invoiceType + invoiceCode;
                    // On the first hit for a key, get returns null, so the string starts with the
                    // text null. For example, numbers 123 then 124 under one key give ",null,123"
                    // and then ",,null,123,124".
                    String existsNo =existMap.get(key) + "";
                    existMap.put(key, String.format(",%s,%s", existsNo, invoiceNo));
                }
                // Second pass: each invoice is checked against the full map. An invoice's own
                // number is in its key's string but never matches, because getSequenceNoList
                // leaves out offset zero.
                for(int invoiceIndex=0;invoiceIndex<size;invoiceIndex++) {
                    //获取发票
                    JSONObject invoice = oneJson.getJSONObject(invoiceIndex);
                    verifySequenceNo(invoice,configValue,seqinvoiceType,seqinvoiceSize,existMap);
                    //替换列表
                    oneJson.set(invoiceIndex, invoice);
                }
            }
        }
        return oneJson;
    }

    /**
     * Reads a field under its camelCase key, and falls back to the snake_case key when the first
     * is empty or the literal text null. For the type only, values longer than two characters are
     * mapped with InputInvoiceTypeEnum.getAwsType. Both spellings then produce the form used in
     * the map keys and in the sequence_type list.
     */
    private static String verifySequenceNoGetValue(JSONObject invoice, String key1, String key2) {
        String val = invoice.getString(key1);
        if (StringUtils.isEmpty(val) || "null".equals(val)) {
            val = invoice.getString(key2);
        }
        if (!StringUtils.isEmpty(val) && val.length() > 2 && "invoiceType".equals(key1)) {
            return InputInvoiceTypeEnum.getAwsType(val);
        }
        return val;
    }

    /**
     * 发票连号
     * @param dataJson
     * @param param
     * @return
     */
    public static JSONObject verifySequenceNo(Map<String, Object> param, JSONObject dataJson) {
        //获取验证配置项
        JSONObject config = getVerfifyConfig(param);
        // Uses the same two-pass scheme as the array overload, but over a map from serial number
        // to invoice.
        if(config!=null) {
            String configValue = config.getString("sequence_no");
            String seqinvoiceType =config.getString("sequence_type");
            // 未设置类型，不执行连号验证。不配置类型，却配置连号错误等级，是配置接口错误，保持无错误默认值。
            if(StringUtils.isNotEmpty(seqinvoiceType) && StringUtils.isNotEmpty(configValue) && !"3".equals(configValue)) {
                Integer seqinvoiceSize = config.getInteger("sequence_size");
                if(seqinvoiceSize==null) {
                    seqinvoiceSize=1;
                }
                Iterator<String> it = dataJson.keySet().iterator();
                //存放关键字=已存在的发票号码
                Map<String, String> existMap = new HashMap<>(dataJson.size());
                //收集同类型同代码的发票号码
                while(it.hasNext()){
                    String serialNo = it.next();
                    //获取发票
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    // This collection pass reads only the camelCase keys, while the per-invoice
                    // check also falls back to snake_case keys.
                    String invoiceCode = invoice.getString("invoiceCode");
                    String invoiceNo = invoice.getString("invoiceNo");
                    String invoiceType = invoice.getString("invoiceType");
                    String key = invoiceType + invoiceCode;
                    String existsNo =existMap.get(key) + "";
                    existMap.put(key, String.format(",%s,%s", existsNo, invoiceNo));
                }
                //验证连号并标注错误等级
                it = dataJson.keySet().iterator();
                while(it.hasNext()){
                    String serialNo = it.next();
                    //获取发票
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    // Invoices whose notInDB is 1 still added their numbers in the first pass, so
                    // they can make other invoices consecutive. They are not checked or rewritten
                    // themselves.
                    if (!"1".equals(invoice.getString("notInDB"))) {
                        verifySequenceNo(invoice,configValue,seqinvoiceType,seqinvoiceSize,existMap);
                    }
                    //替换列表
                    dataJson.put(serialNo, invoice);
                }
            }
        }
        return dataJson;
    }

    /**
     * 发票连号
     * @param configValue 连号错误等级
     * @param seqinvoiceType 连号验证类型 逗号分割
     * @param seqinvoiceSize  连号验证范围
     * @param existMap 存放关键字=已存在的发票号码
     */
    private static void verifySequenceNo(JSONObject invoice,String configValue,String seqinvoiceType,Integer seqinvoiceSize,Map<String, String> existMap) {
        // The type is wrapped in commas before sequence_type is searched. The configured list
        // therefore needs a leading and a trailing comma for its first and last entries to match,
        // and a type never matches as part of a longer one.
        String invoiceType = verifySequenceNoGetValue(invoice, "invoiceType", "invoice_type");
        // 是否是验证类型
        if(seqinvoiceType.indexOf(String.format(",%s,", invoiceType))!=-1 ) {
            String invoiceCode = verifySequenceNoGetValue(invoice, "invoiceCode", "invoice_code");
            String invoiceNo = verifySequenceNoGetValue(invoice, "invoiceNo", "invoice_no");
            String key = invoiceType + invoiceCode;
            // A comma is appended so the last number in the string is also closed on both sides.
            // Neighbours are then found by searching for comma-wrapped numbers, for example
            // ",124," inside ",,null,123,124,".
            String existsNo = existMap.get(key) + ",";
            //获取错误等级
            String level = invoice.getString("errorLevel");
            // An invoice without an errorLevel gets level 3, the no-error default. Any configured
            // sequence level below 3 can then take over.
            if(StringUtils.isEmpty(level)) {
                level="3";
            }
            //获取发票连号列表
            List<String> list = getSequenceNoList(invoiceNo,seqinvoiceSize);
            if(!CollectionUtils.isEmpty(list)) {
                //是否有已经导入的连号
                Boolean isSeq= Boolean.FALSE;
                for (String no : list) {
                    if(existsNo.indexOf(String.format(",%s,", no))>0){
                        isSeq= Boolean.TRUE;
                        break;
                    }
                }
                // 数据库是否存在连号
                if(!isSeq) {
                    // The database is asked only when no neighbour is in the batch, with the type
                    // converted back to the stored invoice_type code. A stored neighbour counts
                    // only if its expense status is one of the used statuses.
                    isSeq=VerifyService.isSequenceNo(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), invoiceCode, list);
                }
                //获取验证结果
                JSONArray array = invoice.getJSONArray("verifyResult");
                // Position of an existing sequence_no entry. When a check is re-run, this lets it
                // replace or drop the earlier result instead of stacking duplicates.
                int index=-1;
                //是否存在连号结果
                if(!CollectionUtils.isEmpty(array)) {
                    for (int i=0;i<array.size();i++) {
                        JSONObject verifyResult = array.getJSONObject(i);
                        if("sequence_no".equals(verifyResult.getString("configType"))) {
                            index=i;
                            break;
                        }
                    }
                }
                //是连号-增加连号结果
                //是连号 并且 连号不是忽略，连号错误等级是提示，覆盖原始错误等级为配置连号等级
                if(isSeq) {
                    // Lower numbers are more severe, as the html headings show (0 blocks import).
                    // The invoice keeps the smaller of its current level and the configured one:
                    // current 3 with configured 1 gives 1, and current 0 with configured 2 keeps
                    // 0.
                    if(Integer.parseInt(configValue)<Integer.parseInt(level)) {
                        level=configValue;
                    }
                    // Given an empty map, setMsg only sets the fixed sequence message and key for
                    // this type.
                    VerifyResultDto dto = new VerifyResultDto("sequence_no", configValue, "sequenceNum");
                    setMsg(dto, null, null, new HashMap<>(1));
                    if(array == null) {
                        array = new JSONArray();
                    }
                    // Writes the new entry at the position found above, so an earlier sequence
                    // result for this invoice is overwritten rather than duplicated.
                    array.set(index,dto);
                }else{//1.不是连号&连号结果存在 去除
                    // When no neighbour is found any more, for example after the other invoice
                    // left the batch, the old sequence entry is removed.
                    if(index>-1) {
                        array.remove(index);
                    }
                }
                //设置结果到数据中
                invoice.put("errorLevel", level);
                invoice.put("verifyResult", array);
                invoice.put("validateMessage", getResultMsg(array));
                invoice.put("validateMessage_html", getResultMsgHtml(array));
            }
        }

    }

    /**
     * 获取发票校验配置
     * @param param
     * @return
     */
    public static JSONObject getVerfifyConfig(Map<String, Object> param) {
        // Chooses the best-matching enabled rim_verify record for the caller's organization and
        // bill type; null means that no record applies.
        Object id = getConfigId(param);
        JSONObject config = new JSONObject();
        if(id != null) {
            // The stored base_config JSON supplies the rule keys and their levels. Its keys become
            // the entries that getVerifyItem iterates.
            DynamicObject configObject = BusinessDataServiceHelper.loadSingle(id, "rim_verify");
            String base_config = configObject.getString("base_config");
            if(StringUtils.isNotEmpty(base_config)) {
                JSONObject json = JSONObject.parseObject(base_config);
                config.putAll(json);
            }
            // 获取系统黑名单数据
            DynamicObjectCollection blackList = QueryServiceHelper.query("bdm_blacklist_config", "name", new QFilter[]{});
            if (!CollectionUtils.isEmpty(blackList)) {
                List<String> blackListWords = new ArrayList<>(blackList.size());
                for (DynamicObject blackListObj : blackList) {
                    blackListWords.add(blackListObj.getString("name"));
                }
                config.put("black_list_value", blackListWords);
            }
            // 获取系统内置敏感词数据
            DynamicObjectCollection sensitiveWordsList = QueryServiceHelper.query("bdm_sensitive_wordlist", "name",
                    new QFilter[]{});
            if (!CollectionUtils.isEmpty(sensitiveWordsList)) {
                List<String> sensitiveWords = new ArrayList<>(sensitiveWordsList.size());
                for (DynamicObject sensitiveWord : sensitiveWordsList) {
                    sensitiveWords.add(sensitiveWord.getString("name"));
                }
                config.put("sensitive_word_value", sensitiveWords);
            }

            // The custom rule definitions arrive as a JSON array string; getVerifyItem parses them
            // later.
            String customConfig = configObject.getString("custom_config_tag");
            if(StringUtils.isNotEmpty(customConfig)) {

                config.put("custom_config", customConfig);
            }

        }else {
            // Without any configuration a fixed default applies: repeat expense, buyer name, buyer
            // tax number and check status are all checked at level 0.
            config.put("repeat_expense", "0");
            config.put("buyer_name", "0");
            config.put("buyer_tax_no", "0");
            config.put("check_status", "0");
        }
        return config;
    }

    private static Object getConfigId(Map<String, Object> param) {
        // Scope 1 rows apply to every organization. The or below also admits rows whose
        // organization entry is the caller's organization.
        QFilter filter = new QFilter("scope", "=", "1");
        QFilter statusfilter = new QFilter("status", "=", "1");
        // A positive orgId parameter wins. Zero, a negative value, or anything transDecimal turns
        // into zero falls back to the organization of the current request.
        BigDecimal bigDecimal = BigDecimalUtil.transDecimal(param.get("orgId"));
        Long orgId = null;
        if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
            orgId = bigDecimal.longValue();
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        filter = filter.or(new QFilter("org_entry.org", "=", orgId));

        // Selecting the entry field returns one row per organization entry, so a configuration
        // listing several organizations can appear several times. Each of these rows is scored
        // separately.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_verify", "id,scope,org_entry.org as org,bill_type", new QFilter[] {statusfilter, filter});
        Object id = null;
        if(!CollectionUtils.isEmpty(collection)) {
            // The bill type is wrapped in commas so it only matches whole entries of the
            // comma-separated bill_type field, for example ,A, inside ,A,B,.
            String paramBillType = ","+param.get("billType")+",";
            Integer level = 0;
            for (DynamicObject obj : collection) {
                String configBillType = null;
                // An empty bill_type stays empty instead of becoming ",,", so getLevel treats it
                // as no bill-type restriction.
                if(StringUtils.isEmpty(obj.getString("bill_type"))){
                    configBillType = "";
                }else {
                    configBillType = "," +obj.getString("bill_type")+",";
                }
                String scope = obj.getString("scope");
                // The row's organization arrives as getLevel's paramOrg and the caller's orgId as
                // its configOrg.
                Integer templevel = getLevel(scope,configBillType,paramBillType,orgId,DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")));
                // The test is strictly greater, so among equal scores the first row in query order
                // wins.
                if(templevel > level) {
                    id = obj.get("id");
                    level = templevel;
                }
            }
            // Falls back to the first row when no row's id was taken during scoring.
            if(id==null) {
                id = collection.get(0).get("id");
            }
        }

        return id;
    }

    /**
     * Scores a configuration row. Rows for the caller's organization score 25 when the bill type
     * matches, 23 when no bill type is set, and 9 when other bill types are set. All-organization
     * rows score 15, 13 and 10 in the same cases, and rows for another organization score 1. An
     * organization row for other bill types (9) therefore loses to an all-organization row without
     * a bill type (13).
     */
    private static Integer getLevel(String scope,String configBillType,String paramBillType,Object configOrg, Object paramOrg) {
        //业务大类为空，不作为筛选条件
        // 匹配组织的配置优先于scope为1的配置，指定业务大类的优先于未指定的
        if("1".equals(scope)) {
            if(StringUtils.isEmpty(configBillType)){
                return 13;
            }else if(StringUtils.isNotEmpty(paramBillType) && configBillType.indexOf(paramBillType)>=0) {
                return 15;
            }else {
                return 10;
            }
        }else {
            if(paramOrg.equals(configOrg)) {
                if(StringUtils.isEmpty(configBillType)){
                    return 23;
                }else if(StringUtils.isNotEmpty(paramBillType) && configBillType.indexOf(paramBillType)>=0) {
                    return 25;
                }else {
                    return 9;
                }
            }else {
                return 1;
            }

        }
    }

    /**
     * 获取校验项列表
     * @param config
     * @param param
     * @param invoiceMap
     * @return
     */
    public static List<VerifyItem> getVerifyItem(JSONObject config, Map<String, Object> param, Map<String, Object> invoiceMap) {
        // Builds one VerifyItem per config key and attaches the filter that detects the problem.
        // Items with neither a filter nor a message are dropped at the end, so keys not handled
        // below, or whose preconditions fail, produce nothing.
        List<VerifyItem> list = new ArrayList<>(16);
        Set<String> keySet = config.keySet();
        Iterator<String> it = keySet.iterator();
        // The invoice type must be a Long in the map; it decides which checks apply.
        Long invoiceType = (Long) invoiceMap.get("invoice_type");
        //当前时间
        Date currentDate = new Date();
        // Shared across loop iterations. Once the buyer_name or buyer_tax_no key sets it, the
        // other of the two keys adds nothing, so only one combined item results.
        boolean isMulNameAndTax = false;
        while(it.hasNext()) {//循环配置
            String verifyType = it.next();
            String configValue = config.getString(verifyType);
            VerifyItem item = new VerifyItem(verifyType, configValue);
            // The status, blacklist, buyer and sensitive-word checks apply only to invoice types
            // that need checking. Other types can only get the modify_invoice check from this
            // block.
            if(InputInvoiceTypeEnum.needCheck(invoiceType)) {//需查验的发票类型才校验以下项
                if("check_status".equals(verifyType)){
                    // A hit means the check status is not one of the success statuses.
                    item.addFilter(new VerifyQFilter("check_status", CompareTypeEnum.NOTIN.getId(), CheckContant.getSuccessStatus()));
                } else if ("invalid_invoice".equals(verifyType)) {
                    item.addFilter(new VerifyQFilter("invoice_status", CompareTypeEnum.EQUAL.getId(), "2"));
                } else if ("red_invoice".equals(verifyType)) {
                    item.addFilter(new VerifyQFilter("invoice_status", CompareTypeEnum.IN.getId(), new String[] {"3","8","7"}));
                } else if ("black_list".equals(verifyType)) {
                    // The comparison list comes from getVerfifyConfig. With no blacklist rows the
                    // value is null, and compare then returns false.
                    item.addFilter(new VerifyQFilter("saler_name", CompareTypeEnum.IN.getId(), config.get("black_list_value")));
                } else if("tax_blacklist".equals(verifyType)){
                    String taxBlackList = (String) invoiceMap.get("tax_blacklist");
                    // Only invoices carrying tax blacklist text get a filter. ISNOTNULL then
                    // matches, and setMsg shows that text as the message.
                    if (StringUtils.isNotBlank(taxBlackList)) {
                        item.addFilter(new VerifyQFilter("tax_blacklist", CompareTypeEnum.ISNOTNULL.getId(), "1"));
                    }
                } else if("original_state".equals(verifyType)){
                    // 区块链发票不需要原始文件
                    String invoiceCode = (String) invoiceMap.get("invoice_code");
                    String invoiceNo = (String) invoiceMap.get("invoice_no");
                    // The three listed electronic invoice types need an original file unless their
                    // code and number mark them as blockchain invoices. All other types get no
                    // filter here.
                    boolean isBlockChainType = InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo);
                    if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
                        if (!isBlockChainType) {
                            item.addFilter(
                                    new VerifyQFilter("original_state", CompareTypeEnum.NOTEQUAL.getId(), "1"));
                        }
                    }
                } else if("buyer_name".equals(verifyType) || "buyer_tax_no".equals(verifyType)) {
                    Boolean personFlag = (Boolean) invoiceMap.get("personFlag");
                    //抬头为个人或二手车发票时，不校验抬头和税号
                    if(personFlag != null && !personFlag && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType) && !isMulNameAndTax){
                        List<Object> buyerName = changeToList(param.get("buyer_name"));
                        List<Object> buyerTaxNo = changeToList(param.get("buyer_tax_no"));
                        // More than one expected name or tax number switches to pair comparison.
                        // For example, names [A, B] and tax numbers [X, Y] give the allowed pairs
                        // A-X and B-Y.
                        if(buyerName.size() > 1 || buyerTaxNo.size() > 1){
                            isMulNameAndTax = true;
                        }
                        // 若开票抬头或税号为多个，则按名称-税号组合比较
                        if(isMulNameAndTax){
                            List<String> buyerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(param.get("buyer_name")),trimCompanyName(param.get("buyer_tax_no")));
                            // The item is retyped so that setMsg and getInvoiceValue both treat it
                            // as the combined check.
                            item.setConfigType("buyer_name_and_tax_no");
                            String configBuyerTaxNoLevel = config.getString("buyer_tax_no");
                            String configBuyerNameLevel = config.getString("buyer_name");
                            List<String> levelList = Lists.newArrayList("0", "1", "2", "3");
                            // Levels are scanned from 0 upward, and each match overwrites the last
                            // one. The item therefore takes the larger of the two configured
                            // levels: tax level 1 and name level 2 give 2.
                            levelList.forEach(v -> {
                                if(StringUtils.equals(configBuyerTaxNoLevel,v) || StringUtils.equals(configBuyerNameLevel,v)){
                                    item.setConfig(v);
                                }
                            });
                            VerifyQFilter filter = new VerifyQFilter("buyer_name_and_tax_no", CompareTypeEnum.NOTIN.getId(),buyerNameAndTaxNoList);
                            // getInvoiceValue routes on the filter name, which makes the invoice
                            // side a normalized name-tax pair as well.
                            filter.setFilterName("buyer_name_and_tax_no");
                            item.addFilter(filter);
                        }else {
                            // 开票抬头/税号均为一个，分别比较
                            if("buyer_name".equals(verifyType)){
                                // Expected values are normalized the same way as invoice values
                                // (ASCII parentheses, edges trimmed), so formatting differences
                                // alone do not produce a mismatch.
                                VerifyQFilter filter = new VerifyQFilter("buyer_name", CompareTypeEnum.NOTIN.getId(),trimCompanyName(param.get("buyer_name")));
                                filter.setFilterName("buyer_name");
                                item.addFilter(filter);
                            }else if ("buyer_tax_no".equals(verifyType)){
                                VerifyQFilter filter = new VerifyQFilter("buyer_tax_no", CompareTypeEnum.NOTIN.getId(),trimCompanyName(param.get("buyer_tax_no")));
                                filter.setFilterName("buyer_tax_no");
                                item.addFilter(filter);
                            }
                        }
                    }

                } else if ("sensitive_word".equals(verifyType)) {
                    // Each invoice line's goods name is tested for containing any of the sensitive
                    // words.
                    item.addFilter(new VerifyQFilter("items.goods_name", CompareTypeEnum.LIKE.getId(), config.get("sensitive_word_value")));
                }
            }else{
                if ("modify_invoice".equals(verifyType)) {
                    // Applies to the types that skip the checks above; a hit means the invoice was
                    // manually revised.
                    item.addFilter(new VerifyQFilter("is_revise", CompareTypeEnum.EQUAL.getId(), "1"));
                }
            }
            if ("person_invoice".equals(verifyType)) {
                // Applies to every invoice type and flags invoices whose title is a person.
                item.addFilter(new VerifyQFilter("personFlag", CompareTypeEnum.EQUAL.getId(), true));
            }
            if ("company_seal".equals(verifyType)
                    && InvoiceConvertUtils.isCompanySealInvoice(invoiceType)) {
                // Only for invoice types that InvoiceConvertUtils.isCompanySealInvoice accepts; a
                // hit means company_seal is 0.
                item.addFilter(new VerifyQFilter("company_seal", CompareTypeEnum.EQUAL.getId(), "0"));
            }
            if ("repeat_expense".equals(verifyType)) {
                // A status hit here is later narrowed by queryExpenseNum inside compare.
                item.addFilter(new VerifyQFilter("expense_status", CompareTypeEnum.IN.getId(), new String[] {"30","60","65","70"}));
            }
            if ("continuous_no".equals(verifyType)) {
                item.addFilter(new VerifyQFilter("continuous_no", CompareTypeEnum.EQUAL.getId(), "1"));
            }
            // The three date rules share expense_deadline as their level. They apply only with a
            // known invoice date, a deadline level that needVerify accepts, and an invoice type
            // other than OTHER_INVOICE.
            if ("deadline_date".equals(verifyType) || "expense_next_year".equals(verifyType) || "next_year_month".equals(verifyType)) {
                String deadLine = config.getString("expense_deadline");
                Date invoiceDate = (Date) invoiceMap.get("invoice_date");
                // 开票日期为空，不予校验
                if(invoiceDate != null && VerifyConstant.needVerify(deadLine) && !InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)){
                    //用于跨年和增加判断的验证
                    item.setConfig(deadLine);
                    // 报销期限
                    BigDecimal date = BigDecimalUtil.transDecimal(config.getString("deadline_date"));
                    //发票满足范围
                    Date lastDate = DateUtils.addDay(invoiceDate, date.intValue());
                    //当前日期超过报销期限，才校验报销期限
                    if("deadline_date".equals(verifyType)) {
                        // For example, deadline_date 30 puts lastDate thirty days after the
                        // invoice date. The filter is added only once today is past lastDate, and
                        // with a non-negative deadline it then matches.
                        if(currentDate.compareTo(lastDate) > 0) {
                            item.addFilter(new VerifyQFilter("invoice_date", CompareTypeEnum.LESSOREQUAL.getId(), lastDate));
                        }
                    }else if ("expense_next_year".equals(verifyType)){
                        String nextYear = config.getString("expense_next_year");
                        //是否跨年报销 0-不允许 1-允许
                        Date firstDate=DateUtils.getFirstDateOfYear(currentDate);
                        // When cross-year expensing is not allowed (0), the filter matches
                        // invoices dated on or before the first day of the current year.
                        if ("0".equals(nextYear)) {
                            item.addFilter(new VerifyQFilter("invoice_date", CompareTypeEnum.LESSOREQUAL.getId(), firstDate));
                        }
                    }else if("next_year_month".equals(verifyType)){
                        String nextYear = config.getString("expense_next_year");
                        //跨越期限
                        int newYearMon = BigDecimalUtil.transDecimal(config.getString("next_year_month")).intValue();
                        // The grace period matters only when cross-year expensing is allowed (1).
                        // compare's newYearMonth case then checks whether today is past the start
                        // of the year after the invoice plus this many months.
                        if ("1".equals(nextYear)) {
                            item.addFilter(new VerifyQFilter("invoice_date", "newYearMonth", newYearMon));
                        }
                    }
                }
            }
            if("custom_config".equals(verifyType)) {
                // Each array entry becomes its own item. Entries without a filter definition, or
                // with a level that needVerify rejects, are skipped.
                JSONArray custArray = JSONArray.parseArray(configValue);
                for( int i=0;i<custArray.size();i++) {
                    JSONObject custom = custArray.getJSONObject(i);
                    String level = custom.getString("custom_level");
                    String customConfig = custom.getString("custom_config");
                    if(StringUtils.isEmpty(customConfig) || !VerifyConstant.needVerify(level)) {
                        continue;
                    }
                    VerifyItem custItem = new VerifyItem(verifyType,level);
                    custItem.setName(custom.getString("custom_name"));
                    // Both name and message are the custom name, and compare copies them onto the
                    // result.
                    custItem.setMsg(custom.getString("custom_name"));
                    String customInvoiceType = custom.getString("custom_invoice_type");
                    if (StringUtils.isNotEmpty(customInvoiceType)) {
                        List<Long> invoiceTypeList = new ArrayList<>(8);
                        // Type codes that map to zero or below are dropped. If any remain, an
                        // invoice_type IN filter with logic 0 goes first, so the expression
                        // becomes the type match and the bracketed rows.
                        String[] strs = customInvoiceType.split(",");
                        for (String str : strs) {
                            Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(str);
                            if(type>0L) {
                                invoiceTypeList.add(type);
                            }
                        }
                        if(!invoiceTypeList.isEmpty()) {
                            VerifyQFilter filter = new VerifyQFilter("invoice_type", CompareTypeEnum.IN.getId(), invoiceTypeList);
                            filter.setLogic("0");
                            custItem.addFilter(filter);
                        }
                    }
                    // The stored condition is deserialized into the platform's FilterCondition;
                    // each row keeps its own brackets, logic, values and compare type.
                    FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(customConfig, FilterCondition.class);
                    List<SimpleFilterRow> listFilterRow = filterCondition.getFilterRow() ;

                    int size = listFilterRow.size();
                    int index =0;
                    for (SimpleFilterRow row : listFilterRow) {
                        index++;
                        VerifyQFilter rowFilter = new VerifyQFilter();
                        // An extra opening bracket on the first row and a closing bracket on the
                        // last wrap all the rows, so the type test covers the whole group. Rows A
                        // or B then give true&&(A||B) instead of (true&&A)||B.
                        if (index==1) {
                            rowFilter.setLeftBracket(StringUtils.trimToEmpty(row.getLeftBracket())+"(");
                        }else {
                            rowFilter.setLeftBracket(row.getLeftBracket());
                        }
                        if (index==size) {
                            rowFilter.setRightBracket(StringUtils.trimToEmpty(row.getRightBracket())+")");
                        }else {
                            rowFilter.setRightBracket(row.getRightBracket());
                        }
                        rowFilter.setLogic(row.getLogic());
                        List<FilterValue> filterValueList = row.getValue();
                        if(filterValueList!=null) {
                            List<Object> filterValues = new ArrayList<>(filterValueList.size());
                            // Only the raw values are kept. compare receives them as a list and
                            // uses the first one or all of them, depending on the operator.
                            for (FilterValue value : filterValueList) {
                                filterValues.add(value.getValue());
                            }
                            rowFilter.setValue(filterValues);
                        }
                        rowFilter.setProperty(row.getFieldName());
                        rowFilter.setCp(row.getCompareType());
                        custItem.addFilter(rowFilter);
                    }
                    list.add(custItem);
                }
                // The custom items are already in the list, so the generic item for the
                // custom_config key itself is skipped.
                continue;
            }
            //去除过滤范围为空并且描述未赋值的
            if(VerifyConstant.needVerify(item.getConfig()) && (!item.getFilterList().isEmpty() || !StringUtils.isEmpty(item.getMsg()))) {
                list.add(item);
            }
        }
        return list;
    }


    /**
     * 设置高级验证显示消息
     * @param dto
     * @param invoiceValue
     * @param compareValue
     * @param invoice
     */
    private static void  setMsg(VerifyResultDto dto, Object invoiceValue, Object compareValue, Map<String, Object> invoice) {
        // Fills the key, message and display name according to the result type. Types without a
        // branch get a null message, and the name falls back to the message when no branch set
        // one.
        if("check_status".equals(dto.getConfigType())) {
            dto.setKey("checkStatus");
            dto.setMsg("查验不通过");
            dto.setName("查验不通过");
            // A recorded check result that is not empty replaces the generic failure message.
            Object check_result = invoice.get("check_result");
            if( null != check_result) {
                String msg = check_result.toString();
                if(StringUtils.isNotEmpty(msg)) {
                    dto.setMsg(msg);
                }
            }
        } else if("repeat_expense".equals(dto.getConfigType())) {
            dto.setMsg("重复报销");
            dto.setName("被其他单据在用或已用");
            dto.setKey("repeat");
        }else if("original_state".equals(dto.getConfigType())) {
            dto.setMsg("未上传原文件");
            dto.setKey("withoutFile");
        } else if("invalid_invoice".equals(dto.getConfigType())) {
            dto.setMsg("发票已作废");
            dto.setKey("invalidInvoice");
        } else if("red_invoice".equals(dto.getConfigType())) {
            dto.setMsg("发票已红冲");
            dto.setKey("redInvoice");
        } else if ("modify_invoice".equals(dto.getConfigType())) {
            String serial_no = (String) invoice.get("serial_no");
            LOGGER.info("VerifyService serialNo:" + serial_no);
            StringBuilder sbhtml = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            QFilter qFilter = new QFilter("serial_no", "=", serial_no);

            // History rows for this serial number supply field names and their values from before
            // the manual edit.
            DynamicObjectCollection modifyInfoCollect = QueryServiceHelper.query("rim_verify_modify_his", "modify_name, before_value", new QFilter[]{qFilter});
            if (CollectionUtils.isEmpty(modifyInfoCollect)) {
                sbhtml.append("<div style=\"margin-left: 23px; margin-bottom: 6px;\">存在手工修改记录</div>");
                sb.append("存在手工修改记录");
            } else {
                sbhtml.append("<div style=\"margin-left: 23px; margin-bottom: 6px;\">存在手工修改记录,原识别信息为：</div>");
                sb.append("存在手工修改记录,原识别信息为：").append('\n');
            }

            // The counter advances only for rows that have a field name, so skipped rows leave no
            // gaps: rows with a name, without one, and with one are numbered 1 and 2.
            int i = 1;
            for (DynamicObject object : modifyInfoCollect) {
                if (StringUtils.isEmpty(object.getString("modify_name"))) {
                    continue;
                }
                sbhtml.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
                sbhtml.append("<p style=\"margin-left: 3px;\"><span>").append(i).append(". ")
                        .append(escapeHtml(object.getString("modify_name")));
                sbhtml.append(": ").append(escapeHtml(object.get("before_value"))).append("</span></p>");
                sbhtml.append("</div>");

                sb.append(i).append(". ").append(object.getString("modify_name")).append(": ")
                        .append((Object) object.get("before_value")).append('\n');
                i++;
            }
            dto.setHtmlMsg(sbhtml.toString());
            dto.setMsg(sb.toString());
            dto.setKey("change");
        } else if("buyer_name".equals(dto.getConfigType())) {
            dto.setName("发票抬头与企业名称不一致");
            // compareValue holds the expected names. The plain message lists all of them, while
            // the html version shows at most five.
            dto.setMsg("发票抬头["+ invoiceValue+"]与企业名称["+join(compareValue,"|")+"]  不一致");
            StringBuilder sb = new StringBuilder();
            sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            sb.append("<p style=\"margin-left: 3px;\">发票抬头: <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            sb.append("<p style=\"margin-left: 3px;\">企业名称: <span>").append(escapeHtml(joinLimitSize(compareValue,"|", 5))).append("</span>");
            sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">不一致</span></p>");

            sb.append("</div>");
            dto.setKey("verifyBuyerName");
            dto.setHtmlMsg(sb.toString());
        } else if("buyer_tax_no".equals(dto.getConfigType())) {
            dto.setName("发票税号与企业税号不一致");
            dto.setMsg("发票税号["+ invoiceValue+"]与企业税号["+join(compareValue,"|")+"]  不一致");
            StringBuilder sb = new StringBuilder();
            sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            sb.append("<p style=\"margin-left: 3px;\">发票税号: <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            sb.append("<p style=\"margin-left: 3px;\">企业税号: <span>").append(escapeHtml(joinLimitSize(compareValue,"|", 5))).append("</span>");
            sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">不一致</span></p>");
            sb.append("</div>");
            dto.setKey("verifyBuyerTaxNo");
            dto.setHtmlMsg(sb.toString());
        } else if("buyer_name_and_tax_no".equals(dto.getConfigType())) {
            dto.setName("发票抬头税号与企业名称税号不一致");
            dto.setMsg("发票抬头税号["+ invoiceValue+"]与企业名称税号["+join(compareValue,"|")+"]  不一致");
            StringBuilder sb = new StringBuilder();
            sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            sb.append("<p style=\"margin-left: 3px;\">发票抬头税号: <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            sb.append("<p style=\"margin-left: 3px;\">企业名称税号: <span>").append(escapeHtml(joinLimitSize(compareValue,"|", 5))).append("</span>");
            sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">不一致</span></p>");
            sb.append("</div>");
            dto.setKey("verifyBuyerName");
            dto.setHtmlMsg(sb.toString());
        } else if("black_list".equals(dto.getConfigType())) {
            // invoiceValue is the saler name that matched the blacklist.
            dto.setMsg("销方名称"+ invoiceValue+"在企业黑名单中");
            dto.setName("销方名称在黑名单");
            dto.setKey("verifySalerName");
        } else if("tax_blacklist".equals(dto.getConfigType())) {
            String salerName = (String) invoice.get("saler_name");
            // The message is the invoice's tax_blacklist text itself.
            dto.setMsg(invoiceValue + "");
            dto.setName("销方名称在税局涉税黑名单");
            dto.setKey("verifyCompanyBlacklist");
        }else if("sensitive_word".equals(dto.getConfigType())) {
            // compareValue is the whole sensitive-word list, so the message shows the list rather
            // than the word that matched.
            dto.setMsg("包含敏感词\""+compareValue+"\"");
            dto.setName("含敏感词发票");
            dto.setKey("verifyKey");
        } else if("person_invoice".equals(dto.getConfigType())) {
            dto.setMsg("个人抬头的发票");
            dto.setKey("personInvoice");
        } else if("deadline_date".equals(dto.getConfigType())) {
            dto.setMsg("超过企业设置的报销期限");
            dto.setKey("filterSalerName");
        } else if("expense_next_year".equals(dto.getConfigType())) {
            dto.setMsg("跨年报销");
            dto.setKey("expenseTwoYear");
        } else if("next_year_month".equals(dto.getConfigType())) {
            dto.setMsg("超过企业设置的报销跨年期限");
            dto.setKey("twoYearMon");
        } else if("company_seal".equals(dto.getConfigType())) {
            dto.setMsg("无印章发票");
            dto.setKey("withoutSeal");
        } else if("continuous_no".equals(dto.getConfigType())) {
            dto.setMsg("疑似串号");
            dto.setKey("errorNumber");
        }else if("sequence_no".equals(dto.getConfigType())) {
            dto.setMsg("发票连号");
            dto.setKey("sequenceNum");
        }else {
            dto.setMsg(null);
        }
        if (dto.getName()==null&&dto.getMsg()!=null) {
            dto.setName(dto.getMsg());
        }
    }



    /**
     * 比较方法
     * @param invoiceValue
     * @param cp 过滤器比较规则
     * @param compareValue
     * @return
     */
    public static Boolean compare(Object invoiceValue, String cp, Object compareValue, Map<String, Object> invoiceMap) {
        // Operators are matched by their CompareTypeEnum id. Any branch that cannot decide, such
        // as a date operator on a non-Date value or an unknown id, falls through to false.
        if(CompareTypeEnum.EQUAL.getId().equals(cp)) {
            // Only the first configured value is used. A list invoice value, such as the goods
            // names of several lines, matches when any element equals it.
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            if(invoiceValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)invoiceValue;
                return list.contains(value);
            }
            // comare returns null for values it cannot order, such as a date against an unparsable
            // string, and null counts as not equal.
            Integer result = comare(invoiceValue, value);
            return result != null && result.intValue() == 0;
        } else if(CompareTypeEnum.NOTEQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            if(invoiceValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)invoiceValue;
                // For a list, the test is that no element equals the value.
                return !list.contains(value);
            }
            Integer result = comare(invoiceValue, value);
            return result != null && result.intValue() != 0;
        } else if(CompareTypeEnum.IN.getId().equals(cp)) {
            if(null == invoiceValue || compareValue == null) {
                return Boolean.FALSE;
            }
            // An array matches when any element equals the invoice value; no match falls through
            // to the final false.
            if(compareValue.getClass().isArray()) {
                Object[] array = (Object[])compareValue;
                for (Object obj : array) {
                    if(obj.equals(invoiceValue)) {
                        return Boolean.TRUE;
                    }
                }
            }else if(compareValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)compareValue;
                // List against list matches on any shared element: [A, B] and [B, C] share B.
                if(invoiceValue instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> invoicelist = (List<Object>)invoiceValue;
                    for (Object obj1 : list) {
                        for (Object obj2 : invoicelist) {
                            if(obj1.equals(obj2)) {
                                return Boolean.TRUE;
                            }
                        }
                    }
                }else {
                    return list.contains(invoiceValue);
                }

            }else {
                // A single value is compared as text, so the number 1 and the text "1" are equal
                // here.
                return invoiceValue.toString().equals(compareValue.toString());
            }
        } else if(CompareTypeEnum.NOTIN.getId().equals(cp)) {
            if(null == invoiceValue || compareValue == null) {
                return Boolean.FALSE;
            }
            // NOTIN mirrors IN: it is true only when no element matches, and with a single value
            // it is text inequality.
            if(compareValue.getClass().isArray()) {
                Object[] array = (Object[])compareValue;
                for (Object obj : array) {
                    if(obj.equals(invoiceValue)) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }else if(compareValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)compareValue;
                if(invoiceValue instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> invoicelist = (List<Object>)invoiceValue;
                    for (Object obj1 : list) {
                        for (Object obj2 : invoicelist) {
                            if(obj1.equals(obj2)) {
                                return Boolean.FALSE;
                            }
                        }
                    }
                    return Boolean.TRUE;
                }else {
                    return !list.contains(invoiceValue);
                }
            }else {
                return !invoiceValue.toString().equals(compareValue.toString());
            }
        } else if(CompareTypeEnum.BETWEEN.getId().equals(cp)) {
            if(null == invoiceValue || compareValue == null) {
                return Boolean.FALSE;
            }
            // The bounds come from positions 0 and 1. A single value, or a list shorter than two,
            // leaves a bound null, which makes the range check false.
            Object startValue=null;
            Object endValue=null;
            if(compareValue.getClass().isArray()) {
                Object[] array = (Object[])compareValue;
                startValue = getCollectionValue(array,0);
                endValue = getCollectionValue(array,1);
            }else if(compareValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)compareValue;
                startValue = getCollectionValue(list,0);
                endValue = getCollectionValue(list,1);
            }
            boolean result = compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(), startValue, invoiceMap)
                    &&compare(invoiceValue, CompareTypeEnum.LESSOREQUAL.getId(), endValue, invoiceMap);
            return compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(), startValue, invoiceMap)
                    &&compare(invoiceValue, CompareTypeEnum.LESSOREQUAL.getId(), endValue, invoiceMap);

        } else if(CompareTypeEnum.ISNULL.getId().equals(cp)) {
            // Empty text counts as null, so "" matches ISNULL.
            return  null == invoiceValue || "".equals(invoiceValue.toString());
        }else if(CompareTypeEnum.ISNOTNULL.getId().equals(cp)) {
            return null != invoiceValue && !"".equals(invoiceValue.toString());
        }  else if(CompareTypeEnum.LIKE.getId().equals(cp)) {
            // The null check uses only the first value. For an array or a list, every word is
            // tried, and any substring hit matches.
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            if(compareValue.getClass().isArray()) {
                Object[] array = (Object[])compareValue;
                for (Object obj : array) {
                    if(invoiceValue.toString().indexOf(obj.toString()) >= 0) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }else if(compareValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>)compareValue;
                for (Object obj : list) {
                    if(invoiceValue.toString().indexOf(obj.toString()) >= 0) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
            return invoiceValue.toString().indexOf(value.toString()) > -1;
        } else if(CompareTypeEnum.NOTLIKE.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            // Only the first value is excluded, unlike LIKE, which tests all values.
            return invoiceValue.toString().indexOf(value.toString()) == -1;
        } else if(CompareTypeEnum.LEFTLIKE.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            // A list matches when any element starts with the value; otherwise the list's text
            // form is tested.
            if(invoiceValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> invoicelist = (List<Object>)invoiceValue;
                for (Object obj1 : invoicelist) {
                    if(String.valueOf(obj1).startsWith(value.toString())) {
                        return Boolean.TRUE;
                    }
                }
            }
            return invoiceValue.toString().startsWith(value.toString());
        } else if(CompareTypeEnum.RIGHTLIKE.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            if(invoiceValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> invoicelist = (List<Object>)invoiceValue;
                for (Object obj1 : invoicelist) {
                    if(String.valueOf(obj1).endsWith(value.toString())) {
                        return Boolean.TRUE;
                    }
                }
            }
            return invoiceValue.toString().endsWith(value.toString());
        } else if(CompareTypeEnum.GREATER.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            Integer result = comare(invoiceValue, value);
            return result != null && result.intValue() > 0;
        } else if(CompareTypeEnum.LESS.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            Integer result = comare(invoiceValue, value);
            return result != null && result.intValue() < 0;
        } else if(CompareTypeEnum.GREATEROREQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            Integer result = comare(invoiceValue, value);
            return result != null && result.intValue() >= 0;
        } else if(CompareTypeEnum.LESSOREQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if(null == invoiceValue || null == value) {
                return Boolean.FALSE;
            }
            Integer result = comare(invoiceValue, value);
            return result != null && result.intValue() <= 0;
        } else if(CompareTypeEnum.TODAY.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                return DateUtils.format(new Date()).equals(DateUtils.format(date));
            }
        } else if(CompareTypeEnum.YESTERDAY.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Date date2 = DateUtils.addDay(new Date(), -1);
                return DateUtils.format(date2).equals(DateUtils.format(date));
            }
        } else if(CompareTypeEnum.THISWEEK.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                // 本周第一day
                int week = calendar.get(Calendar.DAY_OF_WEEK);
                calendar.add(Calendar.DATE, 1 - week);
                Date start=DateUtils.trunc(calendar.getTime());
                // 本周最后一day
                calendar.add(Calendar.DATE, 7);
                Date end=DateUtils.trunc(calendar.getTime());
                return date.compareTo(start)>=0 && date.compareTo(end)<0;
            }
        } else if(CompareTypeEnum.LASTWEEK.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                // 上周第一day
                int week = calendar.get(Calendar.DAY_OF_WEEK);
                // 比当前天数多一周
                calendar.add(Calendar.DATE, - 6 - week);
                // Stepping back 6 + DAY_OF_WEEK days reaches the Sunday one week before this
                // week's Sunday; Wednesday (4) steps back 10 days. The range ends at this week's
                // Sunday, which is excluded.
                Date start=DateUtils.trunc(calendar.getTime());
                // 上周最后一day
                calendar.add(Calendar.DATE, 7);
                Date end=DateUtils.trunc(calendar.getTime());
                return date.compareTo(start)>=0 && date.compareTo(end)<0;
            }
        } else if(CompareTypeEnum.THISMONTH.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Date start=DateUtils.getFirstDateOfMonth(new Date());
                Date end=DateUtils.getLastDateOfMonth(start);
                // Start is this month's first day and end is what getLastDateOfMonth returns; both
                // bounds are inclusive.
                return date.compareTo(start)>=0 && date.compareTo(end)<=0;
            }
        } else if(CompareTypeEnum.LASTMONTH.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Date firstDate=DateUtils.getFirstDateOfMonth(new Date());
                // One day before this month's first day lies in the previous month, whose first
                // and last days bound the range.
                Date start=DateUtils.getFirstDateOfMonth(DateUtils.addDay(firstDate, -1));
                Date end=DateUtils.getLastDateOfMonth(start);
                return date.compareTo(start)>=0 && date.compareTo(end)<=0;
            }
        } else if(CompareTypeEnum.LASTTHREEMONTH.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Date end= new Date();
                // A rolling window from three months ago up to now, with both ends inclusive.
                Date start = DateUtils.addMonth(end,-3);
                return date.compareTo(start)>=0 && date.compareTo(end)<=0;
            }
        } else if(CompareTypeEnum.THISQUARTER.getId().equals(cp)||CompareTypeEnum.LASTQUARTER.getId().equals(cp)||CompareTypeEnum.NEXTQUARTER.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                //获取季度开始
                Date quarter = getQuarter();
                if(CompareTypeEnum.THISQUARTER.getId().equals(cp)) {
                    Date end=DateUtils.getFirstDateOfMonth(DateUtils.addMonth(quarter,3));
                    return date.compareTo(quarter)>=0 && date.compareTo(end)<0;
                }else if(CompareTypeEnum.NEXTQUARTER.getId().equals(cp)) {
                    Date start=DateUtils.addMonth(quarter,3);
                    Date end=DateUtils.addMonth(start,3);
                    return date.compareTo(start)>=0 && date.compareTo(end)<0;
                }else {
                    Date start=DateUtils.addMonth(quarter,-3);
                    return date.compareTo(start)>=0 && date.compareTo(quarter)<0;
                }
            }
        } else if(CompareTypeEnum.THISYEAR.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Date start = DateUtils.getFirstDateOfYear(new Date());
                Date end = DateUtils.getFirstDateOfYear(DateUtils.addYear(start, 1));
                return date.compareTo(start)>=0 && date.compareTo(end)<0;
            }
        } else if(CompareTypeEnum.LASTYEAR.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Date end = DateUtils.getFirstDateOfYear(new Date());
                Date start = DateUtils.getFirstDateOfYear(DateUtils.addYear(end, -1));
                return date.compareTo(start)>=0 && date.compareTo(end)<0;
            }
        } else if(CompareTypeEnum.TOMORROW.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                // Tomorrow runs from DateUtils.trunc of the next day up to one day later, with the
                // end excluded.
                Date start=DateUtils.trunc(DateUtils.addDay(new Date(),1));
                Date end =  DateUtils.addDay(start, 1);
                return date.compareTo(start)>=0 && date.compareTo(end)<0;
            }
        } else if(CompareTypeEnum.NEXTWEEK.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Date start=DateUtils.trunc(DateUtils.addDay(new Date(),1));
                Date end =  DateUtils.addDay(start, 1);
                return date.compareTo(start)>=0 && date.compareTo(end)<0;
            }
        } else if(CompareTypeEnum.NEXTMONTH.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                // DateUtils.getFirstDateOfMonth 获取当月第一天
                Date start=DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(),1));
                Date end =  DateUtils.addMonth(start, 1);
                return date.compareTo(start)>=0 && date.compareTo(end)<0;
            }
        } else if("26".equals(cp)) {
            //未来3个月
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                // From now until three months ahead, with the end excluded.
                Date start= new Date();
                Date end =  DateUtils.addMonth(start, 3);
                return date.compareTo(start)>=0 && date.compareTo(end)<0;
            }
        } else if(CompareTypeEnum.NEXTYEAR.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                Date start=DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(),1));
                Date end =  DateUtils.getFirstDateOfYear(DateUtils.addYear(start, 1));
                return date.compareTo(start)>=0 && date.compareTo(end)<0;
            }
        } else if(CompareTypeEnum.TODAYBEFORE.getId().equals(cp) || CompareTypeEnum.LESSTHANOREQUALTODAY.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                // The start of tomorrow is the exclusive bound, so any date today or earlier
                // matches.
                Date end =DateUtils.trunc(DateUtils.addDay(new Date(),1));
                return date.compareTo(end)<0;
            }
        } else if(CompareTypeEnum.TODAYAFTER.getId().equals(cp) || CompareTypeEnum.MORETHANOREQUALTODAY.getId().equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                // The start of today is the inclusive bound.
                Date start =DateUtils.trunc(new Date());
                return date.compareTo(start)>=0 ;
            }
        } else if("newYearMonth".equals(cp)) {
            if(invoiceValue instanceof Date) {
                Date date = (Date)invoiceValue;
                //获取开票时间后一年的第一天
                Date endDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(date, 1));
                //获取报销跨越期限
                int mon = BigDecimalUtil.transDecimal(compareValue).intValue();
                //获取报销跨越期限时间
                endDate = DateUtils.addMonth(endDate, mon);
                // Example: mon 3 and an invoice from year Y give a limit at the start of the
                // fourth month of year Y+1. A hit means today is past that limit.
                return (new Date()).compareTo(endDate)>0;
            }
        }else if(CompareTypeEnum.FIELDEQUAL.getId().equals(cp)) {
            // The first value is taken as the name of another invoice field, and the comparison
            // runs against that field's value in the same invoice map.
            Object field =getFirst(compareValue);
            if( field != null ) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.EQUAL.getId(),compareValue2,invoiceMap);
            }
        } else if(CompareTypeEnum.FIELDNOTEQUAL.getId().equals(cp)) {
            Object field =getFirst(compareValue);
            if( field != null ) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.NOTEQUAL.getId(),compareValue2,invoiceMap);
            }
        } else if(CompareTypeEnum.FIELDGREATER.getId().equals(cp)) {
            Object field =getFirst(compareValue);
            if( field != null ) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.GREATER.getId(),compareValue2,invoiceMap);
            }
        } else if(CompareTypeEnum.FIELDGREATEROREQUAL.getId().equals(cp)) {
            Object field =getFirst(compareValue);
            if( field != null ) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(),compareValue2,invoiceMap);
            }
        } else if(CompareTypeEnum.CHECKBOXEQUAL.getId().equals(cp)) {
            // The checkbox and combobox operators reuse the plain operators unchanged.
            return compare(invoiceValue, CompareTypeEnum.EQUAL.getId(), compareValue, invoiceMap);
        } else if(CompareTypeEnum.CHECKBOXNOTEQUAL.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.NOTEQUAL.getId(), compareValue, invoiceMap);
        } else if(CompareTypeEnum.CHECKBOXIN.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.IN.getId(), compareValue, invoiceMap);
        } else if(CompareTypeEnum.CHECKBOXNOTIN.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.NOTIN.getId(), compareValue, invoiceMap);
        } else if(CompareTypeEnum.COMBOBOXISNULL.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.ISNULL.getId(), compareValue, invoiceMap);
        } else if(CompareTypeEnum.COMBOBOXISNOTNULL.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.ISNOTNULL.getId(), compareValue, invoiceMap);
        }
        return Boolean.FALSE;
    }



    /**
     * Calendar months are 0-based, so months 0-2 map to January, 3-5 to April, 6-8 to July and the
     * rest to October. The first day of that month is then returned.
     */
    private static Date getQuarter() {
        Calendar calendar = Calendar.getInstance();
        // 当前月
        int month = calendar.get(Calendar.MONTH);
        if (month <= 2) {
            // 第一季度：1月1日-3月31日
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
        } else if (month <= 5) {
            // 第二季度：4月1日-6月30日
            calendar.set(Calendar.MONTH, Calendar.APRIL);
        } else if (month <= 8) {
            // 第三季度：7月1日-9月30日
            calendar.set(Calendar.MONTH, Calendar.JULY);
        } else {
            // 第四季度：10月1日-12月31日
            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
        }
        return DateUtils.getFirstDateOfMonth(calendar.getTime());
    }



    /**
     * 比较两个值，无法比较时返回null
     * @param value1
     * @param value2
     * @return
     */
    private static Integer comare(Object value1, Object value2) {
        // Returns a sign-style int, or null when either side is null or the date parse fails.
        if(value1 == null || value2 == null) {
            return null;
        }
        // Java numeric types compare by value through BigDecimal, so 2 and 2.0 are equal.
        if(isNumberType(value1)) {
            return BigDecimalUtil.transDecimal(value1).compareTo(BigDecimalUtil.transDecimal(value2));
        }
        // Strings that isNumeric accepts on both sides also compare by value. "9" against "10"
        // gives a negative result, where text order would give a positive one.
        if(StringUtils.isNumeric(value1.toString()) && StringUtils.isNumeric(value2.toString())){
            return BigDecimalUtil.transDecimal(value1).compareTo(BigDecimalUtil.transDecimal(value2));
        }
        if(value1 instanceof Date) {
            Date invoiceDate = (Date)value1;
            Date date=null;
            if(value2 instanceof Date) {
                return invoiceDate.compareTo((Date)value2);
            }else {
                try {
                    // A non-Date right side is parsed as a date string, and a RuntimeException
                    // from parsing makes the result null.
                    date = DateUtils.stringToDate(value2.toString());
                    return invoiceDate.compareTo(date);
                }catch (RuntimeException e){
                    return null;
                }
            }
        }
        // Everything else compares as text.
        return value1.toString().compareTo(value2.toString());
    }

    /**
     * 是否为数字类型
     * @param value Object
     * @return Boolean
     */
    private static Boolean isNumberType(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float
                || value instanceof BigDecimal;
    }

    /**
     * 返回集合，数组或List第一个值
     * @param compareValue
     * @return
     */
    private static Object getFirst(Object compareValue) {
        return getCollectionValue(compareValue,0);
    }

    /**
     * 获取发票值
     * @param type
     * @param invoiceMap
     * @param fieldId
     * @return
     */
    private static Object getInvoiceValue(String type, Map<String, Object> invoiceMap, String fieldId) {
        // Both prefixes are six characters long, so substring(6) yields the line field name:
        // items.goods_name gives goods_name. The result holds that field for every line, nulls
        // included.
        if (fieldId.startsWith("items.") || fieldId.startsWith("items$")) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> items = (List<Map<String, Object>>) invoiceMap.get("items");
            // No lines, or no items key at all, falls through to null.
            if (!CollectionUtils.isEmpty(items)) {
                List<Object> list = new ArrayList<>(items.size());
                String key = fieldId.substring(6, fieldId.length());
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> map = items.get(i);
                    list.add(map.get(key));
                }
                return list;
            }
        }else if("buyer_name".equals(type) || "buyer_tax_no".equals(type)){
            // Buyer values are normalized like the expected values, so the NOTIN comparison
            // ignores full-width parentheses and edge spaces.
            return trimCompanyNameOfInvoice(invoiceMap.get(fieldId));
        }else if(StringUtils.equals("buyer_name_and_tax_no",type)) {
            // The combined check builds name-tax pairs from the invoice, as a single string when
            // there is only one pair.
            return trimCompanyNameOrTaxNo(invoiceMap.get("buyer_name"),invoiceMap.get("buyer_tax_no"));
        }else {
            return invoiceMap.get(fieldId);
        }
        return null;
    }


    /**
     * 校验发票是否被其他单据使用
     * @param param 入参
     * @param serialNo 发票流水号
     * @param item 显示错误项
     * @return
     */
    private static Boolean queryExpenseNum(Map<String, Object> param, Object serialNo, VerifyResultDto item) {
        // 查询发票关联的单据
        Boolean flag = Boolean.FALSE;
        // Without a current bill id the method returns false, which makes compare drop the repeat
        // result.
        String billId = (String) param.get("billId");
        if(StringUtils.isNotEmpty(billId)) {
            QFilter serialFilte = new QFilter("serial_no", "=", serialNo);
            QFilter statusFilte = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
            // Relations whose status is outside ExpenseConstant.getUsedStatus are ignored.
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "expense_id,expense_num", new QFilter[] {serialFilte,statusFilte});
            StringBuilder sbb = new StringBuilder();
            // 已被XXX单据报销
            sbb.append("已被");
            if (!CollectionUtils.isEmpty(collect)) {
                for (DynamicObject obj : collect) {
                    String expense_id = obj.getString("expense_id");
                    String expense_num = obj.getString("expense_num");
                    // Relations of the current bill are skipped. Every other relation sets the
                    // flag and adds its number, or its id when the number is empty, to the
                    // message.
                    if (!billId.equals(expense_id)) {
                        if(sbb.length()>3) {
                            sbb.append(',');
                        }
                        if(StringUtils.isEmpty(expense_num)) {
                            sbb.append(expense_id);
                        }else {
                            sbb.append(expense_num);
                        }
                        flag=Boolean.TRUE;
                    }

                }
            }
            // The text and html messages are replaced only after a bill reference has been
            // appended behind the prefix.
            if(sbb.length()>3) {
                sbb.append("单据报销");
                item.setMsg(sbb.toString());

                StringBuilder sb = new StringBuilder();
                sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
                // String.valueOf escapes the builder's current text.
                sb.append("<p style=\"margin-left: 3px;\"><span>").append(escapeHtml(sbb)).append("</span></p>");
                sb.append("</div>");
                item.setHtmlMsg(sb.toString());
            }
        }
        return flag;
    }






    /**
     * 数组连接换字符串，不含逗号
     * @param data
     * @param str
     * @return
     */
    private static String join(Object data,String str) {
        // A limit of -1 means every element is joined.
        return joinLimitSize(data, str, -1);
    }

    /**
     *
     * @param data
     * @param str 数组连接字符
     * @param maxSize 展示数量
     * @return
     */
    private static String joinLimitSize(Object data,String str,int maxSize) {
        // Only arrays and lists are joined; any other value, including a single String, yields an
        // empty string.
        if(data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        List<Object> list = Lists.newArrayList();
        if(data.getClass().isArray()) {
            Collections.addAll(list, (Object[]) data);
        }else if(data instanceof List) {
            list.addAll((List<Object>)data);
        }
        // Example: seven names with maxSize 5 give the first five joined by |, followed by the
        // 等...... marker.
        for (int i=0;i<list.size() && (i<maxSize || maxSize==-1) ;i++) {
            if(sb.length()>0) {
                sb.append(str);
            }
            sb.append(list.get(i));
        }
        if(maxSize != -1 && list.size()>maxSize) {
            sb.append("等......");
        }
        return sb.toString();
    }


    /**
     * 判断发票连号
     * @param invoiceType 发票类型
     * @param invoiceCode 发票代码
     * @param noList 发票连号号码列表
     * @return
     */
    public static Boolean isSequenceNo(Long invoiceType,String invoiceCode,List<String> noList) {
        // An empty neighbour list skips the query. Otherwise one stored invoice of the same type
        // and code, with a number from the list and a used expense status, is enough.
        if(CollectionUtils.isEmpty(noList)){
            return Boolean.FALSE;
        }
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "in", noList);
        QFilter expenseStausFilter = new QFilter("expense_status", "in", ExpenseConstant.getUsedStatus());
        DynamicObject mainObject =
                QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter[] { invoiceTypeFilter, invoiceCodeFilter,invoiceNoFilter,expenseStausFilter });
        return mainObject != null;
    }

    /**
     * 发票连号范围
     * @param invoiceNo 发票号码
     * @param count min - count - max
     *              发票连号
     * @return
     */
    public static List<String> getSequenceNoList(String invoiceNo, int count){
        // The number is read as a decimal, and count numbers on each side of it are produced. For
        // example, 00000123 with count 2 gives 00000121, 00000122, 00000124 and 00000125.
        BigDecimal intvalue = BigDecimalUtil.transDecimal(invoiceNo);
        int start=0 - count;
        int end=count;
        List<String> list = new ArrayList<>(count*2);
        //count==0 不执行连号
        if(count<=0 || intvalue.compareTo(BigDecimal.ZERO)==0) {
            return list;
        }
        String format = "00000000000000000000000000000000";
        // The pattern has as many zeros as the input has characters, so leading zeros survive
        // formatting. Offset 0 is skipped below, so an invoice is never its own neighbour.
        DecimalFormat decimalFormat=new DecimalFormat(format.substring(0, invoiceNo.length()));
        for (int i=start;i<=end;i++) {
            if(i!=0) {
                list.add(decimalFormat.format(intvalue.add(new BigDecimal(i))));
            }
        }
        return list;

    }

    /**
     * 获取返回消息
     * @param list
     * @return
     */
    public static String getResultMsg(Object list) {
        // Accepts dto objects or JSON alike by round-tripping them through JSON, then joins the
        // name fields with a full-width comma.
        if(list==null) {
            return "";
        }
        String jsonStr = SerializationUtils.toJsonString(list);
        JSONArray resultList = JSONArray.parseArray(jsonStr);
        StringBuilder sb = new StringBuilder();
        int size = resultList.size();
        for (int i=0;i<size;i++) {
            JSONObject obj = resultList.getJSONObject(i);
            if(i==size-1) {
                sb.append(obj.getString("name"));
            }else {
                sb.append(obj.getString("name")).append('，');
            }
        }
        return sb.toString();
    }

    /**
     * Groups results by their config value, which is the error level, and renders each group with
     * getResultHtmlByJson inside one content div. Groups come out in HashMap iteration order, not
     * sorted by level.
     */
    public static String getResultMsgHtml(Object listObject) {
        if(null == listObject) {
            return "";
        }
        String jsonStr = SerializationUtils.toJsonString(listObject);
        JSONArray resultList = JSONArray.parseArray(jsonStr);
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"content\" id=\"tipTxt0\">");
        // 把verifyResult 按错误等级分为错误提示 中度警示 轻度提醒
        Map<String, List<JSONObject>> typeMap = new HashMap<>(4);
        int size = resultList.size();
        for(int i=0;i<size;i++) {
            JSONObject dto = resultList.getJSONObject(i);
            List<JSONObject> list = typeMap.get(dto.getString("config"));
            if(list == null) {
                list = new ArrayList<>(8);
            }
            list.add(dto);
            typeMap.put(dto.getString("config"), list);
        }
        // 遍历，获取并拼接html
        for (Map.Entry<String,List<JSONObject>> entry : typeMap.entrySet()) {
            sb.append(getResultHtmlByJson(entry.getKey(),entry.getValue()));
        }
        // 补上 </div>
        sb.append("</div> ");
        return sb.toString();
    }

    /**
     * 根据 当前错误等级 获取对应html文本内容
     * @param level
     * @param list
     * @return
     */
    private static String getResultHtmlByJson(String level,List<JSONObject> list) {
        // Levels 0, 1 and 2 get a heading with an icon, from a blocking error down to a light
        // reminder. Any other level, such as 3, lists its entries without a heading.
        StringBuilder sb = new StringBuilder();
        if("0".equals(level)) {
            sb.append("<div class=\"subTitle\">"
                    + " <img src=\"./kingdee/imc/datagrid/icons/forbid_icon.png\" width=\"16px\" height=\"16px\" />"
                    + "  错误提示（禁止导入）：</div>");
        }else if("1".equals(level)) {
            sb.append("<div class=\"subTitle\"> <img src=\"./kingdee/imc/datagrid/icons/err_icon.png\"" + " width=\"16px\" height=\"16px\" />" + "  中度警示：</div>");
        }else if("2".equals(level)) {
            sb.append("<div class=\"subTitle\"> <img src=\"./kingdee/imc/datagrid/icons/waring_icon.png\""
                    + " width=\"16px\" height=\"16px\" />  轻度提醒：</div>");
        }

        for (JSONObject dto : list) {
            // A prebuilt htmlMsg is appended as is, since setMsg and queryExpenseNum build it with
            // escaped parts. Otherwise the plain msg is escaped here.
            if(StringUtils.isEmpty(dto.getString("htmlMsg"))) {
                sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
                sb.append("<p style=\"margin-left: 3px;\"><span>").append(escapeHtml(dto.getString("msg"))).append("</span></p>");
                sb.append("</div>");
            }else {
                sb.append(dto.getString("htmlMsg"));
            }
        }
        return sb.toString();
    }

    /**
     * String.valueOf turns null into the text null before escaping.
     */
    private static String escapeHtml(Object value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    /**
     * 获取Object数组中指定位置的值
     * @param compareValue
     * @param index
     * @return
     */
    private static Object getCollectionValue(Object compareValue,int index) {
        // A single value is returned for any index, so getFirst of a scalar is the scalar itself.
        // An out-of-range index on an array or list gives null.
        if(null == compareValue) {
            return null;
        }
        if(compareValue.getClass().isArray()) {
            Object[] array = (Object[])compareValue;
            if(array.length>index) {
                return array[index];
            }
        }else if(compareValue instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>)compareValue;
            if(list.size() > index) {
                return list.get(index);
            }
        }else {
            return  compareValue;
        }
        return null;
    }

    /**
     * 将发票中获取的抬头数据的全角括号转为半角括号，并去除首尾空白
     * @param companyName
     * @return
     */
    private static Object trimCompanyNameOfInvoice(Object companyName) {
        // Empty input gives the empty text instead of null. compare's null guards would return
        // false for null, so a missing invoice name can still show up as a mismatch.
        if(ObjectUtils.isEmpty(companyName)) {
            return "";
        }
        if(companyName instanceof String) {
            return trimSpecialSymbols(companyName.toString());
        }else if(companyName.getClass().isArray()) {
            // Arrays and lists are rewritten in place, so the caller's collection holds the
            // normalized values afterwards.
            Object[] array = (Object[])companyName;
            for (int i=0; i<array.length; i++) {
                array[i] = trimSpecialSymbols(array[i].toString());
            }
            return array;
        }else if(companyName instanceof List){
            List list = (List) companyName;
            for(int i=0;i<list.size();i++){
                list.set(i,trimSpecialSymbols(list.get(i)));
            }
            return list;
        }
        return null;
    }
    /**
     * 去掉字段list或数组的前后空格
     * @param companyName
     * @return
     */
    private static Object trimCompanyName(Object companyName){
        // Like trimCompanyNameOfInvoice, except that empty input gives null. compare treats null
        // as no expected value and then never reports a mismatch.
        if(ObjectUtils.isEmpty(companyName)){
            return null;
        }
        if(companyName instanceof String){
            return trimSpecialSymbols(companyName.toString());
        }else if(companyName.getClass().isArray()){
            Object[] array = (Object[]) companyName;
            for(int i=0;i<array.length;i++){
                array[i] = trimSpecialSymbols(array[i].toString());
            }
            return array;
        }else if(companyName instanceof List){
            List list = (List) companyName;
            for(int i=0;i<list.size();i++){
                list.set(i,trimSpecialSymbols(list.get(i)));
            }
            return list;
        }
        return null;
    }


    /**
     * 全角括号转为半角括号，并去除首尾空白
     * @param companyName
     * @return
     */
    private static String trimSpecialSymbols(Object companyName) {
        if(companyName != null) {
            String str = companyName.toString();
            // Full-width parentheses become ASCII ones, so （A） becomes (A). Leading and trailing
            // runs of the characters in the regex class are then stripped.
            if (str.indexOf('（') >= 0) {
                str = str.replace('（','(');
            }
            if (str.indexOf('）') >= 0) {
                str = str.replace('）',')');
            }

            return str.replaceAll("^[　*| *| *|//s*]*", "").replaceAll("[　*| *| *|//s*]*$", "");
        }else {
            return null;
        }
    }

    /**
     * 公司名称转为List
     * @param object
     * @return
     */
    private static List<Object> changeToList(Object object){
        // Used to count the expected names or tax numbers. A single string becomes a one-element
        // list, and empty input an empty list.
        Object trimObject = trimCompanyName(object);
        if(trimObject == null){
            return new ArrayList<>();
        }
        List<Object> companyNameList = Lists.newArrayList();
        if(trimObject.getClass().isArray()) {
            Collections.addAll(companyNameList, (Object[]) trimObject);
        }else if(trimObject instanceof List) {
            companyNameList.addAll((List<Object>)trimObject);
        }else if(trimObject instanceof String){
            companyNameList.add(trimObject);
        }
        return companyNameList;
    }

    /**
     * Returns the empty text when both sides are empty, one pair as a string, and several pairs as
     * a list. In the usual single-pair case the comparisons therefore see a scalar.
     */
    private static Object trimCompanyNameOrTaxNo(Object companyName, Object taxNo) {

        if (ObjectUtils.isEmpty(companyName) && ObjectUtils.isEmpty(taxNo)) {
            return "";
        }
        List<String> nameAndTaxNoList = concatNameAndTaxNo(trimCompanyNameOfInvoice(companyName), trimCompanyNameOfInvoice(taxNo));
        if(nameAndTaxNoList.isEmpty()){
            return "";
        }
        if(nameAndTaxNoList.size() == 1){
            return nameAndTaxNoList.get(0);
        }
        return nameAndTaxNoList;
    }

    /**
     * Pairs names and tax numbers by position into name-tax strings. The longer side sets the
     * count and missing parts stay empty, so names [A, B] and tax numbers [X] give A-X and B-.
     */
    private static List<String> concatNameAndTaxNo(Object companyName,Object taxNo){
        List<Object> companyNameList = Lists.newArrayList();
        if(companyName != null && companyName.getClass().isArray()) {
            Collections.addAll(companyNameList, (Object[]) companyName);
        }else if(companyName instanceof List) {
            companyNameList.addAll((List<Object>)companyName);
        }else if(companyName instanceof String){
            companyNameList.add(companyName);
        }
        List<Object> taxNoList = Lists.newArrayList();
        if(taxNo != null && taxNo.getClass().isArray()) {
            Collections.addAll(taxNoList, (Object[]) taxNo);
        }else if(taxNo instanceof List) {
            taxNoList.addAll((List<Object>)taxNo);
        }else if(taxNo instanceof String){
            taxNoList.add(taxNo);
        }
        int size = companyNameList.size()>taxNoList.size() ? companyNameList.size():taxNoList.size();
        List<String> nameAndTaxNoList = Lists.newArrayListWithExpectedSize(size);
        for(int i=0;i<size;i++){
            String nameAndTaxNo = "";
            if(i<companyNameList.size()){
                nameAndTaxNo += companyNameList.get(i);
            }
            nameAndTaxNo += "-";
            if(i<taxNoList.size()){
                nameAndTaxNo += taxNoList.get(i) ;
            }
            nameAndTaxNoList.add(nameAndTaxNo);
        }
        return nameAndTaxNoList;
    }
}
