/*
 * Shows a QR code that a phone scans to start collecting invoices, using qrcodeType, linkKey,
 * sourceType, fpzsPageId and orgId from the show parameters. For the cloudhub type, showH5QrCode
 * hides the image control and points the QR code control at a login URL that redirects into the
 * mobile index form. For any other type, showWxQrCode hides the QR code control and obtains a user
 * key from the AWS invoice service. It then turns the returned QR image into a temporary file URL,
 * caches it per link key for 600 seconds and shows it in the image control. In server-polling mode
 * it also starts a polling receiver for the page id.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PollAwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 二维码
 */
public class FpzsQrCodePlugin extends AbstractFormPlugin {


    private static final Log LOGGER = LogFactory.getLog(FpzsQrCodePlugin.class);

    public FpzsQrCodePlugin() {
        super();
    }


    @Override
    public void afterCreateNewData(EventObject eventObject) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String linkKey = null;
        String qrcodeType = null;
        String sourceType = null;
        String fpzsPageId = null;
        // Stays 0 when there are no show parameters; showWxQrCode treats any value below 1 as "use
        // the request's organization".
        Long orgId = 0L;
        if (customParams != null) {
            qrcodeType = (String) customParams.get("qrcodeType");
            linkKey = (String) customParams.get("linkKey");
            sourceType = (String) customParams.get("sourceType");
            fpzsPageId = (String) customParams.get("fpzsPageId");
            orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
        }
        Label qrTypeLabel = (Label) this.getView().getControl("qrtype");
        Label labelMsg = (Label) this.getView().getControl("label_msg");
        if ("cloudhub".equals(qrcodeType)) {
            // The rim_fpzs config can override the app type and the app's display name; the
            // defaults apply when the config is missing or a value is empty.
            Map<String, String> config = ImcConfigUtil.getValue("rim_fpzs");
            String apptype = "0";
            String appname = "云之家";
            if (config != null) {
                apptype = (String) StringUtils.defaultIfEmpty(config.get("apptype"), "0");
                appname = (String) StringUtils.defaultIfEmpty(config.get("appname"), "云之家");
            }
            qrTypeLabel.setText(appname);
            labelMsg.setText("关闭窗口后，再次打开请用" + appname + "重新扫码！");
            showH5QrCode(linkKey, fpzsPageId, apptype);

        } else {
            // The app-name label is hidden because this path names no app.
            this.getView().setVisible(false, new String[]{"qrtype"});
            labelMsg.setText("关闭窗口后，再次打开请用微信重新扫码！");
            showWxQrCode(linkKey, fpzsPageId, sourceType, orgId);
        }


    }

    private void showH5QrCode(String linkKey, String fpzsPageId, String appType) {
        this.getView().setVisible(false, new String[]{"imageap"});
        RequestContext request = RequestContext.get();

        String sCurrntURL = request.getClientFullContextPath();
        try {
            URL e = new URL(sCurrntURL);
        } catch (MalformedURLException ignored) {
        }
        String kd_cs_ticket = UrlServiceUtils.getCsrfToken(request.getGlobalSessionId());
        // The parameter values are appended unencoded here; the whole URL is then encoded once, so
        // that it travels as the single redirect parameter below.
        String url = sCurrntURL + "mobile.html?kd_cs_ticket=" + kd_cs_ticket + "&form=rim_mobile_index" + "&source=fpzs" + "&linkKey=" + linkKey + "&fpzsPageId=" + fpzsPageId + "&appType=" + appType;
        // the ticket and session id are not written to the log
        LOGGER.info("showH5QrCode linkKey:{}, fpzsPageId:{}, appType:{}", linkKey, fpzsPageId, appType);

        try {
            // Encoding turns this URL's own ? and & into escapes so they cannot split the outer
            // query; if encoding failed, the raw URL would be used.
            url = URLEncoder.encode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e1) {
            //ignore
        }
        // The login endpoint takes the global session id as its access token and then redirects to
        // the encoded mobile URL.
        String from = sCurrntURL + "accessTokenLogin.do?encode=true&kd_cs_ticket=" + kd_cs_ticket + "&access_token=" + request.getGlobalSessionId() + "&redirect=" + url;
        QRCode qrCode = (QRCode) this.getView().getControl("qrcodeap");
        qrCode.setUrl(from);
    }

    private void showWxQrCode(String linkKey, String fpzsPageId, String sourceType, Long orgId) {
        this.getView().setVisible(false, new String[]{"qrcodeap"});
        // Without a linkKey, the parent view's page id serves as the key.
        if (linkKey == null) {
            linkKey = this.getView().getParentView().getPageId();
        }
        String socketVersion = "2";
        // Server polling keeps the raw linkKey with socket version 1; every other source hashes
        // the key with MD5 and uses version 2. The resulting key is also the cache key, so a
        // repeat open within the cache lifetime reuses the same image.
        if ("serverPolling".equals(sourceType)) {
            socketVersion = "1";
        } else {
            linkKey = MD5.md5Hex(linkKey);
        }
        // On a cache hit all remote calls are skipped and the cached URL is shown directly.
        String cangQiongUrl = CacheHelper.get(linkKey);
        if (StringUtils.isEmpty(cangQiongUrl)) {
            AwsFpyService service = AwsFpyService.newInstance();
            RequestContext request = RequestContext.get();
            if (orgId < 1) {
                orgId = request.getOrgId();
            }
            JSONObject config = service.getAwsConfig(orgId);
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The signature is the MD5 of client_id, client_secret and the timestamp joined
            // together, and that same timestamp is sent alongside it.
            String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);

            JSONObject map = new JSONObject();
            map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
            map.put("eid", request.getUserId());
            map.put("client_id", config.getString("client_id"));
            map.put("sign", sign);
            map.put("timestamp", timestamp);

            map.put("linkKey", linkKey);
            map.put("random", System.currentTimeMillis());
            map.put("billNumber", linkKey);
            map.put("bxd_key", linkKey);
            map.put("ticketParam", "00000");
            String url = service.getUrl("get_user_key");
            JSONObject userKeyResult = null;
            try {
                // On an IOException an error is shown and the method returns before touching the
                // image control.
                userKeyResult = service.postAppJson(url, map.toJSONString());
            } catch (IOException e) {
                this.getView().showErrorNotification("获取userKey失败:" + e.getMessage());
                return;
            }
            String requrl = service.getUrl("get_qrcode");
            StringBuilder sb = new StringBuilder();
            sb.append(requrl);
            sb.append("?sourceType=2&socketVersion=").append(socketVersion);
            sb.append("&pushData=1&linkKey=").append(linkKey);

            // Only a successful result yields a userKey; on failure only a notification is shown
            // and nothing is cached.
            if (ResultContant.isSuccess(userKeyResult)) {
                String userKey = userKeyResult.getJSONObject("data").getString("userKey");
                sb.append("&userKey=").append(userKey);
                LOGGER.info("showWxQrCode:{}", sb);
                // The QR image is downloaded from the service URL and re-uploaded as a temporary
                // file. That file's URL is cached for 600 seconds under the link key.
                cangQiongUrl = FileUtils.downLoadAndUploadTemp(sb.toString(), null);
                CacheHelper.put(linkKey, cangQiongUrl, 600);
                if ("serverPolling".equals(sourceType)) {
                    PollAwsFpyService pollService = new PollAwsFpyService();
                    // The poller is keyed by the link key with "pc" appended.
                    pollService.receive(config, fpzsPageId, linkKey + "pc");
                }
            } else {
                this.getView().showErrorNotification("获取userKey失败:" + userKeyResult.toJSONString());
            }
        }
        Image image = (Image) this.getControl("imageap");
        image.setUrl(cangQiongUrl);
    }


}
