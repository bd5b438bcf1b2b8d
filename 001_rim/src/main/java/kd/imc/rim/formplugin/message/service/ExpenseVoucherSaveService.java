/*
 * Validates a voucher-save request, finds the serial numbers linked to the expense bill and saves
 * each voucher against them. The request must have billId, resource and a non-empty voucherInfo
 * array. The serial numbers come from rim_expense_relation rows matching both expense_id and
 * resource. Each voucherInfo entry then produces one VoucherService.saveVoucher call carrying the
 * full serial list.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.message.exception.MsgException;

public class ExpenseVoucherSaveService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // Serializing and reparsing turns whatever object the caller passes into a JSONObject, so
        // its fields can be read by name.
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String billId = jsonObj.getString("billId");
        String resource = jsonObj.getString("resource");

        // billId is checked before resource, so a request missing both reports billId; each error
        // message is the field name followed by the PARAM_NULL text.
        if(StringUtils.isEmpty(billId)){
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),"billId"+ ErrorType.PARAM_NULL.getName());
        }

        if(StringUtils.isEmpty(resource)){
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),"resource"+ErrorType.PARAM_NULL.getName());
        }

        JSONArray voucherInfo = jsonObj.getJSONArray("voucherInfo");
        // A missing voucherInfo and an empty array are both rejected with PARAM_NULL.
        if(CollectionUtils.isEmpty(voucherInfo)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),"voucherInfo"+ErrorType.PARAM_NULL.getName());
        }

        // The two filters are passed together, so only relation rows whose expense_id and resource
        // both match the request are returned.
        QFilter expenseIdfilter =  new QFilter("expense_id","=",jsonObj.getString("billId"));
        QFilter resourcefilter =  new QFilter("resource","=",jsonObj.getString("resource"));
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                "serial_no",new QFilter[]{expenseIdfilter,resourcefilter});
        List<String> list = new ArrayList<>(collection.size());
        for (DynamicObject obj :collection){
            list.add(obj.getString("serial_no"));
        }
        // If no relation rows match, no voucher is saved, yet the method still returns success.
        if(!CollectionUtils.isEmpty(list)) {
            VoucherService service = new VoucherService();
            for (int i = 0; i < voucherInfo.size(); i++) {
                JSONObject vouch = voucherInfo.getJSONObject(i);
                String vouchNo = vouch.getString("vouchNo");
                String vouchId = vouch.getString("vouchId");
                String accountDate = vouch.getString("accountDate");
                String businessDate = vouch.getString("businessDate");
                // This is the voucher's own source, read from the entry; the request-level
                // resource above is only used for the relation lookup.
                String resource2 = vouch.getString("resource"); //凭证来源

                Map<String,Object> vouchparam = new HashMap<>(8);

                vouchparam.put("vouchNo",vouchNo);//凭证号
                vouchparam.put("vouchId",vouchId);//凭证ID
                vouchparam.put("accountDate",accountDate);//会计年月
                vouchparam.put("businessDate",businessDate);//业务日期
                vouchparam.put("resource",resource2);

                Map<String,Object> param = new HashMap<>(8);
                param.put("voucherInfo",vouchparam);
                // Every voucher gets the same serial list, so 2 voucher entries and 3 matched
                // serial numbers give two saveVoucher calls, each carrying all 3.
                param.put("serialNoArray",list);

                service.saveVoucher(param);
            }
        }

        return successResult();
    }
}
