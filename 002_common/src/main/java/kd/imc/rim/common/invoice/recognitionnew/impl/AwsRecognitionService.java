/*
 * Recognizes invoice files through a remote AWS recognition endpoint, serving from the database
 * cache when it can. recognitionInvoice tries getResultFromDb first and calls getResultFromAws
 * only on a miss; that method gets a token, posts the file as form data and retries up to three
 * times while any returned invoice is flagged defaultOther. Both paths parse the same JSON shape
 * with getRecoginitionData, adjust each invoice with setResultValue and map them to entities with
 * convertRecognition. A fresh response is saved to the cache only when no invoice in it was
 * flagged.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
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
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * AWS识别实现
 */
public class AwsRecognitionService implements RecognitionService {
    private static Log logger = LogFactory.getLog(AwsRecognitionService.class);

    private static final int connectionTimeout = 3000;// 连接超时时间(毫秒)
    private static final int readTimeout = 60000;// 读取超时时间(毫秒)

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {

        // Null here means no usable cached data: cache disabled, nothing recent enough, or cached
        // JSON without a data object.
        RecognitionResult recognitionResult = getResultFromDb(recognitionParam);

        if (recognitionResult == null) {
            recognitionResult = getResultFromAws(recognitionParam);
        }

        return recognitionResult;
    }

    private RecognitionResult getResultFromAws(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        Map<String, Object> extMap = recognitionParam.getExtMap();
        // 请求body体数据
        Map<String, Object> bodyMap = Maps.newHashMap();
        // Concatenating with an empty string turns a missing extMap entry into the text "null"
        // instead of failing.
        bodyMap.put("eid", extMap.get("eid") + "");
        bodyMap.put("taxNo", extMap.get("taxNo") + "");
        bodyMap.put("recogType", recognitionParam.getRecogType());

        /**
         * 仅识别
         */
        try {
            String serviceType = getServiceType(recognitionParam);
            // orgId must be present and numeric; otherwise parseLong throws and the catch below
            // turns it into the generic 0001 MsgException.
            String token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
            if (StringUtils.isNotEmpty(token)) {

                long start = System.currentTimeMillis();
                String url = AwsFpyService.newInstance().getUrl("pure_recognition", token);
                ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();
                String valueFileName = recognitionParam.getFileName();

                int retryTimes = 3;

                for (int times = 1; times <= retryTimes; times++) {

                    if (times > 1) {
                        // Retries reuse the same stream, so it is rewound to its mark (the start
                        // unless marked) and the whole file is sent again.
                        valueInputStream.reset();
                    }
                    String result = HttpUtil.postFormData(url, AwsFpyService.newInstance().getProxy(), null, valueInputStream, valueFileName, bodyMap, connectionTimeout, readTimeout);
                    logger.info("aws识别接口返回结果{}：{}", times, result);
                    boolean reTry = false;
                    if (StringUtils.isNotEmpty(result)) {

                        JSONArray recognitionArray = getRecoginitionData(recognitionResult, result);
                        // A response without a data object ends the call with errcode and
                        // description set but no data.
                        if (recognitionArray == null)
                            return recognitionResult;

                        boolean saveFlag = true;
                        for (int i = 0; i < recognitionArray.size(); i++) {
                            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);

                            // 如果是 默认发票，且还没到达最大重试次数，则重试；一个创建不完整，则重试全部
                            if ("1".equals(invoiceInfo.getString("defaultOther"))) {
                                saveFlag = false;
                                // On the last attempt a flagged invoice is kept instead of
                                // retried, but saveFlag stays false, so the result is returned yet
                                // not cached.
                                if (times < retryTimes) {
                                    reTry = true;
                                    // Breaking here skips setResultValue for the remaining
                                    // invoices, which is harmless because the whole response is
                                    // discarded and requested again.
                                    break;
                                }

                            }

                            setResultValue(invoiceInfo);
                        }
                        if (reTry)
                            continue;

                        if (saveFlag) {
                            saveRecognition(recognitionParam, serviceType, result, System.currentTimeMillis() - start);
                        }

                        recognitionResult.setData(convertRecognition(recognitionArray));
                        return recognitionResult;
                    } else {
                        // An empty response body returns the result with no errcode, description
                        // or data set.
                        return recognitionResult;
                    }
                }
                return recognitionResult;

            } else {
                // Without a token no request is made and the caller gets an empty data list
                // instead of an error.
                List<Object> invoiceList = new ArrayList<>(1);
                recognitionResult.setData(invoiceList);
                return recognitionResult;
            }
        } catch (Throwable e) {
            logger.info("AwsRecognitionService exception:" + e.getMessage());
            // A MsgException is rebuilt from its code and message, dropping the original cause;
            // any other throwable, including a parse or I/O failure, becomes code 0001.
            if (e instanceof MsgException) {
                throw new MsgException(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
            }
            throw new MsgException("0001", "aws识别异常");
        }
    }

