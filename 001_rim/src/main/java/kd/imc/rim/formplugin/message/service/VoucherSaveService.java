/*
 * Saves a pushed voucher. vouchId, vouchNo, accountDate and resource (defaulting to "9" when
 * empty) go into a voucherInfo map, which is bundled with expenseIdArray and serialNoArray into
 * one param map.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.expense.service.VoucherService;

/**
 * 推送凭证-保存
 *
*/
public class VoucherSaveService extends AbstractMessageServie{
    @Override
    public ApiResult doBusiness(Object reqObject) {
        // 获取参数
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        Map<String,Object> param = new HashMap<>(8);
        Map<String,String> voucherInfo = new HashMap<>(8);
        voucherInfo.put("vouchId",jsonObj.getString("vouchId"));
        voucherInfo.put("vouchNo",jsonObj.getString("vouchNo"));
        voucherInfo.put("accountDate",jsonObj.getString("accountDate"));
        String resource = jsonObj.getString("resource");
        if (StringUtils.isEmpty(resource)) {
            resource = "9";
        }
        voucherInfo.put("resource",resource);
        param.put("voucherInfo",voucherInfo);
        param.put("expenseIdArray",jsonObj.getJSONArray("expenseIdArray"));
        param.put("serialNoArray",jsonObj.getJSONArray("serialNoArray"));
        VoucherService service = new VoucherService();
        service.saveVoucher(param);
        // The same param map is passed here after VoucherService has saved the voucher. With no
        // catch in this method, success is returned only if both calls complete without throwing.
        ExpenseCallBackService.saveVoucher(param);
        return successResult();
    }
}
