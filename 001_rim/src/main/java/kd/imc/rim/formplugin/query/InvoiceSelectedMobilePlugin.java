/*
 * A mobile card list of invoices whose ids arrive in the "data" custom parameter. The ids are kept
 * as JSON under "invoiceIds" in the page cache, and fillEntryEntity rebuilds the rows from that
 * cache through H5InvoiceListService, both at creation and on pull-refresh. The operation button
 * opens a delete form; when it returns "Yes", the selected invoices are deleted through
 * AbstractOperateService, dropped from the cached ids and from the entry, and the row tags are
 * drawn again. Clicking a row opens an invoice detail form, and a short per-user cache flag blocks
 * repeated clicks.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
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
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 票据查询结果列表
 *
 */
public class InvoiceSelectedMobilePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, PullRefreshListener, EntryGridBindDataListener {
    private static Log LOGGER = LogFactory.getLog(InvoiceSelectedMobilePlugin.class);
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Keys registered as click listeners; click handles only "operation".
     */
    private final String[] buttons = new String[]{"operation"};
    /**
     * Action id of the delete form's callback; closedCallBack ignores every other action id.
     */
    private static final String DELETE_RECORD = "deleteRecord";
    @Override
    public void registerListener(EventObject event) {
        this.addClickListeners(this.buttons);
        CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addDataBindListener(this);
        cardEntry.addPullRefreshlisteners(this);
    }

    /**
     * Action id of the detail form's callback; closedCallBack returns early for it because it is
     * not DELETE_RECORD.
     */
    private static final String KEY_LEAVE_DAYS = "inv_detail";

    @Override
    public void afterCreateNewData(EventObject e) {

        final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Without custom parameters no ids are cached and the list stays empty.
        if (MapUtils.isEmpty(customParams)) {
            return;
        }

        List<Long> ids = (List<Long>) customParams.get("data");
        LOGGER.info("入参数据，[{}]", customParams);
        // The page cache holds the ids as JSON so that later requests, such as a refresh or a
        // delete, can rebuild the list.
        getPageCache().put("invoiceIds", JSON.toJSONString(ids));
        fillEntryEntity();
    }

    private List<Long> getIdsFromPageCache() {
        List<Long> ids = Lists.newArrayList();
        String cacheValue = getPageCache().get("invoiceIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            ids = JSON.parseObject(cacheValue, List.class);
        }
        return ids;
    }