    private RecognitionResult getResultFromDb(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        // 查询识别结果数据
        String serviceType = getServiceType(recognitionParam);
        // The lookup key uses the same service type as the save in getResultFromAws, so only
        // results of the same recognition type are reused.
        String resultStr = getRecognitionResultFromDb(recognitionParam, serviceType);

        if (StringUtils.isEmpty(resultStr)) return null;
        JSONArray recognitionArray = getRecoginitionData(recognitionResult, resultStr);
        if (recognitionArray == null) return null;
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
            setResultValue(invoiceInfo);
        }

        recognitionResult.setData(convertRecognition(recognitionArray));
        return recognitionResult;
    }

    /**
     * Copies errcode and description onto the given result as a side effect and returns the
     * recoginitionData array, or null when the string is empty or has no data object.
     */
    private JSONArray getRecoginitionData(RecognitionResult recognitionResult, String resultStr) {
        if (StringUtils.isNotEmpty(resultStr)) {
            JSONObject recognitionJson = JSONObject.parseObject(resultStr);
            recognitionResult.setErrcode(recognitionJson.getString("errcode"));
            recognitionResult.setDescription(recognitionJson.getString("description"));
            JSONObject data = recognitionJson.getJSONObject("data");
            if (data != null) {
                JSONArray recognitionArray = data.getJSONArray("recoginitionData");
                return recognitionArray;
            }
        }
        return null;
    }

    /**
     * Changes the JSON in place: blanks three URL fields and replaces the AWS invoice type string
     * with the mapped input invoice type code, so convertRecognition later sees the mapped values.
     */
    private void setResultValue(JSONObject invoiceInfo) {
        invoiceInfo.put("snapshotUrl", "");
        invoiceInfo.put("kdcloudUrl", "");
        invoiceInfo.put("downloadUrl", "");

        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType"));
        // 适配进项发票类型
        invoiceInfo.put("invoiceType", invoiceType);
        //航班号，座位等级放在头上
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // For air invoices only the first item's seat grade and flight number are copied to
            // the header; later items are not consulted.
            JSONArray items = invoiceInfo.getJSONArray("items");
            if (items != null && items.size() > 0) {
                JSONObject firstOne = items.getJSONObject(0);
                invoiceInfo.put("seatGrade", firstOne.getString("seatGrade"));
                invoiceInfo.put("flightNum", firstOne.getString("flightNum"));
            }
        }
    }

    private List<Object> convertRecognition(JSONArray recognitionArray) {
        List<Object> entityList = Lists.newArrayList();

        // 映射字段值
        ConvertFieldUtil.convertRecognitionEntity(entityList, recognitionArray, "items");
        return entityList;
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // Example: a recogType of 1 yields aws1; since this value keys cache records, each
        // recognition type is cached separately.
        return "aws" + recognitionParam.getRecogType();
    }
}
