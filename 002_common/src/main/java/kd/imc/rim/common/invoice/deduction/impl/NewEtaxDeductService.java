/*
 * Talks to a remote tax-invoice service for one organisation: it logs in per tax number, reads the
 * tax period, downloads invoices page by page, and creates, queries, cancels and confirms
 * deduction statistic tables. Every remote call goes through an AwsFpyService instance and passes
 * this.orgId. Login state is shared through CacheHelper under the key CACHE_PREFIX + taxNo, so a
 * cached success lets later login calls skip the remote call. Any call whose reply has errcode
 * "91300" clears that key and is rewritten to code "0204" (login expired), which forces a new
 * remote login next time. Most request methods add a requestId and the unit-test flag to the
 * caller's JSON before posting it.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * @description 新税盘下载发票
 */
public class NewEtaxDeductService extends DeductService {
    private static Log LOGGER = LogFactory.getLog(NewEtaxDeductService.class);
    /**
     * Cache key prefix joined directly to the tax number, so tax number T is stored under "Login"
     * + T with no separator.
     */
    public static final String CACHE_PREFIX = "Login";
    /**
     * The only cache value treated as logged in; any other value, or no entry, counts as not
     * logged in.
     */
    public static final String LOGIN_SUCCESS = "success";

    /**
     * The organisation id given here is passed to each postAppJson call that is keyed by message
     * type.
     */
    public NewEtaxDeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 税盘登录
     */
    @Override
    public JSONObject login(String taxNo) {
        //从缓存中获取登录状态
        if (LOGIN_SUCCESS.equals(CacheHelper.get(CACHE_PREFIX + taxNo))) {
            // A cached success returns at once without reading tax info or calling the service.
            LOGGER.info("{}已登录", taxNo);
            return ResultContant.createSuccessJSONObject();//已登录，直接返回
        }
        Map<String, String> info = TenantUtils.getTaxInfo(taxNo);
        // Only tax info whose dkType is "4" needs a remote login. A null info map or any other
        // dkType falls to the else branch and is reported as success.
        if (info != null && "4".equals(info.get("dkType"))) {
            JSONObject param = new JSONObject();
            // The whole tax-info map is copied, so login(JSONObject) can read taxNo, userName and
            // passWord from it.
            param.putAll(info);
            JSONObject loginResult = login(param);//新电子税务局登录
            LOGGER.info("{}登录结果{}", taxNo, loginResult);
            return loginResult;
        } else {
            return ResultContant.createSuccessJSONObject();//非新电子税务局不用登录
        }
    }

