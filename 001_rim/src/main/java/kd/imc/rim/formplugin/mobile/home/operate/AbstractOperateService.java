/*
 * The base of the mobile home-page operations. newInstance maps an operation key to a subclass
 * that holds the calling form plugin and the key. Subclasses implement operate and may override
 * closedCallBack and customEvent. The static addSelected and deleteSelected methods keep the
 * selection in CacheHelper, keyed by the index page id plus a constant suffix. Selected invoices
 * are stored as a JSON object from id to amount, and attachments as a JSON array of ids. Both
 * methods set a "refresh" flag and, unless the page's push type is "poll", send a "refresh"
 * message. refreshSelectedInfo reads the same entries to redraw the total label and the badges,
 * then clears the flag.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;

public abstract class AbstractOperateService {

    private static Log logger = LogFactory.getLog(AbstractOperateService.class);

    /**
     * 上传照片
     */
    public static final String OPERATE_TYPE_UPOLAD = "imageap_upload";

    /**
     * 附件
     */
    public static final String OPERATE_TYPE_ATTACH = "imageap_attach";

    /**
     * 扫一扫
     */
    public static final String OPERATE_TYPE_SCAN = "imageap_scan";

    /**
     * 手工录入
     */
    public static final String OPERATE_TYPE_HANDWORK = "imageap_handwork";

    /**
     * 滴滴
     */
    public static final String OPERATE_TYPE_DD = "imageap_dd";

    /**
     * 邮件
     */
    public static final String OPERATE_TYPE_MAIL = "imageap_mail";

    /**
     * 短信
     */
    public static final String OPERATE_TYPE_MSG = "imageap_msg";

    /**
     * 云票易
     */
    public static final String OPERATE_TYPE_YPE = "imageap_ype";

    /**
     * 微信卡包
     */
    public static final String OPERATE_TYPE_WXCARD = "imageap_wxcard";

    /**
     * 爱企业账单
     */
    public static final String OPERATE_TYPE_FILE = "imageap_file";

    /**
     * 进入发票池
     */
    public static final String OPERATE_TYPE_INVOICELIST = "imageap_invoicelist";
    /**
     * 已选发票
     */
    public static final String OPERATE_TYPE_SELECT_INVOICE = "select_invoice";

    /**
     * 已选附件
     */
    public static final String OPERATE_TYPE_SELECT_ATTACH = "select_attach";

    /**
     * pcajax push
     */
    public static final String OPERATE_TYPE_PUSH_PC = "push_pc";

    /**
     * 发票信息缓存
     */
    public static final String CACHE_SELECTED_INVOICE = "cache_selected_invoice";

    /**
     * 附件缓存
     */
    public static final String CACHE_SELECTED_ATTACH = "cache_selected_attach";

    /**
     * This value is passed as the timeout argument of every CacheHelper.put made in this class.
     */
    private static int timeOut = 7200;

    /**
     * The host form plugin, assigned by the subclass constructors, provides the view, the controls
     * and the page cache used here.
     */
    protected AbstractFormPlugin plugin;

    /**
     * The operation key the instance was created for; subclasses such as AttachOperateService use
     * it as their close-callback action id.
     */
    protected String type;

    /**
     * 获取实例对象
     * 
     * @param type 类型
     * @param plugin 插件
     * @return
     */
    public static AbstractOperateService newInstance(String type, AbstractFormPlugin plugin) {
        // Returns null for the "imageap_ype" and "imageap_file" keys and for any unknown key, so
        // callers must check for null; "scanQRCode" reuses ScanOperateService with that key.
        if (OPERATE_TYPE_UPOLAD.equals(type)) {
            return new UploadOperateService(type, plugin);
        } else if (OPERATE_TYPE_ATTACH.equals(type)) {
            return new AttachOperateService(type, plugin);
        } else if (OPERATE_TYPE_SCAN.equals(type)) {
            return new ScanOperateService(type, plugin);
        } else if (OPERATE_TYPE_HANDWORK.equals(type)) {
            return new HandworkOperateService(type, plugin);
        } else if (OPERATE_TYPE_DD.equals(type)) {
            return new DdOperateService(type, plugin);
        } else if (OPERATE_TYPE_MAIL.equals(type)) {
            return new MailOperateService(type, plugin);
        } else if (OPERATE_TYPE_MSG.equals(type)) {
            return new MsgOperateService(type, plugin);
        } else if (OPERATE_TYPE_YPE.equals(type) || OPERATE_TYPE_FILE.equals(type)) {
            return null;
        } else if (OPERATE_TYPE_INVOICELIST.equals(type)) {
            return new InvoiceListOperateService(type, plugin);
        } else if (OPERATE_TYPE_SELECT_INVOICE.equals(type)) {
            return new SelectedInvoiceOperateService(type, plugin);
        } else if (OPERATE_TYPE_SELECT_ATTACH.equals(type)) {
            return new SelectedAttachOperateService(type, plugin);
        } else if (OPERATE_TYPE_PUSH_PC.equals(type)) {
            return new PushPcOperateService(type, plugin);
        }else if("scanQRCode".equals(type)){
            return new ScanOperateService(type, plugin);
        }else if(OPERATE_TYPE_WXCARD.equals(type)){
            return new WXCardOperateService(type, plugin);
        }
        return null;
    }

    /**
     * 操作接口
     */
    public abstract void operate();

    /**
     * 弹窗关闭时的处理，需要的子类实现
     *
     * @param closedCallBackEvent 弹窗关闭事件
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The default only logs the action id; subclasses that open forms override it to handle
        // returned data.
        logger.info("closedCallBack:{}", closedCallBackEvent.getActionId());
    }

    public void customEvent(CustomEventArgs e) {

    }

    public void refreshSelectedInfo(String type) {
        // All selection cache keys start with the index page's id taken from the custom params,
        // not with this view's own page id.
        String indexPageId = (String) getCustomParams().get("indexPageId");
        String refresh = CacheHelper.get(indexPageId + "refresh");
        logger.info("刷新统计信息pageId{},{},{}", indexPageId, refresh, type);
        // A "poll" call does nothing unless addSelected or deleteSelected has set the flag since
        // the last refresh; any other type always recomputes.
        if ("poll".equals(type) && StringUtils.isEmpty(refresh)) {
            return;
        }
        int invoiceCount = 0;
        String cacheStr = CacheHelper.get(indexPageId + AbstractOperateService.CACHE_SELECTED_INVOICE);
        JSONObject array = null;
        BigDecimal total = BigDecimal.ZERO;
        if (!StringUtils.isEmpty(cacheStr)) {
            // The invoice entry maps id to amount, so the count is the number of keys and the
            // total is the sum of the values; for example, {"1":10.5,"2":3} gives 2 and 13.5.
            array = JSONObject.parseObject(cacheStr);
            invoiceCount = array.size();
            Set<String> keySet = array.keySet();
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                String key = it.next();
                total = total.add(array.getBigDecimal(key));
            }
        }
        Label lb = (Label) plugin.getView().getControl("label_amount");
        // The pattern groups thousands and keeps two decimals; for example, 1234.5 shows as
        // "合计:1,234.50", and an empty cache shows "合计:0.00".
        DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");
        if (lb != null) {
            lb.setText("合计:" + decimalFormat.format(total));
        }
        setCount(OPERATE_TYPE_SELECT_INVOICE, invoiceCount);

        int attachCount = 0;
        cacheStr = CacheHelper.get(indexPageId + AbstractOperateService.CACHE_SELECTED_ATTACH);
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray attachArray = JSONArray.parseArray(cacheStr);
            attachCount = attachArray.size();
        }
        setCount(OPERATE_TYPE_SELECT_ATTACH, attachCount);
        // The flag is cleared after redrawing, so later polls skip work until the next change sets
        // it again.
        CacheHelper.remove(indexPageId + "refresh");
    }

    /**
     * Puts a badge on the image control with the given key: counts above 99 overflow, and zero
     * shows no text and is hidden; if the control is absent, nothing is set.
     */
    private void setCount(String key, int count) {
        Image image = (Image) plugin.getControl(key);
        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[] {"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(count);
        checkFailInfo.setShowZero(false);
        checkFailInfo.setBadgeText("");
        if (count > 0) {
            checkFailInfo.setBadgeText(count + "");
        }
        if(image != null){
            image.setBadgeInfo(checkFailInfo);
        }
    }

    /**
     * 添加已选发票
     *
     * @param invoiceIds 已选发票id
     */
    public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        // Merges ids into the cached selection. Invoice ids already cached get the new amount, and
        // the flag and push are issued only when at least one of the two inputs is non-empty.
        logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
        Boolean refresh = Boolean.FALSE;

        if (!CollectionUtils.isEmpty(invoiceIds)) {
            String cacheStr = CacheHelper.get(pageId + AbstractOperateService.CACHE_SELECTED_INVOICE);
            // An ordered object, and parsing with OrderedField, keep invoices in the order they
            // were first added across repeated merges.
            JSONObject array = new JSONObject(true);
            if (!StringUtils.isEmpty(cacheStr)) {
                array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            }
            for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
                Object key = entry.getKey();
                array.put(key.toString(), entry.getValue());
            }
            CacheHelper.put(pageId + AbstractOperateService.CACHE_SELECTED_INVOICE, array.toJSONString(),
                    AbstractOperateService.timeOut);
            logger.info("已选发票缓存结果：{}", array);

            refresh = Boolean.TRUE;
        }
        if (!CollectionUtils.isEmpty(attachIds)) {
            String cacheStr = CacheHelper.get(pageId + AbstractOperateService.CACHE_SELECTED_ATTACH);
            // New ids come first, then the cached ids, and duplicates are dropped; for example,
            // new [3,1] with cached [1,2] stores [3,1,2].
            Set<Long> attachSet = new LinkedHashSet<>(attachIds);
            if (!StringUtils.isEmpty(cacheStr)) {
                JSONArray array = JSONArray.parseArray(cacheStr);
                for (int i = 0; i < array.size(); i++) {
                    attachSet.add(array.getLong(i));
                }
            }
            CacheHelper.put(pageId + AbstractOperateService.CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet),
                    AbstractOperateService.timeOut);
            refresh = Boolean.TRUE;
        }
        // 调用前端方法刷新已选
        if (refresh) {
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", AbstractOperateService.timeOut);
            // With push type "poll", the page relies on the flag through
            // refreshSelectedInfo("poll"); otherwise the message "refresh" goes to the channel
            // "mob" plus the page id.
            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send("mob" + pageId, "refresh");
            }
        }
    }

    /**
     * 删除已选发票
     *
     * @param invoiceIds 已选发票id
     */
    public static void deleteSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        // Removes ids from the cached selection. Whenever an invoice entry exists, it is rewritten
        // and a refresh is signalled, even if invoiceIds is empty; the attachment entry changes
        // only when attachIds is non-empty.
        logger.info("删除已选发票{},{},{}", pageId, invoiceIds, attachIds);
        String cacheStr = CacheHelper.get(pageId + AbstractOperateService.CACHE_SELECTED_INVOICE);
        Boolean refresh = Boolean.FALSE;
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONObject array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            if (!CollectionUtils.isEmpty(invoiceIds)) {
                for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
                    array.remove(String.valueOf(entry.getKey()));
                }
            }
            CacheHelper.put(pageId + AbstractOperateService.CACHE_SELECTED_INVOICE, array.toJSONString(),
                    AbstractOperateService.timeOut);
            refresh = Boolean.TRUE;
        }
        cacheStr = CacheHelper.get(pageId + AbstractOperateService.CACHE_SELECTED_ATTACH);
        if (!StringUtils.isEmpty(cacheStr)) {
            // Removal goes through a HashSet, so the kept ids lose their order; for example,
            // cached [1,2,3] minus [2] stores 1 and 3.
            JSONArray array = JSONArray.parseArray(cacheStr);
            if (!CollectionUtils.isEmpty(attachIds)) {
                Set<Long> attachSet = new HashSet<>(attachIds);
                Set<Long> existsSet = new HashSet<>(16);
                for (int i = 0; i < array.size(); i++) {
                    existsSet.add(array.getLong(i));
                }
                existsSet.removeAll(attachSet);
                CacheHelper.put(pageId + AbstractOperateService.CACHE_SELECTED_ATTACH,
                        SerializationUtils.toJsonString(existsSet), AbstractOperateService.timeOut);
                refresh = Boolean.TRUE;
            }
        }
        // 调用前端方法刷新已选
        if (refresh) {
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", AbstractOperateService.timeOut);
            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send("mob" + pageId, "refresh");
            }
        }
    }

    /**
     * 清除缓存，关闭窗口时，需要清除
     */
    protected void clearCache() {
        // Both entries are removed before refreshing with "close" rather than "poll", so the label
        // resets to a zero total and both badges clear straight away.
        String indexPageId = (String) getCustomParams().get("indexPageId");
        CacheHelper.remove(indexPageId + AbstractOperateService.CACHE_SELECTED_INVOICE);
        CacheHelper.remove(indexPageId + AbstractOperateService.CACHE_SELECTED_ATTACH);
        this.refreshSelectedInfo("close");
    }

    /**
     * 获取自定义参数
     *
     * @return
     */
    public Map<String, Object> getCustomParams() {
        // Parameters come from FpzsMainService for this view's page id; orgId is copied to
        // "org_id", and "showAttach" is added from this page's cache.
        String pageId = this.plugin.getView().getPageId();
        String showAttach = this.plugin.getPageCache().get("showAttach");
        Map<String, Object> params = new HashMap<>(8);
        params = FpzsMainService.getCustomParam(pageId);
        params.put("org_id", params.get("orgId"));
        params.put("showAttach", showAttach);
        return params;
    }

}
