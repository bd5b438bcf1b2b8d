/*
 * Static and instance helpers for the message web APIs that find invoice serial numbers through
 * InvoiceQueryService and load the invoices for those serials through FpzsService. queryInvoice
 * and queryInvoiceByExpense first turn their conditions into a list of serials, return an empty
 * success result when there are none, and otherwise call fpzsService.query with "4".
 * queryInvoiceByExpense also attaches the linked rows of rim_expense_relation to each returned
 * invoice.
 */
package kd.imc.rim.formplugin.message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.formplugin.message.service.RecognitionCheckOpenService;

import org.apache.commons.lang.StringUtils;

public class InputService {

    private static final Log logger = LogFactory.getLog(InputService.class);

    /***
     * 根据发票代码号码查询发票流水号
     *
     * @param param 发票代码号码
     * @return Map key：发票代码号码 Value：流水号
     */
    public static Map<String, String> queryInvoiceSerialNo(List<Map<String, String>> param) {
        // Serializes to a JSON string and parses it back, because the query service takes a
        // JSONArray rather than a List of maps.
        String json = SerializationUtils.toJsonString(param);
        return InvoiceQueryService.querySerialByCodeAndNo(JSONArray.parseArray(json));
    }

    /***
     * 发票验伪。根据发票信息，对发票进行验证
     *
     * @param param 发票信息
     * @return 验证结果
     */
    public static Map<String, Object> invoiceRecognitionCheck(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        // The service takes the parameters as a JSON string; its ApiResult is turned into a map
        // for the caller.
        return ApiResult.toMap(new RecognitionCheckOpenService().doBusiness(json));
    }

    /***
     * 根据发票信息查询发票流水号，再根据流水号查询发票结果。
     *
     * @param param 查询条件
     * @return 发票查询结果
     */
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("queryInvoice-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        List<String> serialList = InvoiceQueryService.querySerialByCondition(jsonObj);

        // No matching serials gives a plain success result with no data, not an error.
        if (CollectionUtils.isEmpty(serialList)) {
            return ResultContant.createSuccessJSONObject();
        }

        FpzsService fpzsService = new FpzsService();
        return fpzsService.query(serialList, "4");
    }

    /**
     * A blank id returns success without querying; otherwise it is wrapped as the "expenseId"
     * parameter of queryInvoiceByExpense.
     */
    public Map<String, Object> queryInvoiceByExpenseId(String expenseId) {
        if (StringUtils.isEmpty(expenseId)) {
            return ResultContant.createSuccessJSONObject();
        }
        Map<String, String> param = new HashMap<>(8);
        param.put("expenseId", expenseId);
        return queryInvoiceByExpense(param);
    }

    /**
     * 根据报销单查询发票
     *
     * @param param 入参
     * @return 发票信息及关联的报销单信息
     */
    public Map<String, Object> queryInvoiceByExpense(Map<String, String> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        logger.info("queryInvoiceByExpense-param:" + param);
        String expenseId = param.get("expenseId");
        String entityId = param.get("entityId");
        if (StringUtils.isEmpty(expenseId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "expenseId不能为空");
        }

        JSONObject json = new JSONObject();
        json.put("expenseId", expenseId);
        json.put("entityId", entityId);
        List<String> serialList = InvoiceQueryService.querySerialByCondition(json);

        if (CollectionUtils.isEmpty(serialList)) {
            return ResultContant.createSuccessJSONObject();
        }
        FpzsService fpzsService = new FpzsService();
        Map<String, Object> result = fpzsService.query(serialList, "4");

        // Only the "data" element of the invoice query result is kept; the returned map is a fresh
        // success result carrying just that array.
        JSONArray data = (JSONArray) result.get("data");
        if (!CollectionUtils.isEmpty(data)) {
            QFilter filter = new QFilter("serial_no", "in", serialList);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                    "expense_num,expense_id,status,serial_no", new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(collection)) {
                // Groups relation rows by serial number. Each row becomes a map of expenseNum,
                // expenseId and status, and the HashSet drops rows whose three values are
                // identical. For example, serial S1 linked to two expense bills gives a set of two
                // maps under S1.
                Map<String, Set<Map<String, String>>> expenseInfoMap = new HashMap<>(16);
                for (DynamicObject expense : collection) {
                    String serialNo = expense.getString("serial_no");
                    Set<Map<String, String>> expenseIdSet = expenseInfoMap.getOrDefault(serialNo, new HashSet<>(8));
                    Map<String, String> map = new HashMap<>(4);
                    map.put("expenseNum", expense.getString("expense_num"));
                    map.put("expenseId", expense.getString("expense_id"));
                    map.put("status", expense.getString("status"));
                    expenseIdSet.add(map);
                    expenseInfoMap.put(serialNo, expenseIdSet);
                }
                for(int i=0; i<data.size(); i++){
                    JSONObject invoice = data.getJSONObject(i);
                    String serialNo = invoice.getString("serialNo");
                    Set<Map<String, String>> set =expenseInfoMap.get(serialNo);
                    if (set != null) {
                        // Invoices with no relation row are left without an "expenseInfo" key.
                        invoice.put("expenseInfo", set);
                    }
                }
            }
        }

        Map<String, Object> returnResult = ResultContant.createSuccessJSONObject();
        returnResult.put("data", data);
        return returnResult;
    }


}
