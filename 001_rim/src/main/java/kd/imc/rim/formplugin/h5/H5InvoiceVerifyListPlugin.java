/*
 * Shows imported invoices on a mobile page as two card lists: invoices that passed the import
 * rules come from the "importInvoice" parameter, and rejected ones come from "filterInvoice".
 * Clicking a row opens a detail form, and clicking an operation button opens a shared operate
 * form. Before either form opens, the clicked list and row are cached under keys prefixed with
 * this page's id. When the child form closes, closedCallBack reads those keys and calls
 * deleteCurrentInvoice for a delete result. That method removes the row, refreshes the counts and
 * clears the invoice from the index page's selection, and it may also delete the stored invoice
 * and its attachments. The import button returns to the parent only while the compliant list has
 * rows, and cancel clears the index page's selection caches and closes this page and its parent.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.OperateType;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * List-H5-发票移动端校验页面
 *
 */
public class H5InvoiceVerifyListPlugin extends AbstractMobFormPlugin implements RowClickEventListener {
    private static Log logger = LogFactory.getLog(H5InvoiceVerifyListPlugin.class);


    /**
     * Keys of the two card entries. Row fields of the second list carry a "1" suffix (id1,
     * total_amount1, serial_no1, invoice_info1), which fillEntryEntity and deleteCurrentInvoice
     * rely on.
     */
    public static final String LEGAL_ENTITY = "legal_entity";
    public static final String ILLEGAL_ENTITY = "illegal_entity";

