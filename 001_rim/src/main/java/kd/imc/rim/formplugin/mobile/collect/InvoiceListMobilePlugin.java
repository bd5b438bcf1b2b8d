/*
 * Mobile form plugin that shows an expense document's invoices, attachments and cover, driven by
 * the custom parameters billId, entityId and serialNos. On creation it loads the invoice card
 * entry through H5InvoiceListService and the attachment card entry through AttachQueryService,
 * then puts both in list mode. After binding it asks ExpenseRelationService for a cover and, if
 * one exists, shows it in the attachment panel with an MD5 of its file. Buttons switch each tab
 * between list and picture mode, and picture mode uses either a single image field or a carousel.
 * Carousel data is cached as JSON in the page cache so image taps can open a preview. Row taps
 * open read-only detail forms, and pull-to-refresh reloads the list of the current tab.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 展示费用单据发票附件列表插件.
 */
public class InvoiceListMobilePlugin extends AbstractMobFormPlugin implements ClickListener, ItemClickListener,
        RowClickEventListener, PullRefreshListener, EntryGridBindDataListener {

    private static Log LOGGER = LogFactory.getLog(InvoiceListMobilePlugin.class);

    /**
     * The four list/picture toggle buttons, registered as click listeners and handled in click.
     */
    private final String[] buttons = {"inv_list_btn", "inv_pic_btn", "attach_list_btn", "attach_pic_btn"};

    /**
     * Key of the tab container whose current tab decides which list a pull-to-refresh reloads.
     */
    public static final String TABAP = "tabap";

    public static final String INVOICE_TAB = "invoice_collect";

    public static final String ATTACH_TAB = "attachment_collect";

    public static final String COVER_TAB = "cover_collect";

    /**
     * Invoice card entry; its rows are tagged on data binding and a row tap opens
     * rim_h5_inv_update.
     */
    public static final String ENTRYENTITY = "entryentity";

    /**
     * Attachment card entry; its fields carry a trailing "2" (attach_name2, id2 and so on), which
     * fillAttachEntryEntity adds to each map key when writing rows.
     */
    public static final String ENTRYENTITY1 = "entryentity1";

    /**
     * The invoice entry gets row-click, pull-refresh and data-bind listeners, but the attachment
     * entry only a row-click listener; both carousels get item-click listeners for image preview.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(buttons);
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addPullRefreshlisteners(this);
        cardEntry.addDataBindListener(this);

        CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
        cardEntry1.addRowClickListener(this);

        MessageCarouselContainer carouselFigure = getView().getControl("inv_pic_range");
        carouselFigure.addItemClickListener(this);
        MessageCarouselContainer carouselFigure1 = getView().getControl("attach_pic_range");
        carouselFigure1.addItemClickListener(this);

    }

    /**
     * For each bound invoice row, parses the row's invoice_info JSON and passes its map and the
     * row index to a new H5InvoiceListService, which sets the row's tag.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        e.getRows().stream().forEach(row -> {
            int index = row.getRowIndex();

            DynamicObject dynamicObject = row.getDataEntity();
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, "entryentity", "");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, index);
        });

    }

    /**
     * Fills both lists, then leaves only list mode visible: the picture buttons, both carousels
     * and both single-image panels (flexpanelap1, flexpanelap5) start hidden until a list button
     * is tapped.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("查看单据发票列表入参：{}", customParams);
        this.fillEntryEntity();
        this.fillAttachEntryEntity();
        getView().setVisible(false, "inv_pic_btn");
        getView().setVisible(false, "attach_pic_btn");

        getView().setVisible(false, "inv_pic_range");
        getView().setVisible(false, "attach_pic_range");

        getView().setVisible(false, "flexpanelap1");
        getView().setVisible(false, "flexpanelap5");
    }

    /**
     * The cover is loaded after binding; a failure while reading the cover file for its MD5 is
     * logged and the form still opens without the cover.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            this.fillCover();
        } catch (IOException ioException) {
            LOGGER.error("in流md5失败：", ioException);
        }
    }

    /**
     * Queries the expense message for billId and entityId and, when it succeeds with at least one
     * cover, shows the cover tab and pushes one record describing the first cover into the
     * attachmentpanelap control through the client view proxy.
     */
    private void fillCover() throws IOException {

        // Hidden first so the tab stays hidden on a failed query, a missing cover array or an
        // empty one.
        this.getView().setVisible(false, COVER_TAB);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String billId = (String) customParams.get("billId");

        String entityId = (String) customParams.get("entityId");

        String pageId = this.getView().getPageId();
        ExpenseRelationService expenseRelationService = new ExpenseRelationService();
        JSONObject expenseMessage =
                expenseRelationService.queryExpenseMessage(billId, null, entityId, null, new HashMap<>(0), pageId);
        LOGGER.info("查询返回封面数据{}", expenseMessage);
        if (ResultContant.isSuccess(expenseMessage)) {
            JSONObject expenseData = expenseMessage.getJSONObject("data");
            JSONArray coverArray = expenseData.getJSONArray("cover");
            if (coverArray == null || "".equals(coverArray.toString()) || coverArray.size() < 1) {
                return;
            }
            this.getView().setVisible(true, COVER_TAB);
            // Only the first cover is shown, even if several are returned.
            JSONObject cover = coverArray.getJSONObject(0);
            String snapshotUrl = cover.getString("snapshotUrl");
            // Falls back to localUrl when snapshotUrl is empty.
            if (StringUtils.isEmpty(snapshotUrl)) {
                snapshotUrl = cover.getString("localUrl");
            }
            // A value without "http" is treated as a stored path and turned into a preview URL;
            // for example a bare file-service path becomes a platform preview link, while a full
            // http URL is kept as is.
            if (StringUtils.isNotEmpty(snapshotUrl) && !snapshotUrl.contains("http")) {
                snapshotUrl = getUrl(snapshotUrl);
            }

            // Builds the single record in the shape the attachment panel reads: timestamps,
            // creator name keyed by zh_CN, file name from coverNo plus ".pdf", and url and
            // previewUrl set to the same link.
            List<Map<String, Object>> data = new ArrayList<>(1);
            Map<String, Object> map = new HashMap<>(2);
            map.put("entityNum", "rim_invoice_list_mobile");
            long time = System.currentTimeMillis();
            map.put("createdate", time);
            map.put("lastModified", time);
            map.put("uploadTime", time);
            map.put("status", "success");
            map.put("type", "pdf");
            Map<String, Object> map2 = new HashMap<>(1);
            map2.put("zh_CN", RequestContext.get().getUserName());
            map.put("creator", map2);
            // The uid is "rc-upload-" plus the current millis plus "-", so the value stays
            // distinct across loads.
            StringBuilder uid = new StringBuilder();
            uid.append("rc-upload-").append(time).append('-');
            map.put("uid", uid.toString());
            map.put("name", cover.getString("coverNo") + ".pdf");
            map.put("url", snapshotUrl);
            map.put("size", 9877980);
            map.put("previewUrl", snapshotUrl);
            // The MD5 is read from the file itself, so an empty URL skips it; getAttMd5 may throw
            // IOException, which afterBindData handles.
            if (!StringUtils.isEmpty(snapshotUrl)) {
                map.put("md5", getAttMd5(snapshotUrl));
            }
            map.put("visible", "1000");
            data.add(map);

            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setEntryProperty("attachmentpanelap", "data", data);
        }
    }

    /**
     * Removes every row of the given card entry so a refill does not append to old rows.
     */
    private void clearListData(String entryKey) {
        this.getModel().deleteEntryData(entryKey);
    }

    /**
     * Builds attachment rows either from the bill's collected attachments (when billId is set) or
     * from attachments linked to serialNos with relation_type 3; otherwise the list stays empty.
     * It then writes rows, sets the count label and builds the picture view.
     */
    private void fillAttachEntryEntity() {
        this.clearListData(ENTRYENTITY1);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<String> serialNos = (List<String>) customParams.get("serialNos");
        String billId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");

        AttachQueryService attachQueryService = new AttachQueryService();
        Set<Long> existsIdSet = new HashSet<>(16);
        List<Map<String, Object>> resultList = new ArrayList<>(16);
        List<String> urlList = new ArrayList<>(8);
        // Filtering by serial number applies only when exactly one serial number is passed; an
        // empty list or two or more include every attachment of the bill.
        boolean queryAll = CollectionUtils.isEmpty(serialNos)
                || (!CollectionUtils.isEmpty(serialNos) && serialNos.size() > 1);
        if (StringUtils.isNotEmpty(billId)) {
            // The array of attachments for the bill is read one item at a time, resolving each
            // display URL from its type, snapshot, icon and stored URL.
            JSONArray array = attachQueryService.queryFpzsAttach(billId, entityId, null, true);

            for (int i = 0; i < array.size(); i++) {
                JSONObject attach = array.getJSONObject(i);

                Long id = attach.getLong("attachId");
                String serialNo = attach.getString("serialNo");

                String attachUrl = attachQueryService.getAttachUrl(attach.getString("attachType"),
                        attach.getString("snapshotUrl"), attach.getString("attachIcon"), attach.getString("attachUrl"));

                // Attachments without a serial number are always included. Example: with serialNos
                // ["A"], items with serialNo "A" or blank are kept, and an item with "B" is
                // dropped.
                boolean includeSerialNo = queryAll || StringUtils.isBlank(serialNo)
                        || (!CollectionUtils.isEmpty(serialNos) && serialNos.contains(serialNo));
                // The id is added to the set before the filter is tested, so each attachment id is
                // taken at most once; a later duplicate of the same id is skipped even if its
                // first copy was excluded.
                if (existsIdSet.add(id) && includeSerialNo) {
                    Map<String, Object> temMap = Maps.newLinkedHashMap();
                    temMap.put("id", attach.getLong("attachId"));
                    temMap.put("attach_name", attach.getString("attachName"));
                    temMap.put("remark", attach.getString("remark"));
                    temMap.put("attach_url", getAttachmentPreviewUrl(attachUrl));
                    temMap.put("create_time", attach.getString("createTime"));
                    // The carousel list gets the raw stored attachUrl, not the resolved display
                    // URL; showAttachFlex turns it into a preview link itself.
                    urlList.add(attach.getString("attachUrl"));
                    resultList.add(temMap);
                }

            }

        } else if (!CollectionUtils.isEmpty(serialNos)) {
            // Finds relation records linking attachments to the given serial numbers.
            QFilter qFilters1 = new QFilter("relation_id", "in", serialNos);
            qFilters1.and(new QFilter("relation_type", "=", "3"));
            DynamicObjectCollection attachRelationList = attachQueryService.findByFilter(qFilters1);
            // distinct() keeps one id when an attachment is linked to several serial numbers.
            List<Long> ids = attachRelationList.stream().map(c -> c.getLong("attach_id")).distinct()
                    .collect(Collectors.toList());
            QFilter qFilters = new QFilter("id", "in", ids);
            // Attachments without a stored URL are left out of the list.
            qFilters.and(new QFilter("attach_url", "is not null", null));

            DynamicObjectCollection attachList = attachQueryService.queryByFilter(qFilters, null, 500);
            resultList = attachList.stream().map(attach -> {
                Map<String, Object> temMap = Maps.newLinkedHashMap();
                Long id = attach.getLong("id");
                String attachUrl = attachQueryService.getAttachUrl(attach);
                // create_time is formatted here because this source returns a date, while the bill
                // path already returns a string.
                existsIdSet.add(id);
                temMap.put("id", attach.get("id"));
                temMap.put("attach_name", attach.getString("attach_name"));
                temMap.put("remark", attach.getString("remark"));
                temMap.put("attach_url", getAttachmentPreviewUrl(attachUrl));
                temMap.put("create_time", DateUtils.format(attach.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
                urlList.add(attach.getString("attach_url"));
                return temMap;
            }).collect(Collectors.toList());

        }

        // Rows are created and filled between beginInit and endInit, and the entry is refreshed
        // once afterwards.
        this.getModel().beginInit();
        resultList.stream().forEach(map -> {
            int row = getModel().createNewEntryRow(ENTRYENTITY1);
            // Each map key gets a "2" suffix to match the attachment entry's field keys; for
            // example "attach_url" goes to attach_url2.
            map.entrySet().stream()
                    .forEach(modelEntry -> getModel().setValue(modelEntry.getKey() + "2", modelEntry.getValue(), row));
        });
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY1);

        Label labelap = this.getView().getControl("labelap11");
        // The count is the number of rows written, after duplicate and serial-number filtering.
        labelap.setText(String.format("共%s张附件", resultList.size()));
        showAttachFlex(urlList);

    }

    /**
     * Picture view for attachments: nothing for an empty list, the single image field for one URL,
     * and the attach_pic_range carousel for more.
     */
    private void showAttachFlex(List<String> urlList) {
        if (CollectionUtils.isEmpty(urlList)) {
            return;
        }
        if (urlList.size() == 1) {
            showAttachFlex2(urlList.get(0));
            return;
        }
        // 附件的轮播图
        final MessageCarouselContainer mcc = (MessageCarouselContainer) this.getControl("attach_pic_range");

        List<String> snapshotUrls = new LinkedList<>();
        List<String> labels = new LinkedList<>();
        // Each slide gets a preview link and a position label; with three URLs the second label
        // reads "共3张附件，当前（2/3）".
        for (int i = 0; i < urlList.size(); i++) {
            snapshotUrls.add(getAttachmentPreviewUrl(urlList.get(i)));
            labels.add(String.format("共%s张附件，当前（%s/%s）", urlList.size(), i + 1,
                    urlList.size()));
        }

        // 绑定数据
        String[] urls = new String[snapshotUrls.size()];
        snapshotUrls.toArray(urls);
        String[] texts = new String[labels.size()];
        labels.toArray(texts);

        // Each carousel item maps a child control key to its properties: labelap3 gets the text
        // and imageap1 gets the imageKey.
        List<Map<String, Object>> data = new ArrayList<>(urls.length);

        for (int i = 0; i < urls.length; i++) {
            Map<String, Object> controlsMap = new HashMap<>(2);
            Map<String, Object> propsMap = new HashMap<>(1);
            propsMap.put("text", texts[i]);
            controlsMap.put("labelap3", propsMap);
            propsMap = new HashMap<>(1);
            propsMap.put("imageKey", urls[i]);
            controlsMap.put("imageap1", propsMap);
            data.add(controlsMap);
        }
        // 给控件添加数据
        mcc.setData(data);
        // Cached so itemClick can find the tapped slide's image by row index; it is only written
        // when there are two or more attachments.
        this.getPageCache().put("attachData", SerializationUtils.toJsonString(data));

    }

    /**
     * Picture view for invoices from the verified invoice array; invoices without a snapshotUrl
     * are skipped, and the rest go to a single image or the inv_pic_range carousel.
     */
    private void showInvoiceFlex(JSONArray jsonArray) {
        // 发票的轮播图
        final MessageCarouselContainer mcc = (MessageCarouselContainer) this.getControl("inv_pic_range");

        List<String> snapshotUrls = new LinkedList<>();
        List<String> labels = new LinkedList<>();

        // Collects the invoices that have a snapshot, so the counts and positions in the labels
        // refer only to invoices that can be shown.
        JSONArray jsonArray1 = new JSONArray();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject invoice = jsonArray.getJSONObject(i);
            if (StringUtils.isBlank(invoice.getString("snapshotUrl"))) {
                continue;
            }
            jsonArray1.add(invoice);
        }
        // Exactly one invoice with a picture uses the single image field; with none the loops
        // below add nothing and the carousel is given an empty list.
        if (jsonArray1.size() == 1) {
            showInvoiceFlex2(jsonArray1);
            return;
        }

        // Example: three invoices with one blank snapshot give two slides labelled "共2张发票，当前（1/2）"
        // and "（2/2）".
        for (int i = 0; i < jsonArray1.size(); i++) {
            JSONObject invoice = jsonArray1.getJSONObject(i);
            snapshotUrls.add(getServerPictureUrl(invoice.getString("snapshotUrl")));
            labels.add(String.format("共%s张发票，当前（%s/%s）", jsonArray1.size(), i + 1,
                    jsonArray1.size()));
        }

        // 绑定数据
        String[] urls = new String[snapshotUrls.size()];
        snapshotUrls.toArray(urls);
        String[] texts = new String[labels.size()];
        labels.toArray(texts);

        List<Map<String, Object>> data = new ArrayList<>(urls.length);

        // Invoice slides use the child keys imageap and labelap; itemClick reads the imageap entry
        // back.
        for (int i = 0; i < urls.length; i++) {
            Map<String, Object> controlsMap = new HashMap<>(2);
            Map<String, Object> propsMap = new HashMap<>(1);
            propsMap.put("imageKey", urls[i]);
            controlsMap.put("imageap", propsMap);
            propsMap = new HashMap<>(1);
            propsMap.put("text", texts[i]);
            controlsMap.put("labelap", propsMap);
            data.add(controlsMap);
        }
        // 给控件添加数据
        mcc.setData(data);
        // Cached under invData for itemClick.
        this.getPageCache().put("invData", SerializationUtils.toJsonString(data));


    }

    /**
     * Sets the fixed 1/1 label and stores the preview link in attach_picture, which click checks
     * to show the single-image panel instead of the carousel.
     */
    private void showAttachFlex2(String attachmentUrl) {
        Label labelap = this.getView().getControl("labelap5");
        labelap.setText("共1张附件，当前（1/1）");
        this.getModel().setValue("attach_picture", getAttachmentPreviewUrl(attachmentUrl));
    }

    /**
     * Shows the first and only invoice in inv_picture; a non-blank value there makes click show
     * flexpanelap1 rather than the carousel.
     */
    private void showInvoiceFlex2(JSONArray jsonArray) {
        JSONObject invoice = jsonArray.getJSONObject(0);
        Label labelap = this.getView().getControl("labelap4");
        labelap.setText("共1张发票，当前（1/1）");

        this.getModel().setValue("inv_picture", this.getServerPictureUrl(invoice.getString("snapshotUrl")));

    }

    /**
     * Delegates to UrlServiceUtils for an attachment preview link.
     */
    public String getAttachmentPreviewUrl(String attachUrl) {
        return UrlServiceUtils.getAttachmentPreviewUrl(attachUrl);
    }

    /**
     * Keeps any value containing "http" unchanged and converts other values to a platform preview
     * URL.
     */
    public String getServerPictureUrl(String attachUrl) {
        if (attachUrl.contains("http")) {
            return attachUrl;
        }
        return UrlService.getAttachmentPreviewUrl(attachUrl);

    }

    /**
     * Loads the invoice list: it works out which serial numbers to show, has H5InvoiceListService
     * query and fill the entry, then sets the count label and the amount total and builds the
     * picture view from the verified invoices.
     */
    private void fillEntryEntity() {
        this.clearListData(ENTRYENTITY);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<String> serialNos = (List<String>) customParams.get("serialNos");
        String billId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");
        // With neither serial numbers nor a bill id, a fixed placeholder bill id is used, so the
        // relation lookup below runs and the tip path decides the outcome.
        if (CollectionUtils.isEmpty(serialNos) && StringUtils.isEmpty(billId)) {
            billId = "-999999999999999";
        }

        QFilter expenseFilter = null;
        QFilter entityidFilter = null;
        QFilter serialFilters = null;

        if (StringUtils.isNotEmpty(billId)) {
            expenseFilter = new QFilter("expense_id", "=", billId);
        }
        if (StringUtils.isNotEmpty(entityId)) {
            entityidFilter = new QFilter("entityid", "=", entityId);
        }
        if (!CollectionUtils.isEmpty(serialNos)) {
            serialFilters = new QFilter("serial_no", "in", serialNos);
        }
        // With only a bill, its serial numbers are read from rim_expense_relation, also filtered
        // by entityid when given; an empty result shows a tip and leaves the list empty.
        if (expenseFilter != null && serialFilters == null) {
            DynamicObjectCollection serialCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter[] {entityidFilter, serialFilters, expenseFilter});
            if (CollectionUtils.isEmpty(serialCollection)) {
                this.getView().showTipNotification("发票数据不存在");
                return;
            }
            List<String> serialList =
                    serialCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
            serialFilters = new QFilter("serial_no", "in", serialList);
        }

        // The query is built from the single serial-number filter.
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY, "");
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(serialFilters);
        h5InvoiceListService.queryData(filters, null);
        // Reorders the results to the order of the passed serial numbers.
        if (!CollectionUtils.isEmpty(serialNos)) {
            h5InvoiceListService.orderListByFields(serialNos, "serial_no");
        }
        h5InvoiceListService.fillEntryEntity();
        List<Map<String, Object>> invoiceList = h5InvoiceListService.getInvoiceData();
        List<String> normalSerialNos = new ArrayList<>(invoiceList.size());
        BigDecimal sumTotalAmount = BigDecimal.ZERO;
        // Sums total_amount over the non-empty results and collects their serial numbers; for
        // example totals 100.00 and 50.50 give 150.50.
        for (Map<String, Object> result : invoiceList) {

            if (CollectionUtils.isEmpty(result)) {
                continue;
            }

            normalSerialNos.add(String.valueOf(result.get("serial_no")));
            BigDecimal totalAmount = (BigDecimal) result.get("total_amount");
            sumTotalAmount = sumTotalAmount.add(totalAmount);
        }

        Label labelap = this.getView().getControl("labelap1");
        // The count uses every entry in invoiceList, including empty maps that the sum skipped.
        labelap.setText(String.format("共%s张发票，合计", invoiceList.size()));
        this.getModel().setValue("sum_amount1", sumTotalAmount);

        // Only the serial numbers of non-empty results are sent for verification, and the returned
        // array feeds the picture view.
        JSONArray invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), normalSerialNos, true);

        if (!invoiceArray.isEmpty()) {
            showInvoiceFlex(invoiceArray);
        }
    }

    /**
     * Toggles each tab between list mode and picture mode by changing visibility, and closes the
     * form for any other key.
     */
    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();

        String key = control.getKey();

        // Read before the switch; a non-blank picture value means the single-image panel is used
        // instead of the carousel.
        String invPicture = (String) this.getModel().getValue("inv_picture");
        String attachPicture = (String) this.getModel().getValue("attach_picture");

        switch (key) {
            case "inv_list_btn":
                getView().setVisible(false, "inv_list_btn");
                getView().setVisible(false, "flexpanelap");
                getView().setVisible(false, "labelap1");
                getView().setVisible(false, "sum_amount1");
                getView().setVisible(false, "labelap2");
                getView().setVisible(true, "inv_pic_btn");

                // inv_picture is only set when exactly one invoice has a snapshot.
                if (StringUtils.isNotBlank(invPicture)) {
                    getView().setVisible(false, "inv_pic_range");
                    getView().setVisible(true, "flexpanelap1");

                } else {
                    getView().setVisible(false, "flexpanelap1");
                    getView().setVisible(true, "inv_pic_range");

                }

                break;
            case "inv_pic_btn":
                getView().setVisible(false, "inv_pic_btn");
                getView().setVisible(false, "inv_pic_range");
                getView().setVisible(false, "flexpanelap1");
                getView().setVisible(true, "inv_list_btn");
                getView().setVisible(true, "flexpanelap");
                getView().setVisible(true, "labelap1");
                getView().setVisible(true, "sum_amount1");

                getView().setVisible(true, "labelap2");
                break;
            case "attach_list_btn":

                getView().setVisible(false, "attach_list_btn");
                getView().setVisible(false, "flexpanelap7");
                getView().setVisible(false, "labelap11");

                getView().setVisible(true, "attach_pic_btn");
                if (StringUtils.isNotBlank(attachPicture)) {
                    getView().setVisible(true, "flexpanelap5");
                    getView().setVisible(false, "attach_pic_range");

                } else {
                    getView().setVisible(true, "attach_pic_range");
                    getView().setVisible(false, "flexpanelap5");

                }
                break;
            case "attach_pic_btn":
                getView().setVisible(false, "attach_pic_btn");
                getView().setVisible(false, "attach_pic_range");
                getView().setVisible(false, "flexpanelap5");
                getView().setVisible(true, "attach_list_btn");
                getView().setVisible(true, "flexpanelap7");
                getView().setVisible(true, "labelap11");
                break;
            // Any key other than the four toggle buttons closes the form.
            default:
                this.getView().close();
                break;
        }

    }

    /**
     * On a carousel tap, finds the cached slide list for that carousel, takes the tapped slide's
     * image URL and asks the client to preview it.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        // rowKey is the tapped slide's index in the cached list; fieldId tells which carousel was
        // tapped.
        int index = (int) evt.getParamsMap().get("rowKey");
        String imageAp = (String) evt.getParamsMap().get("fieldId");// 轮播表单id
        String data = null;
        // A fieldId other than imageap or imageap1, or a missing cache entry, returns without
        // action.
        if (StringUtils.equals("imageap", imageAp)) {
            data = this.getPageCache().get("invData");
        } else if (StringUtils.equals("imageap1", imageAp)) {
            data = this.getPageCache().get("attachData");
        }
        if (StringUtils.isBlank(data)) {
            return;
        }
        List<Map<String, Object>> msgList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(data, List.class);
        Map<String, Object> dataMap = msgList.get(index);
        // Invoice slides store the image under imageap and attachment slides under imageap1, so
        // the key is switched for attachments.
        Map<String, Object> propMap = (Map<String, Object>) dataMap.get("imageap");
        if (StringUtils.equals("imageap1", imageAp)) {
            propMap = (Map<String, Object>) dataMap.get("imageap1");
        }
        if (MapUtils.isEmpty(propMap) || propMap.get("imageKey") == null) {
            return;
        }
        // Builds the client command: method previewImage with the current image and a one-item url
        // list.
        HashMap map = new HashMap();
        map.put("method", "previewImage");
        HashMap args = new HashMap();
        args.put("current", MapUtils.getString(propMap, "imageKey"));
        args.put("urls", new String[] {MapUtils.getString(propMap, "imageKey")});
        map.put("args", args);
        getView().executeClientCommand("callYZJApi", new Object[] {map});
    }

    /**
     * Reloads only the list of the current tab; the cover tab reloads nothing.
     */
    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        Tab tab = (Tab) this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        if (StringUtils.equals(INVOICE_TAB, tabId)) {
            this.fillEntryEntity();
        } else if (StringUtils.equals(ATTACH_TAB, tabId)) {
            this.fillAttachEntryEntity();
        }
    }

    /**
     * Opens a floating, read-only detail form for the tapped row: invoices go to rim_h5_inv_update
     * and attachments to rim_h5_attach_detail.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        int currentRow = evt.getRow();
        Map<String, Object> value = new HashMap<String, Object>(2);
        value.put("row", currentRow);

        // The one false flag turns off editing, deleting, attachment editing and adding in the
        // opened form.
        boolean allowEdit = false;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);

        // While the per-user marker in CacheHelper is non-blank, further taps on the invoice list
        // open nothing, which stops repeated taps from opening several forms.
        if (StringUtils.equals(ENTRYENTITY, clickCardEntry.getEntryKey()) && StringUtils
                .isBlank(CacheHelper.get("entryentityRowClick" + RequestContext.get().getUserId()))) {
            CacheHelper.put("entryentityRowClick" + RequestContext.get().getUserId(), "1", 3);
            // The row is read only after the marker is set, so a missing row still sets the
            // marker.
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, currentRow);
            if (dynamicObject == null) {
                return;
            }

            value.put("mainIds", dynamicObject.getString("id"));
            value.put("relationType", "3");

            value.put("allowEditAttach", allowEdit);
            value.put("addAttach", allowEdit);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_inv_update");
            showParameter.setCloseCallBack(new CloseCallBack(this, "inv_"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(value);
            getView().showForm(showParameter);
        } else if (StringUtils.equals(ENTRYENTITY1, clickCardEntry.getEntryKey())
                && StringUtils.isBlank(CacheHelper.get("entryentity1RowClick" + RequestContext.get().getUserId()))) {
            CacheHelper.put("entryentity1RowClick" + RequestContext.get().getUserId(), "1", 3);
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY1, currentRow);
            if (dynamicObject == null) {
                return;
            }

            // The attachment id is read from id2, the suffixed field written in
            // fillAttachEntryEntity.
            value.put("id", dynamicObject.getLong("id2"));
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            showParameter.setCloseCallBack(new CloseCallBack(this, "abcd"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(value);
            getView().showForm(showParameter);
        }
    }

    /**
     * Returns the attachment preview URL; fileType does not affect the result.
     */
    private String getUrl(String url, String fileType) {
        return UrlServiceUtils.getAttachmentPreviewUrl(url);
    }

    /**
     * Uses "2" as the file type for the two-argument overload.
     */
    private String getUrl(String url) {
        return getUrl(url, "2");
    }

    /**
     * Computes the MD5 of the cover file by opening it from the temp-file cache or the attachment
     * file service, depending on the URL's form.
     */
    private String getAttMd5(String url) throws IOException {
        InputStream in = null;


        // For a preview URL, only the part after "path=" is kept as the stored path.
        if (url.contains("attachment/preview.do?path=")) {
            url = url.split("path=")[1];
        }

        // Temp-file preview URLs are read from the temp-file cache with the whole URL as the key.
        if (url.contains("tempfile/preview.do?configKey")) {
            in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        } else {
            // Stored paths are URL-decoded before being opened.
            url = URLDecoder.decode(url, "utf-8");
            // Collapses leading double slashes. Because replace acts on every "//", "///a" becomes
            // "//a" and then "/a", and any inner "//" is collapsed as well.
            while (url.startsWith("//")) {
                url = url.replace("//", "/");
            }
            in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        }
        // The MD5 is returned as hex and put into the cover record's md5 field.
        return MD5.md5Hex(in);

    }
}
