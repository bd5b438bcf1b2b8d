/*
 * Fills the rim_black_list_data entity with a classification for each seller tax number, and runs
 * as a background Runnable. searchBlacklist wraps one tax number in a new instance and submits it
 * to the thread pool. run installs the captured RequestContext and then walks the list. A number
 * that already has a record is skipped, apart from a refreshed update time for type "4". A new
 * number is sent to up to three remote queries in a fixed order, and the first one that succeeds
 * with a non-empty result decides the stored type, 1, 2 or 3. If none does, the record is saved as
 * type "4".
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 爱信诺同步黑名单数据
 */

public class AisinoBlackListSyn implements Runnable {

    private static Log logger = LogFactory.getLog(AisinoBlackListSyn.class);

    /**
     * Entity name used for every load, create and save in this class.
     */
    private static final String BLACK_LIST_ENTITY = "rim_black_list_data";

    private RequestContext rc;
    /**
     * Target tax numbers processed in list order; a null or empty list makes the task do nothing.
     */
    private List<String> aimTaxNoList;

    public AisinoBlackListSyn(RequestContext rc, List<String> aimTaxNoList) {
        this.rc = rc;
        this.aimTaxNoList = aimTaxNoList;
    }

    /**
     * 异步查询销方税号的黑名单信息
     *
     * @param sellerTaxNo 销方税号
     */
    public void searchBlacklist(String sellerTaxNo) {
        // An empty seller tax number returns at once, without submitting anything.
        if (StringUtils.isEmpty(sellerTaxNo)) {
            return;
        }

        // A new task is built with the caller's current RequestContext; the fields of the instance
        // this is called on are not used.
        List<String> salerTaxList = new ArrayList<>(1);
        salerTaxList.add(sellerTaxNo);
        AisinoBlackListSyn aisinoBlackListSyn = new AisinoBlackListSyn(RequestContext.get(), salerTaxList);
        ThreadPools.executeOnceIncludeRequestContext("ExcelInvoiceSaveService_searchBlacklist", aisinoBlackListSyn);
    }

    /**
     * 多线程任务，同步黑名单数据
     */
    @Override
    public void run() {
        // 使用构造方法传入的请求上下文
        RequestContext.copyAndSet(rc);
        // The context must be installed before doTask, because the org id and the service calls it
        // makes depend on it.
        doTask();
    }

