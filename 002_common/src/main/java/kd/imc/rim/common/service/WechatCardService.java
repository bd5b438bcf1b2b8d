/*
 * Collects invoices picked in the WeChat card wallet. postMsg puts a script on the page that opens
 * the invoice picker and posts the picked cards to the parent window as a wxcard event. The
 * returned text then goes to isEmpty or getInvoiceJSON, and both parse it with getCards. For each
 * card, getInvoiceJSON fetches the face data from the invoice cloud through AwsFpyService, runs
 * collectService.checkInvoiceOfWx, and sorts the outcome into success or fail. A single instance
 * holds no state of its own between calls.
 */
package kd.imc.rim.common.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Html;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
 * 微信卡包：页面调起微信“选择发票”，选中的卡券（card_id、encrypt_code、app_id）经发票云取得票面，再查验保存
 */
public class WechatCardService {

    /**
     * The class has no other fields, so every caller shares this one instance.
     */
    private static final WechatCardService INSTANCE = new WechatCardService();

    public static WechatCardService getInstance() {
        return INSTANCE;
    }

    /**
     * 在 HTML 控件中放入调起“选择发票”的脚本，选择结果以自定义事件（wxcard）回到页面
     */
    public void postMsg(Html html, String pageId) {
        // pageId is placed inside a quoted script string. The picked cards, or the text '[]' when
        // the picker returns none, go to the parent window with target origin '*'. Because that
        // fallback is text, getCards has to accept a string as well as an array.
        html.setConent("<script>wx.invoke('chooseInvoice', {}, function (res) {"
                + "window.parent.postMessage({pageId: '" + pageId + "', eventName: 'wxcard', "
                + "eventArgs: res.choose_invoice_info || '[]'}, '*');});</script>");
    }

    /**
     * 返回的选择结果中没有卡券
     */
    public boolean isEmpty(String backData) {
        // Parses the full text on every call; blank text, or an object with neither card key,
        // counts as empty.
        return getCards(backData).isEmpty();
    }

    /**
     * 选中的卡券逐张取票面、查验并保存
     *
     * @return {success: [{mainId, serialNo, invoiceId}], fail: [{errcode, description, invoice_date(yyyyMMdd), buyer_name, saler_name}]}（fail 为取到票面而查验不通过的）
     */
    public JSONObject getInvoiceJSON(String backData, String mainPageId) throws Exception {
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        // Fetched once and passed to every check, so all cards in one call share the same
        // collection parameters.
        JSONObject businessParam = FpzsMainService.getBusinessParam(mainPageId, CollectTypeEnum.WEIXIN.getCode());
        Long orgId = businessParam.getLong("org_id");
        // A missing or zero org id falls back to the current request's org. The cloud request
        // below then uses that org's credentials, unless global credentials are configured.
        if (orgId == null || orgId == 0L) {
            orgId = RequestContext.get().getOrgId();
        }
        InvoiceCollectService collectService = new InvoiceCollectService();
        JSONArray cards = getCards(backData);
        for (int i = 0; i < cards.size(); i++) {
            JSONObject card = cards.getJSONObject(i);
            Map<String, Object> body = new HashMap<>(4);
            body.put("cardId", card.getString("card_id"));
            body.put("encryptCode", card.getString("encrypt_code"));
            body.put("appId", card.getString("app_id"));
            // Creates a new client per card, which re-reads the cloud parameters. This postAppJson
            // does not throw; failures come back as an errcode object and are caught by the check
            // below.
            JSONObject cardResult = AwsFpyService.newInstance().postAppJson(AwsFpyConstant.MSG_WX_CARD_INVOICE, orgId, body);
            if (!ResultContant.isSuccess(cardResult) || cardResult.getJSONObject("data") == null) {
                // 取不到票面的卡券没有开票日期与购销方，不是查验不通过的发票：不列入 fail（都取不到时页面提示获取发票信息失败）
                continue;
            }
            JSONObject invoice = cardResult.getJSONObject("data");
            String invoiceCode = invoice.getString("invoiceCode");
            String invoiceNo = invoice.getString("invoiceNo");
            // The type is derived from the code and number via checkInvoiceType, not read from the
            // face data, and the result is then translated through InputInvoiceTypeEnum.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(
                    InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo));
            BigDecimal amount = invoice.getBigDecimal("invoiceAmount");
            // Prefers invoiceAmount and falls back to totalAmount when the face data lacks it; if
            // both are missing, null is passed to the check.
            if (amount == null) {
                amount = invoice.getBigDecimal("totalAmount");
            }
            JSONObject checkResult = collectService.checkInvoiceOfWx(invoiceCode, invoiceNo, invoiceType,
                    invoice.getString("invoiceDate"), amount, invoice.getString("checkCode"), invoice, businessParam);
            // Only errcode 0000, the success code in ErrorType, counts as success. Any other code,
            // including a missing one, goes to fail along with the face data's date and parties.
            if ("0000".equals(checkResult.getString("errcode"))) {
                JSONObject ok = new JSONObject();
                ok.put("mainId", checkResult.get("mainId"));
                ok.put("serialNo", checkResult.get("serialNo"));
                ok.put("invoiceId", checkResult.get("invoiceId"));
                success.add(ok);
            } else {
                fail.add(failInfo(checkResult.getString("errcode"), checkResult.getString("description"), invoice));
            }
        }
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("fail", fail);
        return result;
    }

    private static JSONObject failInfo(String errcode, String description, JSONObject invoice) {
        JSONObject info = new JSONObject();
        info.put("errcode", errcode);
        info.put("description", description);
        // Removes dashes, so a yyyy-MM-dd date becomes yyyyMMdd; a missing date stays null instead
        // of failing on replace.
        info.put("invoice_date", invoice.getString("invoiceDate") == null ? null
                : invoice.getString("invoiceDate").replace("-", ""));
        info.put("buyer_name", invoice.getString("buyerName"));
        info.put("saler_name", invoice.getString("salerName"));
        return info;
    }

    /** 选择结果：卡券数组，或带 choose_invoice_info / cardList 的对象 */
    private static JSONArray getCards(String backData) {
        if (backData == null || backData.trim().isEmpty()) {
            return new JSONArray();
        }
        // The top-level text may be an array of cards or an object wrapping them. Malformed text
        // makes fastjson's JSON.parse throw, and the exception reaches the caller.
        Object parsed = JSON.parse(backData);
        if (parsed instanceof JSONObject) {
            JSONObject obj = (JSONObject) parsed;
            // If choose_invoice_info is present, it wins even when its value is null; cardList is
            // read only when that key is absent.
            parsed = obj.containsKey("choose_invoice_info") ? obj.get("choose_invoice_info") : obj.get("cardList");
            if (parsed instanceof String) {
                // The list may itself arrive as JSON text, so a string value is parsed a second
                // time.
                parsed = JSON.parse((String) parsed);
            }
        }
        // Anything other than an array at this point, such as a single object or a number, yields
        // no cards.
        return parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
    }
}
