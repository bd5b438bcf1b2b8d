/*
 * Shows the attachments of one bill as a card list on a mobile form and lets the user delete
 * several of them at once. The list is filled from AttachQueryService using the billId and
 * entityId custom params, both when the form opens and again after each delete. Selection changes
 * come from two sources: the select-all checkbox field, handled in propertyChanged, and clicks on
 * the card panel. Both end in countAttach, which puts the selected count on the delete button
 * label. A page-cache flag keyed by user id lets code reset the checkbox without propertyChanged
 * reacting to that change.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.url.UrlService;
import kd.imc.rim.common.invoice.query.AttachQueryService;

public class H5AttachDeletePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, EntryGridBindDataListener {
    private static Log LOGGER = LogFactory.getLog(H5AttachDeletePlugin.class);
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Both keys get click listeners; any other clicked key falls to the default branch of click,
     * which closes the view.
     */
    private final String[] buttons = {"del_btn", "cardentryflexpanelap6"};

    private static final String DELETE_RECORD = "deleteRecord";

    private static final String KEY_LEAVE_DAYS = "attach_detail";

    @Override
    public void registerListener(EventObject event) {
        this.addClickListeners(this.buttons);
        // The card entry gets row-click and bind-data listeners here, so entryRowClick is called
        // for this grid's rows.
        CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
        cardEntry.addRowClickListener(this);
        cardEntry.addDataBindListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("入参数据，[{}]", customParams);
        this.fillAttachEntryEntity();
    }

    /**
     * Rebuilds the card entry from the attachment query, or leaves it empty when both ids are
     * blank.
     */
    private void fillAttachEntryEntity() {
        // Clears existing rows first so a reload after a delete does not keep the removed rows or
        // add duplicates.
        this.clearListData(ENTRYENTITY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String expenseId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");
        // Returns only when both ids are blank; if just one is set, the query still runs with the
        // other passed as is.
        if (StringUtils.isBlank(expenseId)
                && StringUtils.isBlank(entityId)) {
            return;
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray jSONArray = attachQueryService.queryFpzsAttach(expenseId, entityId, null, true);
        List<Map<String, Object>> resultList = jSONArray.stream().map(invoiceObj -> {
            JSONObject attach = (JSONObject) invoiceObj;
            // A LinkedHashMap keeps the column order, and each key must match a field name of the
            // entry, because the keys are passed straight to setValue below.
            Map<String, Object> temMap = Maps.newLinkedHashMap();
            temMap.put(                            "id", attach.getLong("attachId"));
            temMap.put(                "attach_name", attach.getString("attachName"));
            temMap.put(                    "remark", attach.getString("remark"));
            temMap.put(                    "attach_url", this.getServerPictureUrl(attach.getString("attachUrl")));
            temMap.put(           "create_time", attach.getString("createTime"));
            return temMap;
        }).collect(Collectors.toList());
        // The rows are filled between beginInit and endInit, so the setValue calls count as
        // initial data and not as user edits handled by propertyChanged.
        getModel().beginInit();
        resultList.stream().forEach(map -> {
            int row = getModel().createNewEntryRow(ENTRYENTITY);
            map.entrySet().stream().forEach(modelEntry ->
                    getModel().setValue(modelEntry.getKey(), modelEntry.getValue(), row));
        });
        getModel().endInit();
        getView().updateView(ENTRYENTITY);
    }

    private void clearListData(String entryKey) {
        this.getModel().deleteEntryData(entryKey);
    }

    public String getServerPictureUrl(String attachUrl) {
        return UrlService.getAttachmentPreviewUrl(attachUrl);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRYENTITY);
        // The user id prefixes the page-cache key, so the flag names this user's pending checkbox
        // reset.
        String cacheKey = RequestContext.get().getUserId();
        switch (key) {
            case "del_btn":
                // The rows are read at click time only to check and count them; confirmCallBack
                // reads the selection again once the user answers.
                int[] rows = cardEntry.getSelectRows();
                if (rows.length < 1) {
                    this.getView().showTipNotification("请先选择附件", 2000);
                    return;
                }
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), "我再想想");
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), "删除");
                this.getView().showConfirm(String.format("确认将这%s个附件从报销单上删除？", rows.length), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_del"), btnNameMaps);
                break;
            case "cardentryflexpanelap6":
                // A card was clicked, so the button label is refreshed with the current count and
                // the select-all box is unticked. The flag is put in the cache before setValue so
                // that propertyChanged finds it, removes it and returns, leaving the user's row
                // selection as it is. The remove afterwards clears the flag in case no change
                // event was raised.
                this.countAttach(cardEntry.getSelectRows());
                this.getPageCache().put(cacheKey + "all_check_btn", "1");
                this.getModel().setValue("all_check_btn", false);
                this.getPageCache().remove(cacheKey + "all_check_btn");
                break;
            default:
                this.getView().close();
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRYENTITY);
        int[] delRows = cardEntry.getSelectRows();
        // The callback id is not checked, so a Yes from any confirm on this form runs the delete.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (delRows.length < 1) {
                return;
            }
            // Row indexes are turned into attachment ids while the old rows still exist, because
            // fillAttachEntryEntity clears the entry straight after the delete.
            List<String> attachIds = new ArrayList<>(delRows.length);
            Arrays.stream(delRows).forEach(c -> {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, c);
                attachIds.add(dynamicObject.getString("id"));
            });
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String expenseId = (String) customParams.get("billId");
            String entityId = (String) customParams.get("entityId");
            AttachQueryService attachQueryService = new AttachQueryService();
            attachQueryService.deleteFpzsAttach(expenseId, entityId, null, attachIds);
            this.fillAttachEntryEntity();
            cardEntry = (CardEntry) this.getView().getControl(ENTRYENTITY);
            // The selection is read again after the reload, and the button label and select-all
            // box are reset to match it.
            this.countAttach(cardEntry.getSelectRows());
            this.getModel().setValue("all_check_btn", false);
            this.getView().showSuccessNotification("删除成功", 2000);
        }
    }

    /**
     * Puts the selection count into the delete button text, for example 3 selected rows give
     * "删除（3）" and none gives plain "删除".
     */
    private void countAttach(int[] selectRows) {
        Map<String, Object> ctrl = new HashMap<>();
        if (selectRows.length > 0) {
            ctrl.put("text", new LocaleString(String.format("删除（%s）", selectRows.length)));
        } else {
            ctrl.put("text", new LocaleString("删除"));
        }
        this.getView().updateControlMetadata("del_btn", ctrl);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        String cacheKey = RequestContext.get().getUserId();
        switch (fieldKey) {
            case "all_check_btn":
                // A non-blank flag means click set this field itself. The flag is used up here and
                // nothing else happens, so the selection is not cleared.
                String cachevalue = this.getPageCache().get(cacheKey + "all_check_btn");
                if (StringUtils.isNotBlank(cachevalue)) {
                    this.getPageCache().remove(cacheKey + "all_check_btn");
                    return;
                }
                Boolean allCheckValue = (Boolean)this.getModel().getValue("all_check_btn");
                CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
                // The selection is cleared both in the server-side entry state and in the client
                // grid before it is rebuilt, so unticking the box leaves nothing selected.
                cardEntry.clearEntryState();
                ((FormView)this.getView()).getClientProxy().invokeControlMethod("entryentity", "clearSelRows", new Object[0]);
                if (allCheckValue) {
                    List<Integer> arr = Lists.newLinkedList();
                    // With the box ticked, indexes 0 up to endIndex minus one are selected, for
                    // example endIndex 3 gives rows 0, 1 and 2.
                    int endIndex = cardEntry.getEntryData().getEndIndex();
                    for(int i = 0; i < endIndex; ++i) {
                        arr.add(i);
                    }

                    int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
                    cardEntry.selectRows(arr1, 1);
                }
                cardEntry = (CardEntry)this.getView().getControl("entryentity");
                this.countAttach(cardEntry.getSelectRows());
                break;
            default:
                this.getView().close();
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry clickCardEntry = (CardEntry)evt.getSource();
        int currentRow = evt.getRow();
        // Only "row", "allowEdit", "allowDel" and "id" are passed to the opened form. Edit and
        // delete are both set to false, so the detail form opens read-only.
        Map<String, Object> value = new HashMap(4);
        value.put("row", currentRow);
        boolean allowEdit = false;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);
        if (StringUtils.equals("entryentity", clickCardEntry.getEntryKey())) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, currentRow);
            value.put("id", dynamicObject.getLong("id"));
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            showParameter.setCloseCallBack(new CloseCallBack(this, "abcd"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(value);
            this.getView().showForm(showParameter);
        }
    }


}