    // 逐个税号查询黑名单信息并保存
    private void doTask() {
        logger.info("黑名单同步请求参数:{}", aimTaxNoList);
        if (aimTaxNoList == null || aimTaxNoList.size() == 0) {
            return;
        }

        // The configured rim_deduction/aisino_tax_no value is the requesting tax number for every
        // remote call; when it is empty, the tax number of the context's org is used instead.
        String taxNo = ImcConfigUtil.getValue("rim_deduction", "aisino_tax_no");
        if (StringUtils.isEmpty(taxNo)) {
            // 未配置时取当前组织的税号
            taxNo = TenantUtils.getTaxNoByOrgId(rc.getOrgId());
        }

        for (int i = 0; i < aimTaxNoList.size(); i++) {
            String aimTaxNo = aimTaxNoList.get(i);

            QFilter blackListTypeFilter = new QFilter("tax_payer_no", "=", aimTaxNo);
            // At most one stored record per tax number is expected; its presence alone decides
            // whether any remote query is made.
            DynamicObject blackListType = BusinessDataServiceHelper.loadSingle(BLACK_LIST_ENTITY, "id, black_list_type, create_date, update_date, tax_payer_no", blackListTypeFilter.toArray());
            if (blackListType != null) { // 数据库中存在记录
                // 白名单只更新更新时间
                if ("4".equals(blackListType.getString("black_list_type"))) {
                    // For type "4" only update_date is refreshed; other existing types are left
                    // unchanged.
                    blackListType.set("update_date", new Date());
                    SaveServiceHelper.update(blackListType);
                }
                continue;
            }
            // 数据库中不存在记录，调用接口查询并保存
            else {
                // Both timestamps get the current time; the record is saved only once one of the
                // branches below decides its type.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BLACK_LIST_ENTITY);
                dynamicObject.set("create_date", new Date());
                dynamicObject.set("update_date", new Date());
                dynamicObject.set("tax_payer_no", aimTaxNo);

                // 税收监管接口调用
                // 封装的爱信诺的接口实体
                Map<String, Object> corpParam = new HashMap<>(1);
                corpParam.put("aimId", aimTaxNo);
                // First query: errcode "0000" counts as success, and a null response or any other
                // code falls through to the next query.
                JSONObject corpQuery = AisinoService.newInstance().postAppJson("jx.rz.corp.query", rc.getOrgId(), taxNo, corpParam);
                logger.info(aimTaxNo + "税收黑名单接口调用结果：" + corpQuery);
                // 只处理请求成功数据且有返回结果的数据，否则继续往下执行
                if (corpQuery != null && "0000".equals(corpQuery.getString("errcode"))) {
                    dynamicObject.set("black_list_type", "1");
                    JSONObject data = corpQuery.getJSONObject("data");
                    // Assumes data is present whenever errcode is "0000"; only the first element
                    // of result is copied into the record.
                    JSONArray results = data.getJSONArray("result");
                    if (results != null && results.size() > 0) {
                        JSONObject blackListDetail = results.getJSONObject(0);
                        dynamicObject.set("province", blackListDetail.getString("dq"));
                        dynamicObject.set("count", blackListDetail.getInteger("count"));
                        dynamicObject.set("legal_name", blackListDetail.getString("cfFr"));
                        dynamicObject.set("company_name", blackListDetail.getString("cfXdrMc"));
                        dynamicObject.set("legal_card_no", blackListDetail.getString("cfXdrSfz"));
                        dynamicObject.set("org", blackListDetail.getString("cfXdrZdm"));
                        dynamicObject.set("register_date", blackListDetail.getDate("cfJzq"));
                        dynamicObject.set("public_date", blackListDetail.getDate("cfSxq"));
                        dynamicObject.set("case_type", blackListDetail.getString("cfAjmc"));
                        dynamicObject.set("case_detail", blackListDetail.getString("cfSy"));
                        dynamicObject.set("execute_no", blackListDetail.getString("cfWsh"));
                        dynamicObject.set("execute_result", blackListDetail.getString("cfJg"));
                        dynamicObject.set("execute_department", blackListDetail.getString("cfXzjg"));
                        // 保存为黑名单记录
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        // 结束当前循环
                        continue;
                    }
                }

                // 经营异常接口调用
                Map<String, Object> corpAbnormalParam = new HashMap<>(3);
                corpAbnormalParam.put("nsrsbh", aimTaxNo);
                corpAbnormalParam.put("pageNum", 1);
                // Second query is reached when the first failed or returned an empty result; it
                // asks for page 1 only.
                JSONObject corpAbnormal = AisinoService.newInstance().postAppJson("jx.rz.corp.unnormal", rc.getOrgId(), taxNo, corpAbnormalParam);
                logger.info(aimTaxNo + "经营违法接口调用结果：" + corpAbnormal);
                // 只处理请求成功数据且有返回结果的数据，否则继续往下执行
                if (corpAbnormal != null && "0000".equals(corpAbnormal.getString("errcode"))) {
                    // The type set by an earlier successful but empty response is overwritten
                    // here, so the stored type always comes from the query that actually saves.
                    dynamicObject.set("black_list_type", "2");
                    JSONObject data = corpAbnormal.getJSONObject("data");
                    JSONArray abnormalResults = data.getJSONArray("unnormalResult");
                    if (abnormalResults != null && abnormalResults.size() > 0) {
                        JSONObject blackListDetail = abnormalResults.getJSONObject(0);
                        // count is taken from the top-level totalSize of the response, not from
                        // the result row.
                        dynamicObject.set("count", corpAbnormal.get("totalSize"));
                        dynamicObject.set("public_date", blackListDetail.getDate("putDate"));
                        dynamicObject.set("case_detail", blackListDetail.get("putReason"));
                        dynamicObject.set("execute_department", blackListDetail.get("putDepartment"));
                        // 保存为黑名单记录
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        // 结束当前循环
                        continue;
                    }
                }

                // 税收违法接口调用
                Map<String, Object> corpIllegalParam = new HashMap<>(2);
                corpIllegalParam.put("nsrsbh", aimTaxNo);
                corpIllegalParam.put("pageNum", 1);
                // Third query, under the same success rule, again for page 1 only.
                JSONObject corpIllegal = AisinoService.newInstance().postAppJson("jx.rz.corp.illegal", rc.getOrgId(), taxNo, corpIllegalParam);
                logger.info(aimTaxNo + "税收违法接口调用结果：" + corpIllegal);
                // 只处理请求成功数据且有返回结果的数据，否则继续往下执行
                if (corpIllegal != null && "0000".equals(corpIllegal.getString("errcode"))) {
                    // A successful response with a non-empty illegalResult saves type "3" and
                    // skips the type "4" fallback.
                    dynamicObject.set("black_list_type", "3");
                    JSONObject data = corpIllegal.getJSONObject("data");
                    JSONArray illegalResults = data.getJSONArray("illegalResult");
                    if (illegalResults != null && illegalResults.size() > 0) {
                        JSONObject blackListDetail = illegalResults.getJSONObject(0);
                        dynamicObject.set("count", corpIllegal.getInteger("totalSize"));
                        dynamicObject.set("public_date", blackListDetail.getDate("publish_time"));
                        dynamicObject.set("case_nature", blackListDetail.getString("case_type"));
                        dynamicObject.set("execute_department", blackListDetail.getString("department"));
                        dynamicObject.set("company_name", blackListDetail.getString("taxpayer_name"));
                        // 保存为黑名单记录
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        // 结束当前循环
                        continue;
                    }
                }

                // 不属于黑名单和经营异常、违法的，作为白名单保存
                logger.info(aimTaxNo + "保存为白名单");
                dynamicObject.set("tax_payer_no", aimTaxNo);
                // Reached when all three queries failed or returned empty results; fields set by
                // failed branches, such as an earlier type, are replaced here.
                dynamicObject.set("black_list_type", "4");
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
    }
}
