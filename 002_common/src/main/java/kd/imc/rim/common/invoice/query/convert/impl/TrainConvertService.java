/*
 * Converts a train ticket on top of the transport ticket conversion. The train number becomes the
 * invoice code and the sequence number becomes the invoice number. Some keys are copied from
 * values the superclass already put in result, so the super call has to run first.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @description: 火车票转换类：同运输类客票，另有车次、序列号、座位与乘车时间（代码为车次，号码为序列号）
 */
public class TrainConvertService extends TransportProofConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        String trainNum = DynamicObjectUtil.fieldToString(fileObject.get("train_num"));
        String sequenceNo = DynamicObjectUtil.fieldToString(fileObject.get("sequence_no"));
        // Train number and sequence number are each written under several keys, so readers of the
        // generic invoiceCode/invoiceNo keys and of the train-specific keys get the same values.
        result.put("trainNum", trainNum);
        result.put("printingSequenceNo", sequenceNo);
        result.put("sequenceNo", sequenceNo);
        result.put("invoiceCode", trainNum);
        result.put("invoiceNo", sequenceNo);
        // seatNo is read from result, so it must already have been set by the superclass step; if
        // it is absent, fastjson's getString gives null, and both seat keys become null.
        result.put("seat", result.getString("seatNo"));
        result.put("seatGrade", result.getString("seatNo"));
        result.put("customerIdNo", result.getString("customerIdentityNum"));
        result.put("trainTime", DynamicObjectUtil.fieldToString(fileObject.get("train_time")));
        result.put("travelDate", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));
    }
}