    /**
     * Used only to delete the stored invoice when the delete request comes from the detail form.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Rows of both lists report to entryRowClick, and the four buttons report to click.
        CardEntry cardEntry = this.getView().getControl("legal_entity");
        cardEntry.addRowClickListener(this);
        CardEntry cardEntry1 = this.getView().getControl("illegal_entity");
        cardEntry1.addRowClickListener(this);

        this.addClickListeners("operation", "operation_1", "cancel", "import");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("H5InvoiceVerifyListPlugin-请求参数", customParams);
        // Without custom parameters both lists stay empty.
        if (MapUtils.isEmpty(customParams)) {
            return;
        }

        // A missing key yields null, which CollectionUtils.isEmpty treats as empty, so the list is
        // skipped.
        JSONArray legalInvoice = (JSONArray) customParams.get("importInvoice");
        // 填充 entry-entity
        if(!CollectionUtils.isEmpty(legalInvoice)) {
            fillEntryEntity(legalInvoice, LEGAL_ENTITY);
            // The header count and the import button text come from the array size.
            updateInvoiceNum("legal", legalInvoice.size());
        }

        JSONArray illegalInvoice = (JSONArray) customParams.get("filterInvoice");
        if(!CollectionUtils.isEmpty(illegalInvoice)) {
            fillEntryEntity(illegalInvoice, ILLEGAL_ENTITY);
            updateInvoiceNum("illegal", illegalInvoice.size());
        }

        // The tip is raised after both lists are filled and names the number of rejected invoices.
        if(!CollectionUtils.isEmpty(illegalInvoice)) {
            this.getView().showTipNotification("导入失败!存在" + illegalInvoice.size() + "张发票不符合导入规则，请点击发票详情查看失败原因", 2500);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // Both operation buttons open the same modal operate form, limited to delete and cancel.
        if ("operation".equals(key) || "operation_1".equals(key)) {
            MobileFormShowParameter moreForm = new MobileFormShowParameter();
            moreForm.setFormId("rim_h5_common_operate");
            moreForm.getOpenStyle().setShowType(ShowType.Modal);
            // The cached key later tells deleteCurrentInvoice which list the row belongs to:
            // "operation" means the compliant list and "operation_1" the rejected one.
            CacheHelper.put(this.getView().getPageId().concat("click_operation"), key, 300);

            if ("operation".equals(key)) {
                // The row index is the current row of the matching entry and is cached as a string
                // with a timeout of 600, unlike the 300 used elsewhere.
                CacheHelper.put(this.getView().getPageId().concat("click_row"),
                        String.valueOf(control.getModel().getEntryCurrentRowIndex(LEGAL_ENTITY)), 600);
            } else {
                CacheHelper.put(this.getView().getPageId().concat("click_row"),
                        String.valueOf(control.getModel().getEntryCurrentRowIndex(ILLEGAL_ENTITY)), 600);
            }
            // 设置回调
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_common_operate");
            moreForm.setCloseCallBack(closeCallBack);
            moreForm.setCustomParam("showOperate", Arrays.asList(OperateType.DELETE.getCode(), OperateType.CANCEL.getCode()));
            this.getView().showForm(moreForm);
        }

        if ("import".equals(key)) {
            // Import is refused when the compliant list is empty, for example after every
            // compliant row was deleted here.
            int legalRowCount = this.getModel().getEntryRowCount(LEGAL_ENTITY);
            if (legalRowCount <= 0){
                this.getView().showTipNotification("请先导入合规数据");
                return;
            }

            // Returns the string "import" to the parent before closing.
            this.getView().returnDataToParent(key);
            this.getView().close();
        }

        if ("cancel".equals(key)) {
            // The index page id comes from this page's stored custom parameters, and that page's
            // selected invoice and attachment caches are dropped.
            Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
            String indexPageId = (String) params.get("indexPageId");
            CacheHelper.remove(indexPageId + "cache_selected_invoice");
            CacheHelper.remove(indexPageId + "cache_selected_attach");

            this.getView().returnDataToParent(key);
            // 关闭支持识别上传页面
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().returnDataToParent(key);
                this.getView().getParentView().close();
            }
            this.getView().close();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Builds the detail form's parameters: the index page id, the showAttach flag and the
        // clicked row's invoice info, read from invoice_info or invoice_info1 depending on the
        // list.
        CardEntry clickCardEntry = (CardEntry)evt.getSource();
        int currentRow = evt.getRow();

        Map<String, Object> param = new HashMap<>(3);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        String showAttach = (String) customParams.get("showAttach");
        param.put("indexPageId", indexPageId);
        param.put("showAttach", showAttach);

        if (LEGAL_ENTITY.equals(clickCardEntry.getEntryKey())) {
            param.put("invoice", this.getModel().getValue("invoice_info", currentRow));
            // Caches the same key values the operation buttons use, so a delete returned by the
            // detail form is routed to the right list.
            CacheHelper.put(this.getView().getPageId().concat("click_operation"), "operation", 300);
        } else {
            param.put("invoice", this.getModel().getValue("invoice_info1", currentRow));
            CacheHelper.put(this.getView().getPageId().concat("click_operation"), "operation_1", 300);
        }
        // The row is cached here with a timeout of 300.
        CacheHelper.put(this.getView().getPageId().concat("click_row"), String.valueOf(currentRow), 300);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("rim_h5_inv_verify_detail");
        showParameter.setCustomParams(param);
        showParameter.setCloseCallBack(new CloseCallBack(this, "rim_h5_inv_verify_detail"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both cache values are read up front for the checks in either branch.
        String clickOperation = CacheHelper.get(this.getView().getPageId().concat("click_operation"));
        String clickRow = CacheHelper.get(this.getView().getPageId().concat("click_row"));

        // The operate form returns an OperateType. Only DELETE acts; an empty result returns at
        // once and any other type does nothing.
        if ("rim_h5_common_operate".equals(actionId)) {
            OperateType returnData = (OperateType) closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            if (ObjectUtils.isEmpty(clickOperation) || ObjectUtils.isEmpty(clickRow)) {
                this.getView().showErrorNotification("找不到点击的对象");
            }

            if (OperateType.DELETE == returnData) {
                // Passing false removes the row and the index page selection, but leaves the
                // stored invoice and its attachments in place; their attachment ids are only
                // looked up.
                deleteCurrentInvoice(Boolean.FALSE);
            }
        }

        if ("rim_h5_inv_verify_detail".equals(actionId)) {
            if (ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {
                return;
            }
            if (ObjectUtils.isEmpty(clickOperation) || ObjectUtils.isEmpty(clickRow)) {
                this.getView().showErrorNotification("找不到点击的对象");
            }

            // The detail form returns the string "delete" to also delete the stored invoice and
            // its attachments.
            if ("delete".equals(closedCallBackEvent.getReturnData())) {
                deleteCurrentInvoice(Boolean.TRUE);
            }
        }
    }

    /**
     * Removes the cached clicked row from its list. deleteOriginal chooses between deleting the
     * stored invoice with its attachments and only collecting its attachment ids.
     */
    private void deleteCurrentInvoice(Boolean deleteOriginal) {
        String clickOperation = CacheHelper.get(this.getView().getPageId().concat("click_operation"));
        String clickRowStr = CacheHelper.get(this.getView().getPageId().concat("click_row"));
        // Blank values, for example after the cache timeout has passed, stop the method before any
        // change.
        if (StringUtils.isBlank(clickOperation) || StringUtils.isBlank(clickRowStr)) {
            this.getView().showErrorNotification("找不到点击的对象");
            return;
        }
        int clickRow = Integer.parseInt(clickRowStr);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both serial numbers are read at the same index, but only the one belonging to the
        // clicked list is used.
        String serial_no = String.valueOf(this.getModel().getValue("serial_no", clickRow));
        String serial_no1 = String.valueOf(this.getModel().getValue("serial_no1", clickRow));

        String indexPageId = (String) customParams.get("indexPageId");

        Long invoiceId;
        BigDecimal invoiceAmount;
        String serialNo;
        if ("operation".equals(clickOperation)) {
            // Id and amount are read before deleteEntryRow, because afterwards the index points at
            // the next row.
            invoiceId = Long.parseLong(this.getModel().getValue("id", clickRow).toString());
            invoiceAmount = (BigDecimal) this.getModel().getValue("total_amount", clickRow);
            this.getModel().deleteEntryRow(LEGAL_ENTITY, clickRow);
            serialNo = serial_no;
            updateInvoiceNum("legal", this.getModel().getEntryRowCount(LEGAL_ENTITY));
            //识别上传页面数据
            String json = getView().getParentView().getPageCache().get("importInvoice");
            if(!StringUtils.isBlank(json)) {
                List<JSONObject> legalInvoices = SerializationUtils.fromJsonStringToList(json, JSONObject.class);
                for (int i = 0; i < legalInvoices.size(); i++) {
                    if (!ObjectUtils.isEmpty(legalInvoices.get(i)) && invoiceId.equals(legalInvoices.get(i).getLong("id"))) {
                        legalInvoices.remove(i);
                        break;
                    }
                }
                getView().getParentView().getPageCache().put("importInvoice", JSON.toJSONString(legalInvoices));
            }
        } else {
            // Rejected invoices are absent from the parent's cached import list, so only this
            // page's row and count change.
            invoiceId = Long.parseLong(this.getModel().getValue("id1", clickRow).toString());
            invoiceAmount = (BigDecimal) this.getModel().getValue("total_amount1", clickRow);
            this.getModel().deleteEntryRow(ILLEGAL_ENTITY, clickRow);
            serialNo = serial_no1;
            updateInvoiceNum("illegal", this.getModel().getEntryRowCount(ILLEGAL_ENTITY));
        }

        // 删除原始发票
        List<Long> deletedAttaches;
        if (deleteOriginal) {
            // On failure the method returns after clearing the cached click, so the index page
            // selection stays untouched although the row was already removed above.
            boolean delResult = invoiceCollectService.delInvoice(serialNo);
            if (!delResult) {
                this.getView().showTipNotification("删除失败!", 3000);
                CacheHelper.remove(this.getView().getPageId().concat("click_operation"));
                CacheHelper.remove(this.getView().getPageId().concat("click_row"));
                return;
            }

            //删除附件
             deletedAttaches = deletedAttaches(serialNo);
        } else {
            // May be null when the invoice has no attachment relations.
            deletedAttaches = getInvoiceAttaches(serialNo);
        }

        //删除索引页面数据
        Map<Long, BigDecimal> invoiceIds = new HashMap<>(1);
        invoiceIds.put(invoiceId, invoiceAmount);
        AbstractOperateService.deleteSelected(indexPageId, invoiceIds, deletedAttaches);

        // Clearing the keys keeps a later callback from acting on an outdated row.
        CacheHelper.remove(this.getView().getPageId().concat("click_operation"));
        CacheHelper.remove(this.getView().getPageId().concat("click_row"));
    }

