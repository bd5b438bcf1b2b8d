/*
 * Lists invoices on a mobile card page and pushes the chosen ones onward. On creation it takes
 * either a comma-separated id string ("data") or a WeChat card-wallet payload ("backdata"). Ids of
 * loaded invoices accumulate in the page cache under "invoiceIds", and fillEntryEntity rebuilds
 * the card entry from that list, while invoices that failed the WeChat check are appended as error
 * rows. The bar_push click merges the page's invoice ids and the cached attachment ids into the
 * shared cache keyed by the index page id, runs the push_pc operation and then clears those keys.
 * Row clicks open a floating detail form, except on error rows.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.service.WechatCardService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Row clicks come in through entryRowClick, and bar_push clicks through click; both listeners are
 * attached in registerListener.
 */
public class InvoiceCheckListMobPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static Log logger = LogFactory.getLog(InvoiceCheckListMobPlugin.class);

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Suffix appended to an index page id; the cached value is a JSON object mapping each invoice
     * id, as a string, to an amount.
     */
    public static final String CACHE_SELECTED_INVOICE = "cache_selected_invoice";

    /**
     * Suffix appended to an index page id; the cached value is a JSON array of attachment ids.
     */
    public static final String CACHE_SELECTED_ATTACH = "cache_selected_attach";

    /**
     * Evaluates to 7200 and is passed as the expiry argument to every CacheHelper.put in
     * addSelected.
     */
    private static int timeOut = 300 * 24;

    @Override
    public void registerListener(EventObject e) {
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);

        addClickListeners("bar_push");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Params are cached first so that click and getCustomParams can read them back later
        // through FpzsMainService.getCustomParam with this page id.
        FpzsMainService.cacheCustomParam(this);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        String ids = (String) customParams.get("data");
        String backdata = (String) customParams.get("backdata");
        // "data" wins over "backdata"; when both are blank, the entry stays empty.
        if (StringUtils.isNotBlank(ids)) {
            logger.info("入参数据，[{}]", customParams);
            setIdsToPageCache(ids);
            fillEntryEntity();
        } else if (StringUtils.isNotBlank(backdata)) {
            logger.info("入参数据，[{}]", customParams);
            checkWechatInvoice(backdata);
        }
    }

    private void checkWechatInvoice(String backdata) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String mainPageId = (String) customParams.get("indexPageId");

        JSONObject invoiceList = new JSONObject();
        // On failure the tip is shown but the page stays open, unlike the empty-result case below,
        // which returns "cancel" and closes.
        try {
            invoiceList = WechatCardService.getInstance().getInvoiceJSON(backdata, mainPageId);
        } catch (Exception e) {
            logger.error("获取发票信息失败：", e);
            this.getView().showTipNotification("获取微信票夹数据失败：" + e.getMessage());
            return;
        }


        JSONArray success = invoiceList.getJSONArray("success");
        JSONArray fail = invoiceList.getJSONArray("fail");


        // Only when both arrays are missing or empty does the page give up, return "cancel" to the
        // parent and close itself.
        if ((success == null || success.isEmpty()) && (fail == null || fail.isEmpty())) {
            this.getView().showTipNotification("获取发票信息失败");
            this.getView().returnDataToParent("cancel");
            this.getView().close();

            return;
        }
        // Success rows must be loaded before fail rows are added, because fillEntryEntity clears
        // the whole entry first and would wipe any error rows created earlier.
        if (success != null && !success.isEmpty()) {
            // Each success element's mainId becomes one id in the joined string. For example, ids
            // 11 and 12 give "11,12", which is appended to the page cache.
            String newIds = success.toJavaList(JSONObject.class).stream().map(v -> v.getLong("mainId").toString()).collect(Collectors.joining(","));
            logger.info("查验通过的发票id，[{}]", newIds);
            setIdsToPageCache(newIds);
            fillEntryEntity();
        }
        if (fail != null && !fail.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            logger.info("查验未通过发票信息，[{}]", fail.toJSONString());
            //查验不通过的发票
            int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, fail.size());

            // Each fail element fills the matching row from batchCreateNewEntryRow, in the same
            // order as the fail array.
            for (int i = 0; i < fail.size(); i++) {
                JSONObject failJSON = fail.getJSONObject(i);
                //code  description
                String errorInfo = "[" + failJSON.getString("errcode") + "]" + failJSON.getString("description");

                // The text is cut to 25 characters plus "...". A 30-character message becomes 28
                // characters.
                if (StringUtils.isNotBlank(errorInfo) && errorInfo.length() > 25) {
                    errorInfo = errorInfo.substring(0, 25) + "...";
                }
                this.getModel().setValue("error_info", errorInfo, rows[i]);
                // The wallet gives dates as yyyyMMdd, and the card shows them as yyyy-MM-dd, so
                // "20240105" is shown as "2024-01-05".
                Date invoice_date = DateUtils.stringToDate(failJSON.getString("invoice_date"), "yyyyMMdd");
                this.getModel().setValue("invoice_date", format.format(invoice_date), rows[i]);
                this.getModel().setValue("buyer_name", failJSON.get("buyer_name"), rows[i]);
                this.getModel().setValue("saler_name", failJSON.get("saler_name"), rows[i]);

                CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
                // Error rows show the error panels and hide the detail panels; fillEntryEntity
                // does the opposite for loaded invoices.
                cardEntry.setChildVisible(true, rows[i], "error_tips_flex", "error_tips_flex1");
                cardEntry.setChildVisible(false, rows[i], "cardentryflexpanelap21", "payer_party_name", "place", "exit", "remark", "tax_authority_name", "cardentryflexpanelap3");

                failJSON.put("row", rows[i]);
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("bar_push", key)) {
            List<Long> attachIds = Lists.newArrayList();
            String pageId = (String) this.getView().getFormShowParameter().getCustomParams().get("indexPageId");
            // Attachment ids already selected under the index page id; addSelected below writes
            // them back merged with any new ones, and its set keeps each id once.
            String attachCacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
            if (StringUtils.isNotBlank(attachCacheStr)) {
                JSONArray array = JSONArray.parseArray(attachCacheStr);
                attachIds.addAll(array.toJavaList(Long.class));
            }

            List<Long> invoiceIdsList = getIdsFromPageCache();
            // Duplicate ids in the page cache collapse here, because each id is a map key. Every
            // amount is zero.
            Map<Long, BigDecimal> invoiceIds = Maps.newHashMapWithExpectedSize(invoiceIdsList.size());

            // With nothing to push, the page returns "cancel" to the parent and closes without
            // touching the cache.
            if (invoiceIdsList.isEmpty() && attachIds.isEmpty()) {
                this.getView().returnDataToParent("cancel");
                this.getView().close();
                return;
            }

            for (Long id : invoiceIdsList) {
                invoiceIds.put(id, BigDecimal.ZERO);
            }


            // This index page id comes from the params cached in afterCreateNewData, not from the
            // form show parameter read above.
            Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
            String indexPageId = (String) params.get("indexPageId");

            InvoiceCheckListMobPlugin.addSelected(indexPageId, invoiceIds, attachIds);

            AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
            operate.operate();

            // Both selection keys are removed only after the push operation has run, so that
            // operation can still read them.
            CacheHelper.remove(indexPageId + CACHE_SELECTED_INVOICE);
            CacheHelper.remove(indexPageId + CACHE_SELECTED_ATTACH);
        }

    }

    /**
     * Only "import" and "cancel" from a child form are relayed to this page's parent, which also
     * closes this page; any other return data is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("import".equals(closedCallBackEvent.getReturnData())
                || "cancel".equals(closedCallBackEvent.getReturnData())
        ) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        }
    }

    /**
     * Returns the params cached for this page, with "orgId" also copied under "org_id".
     */
    public Map<String, Object> getCustomParams() {
        String pageId = this.getView().getPageId();
        Map<String, Object> params = new HashMap<>(8);
        params = FpzsMainService.getCustomParam(pageId);
        params.put("org_id", params.get("orgId"));
        return params;
    }

    /**
     * Merges invoice and attachment ids into the cache for a page and signals a refresh. A null or
     * empty argument skips its own part, and if both are skipped, nothing is written or sent.
     */
    public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
        Boolean refresh = Boolean.FALSE;
        if (! CollectionUtils.isEmpty(invoiceIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);

            // The ordered JSON object keeps insertion order. Putting an id that already exists
            // replaces its amount and keeps its position.
            JSONObject array = new JSONObject(true);
            if (! StringUtils.isEmpty(cacheStr)) {
                array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            }
            for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
                array.put(entry.getKey().toString(), entry.getValue());
            }
            CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), timeOut);
            logger.info("已选发票缓存结果：{}", array);
            refresh = Boolean.TRUE;
        }
        if (! CollectionUtils.isEmpty(attachIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);

            // New ids go in first, then cached ids that are not already present. With cache [3,4]
            // and new [4,5], the stored array is [4,5,3].
            Set<Long> attachSet = new LinkedHashSet<>(attachIds);
            if (! StringUtils.isEmpty(cacheStr)) {
                JSONArray array = JSONArray.parseArray(cacheStr);
                for (int i = 0; i < array.size(); i++) {
                    attachSet.add(array.getLong(i));
                }
            }
            CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
            refresh = Boolean.TRUE;
        }
        // The refresh flag is always cached. The "refresh" message to channel "mob" plus the page
        // id is sent only when the cached pushType is not "poll".
        if (refresh) {
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", timeOut);
            if (! "poll".equals(pushType)) {
                MsgSendFactory.getSender().send("mob" + pageId, "refresh");
            }
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {

        int currentRow = evt.getRow();

        // Rows created from failed WeChat checks carry error_info and have no invoice record
        // behind them to open.
        String errorStr = (String) this.getModel().getValue("error_info", currentRow);
        if (StringUtils.isNotBlank(errorStr)) {
            this.getView().showTipNotification("微信卡包获取的查验不通过发票，无法查看详情页面");
            return;
        }

        // Per-user guard: a second click while the key exists is ignored. The key is set below
        // with 3 as its expiry argument, and only once the entry is known to be non-empty.
        if (StringUtils.isNotBlank(CacheHelper.get("InvoiceSelectedRowClick" + RequestContext.get().getUserId()))) {
            return;
        }
        if (CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
            return;
        }
        CacheHelper.put("InvoiceSelectedRowClick" + RequestContext.get().getUserId(), "1", 3);
        Map<String, Object> value = new HashMap<>(2);
        value.put("row", currentRow);
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
        value.put("mainIds", dynamicObject.getString("id"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        // A missing attachIds param is replaced with an empty list, so the detail form always
        // receives a list.
        List<Long> attachIds = (List<Long>) customParams.get("attachIds");
        if (attachIds == null) {
            attachIds = Lists.newArrayList();
        }
        value.put("indexPageId", indexPageId);
        value.put("attachIds", attachIds);
        boolean freshAttachNum = true;
        value.put("freshAttachNum", freshAttachNum);
        value.put("inv_attach_cnt", "inv_attach_cnt");
        value.put("attach_ids", "attach_ids");
        boolean allowEdit = false;
        boolean addAttach = true;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);
        value.put("addAttach", addAttach);

        value.put("relationType", "3");

        // The detail form opens floating, and its close result comes back to closedCallBack under
        // the key "wx_check_detail".
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_inv_update");
        showParameter.setCloseCallBack(new CloseCallBack(this, "wx_check_detail"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParams(value);
        this.getView().showForm(showParameter);
    }

    /**
     * Rebuilds the entry from the ids in the page cache. The entry is cleared even when there are
     * no ids, so it ends up empty in that case.
     */
    private void fillEntryEntity() {
        this.getModel().deleteEntryData(ENTRYENTITY);
        List<Long> ids = getIdsFromPageCache();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        String pageId = (String) this.getView().getFormShowParameter().getCustomParams().get("indexPageId");
        List<QFilter> filterList = new ArrayList<>(1);
        // Only invoices whose delete field equals "1" and whose id is in the cached list are
        // loaded.
        QFilter idsFilter = new QFilter("delete", "=", "1").and("id", "in", ids);

        filterList.add(idsFilter);

        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY, "");

        h5InvoiceListService.loadList(filterList, null);

        // The count covers only the rows loaded just above, because the entry was cleared first
        // and any error rows are added afterwards.
        int successRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);

        for (int i = 0; i < successRowCount; i++) {

            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
            cardEntry.setChildVisible(false, i, "error_tips_flex", "error_tips_flex1");
            // attach_ids holds a comma-separated id string. For example, "7,8" becomes [7, 8] and
            // is added to the selected attachments of the index page. A non-numeric part throws
            // NumberFormatException.
            Object attachIds = this.getModel().getValue("attach_ids", i);
            if (!ObjectUtils.isEmpty(attachIds)) {
                String attachIdsStr =  String.valueOf(attachIds);
                List<Long> attachIdList =  Arrays.stream(kd.bos.dataentity.utils.StringUtils.split(attachIdsStr, ",")).map(invAttachId -> Long.valueOf(invAttachId)).collect(Collectors.toList());
                //添加到已选attach
                AbstractOperateService.addSelected(pageId, null, attachIdList);
            }
        }
    }

    private List<Long> getIdsFromPageCache() {
        List<Long> ids = Lists.newArrayList();
        String cacheValue = this.getPageCache().get("invoiceIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            // Blank parts are skipped, so "1,,2" yields [1, 2]. A non-numeric part throws
            // NumberFormatException.
            ids = Arrays.stream(cacheValue.split(",")).filter(v -> StringUtils.isNotBlank(v)).map(v -> Long.parseLong(v)).collect(Collectors.toList());
        }
        return ids;
    }

    private void setIdsToPageCache(String newIds) {
        List<Long> newIdList = Arrays.stream(newIds.split(",")).filter(v -> StringUtils.isNotBlank(v)).map(v -> Long.parseLong(v)).collect(Collectors.toList());
        List<Long> ids = getIdsFromPageCache();
        // New ids are appended without removing duplicates. With cached "1,2" and new ids "2,3",
        // the result is "1,2,2,3".
        ids.addAll(newIdList);
        String idList = ids.stream().map(v -> v.toString()).collect(Collectors.joining(","));
        this.getPageCache().put("invoiceIds", idList);
    }
}
