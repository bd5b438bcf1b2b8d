/*
 * Sends an uploaded document to a remote recognition service and turns the reply into a
 * RecognitionResult holding converted entries. recognitionInvoice reads the file bytes,
 * Base64-encodes them, signs the form with getPostMap and posts it, retrying once on a connection
 * failure. ConvertFieldUtil classifies each recognised item by its details. An item classified as
 * 21 or 25 is re-sent to a second, separately configured endpoint; any other item is mapped
 * locally through normalConvert. Every kept item passes through fixInvoiceInfo and is added to one
 * shared JSONArray, which ConvertFieldUtil then turns into the entity list returned to the caller.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.utils.Handle;

import org.apache.commons.compress.utils.Lists;

/**
 * 苍穹睿琪识别服务类
 **/
public class RuiqiRecognitionService implements RecognitionService {

    private static Log logger = LogFactory.getLog(RuiqiRecognitionService.class);
    /**
     * 连接超时时间:8s
     */
    private static final int connectionTimeout = 8000;
    /**
     * 读取超时时间:20s
     */
    private static final int readTimeout = 20000;

    /**
     * 发票识别服务
     *
     * @param recognitionParam 识别参数
     * @return 识别结果对象
     */
    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) throws Exception {
        // The result starts empty. Its code and description are set only after the reply is
        // parsed; a reply without a response object copies the service's own error and message
        // fields instead.
        RecognitionResult recognitionResult = new RecognitionResult();
        String postUrl = RimConfigUtils.getConfig("rim_recog_check", "rposturl");

        //识别返回结果list
        List entityList = Lists.newArrayList();

        ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();
        // The bytes are read out once, and a fresh stream over that copy is what gets
        // Base64-encoded, so encoding starts at position zero whatever state the caller's stream
        // is in.
        byte[] streamByte = FileUtils.getByte(valueInputStream);
        ByteArrayInputStream copyInputStream = new ByteArrayInputStream(streamByte);

        String fileBase64Str = FileUtils.encodeBase64File(copyInputStream);
        // The signed map, including its timestamp and token, is built once and reused for the
        // retry, so both attempts send identical form fields.
        Map<String, Object> map = this.getPostMap(fileBase64Str);
        String valueFileName = recognitionParam.getFileName();
        long startTime = System.currentTimeMillis();
        String resultData = null;
        // reqTimes ends as 1 or 2 and is used only in the log lines.
        int reqTimes = 0;
        try {
            reqTimes++;
            resultData = HttpUtil.postFormData(postUrl, null, null, null,
                    valueFileName, map, connectionTimeout, readTimeout);
        } catch (MsgException e) {
            // The retry happens only for a MsgException with error code 1022 whose message
            // contains "连接" after its first character. Any other code, a null message, or the word
            // at index 0 or absent rethrows. A failure of the second post propagates to the
            // caller.
            if (!"1022".equals(e.getErrorCode()) || e.getErrorMsg() == null || e.getErrorMsg().indexOf("连接") <= 0) {
                throw e;
            }
            // 连接失败时重试一次，连接超时时间5s
            reqTimes++;
            resultData = HttpUtil.postFormData(postUrl, null, null, null,
                    valueFileName, map, 5000, readTimeout);
        }

        // When a retry happened, the elapsed time covers both attempts.
        logger.info("苍穹睿琪识别耗时：{},请求次数{}", System.currentTimeMillis() - startTime, reqTimes);

        logger.info("苍穹睿琪识别返回结果{}：{}", reqTimes, resultData);

        JSONObject recognitionJson = JSONObject.parseObject(resultData);
        JSONObject response = recognitionJson.getJSONObject("response");
        // response 不为null说明调用成功
        if (response != null) {
            JSONObject recognitionData = response.getJSONObject("data");
            recognitionResult.setErrcode("0000");
            recognitionResult.setDescription("操作成功");
            // A response without data is reported as success but returns before setData, so the
            // result carries no entity list.
            if (recognitionData == null) {
                return recognitionResult;
            }
            JSONArray recognitionArray = recognitionData.getJSONArray("identify_results");
            JSONArray barcodeArray = new JSONArray();
            // Barcodes come from the top-level extra object and are shared by all locally mapped
            // items. When extra is absent, each of them gets an empty array.
            JSONObject extra = recognitionData.getJSONObject("extra");
            if (extra != null) {
                barcodeArray = extra.getJSONArray("barcode");
            }
            JSONArray resultArray = new JSONArray();
            // Null means the secondary endpoint has not yet been called for this file. The first
            // item classified as 21 (or 25) caches the outcome, so the file is posted there at
            // most once per request, and later items of the same class reuse that answer.
            Boolean customSuccess = null;
            Boolean financialSuccess = null;
            for (int i = 0; i < recognitionArray.size(); i++) {
                String invoiceTypeStr = recognitionArray.getJSONObject(i).getString("type");
                JSONObject invoiceInfo = recognitionArray.getJSONObject(i).getJSONObject("details");
                //获取二维码信息
                JSONArray qrcodeArray = recognitionArray.getJSONObject(i).getJSONArray("qrcode");
                // A result of 21 or 25 picks a secondary endpoint. Any other value, including 0,
                // leaves isSuccess false and takes the local mapping below.
                int typeNum = ConvertFieldUtil.checkCustomOrFinancialByTitle(invoiceInfo);
                boolean isSuccess = false;
                if (typeNum == 21) {
                    if (customSuccess == null) {
                        customSuccess = recognizeCustomInvoice(resultArray, valueFileName, fileBase64Str);
                    }
                    // On success the secondary call has already appended its own results to
                    // resultArray, so this item is not added again. For example, two items
                    // classified as 21 with a successful call yield only what the secondary
                    // endpoint returned.
                    isSuccess = customSuccess;
                } else if (typeNum == 25) {
                    if (financialSuccess == null) {
                        financialSuccess = recognizeFinancialElectronicInvoice(resultArray, valueFileName, fileBase64Str);
                    }
                    isSuccess = financialSuccess;
                }
                // 如果没有找到或者没有发票  执行正常的转换
                if (typeNum == 0 || !isSuccess) {
                    this.normalConvert(invoiceInfo, invoiceTypeStr);
                    // barcode and qrcode are attached only to locally mapped items; items from the
                    // secondary endpoints never receive them.
                    invoiceInfo.put("barcode", barcodeArray);
                    invoiceInfo.put("qrcode", qrcodeArray);
                    this.fixInvoiceInfo(invoiceInfo, recognitionArray.getJSONObject(i));
                    resultArray.add(invoiceInfo);
                }

            }
            String itemsKey = "items";
            // entityList is filled from every collected item, with "items" passed as the key
            // argument.
            ConvertFieldUtil.convertRecognitionEntity(entityList, resultArray, itemsKey);
        } else {
            recognitionResult.setErrcode(recognitionJson.getString("error"));
            recognitionResult.setDescription(recognitionJson.getString("message"));
        }
        // On the error branch entityList stays empty, so callers get an empty list rather than
        // null.
        recognitionResult.setData(entityList);
        return recognitionResult;
    }

    /**
     * 识别海关缴款书
     */
    private boolean recognizeCustomInvoice(JSONArray resultArray, String valueFileName, String fileBase64Str) {
        // The method builds its own signed form from the customappkey and customappsecret entries,
        // posts the already-encoded file once without retry, and appends each result to the
        // caller's resultArray. It returns false on any exception or on an empty reply, which
        // makes the caller fall back to local mapping.
        Map<String, Object> map = Maps.newLinkedHashMap();
        String postUrl = RimConfigUtils.getConfig("rim_recog_check", "customposturl");

        String appKey = RimConfigUtils.getConfig("rim_recog_check", "customappkey");
        String appSecret = RimConfigUtils.getConfig("rim_recog_check", "customappsecret");
        // The timestamp is whole seconds zero-padded to ten digits, so 5 seconds gives
        // "0000000005". The token is the MD5 hex of key, timestamp and secret joined by "+", for
        // example "k+0000000005+s".
        long timeStampSec = System.currentTimeMillis() / 1000;
        String timestamp = String.format("%010d", timeStampSec);
        String token = MD5.md5Hex(appKey + "+" + timestamp + "+" + appSecret);
        map.put("app_key", appKey);
        map.put("token", token);
        map.put("timestamp", timestamp);
        map.put("image_data", fileBase64Str);

        String resultData = null;
        try {
            // 调用识别接口
            resultData = HttpUtil.postFormData(postUrl, null, null, null,
                    valueFileName, map, connectionTimeout, readTimeout);

            logger.info("睿琪海关缴款书识别结果：" + resultData);
        } catch (Exception e) {
            logger.info("recognizeCustomInvoice exception:", e);
            return false;
        }

        JSONObject recognitionJson = JSONObject.parseObject(resultData);

        JSONArray recognitionArray = getRecognitionArray(recognitionJson);
        if (recognitionArray == null || recognitionArray.size() == 0) {
            return false;
        }

        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i).getJSONObject("details");

            // 海关缴款书
            Long invoiceType = InputInvoiceTypeEnum.HGJKS.getCode();
            // Every item from this endpoint is stamped with the HGJKS code, whatever type the
            // reply reports.
            invoiceInfo.put("invoiceType", invoiceType);

            if (Handle.isNotEmpty(invoiceInfo.getString("company_name"))) {
                // Splitting on "公司" separates two company names: "A公司B公司" gives ["A","B"], stored
                // as "A公司" and "B公司". "A公司" alone splits to ["A"] because trailing empty strings
                // are dropped, so the name is kept whole and second_company_name becomes "". With
                // three or more parts, only the first two survive.
                String[] splitStr = invoiceInfo.getString("company_name").split("公司");
                String deptName = "";
                String secondDeptName = "";
                if (splitStr.length > 1) {
                    deptName = splitStr[0] + "公司";
                    secondDeptName = splitStr[1] + "公司";
                } else {
                    deptName = invoiceInfo.getString("company_name");
                }
                invoiceInfo.put("company_name", deptName);
                invoiceInfo.put("second_company_name", secondDeptName);
            }

            this.fixInvoiceInfo(invoiceInfo, recognitionArray.getJSONObject(i));

            resultArray.add(invoiceInfo);
        }
        return true;
    }

    /**
     * 识别财政电子票据
     */
    private boolean recognizeFinancialElectronicInvoice(JSONArray resultArray, String valueFileName, String fileBase64Str) {
        // This follows the same flow as the other secondary call but uses the financial config
        // keys, does not split company names, and stamps every item FINANCIAL_INVOICE.
        Map<String, Object> map = Maps.newLinkedHashMap();
        String postUrl = RimConfigUtils.getConfig("rim_recog_check", "financialposturl");

        String appKey = RimConfigUtils.getConfig("rim_recog_check", "financialappkey");
        String appSecret = RimConfigUtils.getConfig("rim_recog_check", "financialappsecret");
        long timeStampSec = System.currentTimeMillis() / 1000;
        String timestamp = String.format("%010d", timeStampSec);
        String token = MD5.md5Hex(appKey + "+" + timestamp + "+" + appSecret);
        map.put("app_key", appKey);
        map.put("token", token);
        map.put("timestamp", timestamp);
        map.put("image_data", fileBase64Str);

        String resultData = null;
        try {
            // 调用识别接口
            resultData = HttpUtil.postFormData(postUrl, null, null, null,
                    valueFileName, map, connectionTimeout, readTimeout);

            logger.info("睿琪财政电子票据识别结果：" + resultData);
        } catch (Exception e) {
            logger.info("recognizeFinancialElectronicInvoice exception:", e);
            return false;
        }

        JSONObject recognitionJson = JSONObject.parseObject(resultData);

        JSONArray recognitionArray = getRecognitionArray(recognitionJson);
        if (recognitionArray == null || recognitionArray.size() == 0) {
            return false;
        }

        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i).getJSONObject("details");

            // 财政电子票据
            Long invoiceType = InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode();
            invoiceInfo.put("invoiceType", invoiceType);

            this.fixInvoiceInfo(invoiceInfo, recognitionArray.getJSONObject(i));

            resultArray.add(invoiceInfo);
        }
        return true;
    }

    /**
     * 获取识别返回信息
     */
    private JSONArray getRecognitionArray(JSONObject recognitionJson) {
        // The method walks response, then data, then identify_results, returning null at the first
        // missing level so callers treat any gap like an empty result.
        if (recognitionJson == null) {
            return null;
        }
        JSONObject response = recognitionJson.getJSONObject("response");
        // response 不为null说明调用成功
        if (response == null) {
            return null;
        }
        JSONObject data = response.getJSONObject("data");
        if (data == null) {
            return null;
        }
        JSONArray recognitionArray = data.getJSONArray("identify_results");
        return recognitionArray;
    }

    /**
     * 常规发票转换，飞机行程单补充保险费及航班信息
     */
    private void normalConvert(JSONObject invoiceInfo, String invoiceTypeStr) {
        // The service's type string is mapped to an internal type code. For AIR_INVOICE, insurance
        // is also normalised and first-leg and last-leg flight fields are lifted to the top level.
        String code = invoiceInfo.getString("code");
        String number = invoiceInfo.getString("number");
        String electronicMark = invoiceInfo.getString("electronic_mark");
        // "10102" becomes "10900" only when code and number are both empty and electronic_mark is
        // "1". The rewritten string is what reaches the lookup.
        if ("10102".equals(invoiceTypeStr) && StringUtils.isEmpty(code)
                && StringUtils.isEmpty(number) && "1".equals(electronicMark)) {
            invoiceTypeStr = "10900";//数电票
        }
        String transitMark = invoiceInfo.getString("transit_mark");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByRuiqiType(invoiceTypeStr, electronicMark, transitMark);
        invoiceInfo.put("invoiceType", invoiceType);
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            BigDecimal insuranceDecimal = BigDecimal.ZERO;
            String insurance = invoiceInfo.getString("insurance");
            // A missing or non-numeric insurance value leaves zero, so for this type insurance is
            // always a BigDecimal: "12.50" becomes 12.50, while "" or null becomes 0.
            try {
                insuranceDecimal = new BigDecimal(insurance);
            } catch (Exception ignored) {
            }
            invoiceInfo.put("insurance", insuranceDecimal);
            JSONArray flights = invoiceInfo.getJSONArray("flights");
            // Departure, carrier, flight number, seat and time come from the first leg, and
            // destination from the last. Legs X→Y then Y→Z give departure X and destination Z; a
            // single leg supplies both. The top-level date is replaced only when the first leg's
            // date is non-empty.
            if (flights != null && flights.size() > 0) {
                JSONObject flight = flights.getJSONObject(0);
                invoiceInfo.put("placeOfDeparture", flight.getString("from"));
                invoiceInfo.put("carrier", flight.getString("carrier"));
                invoiceInfo.put("flightNum", flight.getString("flight_number"));
                invoiceInfo.put("seatGrade", flight.getString("seat"));
                invoiceInfo.put("airTime", flight.getString("time"));
                if (StringUtils.isNotEmpty(flight.getString("date"))) {
                    invoiceInfo.put("date", flight.getString("date"));
                }
                JSONObject flightLast = flights.getJSONObject(flights.size() - 1);
                invoiceInfo.put("destination", flightLast.getString("to"));
            }
        }
    }

    /**
     * 获取post请求参数
     */
    private Map<String, Object> getPostMap(String fileBase64Str) {
        // The insertion-ordered form carries app_key, token, timestamp and image_data, signed with
        // the rappkey and rappsecret entries using the same zero-padded timestamp and "+"-joined
        // MD5 token scheme as the secondary calls.
        Map<String, Object> map = Maps.newLinkedHashMap();
        String appKey = RimConfigUtils.getConfig("rim_recog_check", "rappkey");
        String appSecret = RimConfigUtils.getConfig("rim_recog_check", "rappsecret");
        long timeStampSec = System.currentTimeMillis() / 1000;
        String timestamp = String.format("%010d", timeStampSec);
        String token = MD5.md5Hex(appKey + "+" + timestamp + "+" + appSecret);

        map.put("app_key", appKey);
        map.put("token", token);
        map.put("timestamp", timestamp);
        map.put("image_data", fileBase64Str);

        return map;
    }

    /**
     * 修饰发票信息
     */
    private static void fixInvoiceInfo(JSONObject invoice, JSONObject jsonObject) {
        //设置发票旋转角度
        String rotationAngle = jsonObject.getString("orientation");
        // orientation and region are copied even when absent, in which case they are null.
        // image_size has its square brackets stripped, so "[800,600]" becomes "800,600", and pixel
        // is set only when image_size is non-empty.
        String region = jsonObject.getString("region");
        String pixel = jsonObject.getString("image_size");
        invoice.put("rotationAngle", rotationAngle);
        invoice.put("region", region);
        if (StringUtils.isNotEmpty(pixel)) {
            pixel = pixel.replace("[", "").replace("]", "");
            invoice.put("pixel", pixel);
        }
    }

    /**
     * 获取服务类型
     */
    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // This returns a fixed identifier whatever the parameter holds.
        return "ruiqi";
    }


}