    /**
     * Collects attachment ids of every relation whose relation_id equals the serial number, of any
     * relation_type. Returns null for none, and empty rows are skipped.
     */
    private List<Long> getInvoiceAttaches(String serialNo) {
        QFilter invoiceFilters = new QFilter("relation_id", "=", serialNo);
        DynamicObjectCollection attachRelations = QueryServiceHelper.query("rim_attach_relation", "attach_id",
                invoiceFilters.toArray());

        if (CollectionUtils.isEmpty(attachRelations)) {
            return null;
        }
        List<Long> attachesIds = new ArrayList<Long>(16);
        for (DynamicObject dynamicObject : attachRelations) {
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            attachesIds.add(dynamicObject.getLong("attach_id"));
        }
        return attachesIds;
    }

    /**
     * Deletes this invoice's relations of type "3" and the attachments that no other relation
     * uses. Returns the deleted attachment ids, or null for a blank serial number or no such
     * relations.
     */
    private List<Long> deletedAttaches(String serialNo) {
        if (StringUtils.isBlank(serialNo)) {
            return null;
        }
        QFilter attachRelationFilter = new QFilter("relation_type", "=", "3")
                .and("relation_id", "=", serialNo);
        DynamicObjectCollection attachRelations = QueryServiceHelper.query("rim_attach_relation", "attach_id",
                attachRelationFilter.toArray());
        if (attachRelations.isEmpty()) {
            return null;
        }

        List<Long> relationAttachIds = new ArrayList<Long>(attachRelations.size());
        for (DynamicObject attach : attachRelations) {
            if (ObjectUtils.isEmpty(attach)) {
                continue;
            }
            relationAttachIds.add(attach.getLong("attach_id"));
        }

        //查询关联次数，只删除一次的
        ORM orm = ORM.create();
        // Counts every relation of each attachment, of any type. Attachment A linked to this
        // invoice and one other gets attach_num 2 and is kept, while B linked only here gets 1 and
        // is deleted.
        QFilter attachFilter = new QFilter("attach_id", "in", relationAttachIds);
        DataSet needDeleteAttach = orm.queryDataSet(this.getClass().getName(),
                "rim_attach_relation", "attach_id as attach", attachFilter.toArray())
                .groupBy(new String[]{"attach"})
                .count("attach_num")
                .finish();
        List<Long> deleteAttachId = new ArrayList<>(8);
        while (needDeleteAttach.hasNext()) {
            Row row = needDeleteAttach.next();
            if (ObjectUtils.isEmpty(row)) {
                continue;
            }
            if (row.getLong("attach") == null) {
                continue;
            }
            if (row.getInteger("attach_num") == 1) {
                deleteAttachId.add(row.getLong("attach"));
            }
        }
        //删除归档附件关联表
        DeleteServiceHelper.delete("rim_attach_relation", attachRelationFilter.toArray());

        //删除附件
        if(!CollectionUtils.isEmpty(deleteAttachId)) {
            QFilter deleteAttachFilter = new QFilter("id", "in", deleteAttachId);
            DeleteServiceHelper.delete("rim_attach", deleteAttachFilter.toArray());
        }
        return deleteAttachId;
    }

