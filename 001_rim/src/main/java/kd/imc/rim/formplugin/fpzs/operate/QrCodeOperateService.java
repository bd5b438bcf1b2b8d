/*
 * Prepares a QR-code collection session and opens the rim_fpzs_qrcode modal form with the link
 * key, source type, QR type, organisation and calling page id. The QR type comes from the bill
 * type's rim_expense_type record and defaults to cloudhub. For cloudhub, the link key is built
 * from the page id and a web socket is started. Otherwise, a link key is kept in the page cache,
 * and on first use the custom_socket control is configured with signed credentials.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class QrCodeOperateService extends FpzsOperateService {

    public QrCodeOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        String pageId = plugin.getView().getPageId();
        Map<String, Object> custparam = FpzsMainService.getCustomParam(pageId);
        // The operate_type value in the page cache separates attachment QR collection from invoice
        // QR collection, since both factory keys lead to this class.
        String operateType = plugin.getPageCache().get("operate_type");
        // 二维码采集适用的单据类型
        String billType = (String) custparam.get("billType");
        //从单据类型上获取二维码采集类型
        String qrType = "cloudhub";
        //采集设备 字段id 默认发票
        String selectField = "operate_qrcode_type";

        //附件动作标识 做兼容处理
        if (StringUtils.isNotEmpty(operateType) && "operate_attach_qrcode".equals(operateType)) {
            // Attachment collection reads the QR type from a different column of the same
            // rim_expense_type record; if no row matches, cloudhub stays.
            selectField = "operate_att_qrcode_type";
        }
        if (!StringUtils.isEmpty(billType)) {
            QFilter qFilter = new QFilter("number", "=", billType);
            DynamicObject typeObject = QueryServiceHelper.queryOne("rim_expense_type", selectField, new QFilter[]{qFilter});
            if (typeObject != null) {
                String type = typeObject.getString(selectField);
                if (!StringUtils.isEmpty(billType) && StringUtils.isNotEmpty(type)) {
                    qrType = type;
                }
            }
        }

        String linkKey = null;
        RequestContext request = RequestContext.get();
        Long orgId = request.getOrgId();
        // An orgId custom param above zero replaces the request's organisation; for example, 0
        // keeps the organisation from RequestContext.
        long org1 = BigDecimalUtil.transDecimal(custparam.get("orgId")).longValue();
        if (org1 > 0) {
            orgId = org1;
        }
        String sourceType = "cloudhub";
        if ("cloudhub".equals(qrType)) {
            // The key is specific to the page (page id abc gives fpzsabc), so reopening the dialog
            // on the same page reuses the socket already started.
            linkKey = "fpzs" + pageId;
            startErpWebSocket(linkKey);
        } else {
            sourceType = "socket";
            linkKey = (String) plugin.getPageCache().get("linkkey");
            Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
            // Only the first call on a page generates a key and configures the socket. Later calls
            // reuse the cached key and only refresh sourceType from the config.
            if (linkKey == null) {
                linkKey = UUID.randomUUID();
                AwsFpyService service = AwsFpyService.newInstance();
                JSONObject config = service.getAwsConfig(orgId);
                // Without the organisation's API config, the method returns before caching the key
                // or opening the form, so the next attempt starts over.
                if (null == config) {
                    plugin.getView().showErrorNotification("当前组织未配置发票云接口参数，请先配置发票云接口参数");
                    return;
                }
                plugin.getPageCache().put("linkkey", linkKey);
                String timestamp = String.valueOf(System.currentTimeMillis());
                // The signature is the MD5 hex of client_id, client_secret and the millisecond
                // timestamp, concatenated in that order.
                String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
                // 浏览器先直连本地盒子
                CustomControl control = (CustomControl) plugin.getControl("custom_socket");
                JSONObject map = new JSONObject();
                // env starts as test and sourceType as socket; non-empty rim_fpzs config values
                // replace them.
                map.put("env", "test");
                map.put("sourceType", "socket");
                if (fpzsConfig != null) {
                    String env = fpzsConfig.get("env");
                    if (StringUtils.isNotEmpty(env)) {
                        map.put("env", env);
                    }
                    String type = fpzsConfig.get("type");
                    if (StringUtils.isNotEmpty(type)) {
                        sourceType = type;
                        map.put("sourceType", type);
                    }
                    map.put("socketUrl", StringUtils.trimToEmpty(fpzsConfig.get("url")));
                    map.put("apiUrl", StringUtils.trimToEmpty(fpzsConfig.get("api_url")));
                }
                // serverPolling starts the ERP web socket under the link key with pc appended and
                // sends nothing to the control. Any other source type sends the open command with
                // the tax number, user id, client id, signature and link key.
                if ("serverPolling".equals(sourceType)) {
                    //是用中台轮询的方式，需复用socket,但不并入二维码第三框
                    startErpWebSocket(linkKey + "pc");
                } else {
                    map.put("operate", "open");
                    map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
                    map.put("eid", Long.parseLong(request.getUserId()));
                    map.put("qrcodeType", "weixin");
                    map.put("client_id", config.getString("client_id"));
                    map.put("sign", sign);
                    map.put("timestamp", timestamp);
                    map.put("linkKey", linkKey);
                    control.setData(map);
                }

            } else if (fpzsConfig != null) {
                String type = fpzsConfig.get("type");
                if (StringUtils.isNotEmpty(type)) {
                    sourceType = type;
                }
            }

        }

        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("linkKey", linkKey);
        customParams.put("sourceType", sourceType);
        customParams.put("fpzsPageId", pageId);
        customParams.put("qrcodeType", qrType);
        customParams.put("orgId", orgId);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_qrcode");
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_fpzs_qrcode");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

    /**
     * Each started key is marked with 1 in the page cache, so repeat calls with the same key do
     * nothing.
     */
    private void startErpWebSocket(String linkKey) {
        IPageCache pagetCaceh = plugin.getPageCache();
        String flag = pagetCaceh.get(linkKey);
        if (flag == null) {
            CustomControl control = (CustomControl) plugin.getControl("custom_socket");
            ScannerService.startWebScoket(control, linkKey);
            pagetCaceh.put(linkKey, "1");
        }
    }

}
