/*
 * Captures an invoice by scanning its QR code on mobile. `operate` asks the host app, through a
 * client command, to scan a code. `customEvent` then receives a JSON payload whose `qrcode_str`
 * field is split on commas. A lone https URL goes to `isBlockChain`, which needs a userKey from
 * `getUserKey` before it can call the cloud check. Any other code must pass `checkInvoice` and is
 * then read by position in `notBlockChain`. Both paths return a JSON result whose errcode "0000"
 * leads to a floating confirmation form; any other result shows its description as an error.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorCodeConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 扫码点击事件初始化类
 *
 */
public class ScanOperateService extends AbstractOperateService {
    private static Log LOGGER = LogFactory.getLog(ScanOperateService.class);
    /**
     * Held per instance and shared by both check paths, which end in its `checkInvoice` call.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * The host plugin stored here supplies every view, cache and page-id access in this class.
     */
    public ScanOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        LOGGER.info("移动端扫码采集");
        // H5调用APP端的扫描二维码方法
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("method", "scanQRCode");
        HashMap<String, Object> args = new HashMap<>(2);
        // `needResult` is set to 1 so the app hands the scanned text back to the page instead of
        // handling it itself.
        args.put("needResult", 1);
        map.put("args", args);
        // The call returns at once; the scanned text is handled later by `customEvent`, which
        // reads its `qrcode_str` field.
        plugin.getView().executeClientCommand("callYZJApi", map);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String value = e.getEventArgs();

        LOGGER.info("移动端扫码结果：" + value);
        JSONObject qrcodeInfo = JSON.parseObject(value);
        String infoStr = qrcodeInfo.getString("qrcode_str");
        // Fields are read by index: 1 is the type, 2 the code, 3 the number, 4 the amount, 5 the
        // date and 6 the check code. For example, a payload "01,04,A,B,100.00,D,C" splits into 7
        // parts with type "04".
        String[] invoice = infoStr.split(",");
        // Starts as an empty object. If `isBlockChain` throws an IOException it stays empty, so
        // errcode is null and the final branch shows the generic failure text.
        JSONObject checkResultJson = new JSONObject();
        // 区块链通行证URL以https开头
        if (invoice.length == 1 && invoice[0].startsWith("https")) {
            try {
                checkResultJson = isBlockChain(invoice);
            } catch (IOException ioException) {
                LOGGER.error("区块链发票接口获取userKey异常：" + ioException.getMessage());
            }
        } else {
            // 校验扫码是否为增值税发票
            boolean isAllow = checkInvoice(invoice);
            if (!isAllow) {
                plugin.getView().showErrorNotification("不支持非增值税发票的扫码");
                return;
            }
            checkResultJson = notBlockChain(invoice);
        }
        // Null only comes from the blockchain path, when `getUserKey` found no cloud config and
        // that null is passed straight through.
        if (checkResultJson == null) {
            plugin.getView().showErrorNotification("查验返回结果为空");
            return;
        } else if ("0000".equals(checkResultJson.getString("errcode"))) {
            // 跳转信息确认页面
            JSONObject invoiceInfo = checkResultJson.getJSONObject("data");
            // The top-level `mainId` is copied into the data object because only the data object
            // is cached and passed to the confirmation form.
            Long mainId = checkResultJson.getLong("mainId");
            invoiceInfo.put("mainId", mainId);

            String serialNo = invoiceInfo.getString("serialNo");
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter[]{filter});
            // The key is set to null first so that `snapshotUrl` is present even when no
            // `rim_invoice_file` row matches the serial number.
            invoiceInfo.put("snapshotUrl", null);
            if (!ObjectUtils.isEmpty(object)) {
                invoiceInfo.put("snapshotUrl", object.get("snapshot_url"));
            }
            // 存入缓存
            plugin.getView().getPageCache().put("mobileCheckInvoiceInfo", invoiceInfo.toJSONString());

