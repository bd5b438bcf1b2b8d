/*
 * Mobile card list of attachments whose ids arrive in the "data" custom parameter. The id list is
 * kept as JSON in the page cache under "attachIds", and the list is rebuilt from that cache when
 * the form opens and on pull-to-refresh, loading the records through AttachQueryService newest
 * first. The "operation" button opens an operation form for the first selected card. When that
 * form closes with the result "Yes", the selected attachments are removed from the cached id list,
 * from the index page through AbstractOperateService.deleteSelected, and from the card entry.
 * Clicking a card opens a floating detail form, and a per-user cache flag makes repeated clicks
 * return early while it is present.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 引单手机端
 *
 */
public class AttachSelectedMobilePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, PullRefreshListener, EntryGridBindDataListener {

    private static Log LOGGER = LogFactory.getLog(AttachSelectedMobilePlugin.class);
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Keys of the buttons whose clicks are handled in click.
     */
    private final String[] buttons = new String[]{"operation"};
    private final static String DELETE_RECORD = "deleteRecord";
    /**
     * Action id of the detail form's close callback; closedCallBack only acts on DELETE_RECORD, so
     * closing the detail form causes nothing here.
     */
    private final static String KEY_LEAVE_DAYS = "attach_detail";

    @Override
    public void registerListener(EventObject event) {
        addClickListeners(buttons);
        // The card entry delivers row clicks, data binding and pull-to-refresh to this plugin.
        CardEntry cardEntry = this.getView().getControl("entryentity");
        cardEntry.addRowClickListener(this);
        cardEntry.addDataBindListener(this);
        cardEntry.addPullRefreshlisteners(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Without custom parameters nothing is cached and the list stays empty.
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        // 引单选择
        List<Long> ids = (List<Long>) customParams.get("data");
        LOGGER.info("入参数据，[{}]", customParams);
        // Storing the ids in the page cache lets later requests, such as refresh and delete,
        // rebuild the list after this event.
        getPageCache().put("attachIds", JSON.toJSONString(ids));
        queryAttach();
    }

    private void queryAttach() {
        fillAttachEntryEntity();
    }

    private List<Long> getIdsFromPageCache() {
        List<Long> ids = Lists.newArrayList();
        String cacheValue = getPageCache().get("attachIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            // When nothing is cached an empty list is returned, so callers never receive null.
            ids = JSON.parseObject(cacheValue, List.class);
        }
        return ids;
    }


    private void fillAttachEntryEntity() {
        // Existing rows are cleared first, so an empty id list leaves an empty card list.
        clearListData(ENTRYENTITY);
        List<Long> ids = getIdsFromPageCache();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        QFilter attachQFilters = new QFilter("id", "in", ids);
        // Records are sorted by create_time descending, so the newest attachment is the first
        // card.
        DynamicObject[] invoiceObjects = attachQueryService.loadByFilterOrderBy(attachQFilters, "create_time desc");
        List<Map<String, Object>> resultList = Arrays.stream(invoiceObjects).map(attach ->
        {
            Map<String, Object> temMap = Maps.newLinkedHashMap();
            temMap.put("id", attach.getLong("id"));
            temMap.put("attach_name", attach.getString("attach_name"));
            temMap.put("create_time", DateUtils.format(attach.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
            temMap.put("remark", attach.getString("remark"));
            // The stored attachment URL is converted to a preview URL for display.
            temMap.put("attach_url", getServerPictureUrl(attach.getString("attach_url")));
            return temMap;
        }).collect(Collectors.toList());

        // Rows are filled between beginInit and endInit so the values are set as initialization
        // rather than as user edits, and updateView then refreshes the entry on the client.
        getModel().beginInit();
        resultList.stream().forEach(map -> {
            int row = getModel().createNewEntryRow(ENTRYENTITY);
            // Each map key is used as a field key of the entry, so the keys built above must match
            // the entry's field names.
            map.entrySet().stream().forEach(modelEntry -> getModel().setValue(modelEntry.getKey(), modelEntry.getValue(), row));
        });
        getModel().endInit();
        this.getView().updateView(ENTRYENTITY);

    }

    public String getServerPictureUrl(String attachUrl)
    {
        return UrlService.getAttachmentPreviewUrl(attachUrl);
    }

    private void clearListData(String entryKey) {
        getModel().deleteEntryData(entryKey);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "operation":
                CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
                // Nothing happens when no card is selected.
                if (ArrayUtils.isEmpty(cardEntry.getSelectRows())) {
                    return;
                }
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
                if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    return;
                }
                Map<String, Object> value = new HashMap<>(3);
                // Only the first selected card is passed to the operation form.
                DynamicObject attach = dynamicObjectCollection.get(cardEntry.getSelectRows()[0]);
                value.put("id", attach.getLong("id"));
                value.put("operation", new String[]{"delete"});
                value.put("tips", "附件");
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_bill_operation_mobile");
                // The DELETE_RECORD action id lets closedCallBack recognise the return from this
                // form.
                showParameter.setCloseCallBack(new CloseCallBack(this, DELETE_RECORD));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParams(value);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (StringUtils.equals(DELETE_RECORD, closedCallBackEvent.getActionId())) {
            if (null != closedCallBackEvent.getReturnData()) {
                // The operation form is expected to return a HashMap whose "result" entry is "Yes"
                // to confirm deletion; any other value leaves everything unchanged.
                HashMap<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
                String result = (String) returnData.get("result");
                if (StringUtils.equals("Yes", result)) {
                    // A one-element array is used so the lambda below can replace the list, since
                    // a lambda can only capture effectively final variables.
                    List<Long>[] ids = new List[]{this.getIdsFromPageCache()};
                    CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
                    List<Long> attachIds = Lists.newLinkedList();
                    // For each selected row, its id is collected for deleteSelected and filtered
                    // out of the cached list. For example, with cache [11,12,13] and the cards
                    // holding 11 and 13 selected, attachIds becomes [11,13] and the cache becomes
                    // [12].
                    Arrays.stream(cardEntry.getSelectRows()).forEach(c ->{
                        if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY)))
                        {
                            return;
                        }
                        DynamicObject object = getModel().getEntryEntity(ENTRYENTITY).get(c);
                        Long id = object.getLong("id");
                        attachIds.add(object.getLong("id"));
                        ids[0] = ids[0].stream().filter(b -> id.longValue() != b.longValue()).collect(Collectors.toList());
                    });
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    String indexPageId = (String) customParams.get("indexPageId");
                    AbstractOperateService.deleteSelected(indexPageId, null, attachIds);
                    // The cached list is replaced, so a later refresh does not show the deleted
                    // attachments again.
                    getPageCache().remove("attachIds");
                    getPageCache().put("attachIds", JSON.toJSONString(ids[0]));
                    // Rows are deleted only after their ids have been read, because deleting first
                    // would shift the row indexes the loop relies on.
                    this.getModel().deleteEntryRows(ENTRYENTITY, cardEntry.getSelectRows());
                    this.getView().updateView();
                }
            }
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // While the per-user flag is present a further row click is ignored.
        if (StringUtils.isNotBlank(CacheHelper.get("AttachSelectedRowClick" + RequestContext.get().getUserId()))) {
            return;
        }
        // The flag is set before any other step, so it also stays in place when the method returns
        // early below.
        CacheHelper.put("AttachSelectedRowClick" + RequestContext.get().getUserId(), "1", 3);
        int currentRow = evt.getRow();
        Map<String, Object> value = new HashMap<>(2);
        value.put("row", currentRow);
        if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
            return;
        }
        // The clicked row index selects the entry row whose id is passed to the detail form.
        DynamicObject dynamicObject = (DynamicObject) getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
        value.put("id", dynamicObject.getLong("id"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        boolean freshAttachNum = true;
        value.put("freshAttachNum", freshAttachNum);
        // The detail form receives this form's entry key and the field keys it uses for the
        // attachment name and remark, along with the index page id.
        value.put("entryentity", ENTRYENTITY);
        value.put("attach_name", "attach_name");
        value.put("attach_remark", "remark");
        value.put("indexPageId", indexPageId);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_attach_detail");
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParams(value);
        this.getView().showForm(showParameter);
    }

    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        queryAttach();
    }

}
