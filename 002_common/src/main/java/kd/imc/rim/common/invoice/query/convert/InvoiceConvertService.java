/*
 * Turns a stored invoice record into a camelCase JSONObject for query responses. The record comes
 * either as three DynamicObjects or as one flat map with snake_case keys. A static factory picks a
 * type-specific converter from an invoice-type code. Each convert call runs setMainField,
 * setFileField and setDetailField over one shared result object. The resource field, set through
 * newInstance(type, resource) or setResource, adds extra reshaping in those steps when it equals
 * "4". Static helpers merge maps, mask strings and build a lighter summary, and getObject gives
 * subclasses typed reads with an amount cap and date parsing.
 */
package kd.imc.rim.common.invoice.query.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.CustomConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.ElectricConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.FinancialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.GeneralConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.MotorConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OrdinaryConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OtherConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OverSeaConverService;
import kd.imc.rim.common.invoice.query.convert.impl.QuotaConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.SpecialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxProofConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxiConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TollConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainRefundConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TransportProofConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.UsedCarConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

public class InvoiceConvertService {
    /**
     * Source code that switches the "4" branches in convert, setMainField and setFileField; it
     * stays null unless set, so those branches are skipped by default.
     */
    protected String  resource;
    protected Long invoiceType;
    /**
     * Same lookup as the one-argument factory, then stores resource on the instance; a null type
     * or an unmatched code returns null and resource is not set.
     */
    public static InvoiceConvertService newInstance(Long type, String resource) {
        InvoiceConvertService invoiceConvertService = newInstance(type);
        if (invoiceConvertService != null) {
            invoiceConvertService.setResource(resource);
        }
        return invoiceConvertService;
    }