            // Custom params come from the base class and receive the invoice data under
            // `invoice_info` for the `rim_mobile_check_info` form.
            Map<String, Object> customParams = getCustomParams();
            customParams.put("invoice_info", invoiceInfo);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_mobile_check_info");
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // The close callback uses the fixed action id `mobile_min`, not this service's type.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "mobile_min"));
            plugin.getView().showForm(showParameter);
        } else {
            String desc = checkResultJson.getString("description");
            // A blank description, or one that mentions the edit button, is replaced by a fixed
            // "invoice not standard, check failed" message.
            if(StringUtils.isBlank(desc) || desc.contains("编辑按钮")){
                desc = "发票不规范，查验失败";
            }
            plugin.getView().showErrorNotification(desc);
        }
    }

    /**
     * @description: 解析二维码中的发票信息并查验
     * @param: [invoice]
     * @Return: com.alibaba.fastjson.JSONObject
     */
    private JSONObject notBlockChain(String[] invoice) {
        try {
            // `getValue` returns null for any index past the end, so a short payload yields null
            // fields instead of throwing here.
            String invoiceCode = this.getValue(invoice, 2);// 发票代码
            String invoiceNo = this.getValue(invoice, 3);// 发票号码
            String invoiceAmountStr = this.getValue(invoice, 4);// 发票金额
            String  invoiceDateStr = this.getValue(invoice, 5);// 开票日期
            String checkCodeStr = this.getValue(invoice, 6);// 校检码
            // The type is derived from the code and number together, then mapped to the internal
            // type id that `checkInvoice` expects.
            String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // 取校验码后6位
            if (checkCodeStr != null && checkCodeStr.length() > 5) {
                // Keeps only the last six characters. For example, a 20-character check code
                // "12345678901234567890" becomes "567890"; exactly six stays unchanged.
                checkCodeStr = checkCodeStr.substring(checkCodeStr.length() - 6);
            }

            //  查验接口
            JSONObject checkResultJson = new JSONObject();
            Map<String, Object> indexInfo = getCustomParams();
            // The business parameters are tied to the home page through `indexPageId` and tagged
            // with the H5_SCAN collect type.
            JSONObject businessParam = FpzsMainService.getBusinessParam((String) indexInfo.get("indexPageId"), CollectTypeEnum.H5_SCAN.getCode());
            businessParam.put("resource", "移动端扫码采集");
            if (StringUtils.isEmpty(checkCodeStr)) {
                // With no check code, the amount is required. If the amount is also missing, `new
                // BigDecimal(null)` throws and the catch below turns that into a format error.
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDateStr,
                        new BigDecimal(invoiceAmountStr), null, businessParam);
            } else if (StringUtils.isEmpty(invoiceAmountStr)) {
                // With a check code but no amount, null is passed for the amount, so the check
                // relies on the check code.
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDateStr,
                        null, checkCodeStr, businessParam);
            } else {
                 // When both are present, both are passed on the check call.
                 checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDateStr,
                        new BigDecimal(invoiceAmountStr), checkCodeStr, businessParam);
            }

            LOGGER.info("移动端扫码采集发票查验结果：" + checkResultJson);
            return checkResultJson;
        } catch (Exception e) {
            // Any failure in parsing or checking becomes a PARAM_FORMAT_ERROR result with a
            // user-facing description, which `customEvent` then displays.
            LOGGER.error("扫描二维码格式转换失败：" + e);
            JSONObject checkResultJson = new JSONObject();
            checkResultJson.put("errcode", ErrorCodeConstant.PARAM_FORMAT_ERROR);
            checkResultJson.put("description", "暂不支持该票的二维码扫描上传");
            return checkResultJson;

        }

    }
    // 取数组指定下标的值，越界返回null
    private String getValue(String[] invoice, int index) {
        // For example, with a 3-element array, index 4 returns null, and a null array also returns
        // null.
        return invoice != null && invoice.length > index ? invoice[index] : null;
    }

    /**
     * @description: 区块链发票：解析通行证链接参数并查验
     * @param: [invoice]
     * @Return: com.alibaba.fastjson.JSONObject
     */
    private JSONObject isBlockChain(String[] invoice) throws IOException {
        String path = invoice[0];
        // Takes the query part after "?". A URL without "?" splits into one element, so this is
        // null and a format error is returned.
        String pathValue = getValue(path.split("\\?"), 1);
        if (pathValue == null) {
            JSONObject formatErrorJson = new JSONObject();
            formatErrorJson.put("errcode", ErrorCodeConstant.PARAM_FORMAT_ERROR);
            formatErrorJson.put("description", "暂不支持该票的二维码扫描上传");
            return formatErrorJson;
        }
        String[] keyValueStr = pathValue.split("&");
        Map<String, Object> map = Maps.newHashMap();
        // Only `hash`, `bill_num` and `total_amount` are kept, renamed to `txHash`, `invoiceNo`
        // and `totalAmount`; every other parameter is ignored.
        for (String keyValue : keyValueStr) {
            String key = keyValue.split("=")[0];
            String value = keyValue.split("=")[1];
            if (StringUtils.equals(key, "hash")) {
                map.put("txHash", value);
            } else if (StringUtils.equals(key, "bill_num")) {
                map.put("invoiceNo", value);
            } else if (StringUtils.equals(key, "total_amount")) {
                map.put("totalAmount", value);
            }
        }
        // Returned unchanged when the cloud check does not answer "0000", so the caller falls into
        // its generic failure message.
        JSONObject checkResultJson = new JSONObject();
        JSONObject userKeyResult = getUserKey();
        // A userKey is required before the blockchain check can be sent; a null or non-"0000"
        // result skips the check.
        if (userKeyResult!=null&&"0000".equals(userKeyResult.getString("errcode"))) {
            String userKey = userKeyResult.getJSONObject("data").getString("userKey");
            map.put("userKey", userKey);

            // 查验接口
            JSONObject resData = AwsFpyService.newInstance().postAppJson("block_chain_check", RequestContext.get().getOrgId(), map);
            // The `block_chain_check` call is sent with the current org id, and its data supplies
            // the code, number, date, amount and check code used below.
            LOGGER.info("移动端区块链发票-发票云返回结果：" + resData);
            if (resData != null && "0000".equals(resData.getString("errcode"))) {
                Map<String, Object> indexInfo = getCustomParams();
                // This builds the same business parameters as the non-blockchain path, so both
                // capture routes are recorded as H5 scans.
                JSONObject businessParam = FpzsMainService.getBusinessParam((String) indexInfo.get("indexPageId"), CollectTypeEnum.H5_SCAN.getCode());
                businessParam.put("resource", "移动端扫码采集");

                JSONObject invoiceDataJson = resData.getJSONObject("data");
                // 发票代码
                String invoiceCode = invoiceDataJson.getString("invoiceCode");
                // 发票号码
                String invoiceNo = invoiceDataJson.getString("invoiceNo");
                // 开票日期
                String invoiceDate = invoiceDataJson.getString("invoiceDate");
                // 发票金额
                String invoiceAmount = invoiceDataJson.getString("amount");
                // 校验码
                String checkCode = invoiceDataJson.getString("checkCode");
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                // The cloud's fields are then checked again through the common collector service,
                // just as a scanned VAT code would be.
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo,
                        invoice_type, invoiceDate, new BigDecimal(invoiceAmount), checkCode, businessParam);
            }
            return checkResultJson;
        } else {
            // Passes the failed or null userKey result through, so the caller shows its
            // description or the empty-result message.
            return userKeyResult;
        }
    }

    /**
     * @description: 获取区块链发票userKey
     * @param: []
     * @Return: com.alibaba.fastjson.JSONObject
     */
    private JSONObject getUserKey() throws IOException {
        String linkKey = plugin.getView().getPageId();
        // The MD5 hex of the page id serves as `linkKey`, `billNumber` and `bxd_key` in the
        // request.
        linkKey = MD5.md5Hex(linkKey);
        AwsFpyService service = AwsFpyService.newInstance();
        RequestContext request = RequestContext.get();
        Long orgId = request.getOrgId();
        JSONObject config = service.getAwsConfig(orgId);
        // 没有查到appKey
        if (ObjectUtils.isEmpty(config)) {
            // The notification is shown here and null is returned, so the caller's null branch
            // shows a second message as well.
            plugin.getView().showErrorNotification("AwsConfig为空");
            return null;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The signature is the MD5 of `client_id`, `client_secret` and the timestamp joined
        // together. The same timestamp string must also be sent, so both are computed once.
        String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
        JSONObject map = new JSONObject();
        map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
        // The user id is sent as a long and parsed from the request's string user id.
        map.put("eid", Long.parseLong(request.getUserId()));
        map.put("client_id", config.getString("client_id"));
        map.put("sign", sign);
        map.put("timestamp", timestamp);
        map.put("linkKey", linkKey);
        map.put("random", System.currentTimeMillis());
        map.put("billNumber", linkKey);
        map.put("bxd_key", linkKey);
        map.put("ticketParam", "00000");
        // The URL is resolved by the key `get_user_key`, and the request body is posted as a JSON
        // string.
        String url = service.getUrl("get_user_key");
        JSONObject userKeyResult = service.postAppJson(url, map.toJSONString());
        // 只记录返回码，不记录userKey本身
        LOGGER.info("移动端扫码区块链发票userKey：" + (userKeyResult == null ? null : userKeyResult.getString("errcode")));
        return userKeyResult;
    }

    // 校验扫码是否为增值税发票
    private boolean checkInvoice(String[] invoice) {
        boolean flag = true;
        // Fewer than three parts means no type field can be trusted, so the code is rejected. For
        // example, "abc" splits into one part and is refused.
        if (invoice.length < 3) {
            flag = false;
        } else {
            String invoiceType = getValue(invoice, 1);// 国家规定的发票类型
            // Only the listed type codes pass; any other value at index 1, including null, rejects
            // the scan.
            if (!StringUtils.equals("10", invoiceType) // 增值税电子普通发票
                    && !StringUtils.equals("04", invoiceType) // 增值税普通发票
                    && !StringUtils.equals("01", invoiceType) // 增值税专用发票
                    && !StringUtils.equals("31", invoiceType)
                    && !StringUtils.equals("20", invoiceType)
                    && !StringUtils.equals("32", invoiceType)
            ) {
                flag = false;
            }
        }
        return flag;
    }
}
