/*
 * Lists the attachments of one bill in an entry grid and lets the user remove rows, but deletes
 * them on the server only when the submit button is pressed. On new data, the billId and entityId
 * custom parameters are used to query the attachments, and one grid row is filled per attachment.
 * Both delete paths ask for confirmation first: the toolbar item for selected rows and the
 * row-level delete_attach operation. The confirm callback then adds the rows' attachid values to a
 * JSON list in the page cache, removes the rows and refreshes the count label. Submit passes that
 * cached list to the query service for deletion, cancel closes without deleting, and the cache
 * entry is dropped before the form closes.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.imc.rim.common.invoice.query.AttachQueryService;

@SuppressWarnings("unchecked")
public class AttachDelAttachPlugin extends AbstractFormPlugin
 {


    /**
     * 日志记录
     */
    private static Log logger = LogFactory.getLog(AttachDelAttachPlugin.class);
    /**
     * Toolbar item key that starts the multi-row delete confirmation.
     */
    private static final String DELETE_ATTACH = "del_attach";
    private static final String ENTRY_ATTACH = "entry_attach";
    //取消按钮
    private static final String CANCEL_BUTTON = "cancelbutton";
     //提交按钮
    private static final String SUBMIT_BUTTON = "submitbutton";
    /**
     * Page-cache key holding the JSON array of attachment ids removed from the grid but not yet
     * deleted on the server.
     */
    private static final String DELETED_KEY = "deleted_attach";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The submit and cancel keys are registered both as toolbar items and as plain buttons, so
        // click() handles the buttons; itemClick() acts only on the delete item.
        addItemClickListeners("toolbarap_attach", SUBMIT_BUTTON, CANCEL_BUTTON);
        addClickListeners(SUBMIT_BUTTON, CANCEL_BUTTON);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
       showAttachList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        if (DELETE_ATTACH.equals(item)) {
            //多条删除
            multiDelete();
        }
    }

    @Override
    public void click(EventObject evt) {
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if(CANCEL_BUTTON.equals(key)){
            this.getView().close();
        }
        if(SUBMIT_BUTTON.equals(key)){
            // Rows removed from the grid reach the server only here; if nothing was removed no
            // service call is made, and the form closes either way.
            if (!ObjectUtils.isEmpty(getPageCache().get(DELETED_KEY))) {
                List<String> needDeleteAttachIds = SerializationUtils.fromJsonStringToList(getPageCache().get(DELETED_KEY), String.class);
                delete(needDeleteAttachIds);
            }
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The row-level delete operation removes nothing itself; it opens a confirmation whose
        // callback id delSingle routes a Yes answer to singleDelete.
        if("delete_attach".equals(afterDoOperationEventArgs.getOperateKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
            this.getView().showConfirm("确认要删除该附件？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener( ("delSingle")), btnNameMaps);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops the pending id list so it does not outlive this form, whether it was closed by
        // submit or cancel.
        getPageCache().remove(DELETED_KEY);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer acts, and the callback id picks the single or multi path; No leaves
        // the grid and the cache unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 当提示点击确认后，触发弹窗确认调用顺序
            if ("delSingle".equals(callBackId)) {
                singleDelete();
            }
            if ("delMulti".equals(callBackId)) {
                EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ATTACH);
                // The selection is read again at confirm time rather than passed from multiDelete.
                int[] selectRows = entryGrid.getSelectRows();
                List<String> deleteAttachIds = new ArrayList(selectRows.length);
                for (int i = 0; i < selectRows.length; i++) {
                    deleteAttachIds.add(getModel().getValue("attachid",selectRows[i]).toString());
                }
                // Newly removed ids are placed before those already pending: a cache of ["a"] plus
                // selected rows with ids b and c is stored as ["b","c","a"].
                if (!ObjectUtils.isEmpty(getPageCache().get(DELETED_KEY))) {
                    List<String> deletedAttachIds = SerializationUtils.fromJsonStringToList(getPageCache().get(DELETED_KEY), String.class);
                    deleteAttachIds.addAll(deletedAttachIds);
                }
                getPageCache().put(DELETED_KEY,SerializationUtils.toJsonString(deleteAttachIds));
                // The ids are collected before the rows are removed, because removing rows shifts
                // the indexes held in selectRows.
                getModel().deleteEntryRows(ENTRY_ATTACH,selectRows);
                updateAtachNum();
            }
        } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
        }
    }
    /**
     * 多条删除
     */
    private void multiDelete(){
        EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ATTACH);
        int[] selectRows = entryGrid.getSelectRows();
        // An empty selection only shows a two-second tip and opens no confirmation.
        if(selectRows==null || selectRows.length<1){
            this.getView().showTipNotification("请先选择需要删除的附件",2000);
        }else{
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
            this.getView().showConfirm("确认要删除该附件？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener( ("delMulti")), btnNameMaps);
        }
    }

    /**
     * 单条删除
     */
    private void singleDelete(){
        //选择要删除的行
        int attachIndex = getModel().getEntryCurrentRowIndex(ENTRY_ATTACH);
        // The grid's current row picks the single row to delete; its attachid is read before the
        // row is removed, using the same cache merge as the multi path.
        String attachId = getModel().getValue("attachid",attachIndex).toString();
        //把要删除的附件id存到pagecache中
        List<String> attachIds = new ArrayList<>(16);
        attachIds.add(attachId);
        if (!ObjectUtils.isEmpty(getPageCache().get(DELETED_KEY))) {
            List<String> deletedAttachIds = SerializationUtils.fromJsonStringToList(getPageCache().get(DELETED_KEY), String.class);
            attachIds.addAll(deletedAttachIds);
        }
        getPageCache().put(DELETED_KEY,SerializationUtils.toJsonString(attachIds));
        //移除要删除的行
        getModel().deleteEntryRow(ENTRY_ATTACH,attachIndex);
        updateAtachNum();
    }
    /**
     * The billId and entityId custom parameters identify the bill whose attachments are deleted;
     * the third argument is passed as null.
     */
    private void delete(List<String> deleteAttachIds) {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        String expenseId = (String) customParam.get("billId");
        String entityId = (String) customParam.get("entityId");
        AttachQueryService attachQueryService = new AttachQueryService();
        attachQueryService.deleteFpzsAttach(expenseId, entityId, null, deleteAttachIds);

    }
    private void showAttachList() {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        String expenseId = (String) customParam.get("billId");
        String entityId = (String) customParam.get("entityId");
        // The query is skipped only when both ids are empty; with either one present it still
        // runs.
        if (StringUtils.isEmpty(expenseId) && StringUtils.isEmpty(entityId)) {
            return;
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray attaches = attachQueryService.queryFpzsAttach(expenseId, entityId, null, true);
            // With no attachments the method returns before updating the count label, so the label
            // keeps its initial text.
            if (CollectionUtils.isEmpty(attaches)) {
                return;
            }
            for (int i = 0; i < attaches.size(); i++) {
                JSONObject jsonObject = attaches.getJSONObject(i);
                // Null or empty JSON entries are skipped, so the row count can be lower than the
                // array size.
                if (ObjectUtils.isEmpty(jsonObject)) {
                    continue;
                }
                int attachIndex = getModel().createNewEntryRow(ENTRY_ATTACH);
                getModel().setValue("attach_name", jsonObject.get("attachName"),attachIndex);
                getModel().setValue("attach_type", jsonObject.get("attachType"),attachIndex);
                getModel().setValue("upload_date", jsonObject.get("createTime"),attachIndex);
                getModel().setValue("attach_remark", jsonObject.get("remark"),attachIndex);
                // The attachid column is what both delete paths read back to build the pending id
                // list.
                getModel().setValue("attachid", jsonObject.get("attachId"),attachIndex);
            }
        updateAtachNum();
    }
    /**
     * 更新附件张数
     */
    private void updateAtachNum(){
        Label labelapAttachMsgCount=(Label)this.getView().getControl("labelap_attach_msg_count");
        // The label follows the grid's row count, so after deleting two of five rows it reads 共3张.
        int rowCount = getModel().getEntryRowCount(ENTRY_ATTACH);
        labelapAttachMsgCount.setText(String.format("共%s张",rowCount));
    }
}