    private void fillEntryEntity() {
        // The rows are cleared first so a refresh replaces the list instead of adding to it; with
        // no ids the entry stays empty.
        clearListData(ENTRYENTITY);
        List<Long> ids = getIdsFromPageCache();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // Only rows with delete "1" whose id is in the cached list are queried.
        final QFilter invQFilters = new QFilter("delete", "=", "1");
        invQFilters.and(new QFilter("id", "in", ids));
        final List<QFilter> filters = new ArrayList<>(1);
        filters.add(invQFilters);
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY,"");
        h5InvoiceListService.queryData(filters, null);
        if (!CollectionUtils.isEmpty(ids)) {
            List<String> idsStr = new ArrayList<>(ids.size());
            // Elements are read as Object and turned into strings, so the order list works
            // whatever numeric type the cached JSON gives back; null ids are skipped.
            for (Object id : ids) {
                if (id == null) continue;
                idsStr.add(id.toString());
            }
            // The cached id order is passed to orderListByFields on "id" before the entry is
            // filled.
            h5InvoiceListService.orderListByFields(new ArrayList<>(idsStr), "id");
        }
        h5InvoiceListService.fillEntryEntity();
    }

    private void clearListData(String entryKey) {
        this.getModel().deleteEntryData(entryKey);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Each row being bound has its invoice_info JSON parsed and passed with its row index to
        // setTag, using a new service for each row.
        e.getRows().stream().forEach(row -> {
            int index = row.getRowIndex();
            DynamicObject dynamicObject = (DynamicObject) row.getDataEntity();
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, "entryentity", "");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            final Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, index);
        });
    }

    @Override
    public void click(EventObject evt) {
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        switch (key) {
            case "operation":
                // 点击操作按钮
                CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRYENTITY);
                // A selected row and a non-empty entry are both needed; only the first selected
                // row's id goes to the operation form.
                if(ArrayUtils.isEmpty(cardEntry.getSelectRows())){
                    return;
                }
                if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))){
                    return;
                }
                Map<String, Object> value = new HashMap<>(3);
                DynamicObject invoice = this.getModel().getEntryEntity(ENTRYENTITY).get(cardEntry.getSelectRows()[0]);
                value.put("id", invoice.getLong("id"));
                // The operation form offers only "delete", and its result comes back under
                // DELETE_RECORD.
                value.put("operation", new String[]{ "delete" });
                value.put("tips","发票");
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_bill_operation_mobile");
                showParameter.setCloseCallBack(new CloseCallBack(this, DELETE_RECORD));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParams(value);
                this.getView().showForm(showParameter);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Work goes on only for the delete callback with non-null return data whose "result" is
        // "Yes".
        if(!StringUtils.equals(DELETE_RECORD,closedCallBackEvent.getActionId())){
            return;
        }
        if(null == closedCallBackEvent.getReturnData()){
            return;
        }
        HashMap<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
        String result = (String) returnData.get("result");
        if(!StringUtils.equals("Yes", result)){
            return;
        }
        // A one-element array lets the lambda below replace the id list, because locals captured
        // by a lambda must be effectively final.
        List<Long> [] ids = new List[1];
        ids[0] = getIdsFromPageCache();
        CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRYENTITY);
        Map<Long, BigDecimal> invoiceIds = Maps.newLinkedHashMap();
        // For each selected row, its id and total_amount are collected in selection order and that
        // id is filtered out of the cached list; for example, cached [11, 12, 13] with the row for
        // 12 selected leaves [11, 13].
        Arrays.stream(cardEntry.getSelectRows()).forEach(c -> {
            if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))){
                return;
            }
            DynamicObject invoice1 = this.getModel().getEntryEntity(ENTRYENTITY).get(c);
            Long id = invoice1.getLong("id");
            invoiceIds.put(id,invoice1.getBigDecimal("total_amount"));
            //从列表中移除
            ids[0] = ids[0].stream().filter(b -> id.longValue() != b.longValue()).collect(Collectors.toList());
        });
        final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        // Attachment ids are read by row index here, before deleteEntryRows removes those rows
        // from the model below.
        AbstractOperateService.deleteSelected(indexPageId,invoiceIds,getAttachIds(cardEntry.getSelectRows()));
        getPageCache().remove("invoiceIds");
        // The cache is rewritten with the remaining ids so a later pull-refresh does not bring
        // back deleted invoices.
        getPageCache().put("invoiceIds", JSON.toJSONString(ids[0]));
        this.getModel().deleteEntryRows(ENTRYENTITY,cardEntry.getSelectRows());
        getView().updateView();
        //刷新标记
        for (int i = 0; i < cardEntry.getEntryData().getDataEntitys().length; i++) {
            DynamicObject dynamicObject = (DynamicObject) cardEntry.getEntryData().getDataEntitys()[i];
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, "entryentity", "");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            final Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, i);
        }
    }

    /**
     * Gathers the ids in the comma-separated "attach_ids" of the given rows, skipping blank
     * values; "5,7" gives [5, 7], and a non-numeric piece makes Long.valueOf throw
     * NumberFormatException.
     */
    private List<Long> getAttachIds(int[] selectRows) {
        List<Long> invAttachIds = Lists.newLinkedList();
        Arrays.stream(selectRows).forEach(c -> {
            if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))){
                return;
            }
            final DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(c);
            final String attachIds = dynamicObject.getString("attach_ids");
            if(StringUtils.isBlank(attachIds)) {
                return;
            }
            final List<Long> invAttachIdsTemp = Arrays.stream(StringUtils.split(attachIds, ","))
                    .map(invAttachId -> Long.valueOf(invAttachId))
                    .collect(Collectors.toList());
            invAttachIds.addAll(invAttachIdsTemp);
        });
        return invAttachIds;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // While the per-user flag put below with a value of 3 remains in CacheHelper, further row
        // clicks return at once, so quick taps do not open the detail form twice.
        if (StringUtils.isNotBlank(CacheHelper.get("InvoiceSelectedRowClick" + RequestContext.get().getUserId()))) {
            return;
        }
        if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))){
            return;
        }
        CacheHelper.put("InvoiceSelectedRowClick" + RequestContext.get().getUserId(), "1", 3);
        final int currentRow = evt.getRow();
        Map<String, Object> value = new HashMap<>(2);
        value.put("row", currentRow);
        // The detail form gets the clicked row's id as a string under "mainIds".
        final DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
        value.put("mainIds", dynamicObject.getString("id"));
        final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        String showAttach = (String) customParams.get("showAttach");
        final List<Long> attachIds = (List<Long>) customParams.get("attachIds");
        value.put("indexPageId", indexPageId);
        value.put("attachIds", attachIds);
        boolean freshAttachNum = true;
        value.put("freshAttachNum", freshAttachNum);
        value.put("inv_attach_cnt", "inv_attach_cnt");
        value.put("attach_ids", "attach_ids");
        // The detail form opens with editing and deleting turned off but adding attachments
        // allowed.
        final boolean allowEdit = false;
        final boolean addAttach = true;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);
        value.put("addAttach", addAttach);
        value.put("relationType", "3");
        value.put("showAttach", showAttach);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_inv_update");
        // closedCallBack ignores this action id, so closing the detail form does not reload the
        // list.
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParams(value);
        this.getView().showForm(showParameter);
    }

    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        // A pull-refresh rebuilds the list from the cached ids, so invoices deleted here do not
        // come back.
        fillEntryEntity();
    }
}
