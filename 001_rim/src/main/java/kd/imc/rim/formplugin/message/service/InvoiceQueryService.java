/*
 * Handles an invoice query request. The request is parsed into JSON, and the serial numbers of
 * matching invoices are looked up. If any match, FpzsService.query fetches them, and its errcode,
 * description and data fill the result. With no matches, the result carries errorCode "0000" and
 * an empty data array.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.fpzs.FpzsService;

public class InvoiceQueryService extends AbstractMessageServie {

    private static Log LOGGER = LogFactory.getLog(InvoiceQueryService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {

        ApiResult result = new ApiResult();
        String json = SerializationUtils.toJsonString(reqObject);

        LOGGER.info(json);

        JSONObject jsonObj = JSONObject.parseObject(json);

        // The fully qualified name is needed because this class has the same simple name as the
        // common query service.
        List<String> list = kd.imc.rim.common.invoice.query.InvoiceQueryService.querySerialByCondition(jsonObj);

        if (!CollectionUtils.isEmpty(list)) {
            FpzsService server = new FpzsService();
            Map<String, Object> map = server.query(list);
            result.setErrorCode((String)map.get("errcode"));
            result.setMessage((String)map.get("description"));
            result.setData(map.get("data"));
        } else {
            result.setErrorCode("0000");
            result.setData(new JSONArray());
        }
        return result;
    }

}
