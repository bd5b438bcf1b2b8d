/*
 * Shows the invoices, covers and attachments of one expense bill, or of a list of invoice serial
 * numbers, grouped by kind and by site. loadCustomControlMetas and initView each resolve the page
 * parameters, or a cached body found by eventCode, and query ExpenseRelationService. The first
 * builds dynamic panel metadata; the second fills totals and caches every item by serial number in
 * the page cache. Clicks, tab switches and entry hyperlinks read that cache, restyle the chosen
 * panel, rebuild the detail card rows and push image URLs to a custom control. Generated panel
 * keys carry a one-character prefix and a serial number, which handlers recover at fixed offsets.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.CityCodeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceSalesListService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileGenerateTask;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UrlUtil;

/**
 * Form plugin that listens to tab selection and entry hyperlinks. It also receives clicks from
 * runtime-generated controls, because onGetControl registers this plugin as their click listener.
 * Per-page state lives in the page cache under keys that include the page id.
 */
public class FpzsViewInvoicesPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {

    private static Log LOGGER = LogFactory.getLog(FpzsViewInvoicesPlugin.class);
    /**
     * Page-cache key prefix, joined with the page id, for a JSON object that maps each raw serial
     * number to its cover, invoice or attachment data. initView writes it, getExpenseCacheData
     * reads it, and the create-image hyperlink updates it.
     */
    private static final String INVOICES_CACHE_KEY = "viewdata";
    private static final String CUSTOM_PARAMS_CACHE_KEY = "customParams";
    private static final String INVOICE_IMAGEAP = "invoice_imageap";
    private static final String COVER_IMAGEAP = "cover_imageap";
    private static final String TABAP = "tabap";
    private static final String IMAGE_TAB = "image_tab";
    /**
     * Field keys of the three file buttons in each card row. The visible widget is the key with an
     * f_ prefix, which isShowCreateImg and isShowSnapshotImg toggle.
     */
    private static final String CREATE_IMAGE_FILE = "create_image_file";
    private static String VIEW_ORIGINAL_FILE = "view_original_file";
    private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";
    private static final String SITE_TAB = "site_tab";
    private static final String INVOICE_DETAIL_ENTRYENTITY = "detail_entryentity";
    private static final String TITLE_LABELAP = "title_labelap";
    private static final String CAHCE_CUSTOM_PARAM = "cahce_custom_param";

    /**
     * Page-cache key holding the serial number last selected through setImageStyle; for merged
     * paper rows it can be a comma-joined list.
     */
    private static final String CURRENT_SERIAL_NO = "current_serial_no";

    /**
     * Page-cache key prefix, joined with the page id, for attachments grouped by the relationId
     * that ties each attachment to an invoice serial number.
     */
    private static final String INVOICE_ATTACH_CACHE_KEY = "invoice_attach";

    /**
     * Set by createGroupPanel to the typeid of the first row in group panel number 1. Because it
     * is static, all instances of this plugin in the same class loader share it.
     */
    private static String defaultTypeId;
    /**
     * Prefixes placed in front of serial numbers in generated keys: 1 marks the kind-grouped image
     * tab, 2 the all-invoices site group, and 3 any single-site group. One invoice can appear in
     * both the all group and its own site group, so the prefix keeps their panel keys distinct.
     */
    private static final String PERFIX_IMAGE = "1";
    private static final String PERFIX_SITE_ALL = "2";
    private static final String PERFIX_SITE_PART = "3";

    @Override
    public void initialize() {

    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks the tab control and the detail entry grid to this plugin so that tabSelected and
        // hyperLinkClick fire. Dynamically generated controls get their listeners later, in
        // onGetControl.
        Tab tab1 = this.getView().getControl("tabap");
        tab1.addTabSelectListener(this);

        EntryGrid entryGrid = this.getView().getControl("detail_entryentity");
        entryGrid.addHyperClickListener(this);

        // Click listeners for the two toggle controls that switch a card row between its sales
        // list and its image.
        addClickListeners("show_saleslist", "show_image");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the sales list panel before loading, so the page opens on the invoice image area;
        // initView then fills data and cache.
        getView().setVisible(Boolean.FALSE, new String[]{"saleslist_flex"});
        initView();
    }

