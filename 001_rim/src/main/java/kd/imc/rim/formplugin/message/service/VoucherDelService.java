/*
 * Deletes a pushed voucher. It passes vouchId and resource to VoucherService.deleteVoucher, using
 * resource "9" when the request leaves it empty. It returns success once that call returns; with
 * no catch here, any exception it throws propagates.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.expense.service.VoucherService;

/**
 * 推送凭证-删除
 *
*/
public class VoucherDelService extends AbstractMessageServie {
    @Override
    public ApiResult doBusiness(Object reqObject) {
        // 获取参数
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        Map<String,Object> param = new HashMap<>(8);
        param.put("vouchId",jsonObj.getString("vouchId"));
        String resource = jsonObj.getString("resource");
        if (StringUtils.isEmpty(resource)) {
            resource = "9";
        }
        param.put("resource",resource);
        VoucherService service = new VoucherService();
        service.deleteVoucher(param);
        return successResult();
    }
}
