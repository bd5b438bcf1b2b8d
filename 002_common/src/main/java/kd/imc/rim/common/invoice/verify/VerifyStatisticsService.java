/*
 * Records the outcome of invoice compliance checks as "rim_verify_statistics" entries, either on
 * the calling thread or as a background task. Each invoice JSON with a serial number and not
 * flagged "notInDB" becomes one new entry. The entry's compliance flag comes from
 * FpzsMainService.isFilter, and its "items" rows come from the invoice's "verifyResult" array. The
 * organisation and user fall back to the current request context when not supplied. All entries
 * built in one call are written in a single save.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.VerifyNameEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

public class VerifyStatisticsService {
    private static Log LOGGER = LogFactory.getLog(VerifyStatisticsService.class);

    /**
     * 异步保存合规性校验结果
     *
     */
    public static void asyncSaveVerifyStatistics(JSONArray invoiceArray, Long orgId, String userId) {
        // The task goes through the pool call that carries the request context, so the
        // RequestContext fallback inside saveVerifyStatistics still has a context on the worker
        // thread.
        ThreadPools.executeOnceIncludeRequestContext(
                "AsynSaveVerifyStatisticsRun", () -> {
                    saveVerifyStatistics(invoiceArray, orgId, userId);
                });
    }

    /**
     * 保存合规性校验结果
     *
     */
    public static void saveVerifyStatistics(JSONArray invoiceArray, Long orgId, String userId) {
        LOGGER.info("保存合规性校验结果{},orgId:{},userId:{}", invoiceArray, orgId, userId);
        // An empty or null array returns before the request context is read and before anything is
        // saved.
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return;
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        RequestContext requestContext = RequestContext.get();
        // A null or zero orgId falls back to the context's organisation; a null or empty userId
        // falls back to the context's user.
        if (orgId == null || orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        if (StringUtils.isEmpty(userId)) {
            userId = requestContext.getUserId();
        }
        DynamicObject dynamicObject = null;
        JSONObject json;
        for (int i = 0; i < invoiceArray.size(); i++) {
            json = invoiceArray.getJSONObject(i);
            String serialNo = json.getString("serialNo");
            // Skips invoices without a serial number, and invoices whose "notInDB" value is the
            // string "1" (a numeric 1 does not match). For example, of three invoices where one
            // lacks "serialNo", two entries are built.
            if (StringUtils.isEmpty(serialNo) || "1".equals(json.get("notInDB"))) {
                continue;
            }
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_verify_statistics");
            dynamicObject.set("creator", userId);
            dynamicObject.set("org", orgId);
            // The invoice JSON's "invoiceType" code is converted through InputInvoiceTypeEnum into
            // the type id stored on the entry.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(json.getString("invoiceType"));
            dynamicObject.set("invoice_type", invoiceType);
            dynamicObject.set("total_amount", json.get("totalAmount"));
            dynamicObject.set("serial_no", serialNo);
            dynamicObject.set("createtime", new Date());
            // When isFilter returns true the invoice is stored as non-compliant ("0"), with one
            // item row per verifyResult element; otherwise it is stored as compliant ("1") with no
            // item rows.
            if (FpzsMainService.isFilter(json)) {
                dynamicObject.set("compliance", "0");
                JSONArray verifyResultJsonArr = json.getJSONArray("verifyResult");
                if (!CollectionUtils.isEmpty(verifyResultJsonArr)) {
                    dynamicObject.set("compliance", "0");
                    DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
                    for (int index = 0; index < verifyResultJsonArr.size(); index++) {
                        JSONObject vJson = verifyResultJsonArr.getJSONObject(index);

                        // Rows are numbered from 1 in array order. "configType" fills both the
                        // name and the description, and also yields the risk grade through
                        // VerifyNameEnum.
                        DynamicObject item = items.addNew();
                        item.set("seq", index + 1);
                        item.set("verify_name", vJson.getString("configType"));
                        item.set("verify_description", vJson.getString("configType"));
                        item.set("risk_grade", VerifyNameEnum.getRiskGradeByCode(vJson.getString("configType")));
                    }
                }
            } else {
                dynamicObject.set("compliance", "1");
            }
            dynamicObjects.add(dynamicObject);
        }
        // Nothing is saved when every invoice was skipped.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
    }
}