    /**
     * 加载发票缩略图分组面板及分站点分组面板
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Builds the runtime metadata for the two panel containers. The page id and parameters
        // come from the FormShowParameter carried as the event source, not from the view.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String pageId = showParameter.getPageId();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String eventCode = (String) customParams.get("eventCode");
        // expenseId wins over billId, and serialList over serialNos; each fallback key is read
        // only when the first value is empty.
        String billId = (String) customParams.get("expenseId");
        String resource = (String) customParams.get("resource");
        if (StringUtils.isEmpty(billId)) {
            billId = (String) customParams.get("billId");
        }
        String entityId = (String) customParams.get("entityId");
        List<Object> serialList = (List<Object>) customParams.get("serialList");
        if (CollectionUtils.isEmpty(serialList)) {
            serialList = (List<Object>) customParams.get("serialNos");
        }
        LOGGER.info("eventCode:{},expenseId:{},entityId:{},resource:{},serialList:{}", eventCode, billId,
                entityId, resource, serialList);
        // A non-empty eventCode replaces billId, resource and serialList with the body cached
        // under rim_event_code plus the code. An expired entry shows an error and builds no
        // panels.
        if (StringUtils.isNotEmpty(eventCode)) {
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            if (body == null) {
                getView().showErrorNotification("eventCode已失效");
                return;
            }
            JSONObject bodyJson = JSONObject.parseObject(body);
            billId = bodyJson.getString("billId");
            resource = bodyJson.getString("resource");
            serialList = bodyJson.getJSONArray("serialList");
        }

        // With neither a bill id nor any serial number there is nothing to build. initView reports
        // this case to the user; this method just returns.
        if (StringUtils.isBlank(billId) && CollectionUtils.isEmpty(serialList)) {
            return;
        }

        ExpenseRelationService expenseRelationService = new ExpenseRelationService();
        // entityId is not taken from the eventCode body here; getCustomParam re-reads the cached
        // body itself to build the standard parameter map.
        JSONObject expenseMessage = expenseRelationService.queryExpenseMessage(billId, resource, entityId, serialList,
                getCustomParam(customParams), pageId);
        // Only a successful response adds metadata. On failure no item is added for either
        // container, and initView shows the error text.
        if (ResultContant.isSuccess(expenseMessage)) {
            JSONObject expenseData = expenseMessage.getJSONObject("data");
            JSONArray coverArray = expenseData.getJSONArray("cover");
            JSONArray attachmentArray = expenseData.getJSONArray("attachment");
            JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
            JSONArray paperInvoiceArray = expenseData.getJSONArray("paperInvoice");
            JSONArray allInvoiceArray = expenseData.getJSONArray("allInvoice");
            if (CollectionUtils.isEmpty(coverArray) && CollectionUtils.isEmpty(electronicInvoiceArray)
                    && CollectionUtils.isEmpty(paperInvoiceArray) && CollectionUtils.isEmpty(attachmentArray)) {
                return;
            }
            // Holder panel for the kind groups; only its items list is sent, under the container
            // id image_flex.
            FlexPanelAp rootPanelAp = new FlexPanelAp();
            rootPanelAp.setKey("typeflexpanel_i");

            // Kind groups keep insertion order: cover, electronic, paper, attachment. Their panels
            // are therefore numbered 1 to at most 4 in that order. Invoice arrays pass isInvoice
            // true so their rows show count, amount and verify marks.
            Map<String, List<Map<String, String>>> imageGroupMap = new LinkedHashMap<>();
            if (!CollectionUtils.isEmpty(coverArray)) {
                createMenus(imageGroupMap, coverArray, "封面", false, PERFIX_IMAGE);
            }
            if (!CollectionUtils.isEmpty(electronicInvoiceArray)) {
                createMenus(imageGroupMap, electronicInvoiceArray, "电票", true, PERFIX_IMAGE);
            }
            if (!CollectionUtils.isEmpty(paperInvoiceArray)) {
                //纸质发票按本地路径分组
                JSONArray paperInvoiceArrayGroup = paperInvoiceGroupByLocalUrl(paperInvoiceArray);
                createMenus(imageGroupMap, paperInvoiceArrayGroup, "纸票", true, PERFIX_IMAGE);
            }
            if (!CollectionUtils.isEmpty(attachmentArray)) {
                createMenus(imageGroupMap, attachmentArray, "附件", false, PERFIX_IMAGE);
            }

            FlexPanelAp rootPanelAp2 = new FlexPanelAp();
            rootPanelAp2.setKey("typeflexpanel_s");
            Map<String, List<Map<String, String>>> siteGroupMap = new LinkedHashMap<>();
            // Site groups exist only when there is at least one electronic or paper invoice. They
            // are built from allInvoice rather than from the kind arrays, so paper invoices
            // sharing a snapshot stay separate rows here.
            if (!CollectionUtils.isEmpty(electronicInvoiceArray) || !CollectionUtils.isEmpty(paperInvoiceArray)) {
                Map<String, JSONArray> siteViewData = createSiteGroupData(allInvoiceArray, pageId);
                try {
                    for (Map.Entry<String, JSONArray> siteEntry : siteViewData.entrySet()) {
                        // Keys arrive URL-encoded from createSiteGroupData and are decoded for the
                        // group title. The all-invoices group gets prefix 2 and every other site
                        // group gets prefix 3.
                        if ("全部".equals(URLDecoder.decode(siteEntry.getKey(), StandardCharsets.UTF_8.name()))) {
                            createMenus(siteGroupMap, siteEntry.getValue(),
                                    URLDecoder.decode(siteEntry.getKey(), StandardCharsets.UTF_8.name()), true,
                                    PERFIX_SITE_ALL);
                        } else {
                            createMenus(siteGroupMap, siteEntry.getValue(),
                                    URLDecoder.decode(siteEntry.getKey(), StandardCharsets.UTF_8.name()), true,
                                    PERFIX_SITE_PART);
                        }
                    }
                } catch (Exception e1) {
                }
            }

            // Image groups are numbered from 1, giving groupflexpanel1, groupflexpanel2 and so on;
            // tabSelected expands numbers 1 to 6.
            Iterator iterator = imageGroupMap.entrySet().iterator();
            int num = 0;
            while (iterator.hasNext()) {
                num++;
                Map.Entry<String, List<Map<String, String>>> entry = (Map.Entry<String, List<Map<String, String>>>) iterator
                        .next();
                FlexPanelAp taxArchivesGroup = createGroupPanel(num, entry.getKey(), entry.getValue());
                rootPanelAp.getItems().add(taxArchivesGroup);
            }

            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", "image_flex");
            // createControl renders the holder to a map; only its items are taken, which become
            // the children of the existing container image_flex.
            mapHead.put("items", rootPanelAp.createControl().get("items"));
            e.getItems().add(mapHead);

            // Site groups are numbered from 10001 so their groupflexpanel keys never collide with
            // the image groups; tabSelected expands 10001 to 10030.
            int num2 = 10000;
            iterator = siteGroupMap.entrySet().iterator();
            while (iterator.hasNext()) {
                num2++;
                Map.Entry<String, List<Map<String, String>>> entry = (Map.Entry<String, List<Map<String, String>>>) iterator
                        .next();
                FlexPanelAp taxArchivesGroup = createGroupPanel(num2, entry.getKey(), entry.getValue());
                rootPanelAp2.getItems().add(taxArchivesGroup);
            }

            Map<String, Object> mapHead2 = new HashMap<>();
            mapHead2.put("id", "site_flex");
            mapHead2.put("items", rootPanelAp2.createControl().get("items"));
            e.getItems().add(mapHead2);
            return;
        }
    }

    /**
     * 首次加载页面时初始化数据
     */
    private void initView() {
        // Reads parameters from the view's own show parameter, with the same fallbacks and
        // eventCode override as loadCustomControlMetas, so both methods ask the service for the
        // same data.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String eventCode = (String) customParams.get("eventCode");
        String billId = (String) customParams.get("expenseId");
        if (StringUtils.isEmpty(billId)) {
            billId = (String) customParams.get("billId");
        }
        String resource = (String) customParams.get("resource");
        String entityId = (String) customParams.get("entityId");
        List<Object> serialList = (List<Object>) customParams.get("serialList");
        if (CollectionUtils.isEmpty(serialList)) {
            serialList = (List<Object>) customParams.get("serialNos");
        }
        if (serialList != null) {
            LOGGER.info("发票助手查看发票,eventCode:{},expenseId:{},entityId:{},resource:{},serialList:{}", eventCode, billId,
                    entityId, resource, serialList.toString());
        }
        if (StringUtils.isNotEmpty(eventCode)) {
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            if (body == null) {
                getView().showErrorNotification("eventCode已失效");
                return;
            }
            JSONObject bodyJson = JSONObject.parseObject(body);
            billId = bodyJson.getString("billId");
            resource = bodyJson.getString("resource");
            serialList = bodyJson.getJSONArray("serialList");
        }

        // Unlike loadCustomControlMetas, this path tells the user that a bill id or serial numbers
        // are required.
        if (StringUtils.isBlank(billId) && CollectionUtils.isEmpty(serialList)) {
            getView().showErrorNotification("请传入报销单ID或发票流水号");
            return;
        }

        ExpenseRelationService expenseRelationService = new ExpenseRelationService();
        // The page id passed here is the view's own, whereas loadCustomControlMetas passes the one
        // from the event's show parameter.
        JSONObject expenseMessage = expenseRelationService.queryExpenseMessage(billId, resource, entityId, serialList,
                getCustomParam(customParams), getView().getPageId());
        LOGGER.info("expenseId:{} 查询发票返回结果：{}", billId, expenseMessage);
        if (ResultContant.isSuccess(expenseMessage)) {
            JSONObject expenseData = expenseMessage.getJSONObject("data");
            // Totals and counts are read from the top level of the response, while the item arrays
            // sit under data.
            getModel().setValue("total_tax_amount", expenseMessage.getBigDecimal("totalTaxAmount"));
            getModel().setValue("invoice_total_amount", expenseMessage.getBigDecimal("totalAmount"));
            getModel().setValue("invoice_count", expenseMessage.getInteger("invoiceCount"));
            getModel().setValue("attach_count", expenseMessage.getInteger("attachmentCount"));
            JSONArray coverArray = expenseData.getJSONArray("cover");
            JSONArray attachmentArray = expenseData.getJSONArray("attachment");
            JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
            JSONArray paperInvoiceArray = expenseData.getJSONArray("paperInvoice");
            // activeFlag records that imgSerialNo has been chosen. The first non-empty kind, in
            // the order cover, electronic, paper, attachment, decides which row starts selected on
            // the image tab.
            boolean activeFlag = false;
            if (CollectionUtils.isEmpty(coverArray) && CollectionUtils.isEmpty(electronicInvoiceArray)
                    && CollectionUtils.isEmpty(paperInvoiceArray) && CollectionUtils.isEmpty(attachmentArray)) {
                getView().showErrorNotification("请先导入发票再操作");
                return;
            }
            String imgSerialNo = "";
            String siteSerialNo = "";
            // cacheJson maps each raw serial number to its item, and a later duplicate serial
            // replaces the earlier entry. Comma-joined paper rows are not keys here, so
            // showInvoiceInfo splits them before lookup.
            JSONObject cacheJson = new JSONObject();
            if (!CollectionUtils.isEmpty(coverArray)) {
                activeFlag = true;
                imgSerialNo = coverArray.getJSONObject(0).getString("serialNo");

                for (int i = 0; i < coverArray.size(); i++) {
                    JSONObject cover = coverArray.getJSONObject(i);
                    cacheJson.put(cover.getString("serialNo"), cover);
                }
            }

            if (!CollectionUtils.isEmpty(electronicInvoiceArray)) {
                if (!activeFlag) {
                    activeFlag = true;
                    imgSerialNo = electronicInvoiceArray.getJSONObject(0).getString("serialNo");
                }

                //分站点时使用
                siteSerialNo = electronicInvoiceArray.getJSONObject(0).getString("serialNo");

                for (int i = 0; i < electronicInvoiceArray.size(); i++) {
                    JSONObject electronic = electronicInvoiceArray.getJSONObject(i);
                    cacheJson.put(electronic.getString("serialNo"), electronic);
                }
            }

            if (!CollectionUtils.isEmpty(paperInvoiceArray)) {
                if (StringUtils.isEmpty(siteSerialNo)) {
                    siteSerialNo = paperInvoiceArray.getJSONObject(0).getString("serialNo");
                }
                for (int i = 0; i < paperInvoiceArray.size(); i++) {
                    JSONObject paper = paperInvoiceArray.getJSONObject(i);
                    cacheJson.put(paper.getString("serialNo"), paper);
                }

                if (!activeFlag) {
                    activeFlag = true;
                    //纸质发票按本地路径分组
                    JSONArray paperInvoiceArrayGroup = paperInvoiceGroupByLocalUrl(paperInvoiceArray);
                    imgSerialNo = paperInvoiceArrayGroup.getJSONObject(0).getString("serialNo");
                }
            }
            if (!CollectionUtils.isEmpty(attachmentArray)) {
                if (!activeFlag) {
                    activeFlag = true;
                    imgSerialNo = attachmentArray.getJSONObject(0).getString("serialNo");
                }
                for (int i = 0; i < attachmentArray.size(); i++) {
                    JSONObject attach = attachmentArray.getJSONObject(i);
                    cacheJson.put(attach.getString("serialNo"), attach);
                }
                //对附件按发票关联流水号分组
                attachGroupFpSerialNo(attachmentArray);
            }
            // The whole map is stored as one JSON string, and every lookup re-parses it.
            getView().getPageCache().put(INVOICES_CACHE_KEY + getView().getPageId(),
                    SerializationUtils.toJsonString(cacheJson));

            // Selection keys use the row panel format typeflexpanel1_ plus prefix plus serial, and
            // tabSelected cuts them at offsets 15 and 16. The image tab gets prefix 1 and the site
            // tab prefix 2, pointing at the all-invoices group.
            getView().getPageCache().put("selectpanel1", "typeflexpanel1_" + PERFIX_IMAGE + imgSerialNo);
            getView().getPageCache().put("selectpanel2", "typeflexpanel1_" + PERFIX_SITE_ALL + siteSerialNo);

            Tab tab = (Tab) this.getControl("tabap");
            tab.activeTab("image_tab");
            // Hides the site tab in the same case where loadCustomControlMetas builds no site
            // groups.
            if (CollectionUtils.isEmpty(electronicInvoiceArray) && CollectionUtils.isEmpty(paperInvoiceArray)) {
                getView().setVisible(Boolean.FALSE, new String[]{"site_tab"});
            }
            return;
        }
        getView().showErrorNotification("查看发票失败:" + expenseMessage.getString("description"));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        // Restores the selection remembered for the chosen tab. For example, the key
        // typeflexpanel1_2ABC gives prefix 2 at offset 15 and serial ABC from offset 16. A tab
        // with no stored selection returns without changes.
        String tabKey = tabSelectEvent.getTabKey();
        String serialNo = "";
        String perfix = PERFIX_IMAGE;
        if (IMAGE_TAB.equals(tabKey)) {
            serialNo = getView().getPageCache().get("selectpanel1");
            if (StringUtils.isBlank(serialNo)) {
                return;
            }
            perfix = serialNo.substring(15, 16);
            serialNo = serialNo.substring(16, serialNo.length());
        }
        // For any other tab key, serialNo stays empty, so setImageStyle and showInvoiceInfo return
        // at once, while the visibility and expand steps below still run.
        if (SITE_TAB.equals(tabKey)) {
            serialNo = getView().getPageCache().get("selectpanel2");
            if (StringUtils.isBlank(serialNo)) {
                return;
            }
            perfix = serialNo.substring(15, 16);
            serialNo = serialNo.substring(16, serialNo.length());
        }

        // Shows the invoice image area instead of the sales list, as click does.
        getView().setVisible(Boolean.FALSE, new String[]{"saleslist_flex"});
        getView().setVisible(Boolean.TRUE, new String[]{"invoice_flex_show"});
        setImageStyle(serialNo, perfix);
        showInvoiceInfo(serialNo, perfix);
        //展开左侧图片面板
        changeFlexPanel(1, "6");
        //展开站点面板
        changeFlexPanel(10001, "10030");
    }