    /**
     * 税盘登录，弹窗
     */
    @Override
    public Boolean login(String taxNo, String operationKey, AbstractFormPlugin plugin) {
        //从缓存中获取登录状态
        if (LOGIN_SUCCESS.equals(CacheHelper.get(CACHE_PREFIX + taxNo))) {
            LOGGER.info("{}已登录", taxNo);
            return Boolean.TRUE;//已登录，直接返回
        }
        // Same decision as login(String), but it returns a Boolean and can open a dialog instead
        // of returning the error JSON.
        Map<String, String> info = TenantUtils.getTaxInfo(taxNo);
        if (info != null && "4".equals(info.get("dkType"))) {
            JSONObject param = new JSONObject();
            param.putAll(info);
            JSONObject loginResult = login(param);//新电子税务局登录
            if (!ResultContant.isSuccess(loginResult)) {
                //登录失败，打开登录窗口
                FormShowParameter showParameter = new FormShowParameter();
                // On failure a modal "rim_shuipan_passwd" form opens with the tax number and
                // stored account values. Its close callback is named "loginAfter" + operationKey,
                // so operationKey "x" gives "loginAfterx", and the calling plugin must handle that
                // name to resume its operation.
                showParameter.setFormId("rim_shuipan_passwd");
                showParameter.setCustomParam("taxNo", taxNo);
                showParameter.setCustomParam("userName", info.get("userName"));
                showParameter.setCustomParam("passWord", info.get("passWord"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(plugin, "loginAfter" + operationKey);
                showParameter.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(showParameter);

                // FALSE means the caller must wait for the dialog callback rather than continue.
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } else {
            return Boolean.TRUE;//非新电子税务局不用登录
        }

    }

    @Override
    public void clearLoginState(String taxNo) {
        // Removing the key makes the next login(String...) call skip the cache and contact the
        // service again.
        CacheHelper.remove(CACHE_PREFIX + taxNo);
    }

    /**
     * 功能登录(新电子税务局)，账号信息加密后发送，登录成功后缓存登录状态
     */
    @Override
    public JSONObject login(JSONObject param) {
        // A null param, or an empty taxNo, userName or passWord, gives code "0103" before any
        // remote work starts.
        if (param == null) {
            return ResultContant.createJSONObject("0103", "参数错误");
        }
        String taxNo = param.getString("taxNo");
        String userName = param.getString("userName");
        String pw = param.getString("passWord");
        if (StringUtils.isEmpty(taxNo) || StringUtils.isEmpty(userName) || StringUtils.isEmpty(pw)) {
            return ResultContant.createJSONObject("0103", "参数错误");
        }
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);

        // Only this payload is encrypted; the request keeps taxNo in plain text next to the
        // encrypted "data". The account keys are spelled "accout" and "accoutPasswd" in the
        // payload.
        JSONObject data = new JSONObject();
        data.put("taxNo", taxNo);
        data.put("accout", param.getString("userName"));
        data.put("accoutPasswd", param.getString("passWord"));
        // Without the global config there is no client id, secret or encrypt key, so the method
        // stops with "0100".
        JSONObject config = service.getGlobalConfig();
        if(config == null){
            return ResultContant.createJSONObject("0100","公有云连接配置错误");
        }
        String token = null;
        // A MsgException keeps its own error code in the result. Any other exception is reported
        // as "0101". Both return before the login request is sent.
        try{
            token = service.getAccessToken(config.getString("client_id"), config.getString("client_secret"));
        }catch(MsgException e){
            return ResultContant.createJSONObject(e.getErrorCode(), "获取token失败："+e.getErrorMsg());
        }catch(Exception e){
            return ResultContant.createJSONObject("0101", "获取token失败："+e.getMessage());
        }
        // The JSON text of the account data is encrypted with the config's encrypt_key before it
        // is attached.
        String body = service.encrypt(data.toJSONString(), config.getString("encrypt_key"));
        request.put("data", body);
        // The URL is built from the login message type and the token just obtained, so the token
        // must be fetched first.
        String url = service.getUrl("new_fpdk_login", token);
        try {
            LOGGER.info("税盘登录请求：{},{},{}",taxNo,url,request);
            JSONObject loginResult = service.postAppJson(url, request.toJSONString());
            if (ResultContant.isSuccess(loginResult)) {
                // The cache lifetime is read from the config key "newtax_login_cache_time" with
                // 3000 as the fallback. Only a successful result is cached; a failure is just
                // logged and returned.
                int cacheTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "newtax_login_cache_time");
                CacheHelper.put(CACHE_PREFIX + taxNo, LOGIN_SUCCESS, cacheTime);//缓存登录信息
            } else {
                LOGGER.info("登录失败：{},{}", taxNo, loginResult);
            }
            return loginResult;
        } catch (Exception e) {
            // An exception during the post gives "0102" and leaves the cache unchanged.
            LOGGER.error("税盘登录失败：" + taxNo, e);
            return ResultContant.createJSONObject("0102", "税盘登录失败：" + e.getMessage());
        }
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        // Unlike the other queries, an exception here is logged and null is returned rather than
        // an error JSON.
        try {
            AwsFpyService service = AwsFpyService.newInstance();
            JSONObject param = new JSONObject();
            DeductionConstant.setUnittestFlag(param);//设置测试参数
            param.put("taxNo", taxNo);
            LOGGER.info("同步获取税期参数:{}",param);
            JSONObject resultJson = service.postAppJson("new_fpdk_gettaxperiod", this.orgId, param);//同步
            // The expiry check runs only when a reply exists; a null reply is returned as null.
            if (resultJson != null && "91300".equals(resultJson.getString("errcode"))) {
                clearLoginState(taxNo);
                resultJson = ResultContant.createJSONObject("0204", "登录过期");
            }
            LOGGER.info("同步获取税期结果返回:{}",resultJson);
            return resultJson;
        } catch (Exception e) {
            LOGGER.error("同步获取税期失败:" + taxNo, e);
            return null;
        }
    }

    /**
     * 下载发票
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        // Unlike gxInvoices, a null bodyJson is not checked here before use.
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        //设置测试参数
        DeductionConstant.setUnittestFlag(bodyJson);

        JSONObject searchOpt = bodyJson.getJSONObject("searchOpt");
        if(searchOpt == null){
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String invoiceType = searchOpt.getString("invoiceType");
        String syncType = bodyJson.getString("synctype");
        // With an invoice type given, only that type is downloaded. With an empty type, regular
        // invoices are fetched first and then type "21" (customs) is fetched as well.
        if (StringUtils.isNotEmpty(invoiceType)) {
            return queryInvoicesByType(bodyJson, invoiceType, syncType);
        } else {
            JSONObject result = queryInvoicesByType(bodyJson, invoiceType, syncType);
            // If the first download fails, its error is returned and no customs query is made.
            if (!ResultContant.isSuccess(result)) {
                return result;
            } else {
                // This changes the caller's searchOpt in place, setting the type to "21" and
                // clearing customDeclarationNo, so the caller sees these values after the method
                // returns.
                invoiceType = "21";
                searchOpt.put("invoiceType", invoiceType);
                searchOpt.put("customDeclarationNo", "");
                bodyJson.put("searchOpt", searchOpt);

                JSONObject resultHgjks = queryInvoicesByType(bodyJson, invoiceType, syncType);
                // A failed customs download is ignored and the first result is returned unchanged.
                // On success the two lists are joined, so 5 regular and 2 customs invoices give 7
                // entries in "data".
                if (ResultContant.isSuccess(resultHgjks)) {
                    JSONArray dataHg = resultHgjks.getJSONArray("data");
                    JSONArray data = result.getJSONArray("data");
                    if (data == null) {
                        data = new JSONArray();
                    }
                    if (!CollectionUtils.isEmpty(dataHg)) {
                        data.addAll(dataHg);
                    }
                    result.put("data", data);
                }
                return result;
            }
        }
    }

    /**
     * 下载指定类型发票
     */
    private JSONObject queryInvoicesByType(JSONObject bodyJson, String invoiceType, String syncType) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        //设置测试参数
        DeductionConstant.setUnittestFlag(bodyJson);

        // The paging fields are reset on every call. bodyJson can still hold serialNo and indexes
        // from a previous pass, so without this reset the customs pass would start mid-stream.
        bodyJson.put("serialNo", "");
        bodyJson.put("dataFromIndex", 0);
        bodyJson.put("dataIndex", 0);
        // clientType "4" matches the dkType used at login.
        bodyJson.put("clientType", "4");//新电子税务局接口类型参数
        bodyJson.put("versionNo", "");
        bodyJson.put("continueFlag", true);

        AwsFpyService service = AwsFpyService.newInstance();

        // 从爱普云启动下载
        JSONArray invoices = new JSONArray();
        JSONObject resultJson = null;
        // Message type choice: type "21" uses the custom query and other types use the normal
        // query. Sync type "03" switches either one to its tax-period variant, so "21" with "03"
        // gives new_fpdk_texperiod_queryCustomInvoice.
        String msgType="new_fpdk_queryInvoice";
        if("21".equals(invoiceType)){
            msgType="new_fpdk_queryCustomInvoice";
            if("03".equals(syncType)){
                msgType="new_fpdk_texperiod_queryCustomInvoice";
            }
        }else{
            if("03".equals(syncType)){
                msgType =  "new_fpdk_texperiod_queryInvoice";
            }
        }

        // Each loop posts one page. It stops on failure or when endFlag is anything other than the
        // string "false", including when endFlag is missing.
        while (true) {
            LOGGER.info("下载发票参数:{}",bodyJson);
            resultJson = service.postAppJson(msgType, this.orgId, bodyJson);
            if (!ResultContant.isSuccess(resultJson)) {
                // A null reply becomes "0202". Errcode "91300" clears login state and becomes
                // "0204". Any other failure keeps the service's own reply.
                if(resultJson == null){
                    resultJson = ResultContant.createJSONObject("0202", "下载失败");
                }else if ("91300".equals(resultJson.getString("errcode"))) {
                    //登录失效，清除登录缓存
                    clearLoginState(taxNo);
                    resultJson = ResultContant.createJSONObject("0204", "登录过期");
                }
                break;
            }
            JSONArray invoiceArray = resultJson.getJSONArray("data");
            // Pages are collected across loop passes, so a failure on a later page still returns
            // the invoices gathered before it inside the error result.
            invoices.addAll(invoiceArray);
            String endFlag = resultJson.getString("endFlag");
            if ("false".equals(endFlag)) {
                // The next request carries the serial number and next indexes from this reply;
                // without them the service would resend the first page.
                bodyJson.put("serialNo", resultJson.getString("serialNo")); //使用后续请流水号
                bodyJson.put("dataFromIndex", resultJson.get("nextDataFromIndex"));
                bodyJson.put("dataIndex", resultJson.get("nextDataIndex"));
                //继续取
            } else {
                break;
            }
        }
        if(null == resultJson){
            resultJson = ResultContant.createJSONObject("0202", "获取发票失败");
        }
        // Customs records carry their number in customDeclarationNo, so it is copied into
        // invoiceNo so that later code reading invoiceNo finds a value.
        if ("21".equals(invoiceType) && !CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject obj = invoices.getJSONObject(i);
                obj.put("invoiceNo", obj.get("customDeclarationNo"));
            }
        }

