/*
 * Maps raw invoice JSON onto the invoice entity class picked by a numeric invoice type code, and
 * supplies helpers around that mapping. For a class and its direct superclass, reflection reads
 * RecognitionConvert or CheckConvert annotations into a field-name-to-source-keys map. convert
 * uses that map to copy matching keys into a fresh JSONObject. The two entity builders then
 * normalise the copy (sign type, proxy mark, saler info from the remark, decimal amounts, item tax
 * rates and discount types) and let fastjson build the entity. The other helpers extract check
 * parameters, test NullValidate-required fields, classify a title and tidy a few raw fields;
 * everything is static and keeps no state.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.MotorInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarInvoice;
import kd.imc.rim.common.invoice.query.GoodsCodeQueryService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringRegUtils;

public class ConvertFieldUtil {

    /**
     * Mode values for convert: RECOGNITION selects RecognitionConvert keys and CHECK selects
     * CheckConvert keys; any other string gives an empty relation map and so an empty result.
     */
    public static final String RECOGNITION = "1";
    public static final String CHECK = "2";

    /**
     * 通过反射获取字段上的注解,封装为字段名与识别键的映射
     */
    public static Map<String, String[]> getFieldRecognitionRelation(Class clazz) {
        // The LinkedHashMap keeps superclass fields first, then the class's own fields. A subclass
        // field with the same name replaces the superclass entry's keys but keeps its earlier
        // position. Only the direct superclass is read, never further ancestors.
        Map<String, String[]> relationMap = Maps.newLinkedHashMap();
        if (clazz != null) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    RecognitionConvert fieldAnnotation = f.getDeclaredAnnotation(RecognitionConvert.class);
                    String name = f.getName();
                    if (fieldAnnotation != null) {

                        String[] keys = fieldAnnotation.keys();
                        relationMap.put(name, keys);
                    } else {
                        // An unannotated field maps to its own name, so a source key spelled
                        // exactly like the field is still copied.
                        relationMap.put(name, new String[] {name});
                    }
                }

            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                RecognitionConvert fieldAnnotation = f.getDeclaredAnnotation(RecognitionConvert.class);
                String name = f.getName();
                if (fieldAnnotation != null) {

                    String[] keys = fieldAnnotation.keys();
                    relationMap.put(name, keys);
                } else {
                    relationMap.put(name, new String[] {name});
                }
            }

        }
        return relationMap;

    }

    /**
     * Mirrors getFieldRecognitionRelation but reads CheckConvert instead; a change to one scanning
     * rule has to be made in both for the two modes to stay alike.
     */
    public static Map<String, String[]> getFieldCheckRelation(Class clazz) {
        Map<String, String[]> relationMap = Maps.newLinkedHashMap();
        if (clazz != null) {

            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    CheckConvert fieldAnnotation = f.getDeclaredAnnotation(CheckConvert.class);
                    String name = f.getName();
                    if (fieldAnnotation != null) {

                        String[] keys = fieldAnnotation.keys();
                        relationMap.put(name, keys);
                    } else {
                        relationMap.put(name, new String[] {name});
                    }
                }

            }

            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                CheckConvert fieldAnnotation = f.getDeclaredAnnotation(CheckConvert.class);
                String name = f.getName();
                if (fieldAnnotation != null) {

                    String[] keys = fieldAnnotation.keys();
                    relationMap.put(name, keys);
                } else {
                    relationMap.put(name, new String[] {name});
                }
            }
        }
        return relationMap;
    }

    /**
     * 从发票信息中提取查验参数
     */
    public static CheckParam getInvoiceCheckPart(JSONObject invoiceInfo) {
        if (invoiceInfo == null) {
            return null;
        }
        try {
            // fastjson's typed getters throw when a value can't be converted, for example a
            // non-numeric invoiceType; the catch below turns any such failure into a null result
            // rather than a partial CheckParam.
            Long invoiceType = invoiceInfo.getLong("invoiceType");
            String invoiceCode = invoiceInfo.getString("invoiceCode");
            String invoiceNo = invoiceInfo.getString("invoiceNo");
            Date invoiceDate = invoiceInfo.getDate("invoiceDate");
            String checkCode = invoiceInfo.getString("checkCode");
            BigDecimal checkAmount = invoiceInfo.getBigDecimal("invoiceAmount");

            // 校验金额，二手车和电子票取totalAmount
            boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType);
            boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()
                    .equals(invoiceType);
            // A null invoiceType matches neither case, so invoiceAmount stays the amount. For
            // used-car and electric codes, totalAmount replaces it even when totalAmount is
            // absent, in which case the amount becomes null.
            if (isUsedCar || isElectric) {
                checkAmount = invoiceInfo.getBigDecimal("totalAmount");
            }

            // Argument order is code, number, type, date, amount, check code, then null.
            return new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, checkAmount, checkCode, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从发票实体中提取查验参数
     */
    public static CheckParam getInvoiceCheckPart(Object invoiceEntity) {
        if (invoiceEntity == null) {
            return null;
        }

        // Branches are tried in order and the first instanceof that matches wins, so a class that
        // extends one of these types takes the earlier branch. An object of none of these types
        // yields null.
        if (invoiceEntity instanceof OrdinaryInvoice) {
            OrdinaryInvoice ordinaryInvoice = (OrdinaryInvoice) invoiceEntity;
            return new CheckParam(ordinaryInvoice.getInvoiceCode(), ordinaryInvoice.getInvoiceNo(), ordinaryInvoice.getInvoiceType(),
                    ordinaryInvoice.getInvoiceDate(), ordinaryInvoice.getInvoiceAmount(), ordinaryInvoice.getCheckCode(), null);
        }

        if (invoiceEntity instanceof SpecialInvoice) {
            SpecialInvoice specialInvoice = (SpecialInvoice) invoiceEntity;
            return new CheckParam(specialInvoice.getInvoiceCode(), specialInvoice.getInvoiceNo(), specialInvoice.getInvoiceType(),
                    specialInvoice.getInvoiceDate(), specialInvoice.getInvoiceAmount(), specialInvoice.getCheckCode(), null);
        }

        if (invoiceEntity instanceof TollInvoice) {
            TollInvoice tollInvoice = (TollInvoice) invoiceEntity;
            return new CheckParam(tollInvoice.getInvoiceCode(), tollInvoice.getInvoiceNo(), tollInvoice.getInvoiceType(),
                    tollInvoice.getInvoiceDate(), tollInvoice.getInvoiceAmount(), tollInvoice.getCheckCode(), null);
        }

        if (invoiceEntity instanceof MotorInvoice) {
            MotorInvoice motorInvoice = (MotorInvoice) invoiceEntity;
            return new CheckParam(motorInvoice.getInvoiceCode(), motorInvoice.getInvoiceNo(), motorInvoice.getInvoiceType(),
                    motorInvoice.getInvoiceDate(), motorInvoice.getInvoiceAmount(), motorInvoice.getCheckCode(), null);
        }
        // Used-car entities supply totalAmount as the amount and no check code. Electric entities
        // supply an empty code, no type and no check code.
        if (invoiceEntity instanceof UsedCarInvoice) {
            UsedCarInvoice usedCarInvoice = (UsedCarInvoice) invoiceEntity;
            return new CheckParam(usedCarInvoice.getInvoiceCode(), usedCarInvoice.getInvoiceNo(), usedCarInvoice.getInvoiceType(), usedCarInvoice.getInvoiceDate(),
                    usedCarInvoice.getTotalAmount(), null, null);
        }
        if (invoiceEntity instanceof ElectricInvoice) {
            ElectricInvoice electricInvoice = (ElectricInvoice) invoiceEntity;
            return new CheckParam("", electricInvoice.getInvoiceNo(), null, electricInvoice.getInvoiceDate(), electricInvoice.getTotalAmount(), null, null);
        }

        return null;
    }

    /**
     * Builds an entity from a check response: convert in CHECK mode, derive type and proxy mark,
     * pull saler info from the remark, convert each item and set discount types, then deserialize
     * into the class for invoiceType. It returns null only when invoiceType or checkResult is
     * null.
     */
    public static Object convertCheckEntityByInvoiceType(Long invoiceType, JSONObject checkResult, String itemsKey) {

        if (invoiceType == null || checkResult == null) {
            return null;
        }

        Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
        JSONObject invoice = convert(entityClazz, checkResult, CHECK);
        // setType must run before "type" is read for discount classification. setProxyMark must
        // run before setProxySalerInfoByRemark, which acts only when proxyMark is "1".
        setType(invoice);
        setProxyMark(invoice);

        // totalTaxAmount is read as a string and rewritten as whatever BigDecimalUtil.transDecimal
        // returns, so the entity gets a decimal value.
        String totalTaxAmount = invoice.getString("totalTaxAmount");
        BigDecimal finalVal = BigDecimalUtil.transDecimal(totalTaxAmount);
        invoice.put("totalTaxAmount", finalVal);

        // 代开发票根据备注设置销售方信息
        setProxySalerInfoByRemark(invoice);

        // 折扣行类型
        String type = invoice.getString("type");

        Class itemClazz = InputInvoiceTypeEnum.getItemClazzByCode(invoiceType);
        // Items come from the raw response under the caller's key, not from the converted invoice.
        // Each one is mapped with the item class, and the result overwrites any "items" value
        // convert may have copied.
        JSONArray itemsArray = checkResult.getJSONArray(itemsKey);
        if (itemClazz != null && itemsArray != null) {
            JSONArray itemsConvertArray = new JSONArray();
            for (int j = 0; j < itemsArray.size(); j++) {
                JSONObject invoiceItem = convert(itemClazz, itemsArray.getJSONObject(j), CHECK);
                dealItemInfo(invoiceItem);
                itemsConvertArray.add(invoiceItem);
            }
            // Runs after dealItemInfo, so each detailAmount has already passed through
            // transDecimal when its sign is compared.
            setDisCountType(itemsConvertArray, type);
            invoice.put("items", itemsConvertArray);
        }

        Object entity = JSONObject.toJavaObject(invoice, entityClazz);
        return entity;

    }

    /**
     * 根据发票金额原始值设置type:0正票1负票
     */
    private static void setType(JSONObject invoice) {
        // Example: totalAmount -100.00 compares below zero, so type is "1"; a null, 0 or positive
        // amount leaves "0".
        BigDecimal totalAmount = invoice.getBigDecimal("totalAmount");
        invoice.put("type", "0");
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
            invoice.put("type", "1");
        }
    }

    /**
     * 未设置代开标识时，销售方名称含国家税务或代开则标记为代开发票
     */
    private static void setProxyMark(JSONObject invoice) {
        // A proxyMark already present and non-empty is kept as given; only a missing or empty one
        // is derived from salerName.
        String proxyMark = invoice.getString("proxyMark");

        if (StringUtils.isEmpty(proxyMark)) {
            String salerName = invoice.getString("salerName");
            if (StringUtils.isEmpty(salerName)) {
                // 销售方名称为空表示不是代开
                invoice.put("proxyMark", "0");
            } else {
                if (salerName.contains("国家税务") || salerName.contains("代开")) {
                    invoice.put("proxyMark", "1");
                } else {
                    invoice.put("proxyMark", "0");
                }
            }
        }
    }

    /**
     * 根据备注栏设置代开发票销售方信息
     */
    public static void setProxySalerInfoByRemark(JSONObject invoice) {
        // When proxyMark is "1" and the remark names both a tax number and a company, these become
        // the saler fields, and the previous saler values move to proxySalerTaxNo and
        // proxySalerName.
        String proxyMark = invoice.getString("proxyMark");

        if ("1".equals(proxyMark)) {
            String remark = invoice.getString("remark");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(remark)) {
                // The remark passes through StringRegUtils.chineseCharToEnglishChar before the
                // searches below, which look for markers ending in an ASCII colon.
                remark = StringRegUtils.chineseCharToEnglishChar(remark);
                String oldTaxNo = invoice.getString("salerTaxNo");
                String oldSalerName = invoice.getString("salerName");

                // The tax number is the text between the tax-number marker and the company-name
                // marker, then filtered by StringRegUtils.filterChar.
                String salerTaxNo = kd.bos.dataentity.utils.StringUtils.substringBetween(remark, "代开企业税号:", "代开企业名称");
                salerTaxNo = StringRegUtils.filterChar(salerTaxNo);

                // The name is taken after the last company-name marker and cut at the index
                // StringRegUtils.getEndIndex returns.
                String salerName = kd.bos.dataentity.utils.StringUtils.substringAfterLast(remark, "代开企业名称:");
                int endIndex = StringRegUtils.getEndIndex(salerName);
                salerName = salerName.substring(0, endIndex);

                // Nothing is overwritten unless both parsed values are non-empty, so a remark with
                // only one marker leaves the saler fields as they were.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(salerTaxNo)
                        && kd.bos.dataentity.utils.StringUtils.isNotEmpty(salerName)) {
                    invoice.put("salerTaxNo", salerTaxNo.trim());

                    // Names longer than 80 characters are cut to their first 80; shorter names are
                    // trimmed instead.
                    if (salerName.length() > 80) {
                        invoice.put("salerName", salerName.substring(0, 80));
                    } else {
                        invoice.put("salerName", salerName.trim());
                    }

                    invoice.put("proxySalerTaxNo", oldTaxNo);
                    invoice.put("proxySalerName", oldSalerName);
                }
            }
        }
    }

    /**
     * Sets discountType on each item: 0 for a standard row, 1 for a row with a negative amount,
     * and 2 for a row followed by a negative one. Example for a positive invoice with amounts 100,
     * -10, 50: row 0 gets 2 because the next row is negative, row 1 gets 1, and the last row gets
     * 0. With type "1" or a single row, every row is 0; an empty array is left unchanged.
     */
    public static void setDisCountType(JSONArray invoiceItemArray, String type) {
        for (int i = 0; i < invoiceItemArray.size(); i++) {
            JSONObject item = invoiceItemArray.getJSONObject(i);
            // 负票, 默认标准行
            if ("1".equals(type)) {
                item.put("discountType", 0);
            } else if (invoiceItemArray.size() == 1) {
                // 明细只有一行，标准行
                item.put("discountType", 0);
            } else if (i != invoiceItemArray.size() - 1) {
                // 正票，且不是最后一行，和下一行的金额判断
                if (StringUtils.isNotEmpty(item.getString("detailAmount")) && item.getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
                    // 负数金额，被折扣行
                    item.put("discountType", 1);
                } else if (StringUtils.isNotEmpty(invoiceItemArray.getJSONObject(i + 1).getString("detailAmount"))
                        && invoiceItemArray.getJSONObject(i + 1).getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
                    // 下一行负数金额，折扣行
                    item.put("discountType", 2);
                } else {
                    // 标准行
                    item.put("discountType", 0);
                }
            } else {
                // 正票最后一行
                if (StringUtils.isNotEmpty(item.getString("detailAmount")) && item.getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
                    // 负数金额，被折扣行
                    item.put("discountType", 1);
                } else {
                    // 标准行
                    item.put("discountType", 0);
                }
            }
        }
    }

    /**
     * Appends one entity per usable recognition entry to entityList, in array order. Null entries
     * and types with no mapped class are skipped silently. Unlike the check path, setType and
     * setDisCountType are not applied here.
     */
    public static void convertRecognitionEntity(List entityList, JSONArray recognitionArray, String itemsKey) {
        if (recognitionArray == null || recognitionArray.size() == 0) {
            return;
        }
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
            if (invoiceInfo != null) {
                Long invoiceType = invoiceInfo.getLong("invoiceType");
                Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
                if (entityClazz != null) {

                    JSONObject invoice = convert(entityClazz, invoiceInfo, RECOGNITION);
                    setProxyMark(invoice);
                    setProxySalerInfoByRemark(invoice);

                    Set<String> keySet = invoice.keySet();
                    keySet.stream().forEach(f -> {
                        // Every key containing "Amount" whose value is non-null and not an empty
                        // string is replaced by its transDecimal form. Only existing keys are
                        // overwritten, so the key set does not change during the loop.
                        if (f.contains("Amount") && invoice.get(f) != null && !"".equals(invoice.get(f))) {
                            invoice.put(f, BigDecimalUtil.transDecimal(invoice.get(f)));
                        }
                    });

                    JSONArray itemsArray = invoiceInfo.getJSONArray(itemsKey);

                    Class itemClazz = InputInvoiceTypeEnum.getItemClazzByCode(invoiceType);

                    // 获取航空行程单的国际国内标识
                    if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                        // The snake_case key wins when non-empty; otherwise the camelCase key is
                        // used.
                        String internationalFlag = StringUtils.isEmpty(invoiceInfo.getString("international_flag")) ? invoiceInfo.getString("internationalFlag")
                                : invoiceInfo.getString("international_flag");
                        // 标识不是1或2时，默认1，识别为国际(I)时设为2
                        if ("1".equals(internationalFlag) || "2".equals(internationalFlag)) {
                            invoice.put("internationalFlag", internationalFlag);
                        } else {
                            invoice.put("internationalFlag", "1");
                            if ("国际(I)".equals(internationalFlag)) {
                                invoice.put("internationalFlag", "2");
                            }
                        }
                        // flights不为空时使用flights作为明细
                        if (invoiceInfo.getJSONArray("flights") != null && invoiceInfo.getJSONArray("flights").size() > 0) {
                            // An empty or absent flights array leaves the items array read from
                            // itemsKey in place.
                            itemsArray = invoiceInfo.getJSONArray("flights");
                        }
                    }

                    // 火车票识别到出票日期时替换开票日期
                    if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) && StringUtils.isNotEmpty(invoiceInfo.getString("date_of_issue"))) {
                        // The raw date string is stored as is and is only parsed when fastjson
                        // builds the entity.
                        invoice.put("invoiceDate", invoiceInfo.getString("date_of_issue"));
                    }

                    if (itemClazz != null && itemsArray != null) {
                        JSONArray itemsConvertArray = new JSONArray();
                        for (int j = 0; j < itemsArray.size(); j++) {
                            JSONObject invoiceItem = convert(itemClazz, itemsArray.getJSONObject(j), RECOGNITION);
                            dealItemInfo(invoiceItem);
                            itemsConvertArray.add(invoiceItem);
                        }
                        invoice.put("items", itemsConvertArray);
                    }

                    // The JSON keys have already been renamed to field names by convert, which is
                    // what lets toJavaObject fill the entity.
                    Object entity = JSONObject.toJavaObject(invoice, entityClazz);
                    entityList.add(entity);
                }
            }
        }
    }

    /**
     * Normalises one converted item in place. Tax-exemption or zero-rate wording becomes "0",
     * every Amount key goes through transDecimal, a percent rate becomes a fraction, and a missing
     * goods code is looked up from the goods name.
     */
    private static void dealItemInfo(JSONObject invoiceItem) {

        String taxRate = invoiceItem.getString("taxRate");
        if (StringUtils.isNotEmpty(taxRate) && (taxRate.contains("免税") || taxRate.contains("不征")
                || taxRate.equals("零税率"))) {
            invoiceItem.put("taxRate", "0");
        }

        Set<String> keySet = invoiceItem.keySet();
        keySet.stream().forEach(f -> {
            // Unlike the invoice-level loop, null and empty values are passed to transDecimal here
            // too.
            if (f.contains("Amount")) {
                invoiceItem.put(f, BigDecimalUtil.transDecimal(invoiceItem.get(f)));
            }
        });
        String goodsCode = invoiceItem.getString("goodsCode");
        String goodsName = invoiceItem.getString("goodsName");

        // 税率可能带有百分号，需要去除
        if (StringUtils.isNotEmpty(taxRate) && taxRate.contains("%")) {
            // 这里带了百分之多少，所以需要除100
            taxRate = taxRate.replace("%", "");
            // Example: "13%" becomes "13", then 13 / 100 = 0.13. Dividing by 100 always gives an
            // exact decimal, so divide without a scale cannot throw for a non-terminating result.
            invoiceItem.put("taxRate", BigDecimalUtil.transDecimal(taxRate).divide(new BigDecimal("100")));
        }

        // GoodsCodeQueryService is queried only when the code is empty and a name exists; the
        // looked-up value is stored even if it comes back empty.
        if (StringUtils.isEmpty(goodsCode) && StringUtils.isNotEmpty(goodsName)) {
            // 通过商品名称获取一下商品code
            invoiceItem.put("goodsCode", GoodsCodeQueryService.getGoodsCodeByName(goodsName));
        }
    }

    /**
     * Builds a new object whose keys are entity field names. A source key listed under several
     * fields fills each of them, and source keys no field lists are dropped. The caller's object
     * is not changed.
     */
    public static JSONObject convert(Class entityClazz, JSONObject invoiceInfo, String convertType) {
        JSONObject invoice = new JSONObject();
        Map<String, String[]> relationMap = Maps.newHashMap();
        if (RECOGNITION.equals(convertType)) {
            relationMap = getFieldRecognitionRelation(entityClazz);
        } else if (CHECK.equals(convertType)) {
            relationMap = getFieldCheckRelation(entityClazz);
        }
        for (Map.Entry<String, Object> entries : invoiceInfo.entrySet()) {
            String key = entries.getKey();
            Object value = entries.getValue();
            for (Map.Entry<String, String[]> entry : relationMap.entrySet()) {

                String[] annotationKeys = entry.getValue();
                List<String> list = Arrays.asList(annotationKeys);

                if (list.contains(key)) {
                    Object modelValue = invoice.get(entry.getKey());
                    // When several source keys map to one field, the first visited with a
                    // non-null, non-empty value is kept, so the entry order of invoiceInfo decides
                    // which one wins.
                    if (modelValue == null || StringUtils.isEmpty(modelValue.toString())) {
                        // 如果为空才做处理, 不为空说明已经赋值过了.
                        invoice.put(entry.getKey(), value);
                    }
                }
            }
        }
        return invoice;
    }

    /**
     * Returns false for null input or when any required field is empty according to
     * ObjectUtils.isEmpty. It returns true when nothing is required or all required fields are
     * filled.
     */
    public static boolean checkNullValidate(JSONObject recognitionInfo, Class clazz) {
        if (recognitionInfo == null) {
            return false;
        }
        Long invoiceType = recognitionInfo.getLong("invoiceType");
        Map<String, List<String>> result = getNeedCheckList(invoiceType, clazz);

        List<String> needCheckList = result.get("result");
        List<String> superList = result.get("super");

        if (CollectionUtils.isEmpty(needCheckList)) {
            return true;
        }
        // Required names are looked up directly in the input, so the input must already use entity
        // field names, not raw source keys.
        List<String> collect = needCheckList.stream().filter(f -> ObjectUtils.isEmpty(recognitionInfo.get(f))).collect(Collectors.toList());

        // 增值税发票类型不校验超类中的字段
        if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
            // For VAT invoice types, fields declared on the superclass are no longer required. A
            // subclass field sharing a superclass name is dropped as well, since removal is by
            // name.
            collect.removeAll(superList);
        }
        if (!CollectionUtils.isEmpty(collect)) {
            return false;
        }

        return true;
    }

    /**
     * Collects NullValidate fields of the class and its direct superclass whose exclude list does
     * not contain the type code as text. A null type becomes "null" and matches no ordinary code.
     * "result" holds every collected name, superclass names included, and "super" holds the
     * superclass ones alone.
     */
    private static Map<String, List<String>> getNeedCheckList(Long invoiceType, Class clazz) {
        Map<String, List<String>> resultMap = Maps.newHashMap();

        List<String> result = Lists.newArrayList();
        List<String> superResult = Lists.newArrayList();

        if (clazz != null) {

            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    NullValidate fieldAnnotation = f.getDeclaredAnnotation(NullValidate.class);
                    if (fieldAnnotation != null) {
                        String[] exclude = fieldAnnotation.exclude();
                        boolean isContains = Arrays.asList(exclude).contains(String.valueOf(invoiceType));
                        if (!isContains) {
                            result.add(f.getName());
                            superResult.add(f.getName());
                        }

                    }
                }
            }

            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                NullValidate fieldAnnotation = f.getDeclaredAnnotation(NullValidate.class);
                if (fieldAnnotation != null) {
                    String[] exclude = fieldAnnotation.exclude();
                    boolean isContains = Arrays.asList(exclude).contains(String.valueOf(invoiceType));
                    if (!isContains) {
                        result.add(f.getName());
                    }
                }
            }
        }

        resultMap.put("super", superResult);
        resultMap.put("result", result);

        return resultMap;
    }

    /**
     * 根据发票抬头校验是否是海关缴款书或电子票据
     */
    public static int checkCustomOrFinancialByTitle(JSONObject invoiceInfo) {
        // Pattern.matches must match the whole title, so these act as suffix tests. A title ending
        // in "票据电子" or "票据(电子)" with ASCII brackets returns 25; an empty or unmatched title
        // returns 0. The customs pattern is tested first.
        if (invoiceInfo == null || invoiceInfo.size() == 0) {
            return 0;
        }
        String title = invoiceInfo.getString("title");
        if (StringUtils.isEmpty(title)) {
            return 0;
        }
        String checkCustom = ".*海关.*专用缴款书";
        if (Pattern.matches(checkCustom, title)) {
            return 21;
        }
        String checkFinancial = ".*票据[(]?电子[)]?";
        if (Pattern.matches(checkFinancial, title)) {
            return 25;
        }
        return 0;
    }

    /**
     * Rewrites invoiceInfo in place and requires it to be non-null. checkCode keeps its last 6
     * characters, and an invoiceNo longer than 32 characters is cut to its first 8. The remark is
     * filtered, and the "invoiceInfo" string is copied to "pixel" with its square brackets
     * removed.
     */
    public static void getStandardInvoice(JSONObject invoiceInfo) {
        String checkCode = invoiceInfo.getString("checkCode");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            invoiceInfo.put("checkCode", checkCode.substring(checkCode.length() - 6));
        }

        String invoiceNo = invoiceInfo.getString("invoiceNo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() > 32) {
            invoiceNo = invoiceNo.substring(0, 8);
            invoiceInfo.put("invoiceNo", invoiceNo);
        }

        // 去掉备注中的特殊字符
        String remark = invoiceInfo.getString("remark");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(remark)) {
            invoiceInfo.put("remark", StringRegUtils.filterChar(remark));
        }

        // invoiceInfo去掉方括号后存为pixel
        String pixel = invoiceInfo.getString("invoiceInfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(pixel)) {
            pixel = pixel.replace("[", "").replace("]", "");
            invoiceInfo.put("pixel", pixel);
        }
    }
}