    /**
     * Uncollapses groupflexpanel i through num, inclusive. Keys the view cannot resolve are
     * skipped by the null check, so a range wider than the existing groups does no harm.
     */
    private void changeFlexPanel(int i, String num) {
        if (StringUtils.isEmpty(num)) {
            return;
        }
        int j = Integer.parseInt(num);
        for (; i <= j; i++) {
            Container imageFlex = (Container) getView().getControl("groupflexpanel" + i);
            if (imageFlex != null) {
                imageFlex.setCollapse(false);
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent itemClickEvent) {
    }

    /**
     * 点击动态生成的图片或面板时的事件处理
     */
    @Override
    public void click(EventObject evt) {
        // Handles clicks on generated row panels, their sub-panels and thumbnails; any other
        // source returns. Image keys typeimage1_ and typeimage2_ are 11 characters long, so the
        // prefix is at offset 11. Panel keys typeflexpanel1_ to typeflexpanel5_ are 15 long, so
        // the prefix is at offset 15. For example, typeimage1_3A,B yields prefix 3 and serial A,B.
        String viewId = ((Control) evt.getSource()).getKey();
        String serialNo = "";
        String perfix = PERFIX_IMAGE;
        if (!(evt.getSource() instanceof Image) && !(evt.getSource() instanceof Container)) {
            return;
        }

        if (evt.getSource() instanceof Image) {
            Image image = (Image) evt.getSource();
            serialNo = image.getKey().substring(12, image.getKey().length());
            perfix = image.getKey().substring(11, 12);
        } else if (evt.getSource() instanceof Container) {
            Container imageContainer = (Container) evt.getSource();
            serialNo = imageContainer.getKey().substring(16, imageContainer.getKey().length());
            perfix = imageContainer.getKey().substring(15, 16);
        }

        // Restyles first so that setImageStyle records the new selection under the selectpanel key
        // for this prefix before the rows are rebuilt.
        setImageStyle(serialNo, perfix);
        showInvoiceInfo(serialNo, perfix);
        getView().setVisible(Boolean.FALSE, new String[]{"saleslist_flex"});
        getView().setVisible(Boolean.TRUE, new String[]{"invoice_flex_show"});
    }


    private void showInvoiceInfo(String serialNo, String perfix) {
        // Clears the detail entry, then adds one card row and one URL entry per comma-separated
        // serial, in the same order, numbering rows from 1. showPdf keeps only the value for the
        // last serial, and that value decides the display mode for the whole list.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        String[] serialNos = serialNo.split(",");
        JSONObject invoice = null;
        getModel().deleteEntryData(INVOICE_DETAIL_ENTRYENTITY);
        int index = 1;
        Map<String, Object> urlMap = null;
        List<Map<String, Object>> urlList = new ArrayList<>(serialNos.length);
        boolean showPdf = false;
        for (String serial : serialNos) {
            invoice = getExpenseCacheData(serial);
            urlMap = new HashMap<>();
            showPdf = setValueToUrlMap(urlMap, invoice, null);
            urlList.add(urlMap);

            showInfo(invoice, index);
            index++;
        }


        showImg(urlList, perfix, showPdf);
    }

    private void showImg(List<Map<String, Object>> urlList, String perfix, boolean showPdf) {
        // Sends one payload to the custom control. displayFlag starts as markImage, becomes
        // cuteImage for any prefix other than 1, and becomes showOther when showPdf is true. The
        // current time is included so that two payloads with the same list still differ.
        CustomControl customcontrol = this.getControl("invoice_customcontrolap");

        JSONObject map = new JSONObject();
        map.put("pageId", getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_flex_show");
        map.put("displayFlag", "markImage");
        if (!PERFIX_IMAGE.equals(perfix)) {
            map.put("displayFlag", "cuteImage");
        }
        if (showPdf) {
            map.put("displayFlag", "showOther");
        }
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /**
     * 填充url
     *
     * @return 是否按非图片方式展示
     */
    private boolean setValueToUrlMap(Map<String, Object> urlMap, JSONObject data, String opName) {
        // Picks the display URL. snapshotUrl comes first. When fileType is 1 and there is no
        // snapshot, downloadUrl and then localUrl are used and showPdf is set. If the URL is still
        // empty, localUrl is used. UrlUtil also receives the file type and item type.
        boolean showPdf = false;
        String snapshotUrl = data.getString("snapshotUrl");
        String fileType = data.getString("fileType");
        String type = data.getString("type");
        if ("1".equals(fileType) && StringUtils.isEmpty(snapshotUrl)) {
            showPdf = true;
            snapshotUrl = Optional.ofNullable(data.getString("downloadUrl"))
                    .orElseGet(() -> data.getString("localUrl"));
        }

        if (StringUtils.isNotEmpty(snapshotUrl)) {
            urlMap.put("url",
                    getUrl(snapshotUrl, fileType, type));
        } else {
            urlMap.put("url", getUrl(data.getString("localUrl"), fileType, type));
        }

        // Rotation defaults to 0, and pixel and region default to empty strings, so the control
        // always gets all three keys.
        urlMap.put("rotateDeg", Optional.ofNullable(data.getString("rotationAngle")).orElse("0"));
        urlMap.put("pixel", Optional.ofNullable(data.getString("pixel")).orElse(""));
        urlMap.put("region", Optional.ofNullable(data.getString("region")).orElse(""));

        // Only the view-original action swaps in the source file: the CommonUtils.getJsonValue
        // lookup over pdfurl, pdfUrl, localUrl and downloadUrl, else imageUrl. A pdf extension, or
        // fileType 1 or 4, gives a PDF view passed as type 1; anything else is passed as type 2,
        // both with file type 2.
        if (VIEW_ORIGINAL_FILE.equals(opName)) {
            String pdfUrl = (String) CommonUtils.getJsonValue(data, String.class,
                    new String[]{"pdfurl", "pdfUrl", "localUrl", "downloadUrl"});
            if (StringUtils.isEmpty(pdfUrl)) {
                pdfUrl = data.getString("imageUrl");
            }
            if (StringUtils.isNotEmpty(pdfUrl)) {
                String fType = FileUtils.getFileType(pdfUrl);
                if ("pdf".equalsIgnoreCase(fType) ||
                        "1".equals(fileType) || "4".equals(fileType)) {
                    showPdf = true;
                    urlMap.put("url", getUrl(pdfUrl, "1"));
                } else {
                    urlMap.put("url",
                            getUrl(pdfUrl, "2"));
                }
            }
        }

        // Mark colour by verify_level: 0 and 1 share #EB5D5D, 2 gets #FF933D, and any other or
        // missing level leaves markColor null.
        String verify_level = data.getString("verify_level");
        String markColor = null;
        if ("0".equals(verify_level)) {
            markColor = "#EB5D5D";
        } else if ("1".equals(verify_level)) {
            markColor = "#EB5D5D";
        } else if ("2".equals(verify_level)) {
            markColor = "#FF933D";
        }
        urlMap.put("markColor", markColor);
        return showPdf;
    }

    private void showInfo(JSONObject invoice, int index) {
        // Appends one card row for an invoice and fills it: captions by invoice type, fields
        // through a model from FpzsViewInvoiceModel, verification messages, attachment count,
        // sales list and file buttons. Parts without data are hidden for this row only, through
        // setChildVisible.
        CardEntry cardEntry = this.getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
        Long invoiceType = invoice.getLong("invoice_type");
        int row = getModel().createNewEntryRow(INVOICE_DETAIL_ENTRYENTITY);
        String serialNo = invoice.getString("serialNo");
        getModel().setValue("serial_no", serialNo, row);
        getModel().setValue("seqno", index, row);
        String type = invoice.getString("type");
        // The invoice-type branches only set the captions of the amount and date fields; types not
        // listed get the default pair. Branches that set just one caption leave the other unset on
        // this new row.
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            getModel().setValue("datename", "乘车日期：", row);
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            getModel().setValue("amountname", "金额(含税):", row);
            getModel().setValue("datename", "乘车日期：", row);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            getModel().setValue("amountname", "总金额：", row);
            getModel().setValue("datename", "乘机日期：", row);
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            getModel().setValue("amountname", "票价：", row);
            getModel().setValue("datename", "乘车日期：", row);
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            getModel().setValue("amountname", "金额：", row);
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            getModel().setValue("datename", "填发日期：", row);
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            getModel().setValue("datename", "日期:", row);
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            getModel().setValue("amountname", "金额：", row);
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            getModel().setValue("amountname", "总金额：", row);
        } else {
            getModel().setValue("amountname", "价税合计：", row);
            getModel().setValue("datename", "开票日期：", row);
        }

        // fieldModel maps source JSON keys to card field keys; covers and attachments replace it
        // with fixed models below.
        Map<String, String> fieldModel = FpzsViewInvoiceModel.getInvoiceModel(invoiceType);
        Label label = getControl(TITLE_LABELAP);
        // type 2 or 3 is treated as an invoice, 1 as a cover, and anything else as an attachment.
        // The title label is shared by the page, so with several rows the last row's kind decides
        // its text.
        if ("2".equals(type) || "3".equals(type)) {
            getModel().setValue("expense_status",
                    MetadataUtil.getComboItemName("rim_invoice", "expense_status",
                            invoice.getString("expenseStatus")),
                    row);
            getModel().setValue("invoice_type", invoiceType, row);
            label.setText("发票信息");
            // Invoices that need checking show exactly one of the checked and unchecked icons,
            // chosen by checkStatus 1; other invoices hide both.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                if ("1".equals(invoice.getString("checkStatus"))) {
                    cardEntry.setChildVisible(false, row, new String[]{"uncheck_imageap"});
                } else {
                    cardEntry.setChildVisible(false, row, new String[]{"check_imageap"});
                }
            } else {
                cardEntry.setChildVisible(false, row, new String[]{"uncheck_imageap", "check_imageap"});
            }
        } else if ("1".equals(type)) {
            cardEntry.setChildVisible(false, row, new String[]{"f_expense_status", "f_invoice_type",
                    "uncheck_imageap", "check_imageap"});
            label.setText("封面信息");
            fieldModel = FpzsViewInvoiceModel.INVOICE_MODEL_COVER;
        } else {
            cardEntry.setChildVisible(false, row, new String[]{"f_expense_status", "f_invoice_type",
                    "uncheck_imageap", "check_imageap"});
            label.setText("附件信息");
            fieldModel = FpzsViewInvoiceModel.INVOICE_MODEL_ATTACH;
        }

        // Messages are grouped by config level: 0 forbids import, 1 is a medium warning, 2 is a
        // light hint. Each group gets its heading once, on first use, followed by one formatted
        // block per message. Messages with any other level are dropped.
        JSONArray verifyArray = invoice.getJSONArray("verifyResult");
        if (!CollectionUtils.isEmpty(verifyArray)) {
            StringBuilder errorFilter = null;
            StringBuilder errorWarn = null;
            StringBuilder errorHint = null;
            for (int i = 0; i < verifyArray.size(); i++) {
                JSONObject verify = verifyArray.getJSONObject(i);
                String level = verify.getString("config");
                if ("0".equals(level)) {
                    // 标题只添加一次
                    errorFilter = Optional.ofNullable(errorFilter)
                            .orElseGet(() -> new StringBuilder("错误提示（禁止导入）：\n"));
                    errorFilter.append(getVerifyMsg(verify));
                } else if ("1".equals(level)) {
                    errorWarn = Optional.ofNullable(errorWarn).orElseGet(() -> new StringBuilder("中度警示：\n"));
                    errorWarn.append(getVerifyMsg(verify));
                } else if ("2".equals(level)) {
                    errorHint = Optional.ofNullable(errorHint).orElseGet(() -> new StringBuilder("轻度提醒：\n"));
                    errorHint.append(getVerifyMsg(verify));
                }
            }

            // A group with no message hides its section; a row with no verify results at all hides
            // the whole verify panel instead.
            if (errorFilter != null) {
                getModel().setValue("labelap_filter", errorFilter.toString(), row);
            } else {
                cardEntry.setChildVisible(false, row, new String[]{"f_verify_filter"});
            }

            if (errorWarn != null) {
                getModel().setValue("labelap_warn", errorWarn.toString(), row);
            } else {
                cardEntry.setChildVisible(false, row, new String[]{"f_verify_warn"});
            }

            if (errorHint != null) {
                getModel().setValue("labelap_hint", errorHint.toString(), row);
            } else {
                cardEntry.setChildVisible(false, row, new String[]{"f_verify_hint"});
            }

        } else {
            cardEntry.setChildVisible(false, row, new String[]{"f_verify_flex"});
        }

        // The attachment count comes from the relationId groups cached by attachGroupFpSerialNo.
        // The field is a hyperlink handled in hyperLinkClick.
        JSONArray attachArray = getAttachCacheData(serialNo);
        if (!CollectionUtils.isEmpty(attachArray)) {
            getModel().setValue("fp_attach_count", String.format("关联附件: %s 份", attachArray.size()), row);
        } else {
            cardEntry.setChildVisible(false, row, new String[]{"f_fp_attach_count"});
        }

        // Copies each mapped value into the row. Fields flagged by encryptField pass through
        // InvoiceConvertService.encrypt first.
        if (fieldModel != null) {
            for (Map.Entry<String, String> entry : fieldModel.entrySet()) {
                if (FpzsViewInvoiceModel.encryptField(entry.getKey(), false)) {
                    getModel().setValue("" + entry.getValue(),
                            InvoiceConvertService.encrypt(invoice.get(entry.getKey())), row);
                } else {
                    getModel().setValue("" + entry.getValue(), invoice.get(entry.getKey()), row);
                }
            }

            // Hides the f_ wrapper of every paper field that this model does not use, so only the
            // fields of this invoice kind remain visible.
            Collection<String> values = fieldModel.values();
            Set<String> allPaperField = FpzsViewInvoiceModel.getAllPaperField();
            for (String field : allPaperField) {
                if (!values.contains(field)) {
                    cardEntry.setChildVisible(false, row, new String[]{"f_" + field});
                }
            }
        }

        // Lets InvoiceSalesListService set up the sales list toggle for this row. hyperLinkClick
        // calls it again for the other rows after a toggle.
        InvoiceSalesListService.getInstance().initShow(serialNo, row, getView(), cardEntry);

        // 图片、底账
        cardEntry.setChildVisible(false, row, new String[]{"f_" + CREATE_IMAGE_FILE,
                "f_" + VIEW_ORIGINAL_FILE, "f_" + VIEW_SNAPSHOT_FILE});
        // All three file buttons start hidden. Create is shown for types that can generate a PDF
        // but have no file URL; view original is shown when the lookup over snapshotUrl,
        // downloadUrl, localUrl and pdfurl returns a value.
        String imgUrl = (String) CommonUtils.getJsonValue(invoice, String.class,
                new String[]{"snapshotUrl", "downloadUrl", "localUrl", "pdfurl"});
        if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType) && StringUtils.isEmpty(imgUrl)) {
            isShowCreateImg(cardEntry, row, CREATE_IMAGE_FILE);
        } else if (StringUtils.isNotEmpty(imgUrl)) {
            isShowCreateImg(cardEntry, row, VIEW_ORIGINAL_FILE);
        }

    }

    /**
     * Formats one verification message as tab-indented lines. For buyer_name and buyer_tax_no, the
     * text before the company-name or tax-number phrase becomes the first line together with the
     * phrase. The rest is split on the bar character, with brackets turned into spaces. For
     * example, X, phrase, then [A]|[B] gives the line X plus phrase, then the lines " A " and " B
     * ".
     */
    private String getVerifyMsg(JSONObject verify) {
        String msg = verify.getString("msg");
        String configType = verify.getString("configType");
        StringBuilder msgSb = new StringBuilder();
        if (StringUtils.isNotEmpty(msg) && "buyer_name".equals(configType)) {
            String[] strings = msg.split("与企业名称");
            msgSb.append('\t');
            msgSb.append(strings[0]);
            msgSb.append("与企业名称");
            msgSb.append('\n');

            String[] msgs = strings[1].split("\\|");
            for (String mg : msgs) {
                msgSb.append('\t');
                if (mg.indexOf('[') != -1) {
                    mg = mg.replace('[', ' ');
                }
                if (mg.indexOf(']') != -1) {
                    mg = mg.replace(']', ' ');
                }
                msgSb.append(mg);
                msgSb.append('\n');
            }
            return msgSb.toString();
        } else if (StringUtils.isNotEmpty(msg) && "buyer_tax_no".equals(configType)) {
            String[] strings = msg.split("与企业税号");
            msgSb.append('\t');
            msgSb.append(strings[0]);
            msgSb.append("与企业税号");
            msgSb.append('\n');

            String[] msgs = strings[1].split("\\|");
            for (String mg : msgs) {
                msgSb.append('\t');
                if (mg.indexOf('[') != -1) {
                    mg = mg.replace('[', ' ');
                }
                if (mg.indexOf(']') != -1) {
                    mg = mg.replace(']', ' ');
                }
                msgSb.append(mg);
                msgSb.append('\n');
            }
            return msgSb.toString();
        } else if (StringUtils.isNotEmpty(msg) && "repeat_expense".equals(configType)) {
            // repeat_expense messages are split on commas, one tab-indented line per part.
            String[] msgs = msg.split(",");
            for (String mg : msgs) {
                msgSb.append('\t');
                msgSb.append(mg);
                msgSb.append('\n');
            }
            return msgSb.toString();
        } else if (StringUtils.isNotEmpty(msg) && "tax_blacklist".equals(configType)) {
            // Blacklist messages are cut into 26-character pieces so long text wraps line by line.
            List<String> msgs = getStrList(msg, 26);
            for (String mg : msgs) {
                msgSb.append('\t');
                msgSb.append(mg);
                msgSb.append('\n');
            }
            return msgSb.toString();
        } else {
            // Any other config type becomes a single tab-indented line.
            msgSb.append('\t');
            msgSb.append(msg);
            msgSb.append('\n');

            return msgSb.toString();
        }
    }

    public List<String> getStrList(String inputString, int length) {
        // The number of pieces is the length divided by the piece size, rounded up. A 60-character
        // text with size 26 gives 2 remainder 8, so 3 pieces covering 0 to 26, 26 to 52 and 52 to
        // 60.
        int size = inputString.length() / length;
        if (inputString.length() % length != 0) {
            size += 1;
        }
        return getStrList(inputString, length, size);
    }

    public List<String> getStrList(String inputString, int length, int size) {
        // Cuts size pieces of the given length; the final piece is shortened by substring when the
        // string ends early.
        List<String> list = new ArrayList<String>(size);
        for (int index = 0; index < size; index++) {
            String childStr = substring(inputString, index * length, (index + 1) * length);
            list.add(childStr);
        }
        return list;
    }

    public static String substring(String str, int f, int t) {
        // Returns null when f lies beyond the string and otherwise clamps t to the length. For
        // example, substring of abc from 2 to 10 gives c.
        if (f > str.length()) {
            return null;
        }

        if (t > str.length()) {
            return str.substring(f, str.length());
        }

        return str.substring(f, t);
    }

    private JSONObject getExpenseCacheData(String serialNo) {
        // Parses the whole cached map on each call and returns the item stored under the exact
        // serial; fastjson gives null for an absent key. With no cache at all it returns an empty
        // object.
        String cache = getView().getPageCache().get(INVOICES_CACHE_KEY + getView().getPageId());
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            return invoiceMap.getJSONObject(serialNo);
        }

        return new JSONObject();
    }

    private JSONArray getAttachCacheData(String serialNo) {
        // Returns null when the serial has no attachment group, and an empty array when no group
        // was ever cached. Callers treat both as none through CollectionUtils.isEmpty.
        String cache = getView().getPageCache().get(INVOICE_ATTACH_CACHE_KEY + getView().getPageId());
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            return invoiceMap.getJSONArray(serialNo);
        }

        return new JSONArray();
    }

    private void createMenus(Map<String, List<Map<String, String>>> groupMap, JSONArray array, String menusName,
                             boolean isInvoice, String perfix) {

        // Turns one array into row descriptors for createGroupPanel. serial_no gets the prefix in
        // front: prefix 1 and serial ABC give 1ABC, which later becomes the key
        // typeflexpanel1_1ABC. Covers and attachments prefer attachIcon as picture, and every kind
        // falls back to localUrl when the picture is empty.
        List<Map<String, String>> groupList = new ArrayList<>(4);
        JSONArray verifyArray;
        for (int i = 0; i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            Map<String, String> map = new HashMap<>(8);
            map.put("serial_no", perfix + invoice.getString("serialNo"));
            String snapshotUrl = invoice.getString("snapshotUrl");
            String iconUrl = invoice.getString("attachIcon");
            if (!isInvoice && StringUtils.isNotEmpty(iconUrl)) {
                snapshotUrl = iconUrl;
            }
            if (StringUtils.isEmpty(snapshotUrl)) {
                snapshotUrl = invoice.getString("localUrl");
            }
            String type = invoice.getString("type");
            map.put("type", type);

            map.put("picture", snapshotUrl);
            // Invoice rows also carry count, defaulting to 1 with a unit suffix, plus totalAmount
            // and verify. verify is 1 when any verification result exists, and createGroupPanel
            // turns it into a fail icon.
            if (isInvoice) {
                String count = invoice.getString("count");
                if (StringUtils.isEmpty(count)) {
                    count = "1";
                }
                map.put("count", count + "份");
                map.put("total_amount", invoice.getString("totalAmount"));
                String verify = "0";
                verifyArray = invoice.getJSONArray("verifyResult");
                if (!CollectionUtils.isEmpty(verifyArray)) {
                    verify = "1";
                }
                map.put("verify", verify);
            }
            groupList.add(map);
        }

        // Putting an existing group name again replaces its list but keeps the group's original
        // place in a LinkedHashMap.
        groupMap.put(menusName, groupList);
    }

    private FlexPanelAp createGroupPanel(int num, String grouName, List<Map<String, String>> groupList) {
        // Builds one collapsible column group titled grouName, collapsed by default and keyed
        // groupflexpanel plus num. Each row becomes a clickable panel with three parts: on the
        // left a sequence number from 1, in the middle the thumbnail, and on the right the error
        // icon holder, count and amount.
        FlexPanelAp taxArchivesGroup = new FlexPanelAp();

        taxArchivesGroup.setKey("groupflexpanel" + num);

        taxArchivesGroup.setName(new LocaleString(grouName));
        taxArchivesGroup.setCollapsible(true);

        taxArchivesGroup.setDirection("column");
        taxArchivesGroup.setAlignItems("stretch");
        taxArchivesGroup.setGrow(0);

        Style style1 = new Style();
        Border border1 = new Border();
        border1.setTop("1px solid #e2e7ef");
        style1.setBorder(border1);
        Padding padding1 = new Padding();
        padding1.setRight("0px");
        style1.setPadding(padding1);
        taxArchivesGroup.setStyle(style1);
        taxArchivesGroup.setOverflow("scroll");
        taxArchivesGroup.setDefaultcollapse(true);

        int index = 1;
        if (!ObjectUtils.isEmpty(groupList)) {
            boolean groupFlexOne = true;
            Iterator<Map<String, String>> iterator = groupList.iterator();
            Style styleLeft = null;
            while (iterator.hasNext()) {
                Map<String, String> pictureRow = iterator.next();
                String typeid = pictureRow.get("serial_no");
                // Only the first row of group number 1 sets defaultTypeId; rows of other groups
                // leave it unchanged.
                if (groupFlexOne && num == 1) {
                    defaultTypeId = typeid;
                    groupFlexOne = false;
                }
                String type = pictureRow.get("type");
                String typename = pictureRow.get("typename");
                String count = pictureRow.get("count");
                String total_amount = pictureRow.get("total_amount");
                // The amount is shown as a yuan sign plus BigDecimalUtil.decimalFormat. Rows
                // without an amount, such as covers and attachments, keep a null label text.
                if (StringUtils.isNotEmpty(total_amount)) {
                    total_amount = "¥" + BigDecimalUtil.decimalFormat(new BigDecimal(total_amount));
                }
                String typepicture = pictureRow.get("picture");
                String verify = pictureRow.get("verify");

                FlexPanelAp typeFlexAp = new FlexPanelAp();
                // Key numbers 1 to 5 name the row, left, middle, right and error panels. Each
                // prefix is 15 characters long before the typeid, so click reads the prefix at
                // offset 15.
                typeFlexAp.setKey("typeflexpanel1_" + typeid);
                typeFlexAp.setCollapsible(false);

                typeFlexAp.setDirection("row");
                typeFlexAp.setWidth(new LocaleString("100%"));

                Style style = new Style();
                Border border = new Border();
                border.setTop("1px solid #e2e7ef");
                style.setBorder(border);
                Padding padding = new Padding();
                padding.setTop("8px");
                padding.setBottom("8px");
                style.setPadding(padding);
                typeFlexAp.setStyle(style);
                typeFlexAp.setOverflow("scroll");
                typeFlexAp.setAlignItems("center");
                typeFlexAp.setAlignContent("center");
                typeFlexAp.setWrap(false);

                typeFlexAp.setClickable(true);

                FlexPanelAp typeFlexApLeft = new FlexPanelAp();
                typeFlexApLeft.setKey("typeflexpanel2_" + typeid);
                typeFlexApLeft.setCollapsible(false);
                typeFlexApLeft.setDirection("column");
                typeFlexApLeft.setWidth(new LocaleString("15px"));
                typeFlexApLeft.setOverflow("scroll");
                typeFlexApLeft.setAlignItems("center");
                typeFlexApLeft.setAlignContent("center");
                styleLeft = new Style();
                Margin marginLeft = new Margin();
                marginLeft.setLeft("5px");
                marginLeft.setRight("5px");
                styleLeft.setMargin(marginLeft);
                typeFlexApLeft.setClickable(true);
                typeFlexApLeft.setGrow(0);
                typeFlexApLeft.setShrink(0);

                FlexPanelAp typeFlexApMiddle = new FlexPanelAp();
                typeFlexApMiddle.setKey("typeflexpanel3_" + typeid);
                typeFlexApMiddle.setCollapsible(false);
                typeFlexApMiddle.setDirection("column");
                typeFlexApMiddle.setWidth(new LocaleString("65%"));
                typeFlexApMiddle.setOverflow("scroll");
                typeFlexApMiddle.setAlignItems("center");
                typeFlexApMiddle.setAlignContent("center");
                typeFlexApMiddle.setClickable(true);

                FlexPanelAp typeFlexApRight = new FlexPanelAp();
                typeFlexApRight.setKey("typeflexpanel4_" + typeid);
                typeFlexApRight.setCollapsible(false);
                typeFlexApRight.setDirection("column");
                typeFlexApRight.setWidth(new LocaleString("35%"));
                typeFlexApRight.setHeight(new LocaleString("100%"));
                typeFlexApRight.setAlignSelf("stretch");
                typeFlexApRight.setOverflow("scroll");
                typeFlexApRight.setJustifyContent("space-between");
                typeFlexApRight.setAlignItems("flex-start");
                typeFlexApRight.setGrow(1);
                typeFlexApRight.setShrink(0);
                typeFlexApRight.setClickable(true);

                FlexPanelAp typeFlexApError = new FlexPanelAp();
                typeFlexApError.setKey("typeflexpanel5_" + typeid);
                typeFlexApError.setCollapsible(false);
                typeFlexApError.setDirection("column");
                typeFlexApError.setWidth(new LocaleString("28px"));
                typeFlexApError.setHeight(new LocaleString("28px"));
                typeFlexApError.setOverflow("scroll");
                Style style3 = new Style();
                Margin marginlabel3 = new Margin();
                marginlabel3.setTop("5px");
                marginlabel3.setBottom("30px");
                style3.setMargin(marginlabel3);
                typeFlexApError.setStyle(style3);
                typeFlexApError.setClickable(true);

                // 发票存在校验失败信息则显示红色标志
                if ("1".equals(verify)) {
                    ImageAp imageApError = new ImageAp();
                    imageApError.setKey("typeimage2_" + typeid);
                    imageApError.setHeight(new LocaleString("28px"));
                    imageApError.setWidth(new LocaleString("28px"));
                    imageApError.setName(new LocaleString(typename));
                    imageApError.setImageZoom(true);
                    imageApError.setClickable(true);
                    imageApError.setImageKey("/icons/pc/state/fail_28_28.png?v=1.0");
                    typeFlexApError.getItems().add(imageApError);
                }

                {
                    // Sequence label showing index, which counts rows within this group only and
                    // restarts at 1 for each group.
                    LabelAp labelApSeq = new LabelAp();
                    labelApSeq.setKey("typelabel1_" + typeid);
                    labelApSeq.setName(new LocaleString(String.valueOf(index)));
                    labelApSeq.setFontSize(12);
                    Style styleSeq = new Style();
                    Border borderSeq = new Border();
                    borderSeq.setLeft("4px");
                    styleSeq.setBorder(borderSeq);
                    labelApSeq.setStyle(styleSeq);
                    labelApSeq.setForeColor("#666666");
                    typeFlexApLeft.getItems().add(labelApSeq);
                }

                LabelAp labelAp = new LabelAp();
                labelAp.setKey("typelabel1_" + typeid);
                labelAp.setName(new LocaleString(count));
                labelAp.setFontSize(12);
                Style stylelabel = new Style();
                Margin marginlabel = new Margin();
                marginlabel.setBottom("5px");
                stylelabel.setMargin(marginlabel);
                labelAp.setStyle(stylelabel);
                labelAp.setForeColor("#666666");

                LabelAp labelAp2 = new LabelAp();
                labelAp2.setKey("typelabel2_" + typeid);
                labelAp2.setName(new LocaleString(total_amount));
                labelAp2.setFontSize(12);
                labelAp2.setStyle(stylelabel);
                labelAp2.setForeColor("#666666");

                typeFlexApRight.getItems().add(typeFlexApError);
                typeFlexApRight.getItems().add(labelAp);
                typeFlexApRight.getItems().add(labelAp2);

                // Thumbnail keyed typeimage1_ plus typeid. Its URL goes through getUrl with file
                // type 2 and the row's type.
                ImageAp imageAp = new ImageAp();
                imageAp.setKey("typeimage1_" + typeid);
                imageAp.setHeight(new LocaleString("100px"));
                imageAp.setWidth(new LocaleString("100px"));
                imageAp.setName(new LocaleString(typename));
                imageAp.setImageZoom(true);
                imageAp.setClickable(true);
                imageAp.setImageKey(getUrl(typepicture, type));

                // Placeholder label used instead of the image when the row has no picture. Its key
                // also contains typeimage, so onGetControl serves it as an Image control and a
                // click on it resolves like the thumbnail.
                LabelAp imageLabel = new LabelAp();
                imageLabel.setKey("typeimage1_" + typeid);
                imageLabel.setName(new LocaleString(typename));
                imageLabel.setFontSize(14);
                imageLabel.setHeight(new LocaleString("100px"));
                imageLabel.setWidth(new LocaleString("100px"));
                imageLabel.setTextAlign("center");
                Style imageStyle = new Style();
                Border imageBorder = new Border();
                imageBorder.setBottom("1px solid #DCDCDC");
                imageBorder.setLeft("1px solid #DCDCDC");
                imageBorder.setRight("1px solid #DCDCDC");
                imageBorder.setTop("1px solid #DCDCDC");
                imageStyle.setBorder(imageBorder);
                imageLabel.setStyle(imageStyle);
                imageLabel.setLabelStyle("2");
                imageLabel.setRadius("0");
                imageLabel.setForeColor("#BEBEBE");
                StringBuffer abc = new StringBuffer();
                abc.append("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cblxuJCA+IHNwYW57XG7CoCAgIHRleHQtb3ZlcmZsb3c6IGVsbGlwc2lzO1xuICAgIHdpZHRoOiAxMDAlO1xuICAgIG92ZXJmbG93OiBoaWRkZW47XG7CoH1cblxuIn0=");
                imageLabel.setCustomeStyles(abc.toString());
                if (ObjectUtils.isEmpty(typepicture)) {
                    typeFlexApMiddle.getItems().add(imageLabel);
                } else {
                    typeFlexApMiddle.getItems().add(imageAp);
                }

                // Adding left, middle and right in this order fixes their visual order within the
                // row.
                typeFlexAp.getItems().add(typeFlexApLeft);
                typeFlexAp.getItems().add(typeFlexApMiddle);
                typeFlexAp.getItems().add(typeFlexApRight);
                index++;
                taxArchivesGroup.getItems().add(typeFlexAp);
            }
        }
        return taxArchivesGroup;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies control objects for keys created at runtime, each with this plugin as click
        // listener so that click receives the event. Matching is by substring: typeflexpanel and
        // groupflexpanel keys become Containers, typeimage keys become Images, and typelabel keys
        // become Labels.
        String key = e.getKey();
        if (key.contains("typeflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(getView());
            container.addClickListener(this);
            e.setControl(container);
        } else if (key.contains("typeimage")) {
            Image image = new Image();
            image.setKey(key);
            image.setView(getView());
            image.addClickListener(this);
            e.setControl(image);
        } else if (key.contains("typelabel")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);
        } else if (key.contains("groupflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(getView());
            container.addClickListener(this);
            e.setControl(container);
        }
    }

    private void setImageStyle(String typeId, String perfix) {
        // Highlights the row panel for typeId and prefix and remembers it. Prefix 1 uses the cache
        // key selectpanel1, while prefixes 2 and 3 both use selectpanel2, so the site tab keeps a
        // single selection. The previous panel is restored first unless it is the same one.
        if (StringUtils.isEmpty(typeId)) {
            return;
        }
        // Records the chosen serial under CURRENT_SERIAL_NO on every selection, whichever tab it
        // came from.
        getPageCache().put(CURRENT_SERIAL_NO, typeId);
        String typeFlexPanelKey = "typeflexpanel1_" + perfix + typeId;
        String cacheKey = "selectpanel";
        if (PERFIX_SITE_PART.equals(perfix)) {
            cacheKey += "2";
        } else {
            cacheKey += perfix;
        }
        String oldPanel = getPageCache().get(cacheKey);
        // 恢复点击前面板样式
        if (!typeFlexPanelKey.equals(oldPanel)) {
            restoreImageStyle(oldPanel);
        }
        getPageCache().put(cacheKey, typeFlexPanelKey);
        // Metadata patch for the selected row: follows the theme, light grey background, thin blue
        // border and a 4-pixel left bar.
        Map<String, Object> colorMap = new HashMap<>();
        String linestyle = "1px_solid_#3761ca";
        colorMap.put("followTheme", true);
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("t", linestyle);
        border.put("l", "4px_solid_#5582F3");
        border.put("r", linestyle);
        border.put("b", linestyle);
        colorMap.put("bc", "#f5f5f5");
        style.put("b", border);
        colorMap.put("s", style);
        getView().updateControlMetadata(typeFlexPanelKey, colorMap);
    }

    /**
     * 恢复点击前面板的样式
     *
     * @param key 面板标识
     */
    private void restoreImageStyle(String key) {
        // Resets a previously selected panel to the plain row look: white background, top border
        // only, with the other sides cleared by empty strings. A null or empty key does nothing,
        // which covers the very first selection.
        if (!ObjectUtils.isEmpty(key)) {
            Map<String, Object> colorMap = new HashMap<>();
            String linestyle = "";
            colorMap.put("followTheme", true);
            Map<String, Object> style = new HashMap<>();
            Map<String, Object> border = new HashMap<>();
            border.put("t", "1px_solid_#e2e7ef");
            border.put("l", linestyle);
            border.put("r", linestyle);
            border.put("b", linestyle);
            style.put("b", border);
            colorMap.put("bc", "#fff");
            colorMap.put("s", style);
            getView().updateControlMetadata(key, colorMap);
        }

    }

    private String getUrl(String url, String fileType, String type) {
        // Both overloads delegate to UrlUtil; the two-argument form fixes fileType to 2 and passes
        // its second argument as type.
        return UrlUtil.getUrl(url, fileType, type);
    }

    private String getUrl(String url, String type) {
        return getUrl(url, "2", type);
    }

    /**
     * 纸质发票按照快照路径分组
     *
     * @param array 纸质发票json数组
     * @return 分组后的纸质发票数组
     */
    private JSONArray paperInvoiceGroupByLocalUrl(JSONArray array) {
        // Works on a copy parsed from the array's JSON text, so the caller's items, which initView
        // caches by single serial, are left as they were.
        List<JSONObject> list = JSONArray.parseArray(array.toJSONString(), JSONObject.class);
        // Groups by snapshotUrl; invoices without one are left out of the map and stay single
        // rows.
        Map<String, List<JSONObject>> userGroupMap = list.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("snapshotUrl")))
                .collect(Collectors.groupingBy(s -> s.getString("snapshotUrl")));
        // Example: A with 100 and B with 50 share a snapshot, and C has its own. A absorbs the
        // group: its serialNo becomes A and B joined by a comma in HashSet order, totalAmount 150,
        // count 2, and both serials go into deleteIds. B is then skipped with count 1, and C gets
        // count 1.
        Iterator<JSONObject> iterator = list.iterator();
        Set<String> deleteIds = new HashSet<>();
        while (iterator.hasNext()) {
            JSONObject json = iterator.next();
            int count = 0;
            BigDecimal totalAmount = BigDecimal.ZERO;
            Set<String> ids = new HashSet<>();
            List<JSONObject> groupList = userGroupMap.get(json.getString("snapshotUrl"));
            if (!CollectionUtils.isEmpty(groupList) && groupList.size() > 1
                    && !deleteIds.contains(json.getString("serialNo"))) {
                for (JSONObject object : groupList) {
                    ids.add(object.getString("serialNo"));
                    count++;
                    totalAmount = totalAmount.add(object.getBigDecimal("totalAmount"));
                }
                json.put("totalAmount", totalAmount);
                json.put("serialNo", String.join(",", ids));
                deleteIds.addAll(ids);
            } else {
                count = 1;
            }
            json.put("count", count);
        }
        // Removes rows whose serialNo is in deleteIds. The absorbing row survives because its
        // serialNo is now the joined string, so the example yields the merged row and C.
        list.removeIf(s -> deleteIds.contains(s.getString("serialNo")));
        // Round-trips through SerializationUtils to return a new JSONArray of the remaining rows.
        return JSONArray.parseArray(SerializationUtils.toJsonString(list));
    }


    /**
     * 将发票分站点分组，并把全部发票放入第一个分组
     *
     * @param siteInvoices 发票列表
     * @param pageId       pageId
     * @return 分组map, key-分站点名称
     */
    private Map<String, JSONArray> createSiteGroupData(JSONArray siteInvoices, String pageId) {
        // Groups invoices by place for the site tab. The first entry, under the encoded word for
        // all, holds the whole input array. Keys are URL-encoded with UTF-8 and decoded again by
        // loadCustomControlMetas.
        Map<String, JSONArray> map = new LinkedHashMap<>();
        if (CollectionUtils.isEmpty(siteInvoices)) {
            return map;
        }
        JSONObject invoice = null;
        String invoiceCode = null;
        String cityCode = null;
        JSONArray subSet = null;
        String key = null;
        try {
            map.put(URLEncoder.encode("全部", StandardCharsets.UTF_8.name()), siteInvoices);
            for (int i = 0; i < siteInvoices.size(); i++) {
                invoice = siteInvoices.getJSONObject(i);
                Long invoiceType = invoice.getLong("invoice_type");
                // Invoices that need checking are placed by invoice code: a 12-character code uses
                // characters 1 to 4, any other length characters 0 to 3. For example, 123456789012
                // gives 2345; as that is not one of the five codes listed below, it becomes 2300
                // before the CityCodeEnum lookup.
                if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                    invoiceCode = invoice.getString("invoiceCode");
                    if (invoiceCode.length() == 12) {
                        cityCode = invoiceCode.substring(1, 5);
                    } else {
                        cityCode = invoiceCode.substring(0, 4);
                    }

                    // Only the five listed codes keep all four characters; every other code is cut
                    // to its first two characters plus 00. A code with no enum entry goes to the
                    // fallback group.
                    if (!"2102".equals(cityCode) && !"3302".equals(cityCode) && !"3502".equals(cityCode)
                            && !"3702".equals(cityCode) && !"4403".equals(cityCode)) {
                        cityCode = cityCode.substring(0, 2) + "00";
                    }

                    CityCodeEnum codeEnum = CityCodeEnum.getCityCode(cityCode);
                    if (codeEnum != null) {
                        key = URLEncoder.encode(codeEnum.getName(), StandardCharsets.UTF_8.name());
                    } else {
                        key = URLEncoder.encode("其他", StandardCharsets.UTF_8.name());
                    }
                } else if (StringUtils.isNotEmpty(invoice.getString("place"))) {
                    String place = invoice.getString("place").replace("市", "");
                    key = URLEncoder.encode(place, StandardCharsets.UTF_8.name());
                } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                        && StringUtils.isNotEmpty(invoice.getString("stationGetOff"))) {
                    key = URLEncoder.encode(invoice.getString("stationGetOff").replace("市", ""), StandardCharsets.UTF_8.name());
                } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                        && StringUtils.isNotEmpty(invoice.getString("destination"))) {
                    key = URLEncoder.encode(invoice.getString("destination").replace("市", ""), StandardCharsets.UTF_8.name());
                } else {
                    key = URLEncoder.encode("其他", StandardCharsets.UTF_8.name());
                }

                // getOrDefault plus put adds the invoice to an existing group or starts a new one;
                // groups keep the order in which they were first seen.
                subSet = map.getOrDefault(key, new JSONArray());
                subSet.add(invoice);
                map.put(key, subSet);
            }
        } catch (Exception e) {
        }

        return map;
    }


    /**
     * 自定义参数，兼容使用eventCode和普通参数形式，返回标准结构
     *
     * @param customParams 页面自定义参数
     * @return 标准结构参数
     */
    private Map<String, Object> getCustomParam(Map<String, Object> customParams) {
        // Copies the page parameters through JSON so every value can be read as a string or an
        // array. With an eventCode the standard map is filled from the cached body, and an expired
        // code returns it empty.
        String jsonStr = SerializationUtils.toJsonString(customParams);
        JSONObject jsonObj = JSONObject.parseObject(jsonStr);
        String eventCode = jsonObj.getString("eventCode");
        Map<String, Object> json = new HashMap<>(8);

        if (StringUtils.isNotEmpty(eventCode)) {
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            if (body == null) {
                return json;
            }
            JSONObject bodyJson = JSONObject.parseObject(body);
            json.put("resource", bodyJson.getString("resource"));
            json.put("billType", bodyJson.getString("billType"));
            json.put("billNo", bodyJson.getString("billNo"));
            json.put("billId", bodyJson.getString("billId"));
            json.put("pushType", bodyJson.getString("pushType"));
            json.put("linkKey", bodyJson.getString("linkKey"));
            json.put("entityId", bodyJson.getString("entityId"));
            json.put("viewPage", bodyJson.getString("viewPage"));
            json.put("billTaxNo", bodyJson.getString("billTaxNo"));
            json.put("companyInfo", bodyJson.getJSONArray("companyInfo"));
            // companyInfo in the map comes from the cached body, but the buyer_tax_no and
            // buyer_name lists are built from the page parameters' own companyInfo.
            JSONArray companyInfo = jsonObj.getJSONArray("companyInfo");
            if (companyInfo != null) {
                List<String> taxList = new ArrayList<>(companyInfo.size());
                List<String> nameList = new ArrayList<>(companyInfo.size());
                for (int i = 0; i < companyInfo.size(); i++) {
                    JSONObject info = companyInfo.getJSONObject(i);
                    taxList.add(info.getString("taxNo"));
                    nameList.add(info.getString("name"));
                }
                json.put("buyer_tax_no", taxList);
                json.put("buyer_name", nameList);
            }
        } else {

            // Without eventCode, billId falls back to expenseId, and billType falls back to
            // entityId when blank.
            String billType = jsonObj.getString("billType");
            String entityId = jsonObj.getString("entityId");
            json.put("billType", billType);
            json.put("billNo", jsonObj.getString("billNo"));
            json.put("billId", jsonObj.getString("billId"));
            if (StringUtils.isEmpty(jsonObj.getString("billId"))) {
                json.put("billId", jsonObj.getString("expenseId"));
            }
            if (StringUtils.isBlank(billType) && StringUtils.isNotBlank(entityId)) {
                json.put("billType", entityId);
            }
            json.put("entityId", entityId);
            json.put("viewPage", jsonObj.getString("viewPage"));
            json.put("orgId", jsonObj.getString("orgId"));
            json.put("companyInfo", jsonObj.getJSONArray("companyInfo"));
            // 构造发票关键字段
            JSONArray companyInfo = jsonObj.getJSONArray("companyInfo");
            if (companyInfo != null) {
                // For each company entry, taxNo and name go into parallel lists at the same index;
                // a missing value is kept as null so the indexes stay aligned.
                List<String> taxList = new ArrayList<>(companyInfo.size());
                List<String> nameList = new ArrayList<>(companyInfo.size());
                for (int i = 0; i < companyInfo.size(); i++) {
                    JSONObject info = companyInfo.getJSONObject(i);
                    taxList.add(info.getString("taxNo"));
                    nameList.add(info.getString("name"));
                }
                json.put("buyer_tax_no", taxList);
                json.put("buyer_name", nameList);
            }
        }
        return json;
    }

    /**
     * 附件按发票关联流水号进行分组存进缓存中
     * @param attachArray 附件数组
     */
    private void attachGroupFpSerialNo(JSONArray attachArray) {
        // Groups a copy of the attachments by relationId, the invoice serial each one belongs to.
        // The map is written only when at least one group exists, so getAttachCacheData may find
        // no cache.
        List<JSONObject> list = JSONArray.parseArray(attachArray.toJSONString(), JSONObject.class);
        Map<String, List<JSONObject>> attachGroupMap = list.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("relationId")))
                .collect(Collectors.groupingBy(s -> s.getString("relationId")));
        // 没有关联流水号的附件不参与分组
        if (!CollectionUtils.isEmpty(attachGroupMap)) {
            getView().getPageCache().put(INVOICE_ATTACH_CACHE_KEY + getView().getPageId(),
                    SerializationUtils.toJsonString(attachGroupMap));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Dispatches hyperlinks in the detail card rows by field name; the row's serial_no links
        // back to the page cache.
        String fieldName = hyperLinkClickEvent.getFieldName();
        int index = hyperLinkClickEvent.getRowIndex();
        DynamicObject rowEntity = getModel().getEntryRowEntity(INVOICE_DETAIL_ENTRYENTITY, index);
        CardEntry cardEntry = this.getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
        String serialNo = rowEntity.getString("serial_no");
        if ("fp_attach_count".equals(fieldName)) {
            // 查看附件
            JSONArray attachArray = getAttachCacheData(serialNo);
            if (CollectionUtils.isEmpty(attachArray)) {
                return;
            }
            // Opens rim_view_attach as a modal, passing the attachment array; the close callback
            // is registered under the action id actionid.
            FormShowParameter showParameter = new FormShowParameter();

            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("attachArray", attachArray);
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_view_attach");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "actionid");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else if (StringUtils.equals("show_saleslist", fieldName) || StringUtils.equals("show_image", fieldName)) {
            // Toggles the clicked row between sales list and image and loads its sales list, then
            // re-initialises the toggle state of every other row.
            InvoiceSalesListService.clickChange(fieldName, index, cardEntry, getView());

            serialNo = (String) getModel().getValue("serial_no", index);
            InvoiceSalesListService.getInstance().initSaleslist(serialNo, getView());

            int size = getModel().getEntryRowCount(INVOICE_DETAIL_ENTRYENTITY);
            for (int i = 0; i < size; i++) {
                if (index != i) {
                    String serialNoOther = (String) getModel().getValue("serial_no", i);
                    InvoiceSalesListService.getInstance().initShow(serialNoOther, i, getView(), cardEntry);
                }
            }
        } else if (CREATE_IMAGE_FILE.equals(fieldName)) {
            // Generates the file synchronously through FileGenerateTask.call, then copies the
            // returned URLs and fileType onto the cached invoice.
            JSONObject invoice = getExpenseCacheData(serialNo);
            FileGenerateTask fileGenerateTask = new FileGenerateTask(RequestContext.get(), serialNo, invoice);
            JSONObject result = fileGenerateTask.call();
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                String snapshotUrl = data.getString("snapshotUrl");
                invoice.put("snapshotUrl", snapshotUrl);
                invoice.put("localUrl", data.getString("localUrl"));
                invoice.put("pdfUrl", data.getString("pdfUrl"));
                invoice.put("kdcloudUrl", data.getString("kdcloudUrl"));
                invoice.put("downloadUrl", data.getString("downloadUrl"));
                invoice.put("fileType", data.getString("fileType"));
                List<Map<String, Object>> urlList = new ArrayList<>(8);
                Map<String, Object> urlMap = new HashMap<>();
                boolean showPdf = setValueToUrlMap(urlMap, invoice, null);
                urlList.add(urlMap);
                // Passes an empty prefix, so the display mode is cuteImage unless the new file
                // counts as a PDF.
                showImg(urlList, "", showPdf);
                String cache = getView().getPageCache().get(INVOICES_CACHE_KEY + getView().getPageId());
                if (StringUtils.isNotEmpty(cache)) {
                    JSONObject invoiceMap = JSONObject.parseObject(cache);
                    // Writes the updated invoice back under its serial as JSON text and
                    // re-serialises the whole map; this happens only when the map is already
                    // cached.
                    invoiceMap.put(serialNo, invoice.toJSONString());
                    getView().getPageCache().put(INVOICES_CACHE_KEY + getView().getPageId(),
                            SerializationUtils.toJsonString(invoiceMap));
                }
                // Switches the row from the create button to the view-original button.
                isShowCreateImg(cardEntry, index, VIEW_ORIGINAL_FILE);
            } else {
                getView().showTipNotification("生成底账图片失败:" + result.get("description"));
            }
        } else if (VIEW_ORIGINAL_FILE.equals(fieldName) || VIEW_SNAPSHOT_FILE.equals(fieldName)) {
            // View original and view snapshot rebuild URLs for every row, not just the clicked
            // one, and flip each row's pair of buttons, so all rows show the same mode.
            Tab tab = (Tab) this.getControl(TABAP);
            String currentTab = tab.getCurrentTab();
            List<Map<String, Object>> urlList = new ArrayList<>(8);
            Map<String, Object> urlMap = null;
            InvoiceSalesListService.clickChange("show_image", index, cardEntry, getView());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(INVOICE_DETAIL_ENTRYENTITY);
            String serialNo1 = null;
            JSONObject invoice = null;
            boolean showPdf = false;
            for (int i = 0; i < entryEntity.size(); i++) {
                isShowSnapshotImg(cardEntry, i, fieldName);
                DynamicObject dynamicObject = entryEntity.get(i);
                serialNo1 = dynamicObject.getString("serial_no");

                invoice = getExpenseCacheData(serialNo1);
                urlMap = new HashMap<>();
                showPdf = setValueToUrlMap(urlMap, invoice, fieldName);
                urlList.add(urlMap);
            }
            // On the site tab prefix 3 selects cuteImage; otherwise prefix 1 selects markImage,
            // unless showPdf overrides both.
            String perfix = PERFIX_IMAGE;
            if (SITE_TAB.equals(currentTab)) {
                perfix = PERFIX_SITE_PART;
            }
            showImg(urlList, perfix, showPdf);
        }
    }


    private void isShowSnapshotImg(CardEntry cardEntry, int index, String opName) {
        // After view original each row offers view snapshot, and after view snapshot it offers
        // view original again; the two buttons always show opposite states.
        boolean value = VIEW_ORIGINAL_FILE.equals(opName);
        cardEntry.setChildVisible(value, index, new String[]{"f_" + VIEW_SNAPSHOT_FILE});
        cardEntry.setChildVisible(!value, index, new String[]{"f_" + VIEW_ORIGINAL_FILE});
    }

    private void isShowCreateImg(CardEntry cardEntry, int index, String opName) {
        // Create mode shows the create button and hides both view buttons. Any other operation
        // hides create and shows view original, leaving view snapshot unchanged.
        boolean value = CREATE_IMAGE_FILE.equals(opName);
        cardEntry.setChildVisible(value, index, new String[]{"f_" + CREATE_IMAGE_FILE});
        cardEntry.setChildVisible(!value, index, new String[]{"f_" + VIEW_ORIGINAL_FILE});
        if (value) {
            cardEntry.setChildVisible(!value, index, new String[]{"f_" + VIEW_SNAPSHOT_FILE});
        }
    }

}