        // "data" is replaced by the collected list, so the reply's own data from the last page
        // does not appear twice.
        resultJson.put("data", invoices);
        LOGGER.info("下载发票返回结果:{}", resultJson);
        LOGGER.info("下载发票返回结果:[{}]{},下载数量:{}", resultJson.get("errcode"), resultJson.get("description"), invoices.size());
        return resultJson;
    }

    /**
     * 查询勾选统计表
     */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // The request id from DeductionConstant is stored on the caller's JSON before the
        // unit-test flag is added and the post is made.
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);

        //设置测试参数
        DeductionConstant.setUnittestFlag(bodyJson);
        LOGGER.info("查询统计表参数:{}",bodyJson);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = service.postAppJson("new_fpdk_dkgx_dktjcx", this.orgId, bodyJson);

        // A null reply returns "0202". Any reply other than the expiry code, failed or not, is
        // passed back as is.
        if(null == resultJson){
            return ResultContant.createJSONObject("0202", "获取统计表失败");
        }
        if ("91300".equals(resultJson.getString("errcode"))) {
            clearLoginState(taxNo);
            resultJson = ResultContant.createJSONObject("0204", "登录过期");
        }
        LOGGER.info("查询统计表返回结果:" + resultJson);
        return resultJson;
    }

    /**
     * 生成勾选统计表
     */
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);

        //设置测试参数
        DeductionConstant.setUnittestFlag(bodyJson);
        LOGGER.info("生成统计表参数:{}",bodyJson);
        AwsFpyService service = AwsFpyService.newInstance();
        // The null-reply message asks the user to query the statistic table again, because the
        // state of the table after a failed create is unknown.
        JSONObject resultJson = service.postAppJson("new_fpdk_scdktjbb", this.orgId, bodyJson);
        if(null == resultJson){
            return ResultContant.createJSONObject("0202", "生成统计表失败,请重新查询统计表");
        }
        if ("91300".equals(resultJson.getString("errcode"))) {
            clearLoginState(taxNo);
            resultJson = ResultContant.createJSONObject("0204", "登录过期");
        }
        LOGGER.info("生成统计表返回结果:" + resultJson);
        return resultJson;
    }

    /**
     * 取消勾选统计表
     */
    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        JSONObject resultJson = new JSONObject();
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // This preset success object is replaced by the service reply, so its message is never
        // returned.
        resultJson.put("errcode", "0000");
        resultJson.put("description", "抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计");
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);

        //设置测试参数
        DeductionConstant.setUnittestFlag(bodyJson);

        LOGGER.info("取消统计表参数:{}",bodyJson);

        AwsFpyService service = AwsFpyService.newInstance();
        // Error handling matches the other statistic calls: null gives "0202" and "91300" gives
        // "0204".
        resultJson = service.postAppJson("new_fpdk_qxdktjbb", this.orgId, bodyJson);
        if(null == resultJson){
            return ResultContant.createJSONObject("0202", "撤销统计表失败");
        }
        if ("91300".equals(resultJson.getString("errcode"))) {
            clearLoginState(taxNo);
            resultJson = ResultContant.createJSONObject("0204", "登录过期");
        }
        LOGGER.info("撤销统计表返回结果:" + resultJson);
        return resultJson;
    }

    /**
     * 确认签名送审，回写状态
     */
    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        JSONObject resultJson = new JSONObject();
        resultJson.put("errcode", "0000");
        resultJson.put("description", "成功");

        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // The request id is added to paramJson, which is then posted to new_fpdk_gxConfirm.
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);

        //设置测试参数
        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("确认签名参数:{}",paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        resultJson = service.postAppJson("new_fpdk_gxConfirm", this.orgId, paramJson);

        if(null == resultJson){
            return ResultContant.createJSONObject("0202", "确认统计表失败");
        }
        if ("91300".equals(resultJson.getString("errcode"))) {
            // The tax number is read only in the expiry branch, where it is needed to clear the
            // cached login.
            String taxNo = paramJson.getString("taxNo");
            clearLoginState(taxNo);
            resultJson = ResultContant.createJSONObject("0204", "登录过期");
        }
        LOGGER.info("统计表确认签名返回结果" + resultJson);
        return resultJson;
    }

    /**
     * 勾选发票
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        if (null == bodyJson) {
            return ResultContant.createJSONObject("0201", "参数错误");
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        JSONArray invoices = bodyJson.getJSONArray("invoices");
        // A missing invoice array returns "0201" the same way a null body does.
        if (StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201", "参数错误");
        }

        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);

        //设置测试参数
        DeductionConstant.setUnittestFlag(bodyJson);

        LOGGER.info("勾选发票请求参数:{}",bodyJson);

        AwsFpyService service = AwsFpyService.newInstance();

        String msgType = "new_fpdk_gxInvoices";
        String deductibleMode = bodyJson.getString("deductibleMode");

        // DeductionConstant maps deductibleMode to a pair: the left value is sent as
        // authenticateFlag and the right value is the deduction purpose that selects the message
        // type.
        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String authenticateFlag = deductionPurposePair.getLeft();
        String deductionPurpose = deductionPurposePair.getRight();
        // Choice of message type: purpose "2" selects the non-deduction check. billType "1"
        // overrides that choice with the custom variants, so billType "1" with purpose "2" gives
        // new_not_fpdk_custom_gxInvoices, and with purpose "1" it gives
        // new_fpdk_custom_gxInvoices.
        if ("2".equals(deductionPurpose)) {
            msgType = "new_not_fpdk_gxInvoices";
        }

        String billType = bodyJson.getString("billType");
        if ("1".equals(billType)) {
            if ("1".equals(deductionPurpose)) {
                msgType = "new_fpdk_custom_gxInvoices";
            } else {
                msgType = "new_not_fpdk_custom_gxInvoices";
            }
        }
        // authenticateFlag is added after the request log line, so the logged parameters do not
        // include it.
        bodyJson.put("authenticateFlag",authenticateFlag);

        JSONObject resultJson = service.postAppJson(msgType, this.orgId, bodyJson);
        if(null == resultJson){
            return ResultContant.createJSONObject("0202", "勾选发票失败");
        }
        if ("91300".equals(resultJson.getString("errcode"))) {
            clearLoginState(taxNo);
            resultJson = ResultContant.createJSONObject("0204", "登录过期");
        }
        LOGGER.info("勾选发票返回结果:{}", resultJson);
        return resultJson;
    }

    /**
     * 查询历史统计表
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        // Sync type "03" with an empty invoiceType makes queryInvoices run both the regular and
        // the customs tax-period downloads.
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taxNo", taxNo);
        bodyJson.put("synccondition", taxPeriod);
        bodyJson.put("currentOrgId", 0);
        bodyJson.put("jksbz", 1);
        bodyJson.put("synctype", "03");

        JSONObject searchOpt = new JSONObject();
        // taxPeriod is expected as yyyy-MM and is sent as yyyyMM in searchOpt, while synccondition
        // keeps the original text.
        Date startTime = DateUtils.stringToDate(taxPeriod, "yyyy-MM");

        searchOpt.put("invoiceType", "");
        searchOpt.put("taxPeriod", DateUtils.format(startTime, "yyyyMM"));
        bodyJson.put("searchOpt", searchOpt);
        return queryInvoices(bodyJson);
    }


    /**
     * 查询历史统计表
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        // The statistic lookup runs only when queryStatistics is true; otherwise resultJson stays
        // null and only invoices are returned.
        JSONObject resultJson = null;
        if (queryStatistics) {
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            // Dashes are removed to turn yyyy-MM into the yyyyMM form the service expects; a null
            // taxPeriod would fail here.
            param.put("taxPeriod", taxPeriod.replace("-", ""));
            LOGGER.info("查询历史统计表参数{}",param);
            AwsFpyService service = AwsFpyService.newInstance();

            resultJson = service.postAppJson("new_fpdk_dkgx_wktjcx", this.orgId, param);
            if(null == resultJson){
                return ResultContant.createJSONObject("0202", "查询历史统计表失败");
            }
            if ("91300".equals(resultJson.getString("errcode"))) {
                clearLoginState(taxNo);
                resultJson = ResultContant.createJSONObject("0204", "登录过期");
            }
            LOGGER.info("查询历史统计表返回结果{}", resultJson);
            // A failed statistic lookup returns before any invoice download.
            if (!ResultContant.isSuccess(resultJson)) {
                return resultJson;
            }
        }

        // The invoice download runs in both cases, and its failure is returned in place of any
        // statistics.
        JSONObject invoiceResult = queryHistoryStatistics(taxNo, taxPeriod);
        if (!ResultContant.isSuccess(invoiceResult)) {
            return invoiceResult;
        }

        if (resultJson != null) {
            JSONObject data = resultJson.getJSONObject("data");
            // Statistics are read from "tjxx", and "tjInfoArr" is used when that list is empty or
            // missing. They are copied onto the invoice result together with "tjInfo".
            JSONArray statistics = data.getJSONArray("tjxx");
            if (CollectionUtils.isEmpty(statistics)) {
                statistics = data.getJSONArray("tjInfoArr");
            }
            invoiceResult.put("tjxx", statistics);
            invoiceResult.put("tjInfo", data.get("tjInfo"));
        }

        return invoiceResult;
    }

}