    /**
     * Maps a type code to its converter; several codes share one class (paper, electronic and roll
     * ordinary invoices all get OrdinaryConvertService), and a code matching no branch leaves
     * saveService null, so callers must check the result.
     */
    public static InvoiceConvertService newInstance(Long type) {
        if (type == null) {
            return null;
        }
        InvoiceConvertService saveService = null;
        if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type) || InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(type)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(type)) {
            saveService = new OrdinaryConvertService();
        } else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(type) || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(type)) {
            saveService = new SpecialConvertService();
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type)) {
            // Only this converter receives the code itself, because two codes, ordinary and
            // special, share the class.
            saveService = new ElectricConvertService(type);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type)) {
            saveService = new AirConvertService();
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(type)) {
            saveService = new TollConvertService();
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(type) || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(type)
                || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(type)) {
            saveService = new GeneralConvertService();
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(type)) {
            saveService = new TrainConvertService();
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(type) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(type)) {
            saveService = new TransportProofConvertService();
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(type)) {
            saveService = new TaxiConvertService();
        }else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(type)) {
              saveService = new QuotaConvertService();
        }else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(type)) {
            saveService = new TaxProofConvertService();
        }else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(type)) {
            saveService = new OtherConvertService();
        }else if(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(type)){
            saveService = new MotorConvertService();
        }else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type)) {
            saveService = new UsedCarConvertService();
        }else if(InputInvoiceTypeEnum.HGJKS.getCode().equals(type)){
            saveService = new CustomConvertService();
        }else if(InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(type)){
            saveService = new TrainRefundConvertService();
        }else if(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(type)){
            saveService = new FinancialConvertService();
        }else if(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)){
            saveService = new OverSeaConverService();
        }
        return saveService;
    }

    /**
     * 转换DynamicObject格式的三个数据
     *
     * @param mainObject
     * @param deatilObject
     * @param fileObject
     * @return
     */
    public JSONObject convert(DynamicObject mainObject, DynamicObject deatilObject, DynamicObject fileObject) {
        // Runs file, then main, then detail, so a later step overwrites a key an earlier step set;
        // for example, a top-level "area" from setMainField's flattened location replaces the
        // file's "area" here, while the map-based convert runs main first and lets the file value
        // win.
        JSONObject result = new JSONObject();
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileObject);
        setFileField(result, fileMap);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObject);
        setMainField(result, mainMap);
        Map<String, Object> deatilMap = DynamicObjectUtil.dynamicObjectToMap(deatilObject);
        setDetailField(result, deatilMap);
        return result;
    }

    /**
     * Reads main, file and detail fields from one flat map; after the three steps, the "4" branch
     * rewrites the flags and the extension service gets a last pass.
     */
    public JSONObject convert(Map<String, Object> fileObject) {
        JSONObject result = new JSONObject();
        setMainField(result, fileObject);
        setFileField(result, fileObject);
        setDetailField(result, fileObject);
        // For resource "4" the flags become numbers: an authenticateFlag of "1" or "2" gives
        // checkFlag 2 with checkTime copied from selectTime, and any other value gives checkFlag 1
        // with an empty time; e.g. "1" ends as checkFlag 2, authenticateFlag 1, authenticateTime
        // "".
        if("4".equals(resource)) {
            if (StringUtils.isNotEmpty(result.getString("authenticateFlag"))
                    && ("1".equals(result.getString("authenticateFlag")) || "2".equals(result.getString("authenticateFlag")))) {
                result.put("checkFlag", 2);
                result.put("checkTime", result.getString("selectTime"));
            } else {
                result.put("checkFlag", 1);
                result.put("checkTime", "");
            }
            // Only "3" and "2" keep their level; "1", an absent flag or any other text collapses
            // to 1 with its time cleared, and the Integer puts replace the string values read
            // above.
            if (StringUtils.isNotEmpty(result.getString("authenticateFlag")) && "3".equals(result.getString("authenticateFlag"))) {
                result.put("authenticateFlag", 3);
                result.put("authenticateTime", result.getString("authenticateTime"));
            } else if(StringUtils.isNotEmpty(result.getString("authenticateFlag")) && "2".equals(result.getString("authenticateFlag"))) {
                result.put("authenticateFlag", 2);
                result.put("authenticateTime", result.getString("authenticateTime"));
            } else {
                result.put("authenticateFlag", 1);
                result.put("authenticateTime", "");
            }
        }
        // Called last so the extension sees the fully built result together with the raw source
        // map.
        EkServiceFactory.getInvoiceQueryEkService().convert(fileObject, result);
        return result;
    }

    /**
     * Merges map2 into map1 and returns the merged map. An empty map2 returns map1 as it is. An
     * empty map1 is replaced by a new HashMap copy, so callers must use the return value.
     * Otherwise map1 is changed in place. Example: {a:"", b:"x", c:5L} merged with {a:"y", b:"z",
     * c:7L} gives {a:"y", b:"x", c:7L}.
     */
    public static Map<String, Object> putAll(Map<String, Object> map1, Map<String, Object> map2) {
        if (CollectionUtils.isEmpty(map2)) {
            return map1;
        }
        if (CollectionUtils.isEmpty(map1)) {
            map1 = new HashMap<String, Object>(map2.size());
            map1.putAll(map2);
            return map1;
        }
        for (Map.Entry<String, Object> entry : map2.entrySet()) {
            Object value1 = map1.get(entry.getKey());
            Object value2 = entry.getValue();
            // A missing or whitespace-only value in map1 is always filled from map2, even when
            // map2's value is itself null or blank.
            if (value1 == null || "".equals(value1.toString().trim())) {
                map1.put(entry.getKey(), entry.getValue());
                continue;
            }
            // A value already present is replaced only by a positive Long; any other type from
            // map2, or zero or a negative Long, leaves map1's value unchanged.
            if (value2 instanceof Long && (Long) value2 > 0) {
                map1.put(entry.getKey(), entry.getValue());
            }
        }
        return map1;
    }

    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // The stored type code is passed through getAwsType, unlike convertInviceMainInfo, which
        // outputs the raw Long.
        result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(fileObject.get("invoice_type")));
        result.put("salelistSum", fileObject.get("salelist_sum"));
        //销货清单标志
        String salelist_complete = (String) fileObject.get("salelist_complete");
        if(StringUtils.isNotEmpty(salelist_complete)) {
            result.put("salelistComplete", salelist_complete);
        }
        //采集序列号
        result.put("serialNo", DynamicObjectUtil.fieldToString(fileObject.get("serial_no")));
        //数据来源
        result.put("resource", DynamicObjectUtil.fieldToString(fileObject.get("resource")));
        //报销状态
        result.put("expenseStatus", DynamicObjectUtil.fieldToString(fileObject.get("expense_status")));
        //汇总查询：expend_status
        result.put("expendStatus", DynamicObjectUtil.fieldToString(fileObject.get("expense_status")));
        //创建时间
        result.put("billCreateTime", DynamicObjectUtil.fieldToString(fileObject.get("createtime"), "yyyy-MM-dd HH:mm:ss"));
        //原发票状态
        result.put("originalState", DynamicObjectUtil.fieldToString(fileObject.get("original_state")));
        //原发票状态录入时间
        result.put("originalTime", DynamicObjectUtil.fieldToString(fileObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
        //起始地、目的地
        result.put("sourceArea", DynamicObjectUtil.fieldToString(fileObject.get("source_area")));
        result.put("destArea", DynamicObjectUtil.fieldToString(fileObject.get("dest_area")));
        //公司盖章
        result.put("companySeal", DynamicObjectUtil.fieldToString(fileObject.get("company_seal")));
        //是否修改
        //（0 无修改，1 有修改）
        //是否是修改发票
        //（0:不是修改标识 1:是修改标识）
        String isRevise = DynamicObjectUtil.fieldToString(fileObject.get("is_revise"));
        // Only the exact text "1" marks a revision; null, empty or any other value sets both flags
        // to "0".
        if ("1".equals(isRevise)) {
            result.put("isRevise", "1");
            result.put("isModify", "1");
        } else {
            result.put("isRevise", "0");
            result.put("isModify", "0");
        }
        // For resource "4", isRevise shifts up by one ("1" becomes "2", otherwise "1"), while
        // isModify keeps the 0/1 value set above.
        if("4".equals(resource)) {
            if ("1".equals(isRevise)) {
                result.put("isRevise", "2");
            } else {
                result.put("isRevise", "1");
            }
            //需查验的发票直接平铺出发地，其余按出发地、目的地分别放入
            if (InputInvoiceTypeEnum.needCheck(DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("invoice_type")))) {
                // The province, city and area keys are copied straight onto the result's top
                // level, so they overwrite any existing key with those names; the destination is
                // not read on this path.
                JSONObject sourceObj =  getAreaObject(fileObject, "source_area");
                if(sourceObj !=null){
                    result.putAll(sourceObj);
                }
            } else {
                // Other types get nested departure and destination objects; the plain sourceArea
                // and destArea strings set above stay in the result as well.
                JSONObject sourceObj =  getAreaObject(fileObject, "source_area");
                if(sourceObj !=null){
                    result.put("departurePosition", sourceObj);
                }
                JSONObject destObj =  getAreaObject(fileObject, "dest_area");
                if(destObj !=null){
                    result.put("destinationPosition", destObj);
                }
            }
        }
    }

    /**
     * 转换地点
     * @param invoiceObject
     * @param key
     * @return
     */
    private JSONObject getAreaObject(Map<String, Object> invoiceObject, String key) {
        // Splits an underscore-separated location into up to three parts: "A_B_C" gives province
        // A, city B, area C, and "A" gives only province. Segments after the third are ignored. An
        // empty string returns null. Because String.split drops trailing empty strings, a value
        // made only of underscores yields a zero-length array and also returns null.
        String areaStr = DynamicObjectUtil.fieldToString(invoiceObject.get(key));
        if (StringUtils.isEmpty(areaStr)) {
            return null;
        }
        String[] areas = areaStr.split("_");
        JSONObject obj = null;
        if (areas.length > 0) {
            obj = new JSONObject();
            obj.put("province", areas[0]);
            if (areas.length > 1) {
                obj.put("city", areas[1]);
            }
            if (areas.length > 2) {
                obj.put("area", areas[2]);
            }
        }
        return obj;
    }

    /**
     * Adds the total tax and whether VerifyUtil judges the invoice personal, based on the same
     * map.
     */
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("personFlag", VerifyUtil.isPersonInvoice(fileObject));
    }

    /**
     * A null map adds no file keys at all, so downloadUrl, originalFileName and the image fields
     * are then absent.
     */
    public void setFileField(JSONObject result, Map<String, Object> fileObject) {
        if (fileObject != null) {
            // original_type picks the download source and file suffix. "1" uses pdf_url with .pdf.
            // "4" downloads from ofd_url with .ofd but still records pdf_url. "2" uses image_url
            // with .jpg. Any other value sets no downloadUrl and defaults to .jpg.
            String type = DynamicObjectUtil.fieldToString(fileObject.get("original_type"));
            result.put("fileType",type);
            String pdfUrl = "";
            String original_filename = DynamicObjectUtil.fieldToString(fileObject.get("original_filename"));
            // Falls back to the serial number when no original name is stored.
            if(StringUtils.isBlank(original_filename)) {
                original_filename = DynamicObjectUtil.fieldToString(fileObject.get("serial_no"));
            }
            String filepix = ".jpg";
            if ("1".equals(type)) {
                result.put("downloadUrl", fileObject.get("pdf_url"));
                // Direct String cast; a non-String pdf_url would throw ClassCastException.
                pdfUrl = (String) fileObject.get("pdf_url");
                filepix = ".pdf";
            } else if("4".equals(type)) {
                //OFD存储
                result.put("downloadUrl", fileObject.get("ofd_url"));
                pdfUrl = (String) fileObject.get("pdf_url");
                filepix = ".ofd";
            } else if ("2".equals(type)) {
                result.put("downloadUrl", fileObject.get("image_url"));
            }
            // Reached only when serial_no was blank too, so the name becomes that blank serial
            // text plus the suffix chosen above.
            if(StringUtils.isBlank(original_filename)) {
                original_filename=DynamicObjectUtil.fieldToString(fileObject.get("serial_no")) + filepix;
            }
            result.put("originalFileName", original_filename);
            // pdfurl is added only when a PDF address was found, which happens only for types "1"
            // and "4".
            if(StringUtils.isNotBlank(pdfUrl)) {
                result.put("pdfurl", pdfUrl);
            }
            result.put("imageUrl", DynamicObjectUtil.fieldToString(fileObject.get("image_url")));
            result.put("snapshotUrl", DynamicObjectUtil.fieldToString(fileObject.get("snapshot_url")));
            result.put("pixel", DynamicObjectUtil.fieldToString(fileObject.get("pixel")));
            //区域
            result.put("area", DynamicObjectUtil.fieldToString(fileObject.get("area")));
            //区域 1：发票 2：印章
            result.put("region", DynamicObjectUtil.fieldToString(fileObject.get("region")));
            //图片旋转角度
            result.put("rotationAngle", DynamicObjectUtil.fieldToString(fileObject.get("rotation_angle")));
           //原始版式下载地址
            if("4".equals(resource)) {
                // Mirrors downloadUrl, so it is null when no type branch set a download address.
                result.put("originalGraphUrl", result.getString("downloadUrl"));
            }
        }
    }

    /**
     * Masks the middle of a string. A string of 5 to 12 chars keeps length/3 chars at each end and
     * puts four stars in the middle. A longer string keeps all but the last 12 chars, swaps the
     * next 8 for six stars and keeps the last 4, so 18 chars become 6+6+4. Strings of 4 chars or
     * fewer, and non-String values, are returned unchanged.
     */
    public static Object encrypt(Object value) {
        if (value instanceof String) {
            String str = (String) value;
            int length = str.length();
            if (length > 4 && length <= 12) {
                int avg = length / 3;
                if (avg > 0) {
                    // The pattern spans the whole string, so it matches exactly once; for
                    // "126789088811", avg is 4 and the result is "1267****8811".
                    return str.replaceAll("(.{" + avg + "}).{" + (str.length() - avg * 2) + "}(.{" + avg + "})", "$1****$2");
                }
            } else if (length > 12) {
                // The prefix group grows with the length, so the masked part is always the 12-char
                // tail minus its last 4.
                return str.replaceAll("(.{" + (length - 12) + "}).{8}(.{4})", "$1******$2");
            }
        }
        return value;
    }

    //只转换普通的字段用于查询等功能
    public static JSONObject convertInviceMainInfo(DynamicObject mainObject) {
        // Reads the DynamicObject directly instead of going through a map, and leaves out file and
        // detail fields; amount and tax are each written under two keys.
        JSONObject result = new JSONObject();
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(mainObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(mainObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(mainObject.get("invoice_date"))); //日期
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(mainObject.get("invoice_amount"))); //总金额
        result.put("invoiceMoney",  DynamicObjectUtil.fieldToString(mainObject.get("invoice_amount"))); //总金额
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(mainObject.get("effective_tax_amount"))); //有效税额（抵扣后的）
        String total_tax_amount=DynamicObjectUtil.fieldToString(mainObject.get("total_tax_amount"));
        result.put("taxAmount", total_tax_amount); //总税额
        result.put("totalTaxAmount", total_tax_amount); //总税额
        result.put("salerName", DynamicObjectUtil.fieldToString(mainObject.get("saler_name")));  //销售方
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(mainObject.get("buyer_tax_no")));  //购买方纳税人识别号
        result.put("buyerName", DynamicObjectUtil.fieldToString(mainObject.get("buyer_name")));  //购买方
        result.put("invoiceType", DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type")));  //发票种类
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(mainObject.get("invoice_status"))); //发票状态
        result.put("manageStatus", DynamicObjectUtil.fieldToString(mainObject.get("manage_status"))); //管理状态
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(mainObject.get("deduction_purpose"))); //抵扣目的
        // Tax period formatted as year and month only.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(mainObject.get("tax_period"),"yyyyMM")); //税款所属期
        result.put("selectTime",DynamicObjectUtil.fieldToString(mainObject.get("select_time"))); // 勾选日期
        result.put("notDeductibleType",DynamicObjectUtil.fieldToString(mainObject.get("not_deductible_type"))); // 不可抵扣状态
        String checkFlag="0";//勾选状态
        String checkAuthenticateFlag="0";//勾选认证状态
        String scanAuthenticateFlag="0";//扫描认证状态
        String selectAuthenticateTime="";//勾选认证时间
        String scanAuthenticateTime="";//扫描认证时间

        // Splits the raw authenticate_flag into separate flags. "1" sets only checkFlag. "2" also
        // sets checkAuthenticateFlag and selectAuthenticateTime. "3" also sets
        // scanAuthenticateFlag and scanAuthenticateTime. Anything else leaves every flag at "0".
        // The raw flag is output as it is, including null.
        String authenticateTime = DynamicObjectUtil.fieldToString(mainObject.get("authenticate_time"));
        String authenticateFlag = mainObject.getString("authenticate_flag");
        if("1".equals(authenticateFlag)) {
            checkFlag="1";
        } else if("2".equals(authenticateFlag)) {
            checkFlag="1";
            checkAuthenticateFlag="1";
            selectAuthenticateTime=authenticateTime;
        } else if ("3".equals(authenticateFlag)) {
            checkFlag="1";
            scanAuthenticateFlag="1";
            scanAuthenticateTime=authenticateTime;
        }
        result.put("checkFlag",checkFlag);
        result.put("authenticateFlag",authenticateFlag);
        result.put("checkAuthenticateFlag",checkAuthenticateFlag);
        result.put("selectAuthenticateTime",selectAuthenticateTime);
        result.put("scanAuthenticateFlag",scanAuthenticateFlag);
        result.put("scanAuthenticateTime",scanAuthenticateTime);
        return result;
    }

    public static void main(String[] args) {
        // Prints "ddd:1267****8811", since the sample is 12 characters and falls in the avg-based
        // branch.
        System.out.print("ddd:" + encrypt("126789088811"));
    }


    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
    /**
     * Upper bound for amounts read through getObject: 13 integer digits and 10 fractional digits.
     */
    private static BigDecimal maxAmount = new BigDecimal("9999999999999.9999999999");
    /**
     * Typed read for subclasses. A BigDecimal that parses and is at most maxAmount is returned,
     * and one that exceeds it or fails to convert comes back as ZERO. Dates are parsed from a
     * String, and any exception yields null. Other classes get an unchecked cast, so a type
     * mismatch only throws ClassCastException where the caller uses the value.
     */
    protected <T> T getObject(Map<String, Object> map, String fieldKey, Class<T> clazz) {
        if(BigDecimal.class.isAssignableFrom(clazz)) {
            try {
                BigDecimal big = BigDecimalUtil.transDecimal(map.get(fieldKey));
                // A value equal to the cap is kept; only values strictly above it become zero.
                if(big.compareTo(maxAmount)<=0) {
                    return (T)big;
                } else {
                   return (T)BigDecimal.ZERO;
                }
            } catch(Exception e) {}
            return (T)BigDecimal.ZERO;
        } else if(Date.class.isAssignableFrom(clazz)) {
            try {
                // A non-String value makes the cast throw, which the catch turns into a null
                // result.
                return (T)DateUtils.getStandardDate((String)map.get(fieldKey));
            } catch(Exception e) {}
            return null;
        }
        return (T)map.get(fieldKey);
    }
}