    /**
     * 填充两个 entry-entity
     */
    private void fillEntryEntity(JSONArray invoiceArray, String listEntity) {
        // The service gets the entry key and the field suffix ("" or "1") matching that list's
        // field names.
        H5InvoiceListService h5InvoiceListService = null;
        if (LEGAL_ENTITY.equals(listEntity)){
            h5InvoiceListService = new H5InvoiceListService(this, listEntity, "");
        } else {
            h5InvoiceListService = new H5InvoiceListService(this, listEntity, "1");
        }
        List<Map<String, Object>> invoiceList = h5InvoiceListService.arrayToListMap(invoiceArray, Boolean.FALSE);
        h5InvoiceListService.setInvoiceData(invoiceList);
        h5InvoiceListService.fillEntryEntity();
    }

    /**
     * 修改发票数量
     */
    private void updateInvoiceNum(String flexName, Integer num) {
        // flexName is the "legal" or "illegal" panel; its abstract reads "共N张" (N in total), for
        // example num 3 gives "共3张".
        Map<String, Object> legalCtrl = new HashMap<>(1);
        legalCtrl.put("flexabstract", "共" + num + "张");
        this.getView().updateControlMetadata(flexName, legalCtrl);

        // Only the compliant count appears on the import button, for example 3 gives "导入合规发票（3）".
        if ("legal".equals(flexName)) {
            Map<String, Object> legalButtonCtrl = new HashMap<>(1);
            legalButtonCtrl.put("text", new LocaleString(String.format("导入合规发票（%s）", num)));
            this.getView().updateControlMetadata("import", legalButtonCtrl);
        }
    }

}
