/*
 * Checks whether invoices, given by serial number, are already linked to some other bill. After
 * validating serialNos, billId and resource, it loads the matching rim_expense_relation rows and
 * keeps those tied to a different bill or source. It then looks up each kept bill's creator in
 * rim_expense and returns one JSON entry per kept row. An empty data array means no conflict was
 * found.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票验重
 */
public class CheckRepeatOpenService extends AbstractMessageServie {

    private static Log logger = LogFactory.getLog(CheckRepeatOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        logger.info("【发票云API】发票验重，传过来的数据：" + data);
        // Missing or empty serial numbers and a missing billId or resource all return code 2001. A
        // serialNos array that cannot be converted to strings returns 2002.
        JSONArray serialNos = data.getJSONArray("serialNos");
        if (serialNos == null) {
            return ApiResult.fail("发票流水号为空", "2001");
        }
        List<String> serialNoList;
        try {
            serialNoList = serialNos.toJavaList(String.class);
        } catch (Exception e) {
            return ApiResult.fail("发票流水号格式错误", "2002");
        }
        if (serialNoList == null || serialNoList.isEmpty()) {
            return ApiResult.fail("发票流水号为空", "2001");
        }
        String billId = data.getString("billId");
        if (billId == null) {
            return ApiResult.fail("单据ID为空", "2001");
        }
        String resource = data.getString("resource");
        if (resource == null) {
            return ApiResult.fail("来源为空", "2001");
        }

        String entryName = "rim_expense_relation";
        String selectProperties = "serial_no,resource,expense_id,expense_num";
        QFilter qFilter = new QFilter("serial_no", "in", serialNoList);
        DynamicObject[] expenseAndInvoice = BusinessDataServiceHelper.load(entryName, selectProperties, new QFilter[]{qFilter});
        // A row counts as a duplicate when either its expense_id or its resource differs from the
        // request. For a request with billId B1 and resource R, the row (S1, R, B1) is dropped as
        // the bill's own link, while rows (S1, R, B2) and (S1, X, B1) are both returned.
        List<DynamicObject> repeatExpenseInfos = Arrays.asList(expenseAndInvoice).stream().filter(v ->
                !StringUtils.equals(v.getString("expense_id"), billId)
                || !StringUtils.equals(v.getString("resource"), resource)
        ).collect(Collectors.toList());
        logger.info("【发票云API】发票验重，查询到的关联信息：" + repeatExpenseInfos);
        if (repeatExpenseInfos == null || repeatExpenseInfos.isEmpty()) {
            ApiResult result = successResult();
            result.setData(new JSONArray());
            logger.info("【发票云API】发票验重，返回给调用方的数据：" + result);
            return result;
        }
        Set<String> expenseIds = repeatExpenseInfos.stream().map(v -> v.getString("expense_id")).collect(Collectors.toSet());
        // 查询每个报销单的归属人
        DynamicObject[] expenseInfos = BusinessDataServiceHelper.load("rim_expense",
                "expense_id,creator_name,resource", new QFilter[]{new QFilter("expense_id", "in", expenseIds)});

        Map<String, String> idAndCreator = new HashMap<>(8);
        for (DynamicObject expenseInfo : expenseInfos) {
            // Creators are keyed by expense_id and resource concatenated, and the lookup below
            // builds the same key, so a creator is matched to a row only when both values agree.
            idAndCreator.put(expenseInfo.getString("expense_id") + expenseInfo.getString("resource"),
                    expenseInfo.getString("creator_name"));
        }

        // 拼返回的json
        JSONArray returnData = new JSONArray();
        repeatExpenseInfos.forEach(v -> {
            JSONObject repeatInfo = new JSONObject();
            repeatInfo.put("serialNo", v.get("serial_no"));
            repeatInfo.put("billId", v.get("expense_id"));
            repeatInfo.put("resource", v.get("resource"));
            repeatInfo.put("billNo", v.get("expense_num"));
            // If no rim_expense record matches the key, creatorName is put as null.
            repeatInfo.put("creatorName", idAndCreator.get(v.get("expense_id") + v.getString("resource")));
            returnData.add(repeatInfo);
        });
        ApiResult result = successResult();
        result.setData(returnData);
        logger.info("【发票云API】发票验重，返回给调用方的数据：" + result);
        return result;
    }
}
