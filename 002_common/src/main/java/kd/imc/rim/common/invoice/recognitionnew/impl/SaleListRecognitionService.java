/*
 * Sends an uploaded file to a separately configured recognition endpoint and converts each
 * returned item into a SaleList-shaped JSON object. recognitionInvoice Base64-encodes the file,
 * signs the form through getPostMap with the salelist key and secret, and posts it with one retry
 * on connection failure. It then collects the converted details, in reply order, into the result's
 * data list, with no per-item classification or extra fields.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.model.type.SaleList;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * Config values are read fresh on every call, so changed URL, key or secret entries take effect on
 * the next request.
 */
public class SaleListRecognitionService implements RecognitionService {

    private static Log logger = LogFactory.getLog(SaleListRecognitionService.class);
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
        RecognitionResult recognitionResult = new RecognitionResult();
        String postUrl = RimConfigUtils.getConfig("rim_recog_check", "salelistposturl");
        // Without a configured URL the method returns null rather than a result with an error
        // code, so callers must check for null before reading errcode or data.
        if (StringUtils.isEmpty(postUrl)) {
            return null;
        }
        List<Object> entityList = Lists.newArrayList();

        ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();
        byte[] streamByte = FileUtils.getByte(valueInputStream);
        // Base64 encoding reads a fresh stream over the copied bytes, starting at position zero.
        ByteArrayInputStream copyInputStream = new ByteArrayInputStream(streamByte);

        String fileBase64Str = FileUtils.encodeBase64File(copyInputStream);
        // The signed map is built once and reused unchanged by the retry, timestamp included.
        Map<String, Object> map = this.getPostMap(fileBase64Str);
        String valueFileName = recognitionParam.getFileName();
        long startTime = System.currentTimeMillis();
        String resultData = null;
        int reqTimes = 0;
        try {
            reqTimes++;
            resultData = HttpUtil.postFormData(postUrl, null, null, null,
                    valueFileName, map, connectionTimeout, readTimeout);
        } catch (MsgException e) {
            // The retry happens only for a MsgException with code 1022 whose message contains "连接"
            // after its first character. Any other code, a null message or the word at index 0
            // rethrows, and a failed retry propagates.
            if (!"1022".equals(e.getErrorCode()) || e.getErrorMsg() == null || e.getErrorMsg().indexOf("连接") <= 0) {
                throw e;
            }
            // 连接失败时重试一次，连接超时时间5s
            reqTimes++;
            resultData = HttpUtil.postFormData(postUrl, null, null, null,
                    valueFileName, map, 5000, readTimeout);
        }

        logger.info("销货清单识别耗时：{},请求次数{}", System.currentTimeMillis() - startTime, reqTimes);

        logger.info("销货清单识别返回结果{}：{}", reqTimes, resultData);

        JSONObject recognitionJson = JSONObject.parseObject(resultData);
        JSONObject response = recognitionJson.getJSONObject("response");
        // response 不为null说明调用成功
        if (response != null) {
            JSONObject recognitionData = response.getJSONObject("data");
            recognitionResult.setErrcode("0000");
            recognitionResult.setDescription("操作成功");
            // Success without data returns before setData, so data stays unset on this path.
            if (recognitionData == null) {
                return recognitionResult;
            }
            JSONArray recognitionArray = recognitionData.getJSONArray("identify_results");
            for (int i = 0; i < recognitionArray.size(); i++) {
                JSONObject saleList = recognitionArray.getJSONObject(i).getJSONObject("details");
                // Each item's details are mapped through the SaleList field definitions with the
                // flag "1", with no barcode, orientation or type stamping added.
                JSONObject saleListConvert = ConvertFieldUtil.convert(SaleList.class, saleList, "1");
                entityList.add(saleListConvert);
            }
        } else {
            // When the reply lacks a response object, the service's own error and message fields
            // are copied and entityList stays empty.
            recognitionResult.setErrcode(recognitionJson.getString("error"));
            recognitionResult.setDescription(recognitionJson.getString("message"));
        }
        recognitionResult.setData(entityList);
        return recognitionResult;
    }

    /**
     * 获取post请求参数
     */
    private Map<String, Object> getPostMap(String fileBase64Str) {
        Map<String, Object> map = Maps.newLinkedHashMap();
        String appKey = RimConfigUtils.getConfig("rim_recog_check", "salelistappkey");
        String appSecret = RimConfigUtils.getConfig("rim_recog_check", "salelistappsecret");
        long timeStampSec = System.currentTimeMillis() / 1000;
        // The timestamp is seconds zero-padded to ten digits, so 5 gives "0000000005". The token
        // is the MD5 hex of key, timestamp and secret joined by "+", for example "k+0000000005+s".
        String timestamp = String.format("%010d", timeStampSec);
        String token = MD5.md5Hex(appKey + "+" + timestamp + "+" + appSecret);

        map.put("app_key", appKey);
        map.put("token", token);
        map.put("timestamp", timestamp);
        map.put("image_data", fileBase64Str);

        return map;
    }

    /**
     * 获取服务类型
     */
    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // This returns a fixed identifier whatever the parameter holds.
        return "saleList";
    }


}
