/*
 * Shows one invoice on a mobile page and lets the user edit it and attach photos to it. The
 * invoice comes from the page's show parameters. It is drawn into the panel for its type and kept
 * as JSON in the page cache under "invoice", together with "invoiceArray" and "index". Editing
 * opens a modal form whose callback re-verifies the invoice, replaces it in the cached list and
 * removes duplicates by serialNo, then redraws and notifies the parent page. Photo uploads are
 * hashed and stored as attachment records, and each is linked to the invoice's serialNo. On close,
 * the cached list is handed back to the parent.
 */
package kd.imc.rim.formplugin.mobile.thirdpart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.h5.H5InvoiceUpdatePlugin;

public class InvoiceDetailFormPlugin extends AbstractMobFormPlugin {
    private static Log logger = LogFactory.getLog(H5InvoiceUpdatePlugin.class);

    private static final String ATTACH_ENTITY = "attach_entity";

    /**
     * Used by extracted to delete an invoice by its serial number.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    /**
     * 含价税合计的发票
     */
    private static final String[] ADDEDTAX_ARR = new String[]{"1", "2", "3", "4", "5", "7", "12", "13", "15", "21","26","27"};
    /**
     * 火车票飞机票
     */
    private static final String[] TRAVEL_ARR = new String[]{"9", "10", "16", "17", "20"};
    private static final String[] PLACE_ARR = new String[]{"8", "14"};

    /**
     * 注册事件
     * @param e the event object which triggered this call
     */
    @Override
    public void registerListener(EventObject e) {
        // Any other clickable key that reaches click, such as del_invoice, only gets the "not
        // developed" tip.
        addClickListeners("edit_invoice","del_invoice");
    }

    /**
     * 初始化数据
     * @param e the event object which triggered this call
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = getControl("customcontrolap");
        // The upload control is set up before initView draws the invoice, so the attach area
        // exists when the serialNo check enables or disables it.
        attachService.initH5AttachUpload(Boolean.FALSE, customcontrol, "add_attach");

        initView();
    }

    /**
     * 数据处理
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // The row index the parent passed in is echoed back untouched, so the parent can tell
        // which of its rows this list belongs to.
        Object row = parentCustomParams.get("row");

        // Reads the list as it stands after any edits and de-duplication in closedCallBack, not
        // the list the page was opened with.
        JSONArray invoiceArray =JSON.parseArray(getView().getPageCache().get("invoiceArray"));
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("invoices", invoiceArray.toJSONString());
        customParams.put("row",row);
        this.getView().returnDataToParent(customParams);
    }

    /**
     * 事件入口
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("edit_invoice".equals(key)) {
            showEditView();
        } else {
            getView().showTipNotification("功能尚未开发...");
        }
    }

    /**
     * 回调
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The cast to Map suits the edit form's return data; the attach actions below read the
        // same data as a JSONObject.
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if ("h5_eidtInvoice".equals(closedCallBackEvent.getActionId())) {

            // The edit form closed without returning an invoice, so the cache and the view are
            // left as they are.
            if (null == callBackData || null == callBackData.get("invoice")) {
                return;
            }
            // The cached invoice from before the edit; its serialNo and type are compared against
            // the edited one.
            JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
            JSONObject editInvoice = (JSONObject)callBackData.get("invoice");
            Long mainId = editInvoice.getLong("mainId");
            // Re-verifies by mainId and keeps only the first result, so the values shown come from
            // verification rather than straight from the edit form.
            editInvoice = VerifyUtil.verifyByMainIds(new HashMap<>(), Stream.of(mainId).collect(Collectors.toList()), true).getJSONObject(0);
            Long invoiceType =  InputInvoiceTypeEnum.getInvoiceTypeByAwsType(editInvoice.getString("invoiceType"));
            // Converts the type string in the verified result to the internal Long code, so the
            // cached invoice holds that code.
            editInvoice.put("invoiceType", invoiceType);
            JSONArray invoiceArray = JSON.parseArray(getView().getPageCache().get("invoiceArray"));
            int index = Integer.parseInt(getView().getPageCache().get("index"));
            // The list and the visible panel change only when the serialNo changed; with the same
            // serialNo, only the cached single invoice is replaced.
            if (!editInvoice.getString("serialNo").equals(invoice.getString("serialNo"))) {
                String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
                // Hides the old type's panel, so a type change does not leave two panels visible
                // once showInvoiceFlex reveals the new one.
                getView().setVisible(Boolean.FALSE, "invoice_" + awsInvoiceType);
                invoiceArray.set(index, editInvoice);
                // 修改发票后需去重
                for (int invoiceIndex = invoiceArray.size()-1; invoiceIndex>=0; invoiceIndex--) {
                    JSONObject invoiceTemp = invoiceArray.getJSONObject(invoiceIndex);
                    if (index != invoiceIndex && editInvoice.getString("serialNo").equals(invoiceTemp.getString("serialNo"))) {
                        invoiceArray.remove(invoiceIndex);
                        // 删除时，index强制至前面一行
                        if (invoiceIndex < index) {
                            index--;
                        }
                    }
                }
            }
            // The updated list, its size, the invoice and its position are saved so that a later
            // edit, notifyParentPage and beforeClosed all see the same state.
            getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            getView().getPageCache().put("size", invoiceArray.size()+"");
            getView().getPageCache().put("invoice",editInvoice.toJSONString());
            getView().getPageCache().put("index",index+"");
            showInvoiceFlex(editInvoice);
            notifyParentPage();
        }
        if ("rim_h5_attach_operate".equals(closedCallBackEvent.getActionId())
                || "rim_h5_attach_detail".equals(closedCallBackEvent.getActionId())) {
            // The attach forms return a JSONObject carrying type and rowIndex, which
            // dealAttachCallback reads.
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            dealAttachCallback(returnData);
        }

    }

    /**
     * 拍照上传
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        if ("cameraUpload".equals(e.getEventName())) {
            logger.info("拍照上传：" + eventArgs);
            JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
            // The serialNo becomes the relation_id of the attachment link, so uploads are refused
            // without it.
            if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
                getView().showTipNotification("发票关键字段缺失，不支持绑定附件，请编辑补全");
            } else {
                String serialNo = invoice.getString("serialNo");
                JSONArray fileArray = JSON.parseArray(eventArgs);
                for (int i = 0; i < fileArray.size(); i++) {
                    JSONObject fileJson = fileArray.getJSONObject(i);
                    // Entries whose status is anything other than "success" are skipped silently.
                    if ("success".equals(fileJson.getString("status"))) {
                        String urlPath = fileJson.getString("url");
                        // The file name is the part of the URL after the last slash.
                        String fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1, urlPath.length());
                        FileService service = FileServiceFactory.getAttachmentFileService();
                        InputStream fileInputStream = service.getInputStream(urlPath);
                        // The SHA-256 of the stored file's content is the key used to find an
                        // identical earlier upload.
                        String attachHash = FileUtils.getSHA256(fileInputStream);
                        // Names longer than 50 characters are cut to their first 31 characters,
                        // plus a dot and the text after the last dot. Example: a 60-character name
                        // ending in ".jpg" becomes 31 characters + ".jpg".
                        if (fileName.length() > 50) {
                            getView().showTipNotification("文件名过长，已自动为您截取前30个字符");
                            String fileFormat = fileName.substring(fileName.lastIndexOf('.') + 1);
                            fileName = fileName.substring(0, 31).concat(".").concat(fileFormat);
                        }
                        QFilter hashFilter = new QFilter("attach_hash_value", "=", attachHash);
                        // An existing attachment with the same hash is reused, so the same image
                        // uploaded twice shares one record.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                                "id, attach_url, attach_name, remark, create_time", hashFilter.toArray());
                        if (ObjectUtils.isEmpty(dynamicObject)) {
                            // A new record is created only when no hash match exists; it is
                            // stamped with a fresh UUID attach_no, the current user and
                            // attach_type 2.
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                            dynamicObject.set("create_time", new Date());
                            dynamicObject.set("attach_name", fileName);
                            String attachNo = UUID.randomUUID();
                            dynamicObject.set("attach_no", attachNo);
                            dynamicObject.set("user", Long.parseLong(RequestContext.get().getUserId()));
                            dynamicObject.set("attach_url", urlPath);
                            dynamicObject.set("attach_type", 2);
                            dynamicObject.set("original_name", fileName);
                            dynamicObject.set("attach_hash_value", attachHash);
                            dynamicObject.set("update_time", new Date());
                            dynamicObject = (DynamicObject) ImcSaveServiceHelper.save(dynamicObject);
                        }
                        if (!ObjectUtils.isEmpty(dynamicObject)) {
                            String attachid = dynamicObject.getString("id");
                            // A link is identified by attachment id, invoice serialNo and
                            // relation_type "2", and is created only if absent, so re-uploading
                            // the same photo adds no duplicate link.
                            QFilter relationFilter = new QFilter("attach_id", "=", attachid).and(
                                    "relation_id", "=", serialNo).and("relation_type", "=", "2");
                            DynamicObject relationObject = QueryServiceHelper.queryOne("rim_attach_relation",
                                    "attach_id, relation_type", relationFilter.toArray());
                            if (ObjectUtils.isEmpty(relationObject)) {
                                relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                                relationObject.set("attach_id", attachid);
                                relationObject.set("relation_type", "2");
                                relationObject.set("relation_id", serialNo);
                                ImcSaveServiceHelper.save(relationObject);
                            }
                            // Records the attachment id in the page's uploaded_attach set.
                            setAttachValue(dynamicObject);
                        }
                    }
                }
            }
        }
    }

    /**
     * 界面初始化
     */
    private void initView() {
        // The message field is made read-only.
        getView().setEnable(Boolean.FALSE, "inv_message");
        // 初始化票种
        invisibleInvoiceFlex();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The whole custom-parameter map is treated as the invoice by round-tripping it through
        // JSON.
        JSONObject invoices = JSONObject.parseObject(JSONObject.toJSONString(customParams));
        logger.info("编辑预览界面发票数据初始化：" + invoices);
        if (invoices != null) {
            showInvoiceFlex(invoices);
            getView().getPageCache().put("invoice", invoices.toJSONString());
        } else {
            // With no invoice object, only the empty-state panel is shown.
            showInitFlex();
        }
    }

    /**
     * 展示对应的发票信息
     * @param invoice 发票json对象
     */
    private void showInvoiceFlex(JSONObject invoice) {
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // Normalises the type through the internal code back to the type string, giving the panel
        // key "invoice_" + that string.
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        // 展示对应票种
        getView().setVisible(Boolean.TRUE, "invoice_" + awsInvoiceType);
        // Maps invoice JSON keys to control keys; a null map, for a type with no field list,
        // leaves the type field and all other fields unset.
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        if (invoiceFieldMap != null) {
            getModel().setValue("invoicetype", invoice.getString("invoiceType"));
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                // 处理暂未加入form的控件
                if (null != getControl(invoiceField.getValue())) {
                    getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                    // 多个字段拼接到同一控件
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = invoice.getString(valueKey);
                            if (StringUtils.isNotEmpty(fieldValue)) {
                                if (amountField.contains(valueKey)) {
                                    // Amount fields are formatted to two decimal places before
                                    // display.
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                getModel().setValue(invoiceField.getValue(), fieldValue);
                            }
                        }
                        continue;
                    }
                    String fieldValue = invoice.getString(invoiceField.getKey());
                    if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                        fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                    }
                    // A single-key field is written even when empty, which clears any value left
                    // from a previously shown invoice.
                    getModel().setValue(invoiceField.getValue(), fieldValue);
                }
            }
        }
        // 无关键信息不能添加附件
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            getView().setEnable(Boolean.TRUE, "flexpanelap11");
            getView().setEnable(Boolean.TRUE, "inv_attach");
        } else {
            getView().setEnable(Boolean.FALSE, "flexpanelap11");
            getView().setEnable(Boolean.FALSE, "inv_attach");
        }
        // 判断是否允许编辑
        if (!getEditAllowFlag(invoice)) {
            getView().setEnable(Boolean.FALSE, "edit_invoice");
        } else {
            getView().setEnable(Boolean.TRUE, "edit_invoice");
        }

    }

    /**
     * 发票编辑入口
     */
    private void showEditView() {
        // The cached invoice JSON string is passed as is; the edit form's result comes back
        // through closedCallBack under the action id set below.
        String invoice = getView().getPageCache().get("invoice");
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoice", invoice);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_h5_inv_edit");
        //设置弹出窗口的样式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置窗体关闭回调方法
        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_eidtInvoice");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 票种对应的flex
     */
    private void invisibleInvoiceFlex() {
        // Hides the panel for every listed type key, including some that are absent from the type
        // groups above.
        getView().setVisible(Boolean.FALSE, "invoice_1");
        getView().setVisible(Boolean.FALSE, "invoice_2");
        getView().setVisible(Boolean.FALSE, "invoice_3");
        getView().setVisible(Boolean.FALSE, "invoice_4");
        getView().setVisible(Boolean.FALSE, "invoice_5");
        getView().setVisible(Boolean.FALSE, "invoice_15");
        getView().setVisible(Boolean.FALSE, "invoice_12");
        getView().setVisible(Boolean.FALSE, "invoice_13");
        getView().setVisible(Boolean.FALSE, "invoice_7");
        getView().setVisible(Boolean.FALSE, "invoice_23");
        getView().setVisible(Boolean.FALSE, "invoice_9");
        getView().setVisible(Boolean.FALSE, "invoice_10");
        getView().setVisible(Boolean.FALSE, "invoice_16");
        getView().setVisible(Boolean.FALSE, "invoice_20");
        getView().setVisible(Boolean.FALSE, "invoice_8");
        getView().setVisible(Boolean.FALSE, "invoice_14");
        getView().setVisible(Boolean.FALSE, "invoice_17");
        getView().setVisible(Boolean.FALSE, "invoice_11");
        getView().setVisible(Boolean.FALSE, "invoice_19");
        getView().setVisible(Boolean.FALSE, "invoice_21");
        getView().setVisible(Boolean.FALSE, "invoice_26");
        getView().setVisible(Boolean.FALSE, "invoice_27");
        // The attach area stays disabled until showInvoiceFlex finds a serialNo.
        getView().setEnable(Boolean.FALSE, "flexpanelap11");
        getView().setEnable(Boolean.FALSE, "inv_attach");
        getView().setVisible(Boolean.FALSE, "init_flex");
    }

    /**
     * 删除发票
     *
     * @param serialNo 小票流水号
     */
    private void extracted(String serialNo) {
        boolean delResult = invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            // The failure tip stays up for 3000 ms; success shows nothing.
            getView().showTipNotification("删除失败!", 3000);
        }
    }

    /**
     * 初始化flex展示
     */
    private void showInitFlex() {
        // Empty state: every invoice, message and attach panel is hidden and only init_flex is
        // shown.
        getView().setVisible(Boolean.FALSE, "inv_image_flex");
        getView().setVisible(Boolean.FALSE, "inv_toast_flex");
        getView().setVisible(Boolean.FALSE, "flexpanelap1");
        getView().setVisible(Boolean.FALSE, "inv_message");
        getView().setVisible(Boolean.FALSE, "flexpanelap11");
        getView().setVisible(Boolean.FALSE, "inv_attach");
        getView().setVisible(Boolean.FALSE, "flexpanelap");
        getView().setVisible(Boolean.TRUE, "init_flex");

    }

    private void dealAttachMore() {
        MobileFormShowParameter moreForm = new MobileFormShowParameter();
        moreForm.setFormId("rim_h5_attach_operate");
        moreForm.getOpenStyle().setShowType(ShowType.Modal);
        JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
        // The attachment to act on is taken from the model's attachid field; the serialNo goes
        // along so the form can tell which invoice it belongs to.
        Long id = Long.parseLong(getModel().getValue("attachid").toString());
        Map<String, Object> customerParam = new HashMap<>(3);
        customerParam.put("attachId", id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        // The result comes back through closedCallBack to dealAttachCallback.
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
        moreForm.setCloseCallBack(closeCallBack);
        moreForm.setCustomParams(customerParam);
        this.getView().showForm(moreForm);
    }

    private void dealAttachCallback(JSONObject returnData) {
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        // Returns without changes when there is no data or no type.
        String operateType = returnData.getString("type");
        if (org.apache.commons.lang.StringUtils.isEmpty(operateType)) {
            return;
        }
        // rowIndex selects the attachment entry row that an edit writes to.
        int rowIndex = returnData.getInteger("rowIndex");
        switch (operateType) {
            case "edit":
                // An edit writes the returned name and remark back into that row.
                String attachName = returnData.getString("attach_name");
                String remark = returnData.getString("remark");
                getView().getModel().setValue("attach_name", attachName, rowIndex);
                getView().getModel().setValue("remark", remark, rowIndex);
                break;
            // A cancel changes nothing; any other type shows an error tip.
            case "cancel":
                break;
            default:
                getView().showErrorNotification("不支持的附件操作类型");
                break;
        }
    }

    private void showAttachDetail(Long id) {
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
        // Opens the detail form as a floating panel, passing the attachment id and the invoice
        // serialNo; its result is also handled by dealAttachCallback.
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);
        JSONObject customerParam = new JSONObject();
        customerParam.put("id", id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        showAttachEditForm.setCustomParams(customerParam);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }

    private void setAttachValue(DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        // Attachment ids already linked on this page are kept as a JSON set in the page cache
        // under uploaded_attach.
        String uploadedAttachStr = getPageCache().get("uploaded_attach");
        Set<String> uploadedAttachList = new HashSet<>(8);
        String attachId = dynamicObject.getString("id");
        if (StringUtils.isNotBlank(uploadedAttachStr)) {
            uploadedAttachList = (Set) SerializationUtils.fromJsonString(uploadedAttachStr, Set.class);
            // An id already in the set is not added again.
            if (uploadedAttachList.contains(attachId)) {
                return;
            }
        }
        uploadedAttachList.add(attachId);
        UrlService.getImageFullUrl(dynamicObject.getString("attach_url"));
        // The set is written back so later uploads in the same page see it.
        getPageCache().put("uploaded_attach", SerializationUtils.toJsonString(uploadedAttachList));
    }

    private void notifyParentPage() {
        Map<String, Object> customParams =getView().getFormShowParameter().getCustomParams();
        // The parent is notified only when its page id is cached and a row was passed in.
        if(getView().getPageCache().get("parentPageId")!=null&&customParams!=null&&customParams.get("row")!=null) {
            // Opens the parent page's cache by its id and writes row plus the full current list
            // under notifyData, for the parent to read.
            IPageCache cache = new PageCache(getView().getPageCache().get("parentPageId"));
            JSONArray invoiceArray = JSON.parseArray(getView().getPageCache().get("invoiceArray"));
            int row = Integer.parseInt(customParams.get("row").toString());
            JSONObject notifyData = new JSONObject();
            notifyData.put("row",row);
            notifyData.put("invoiceArray",invoiceArray);
            cache.put("notifyData", notifyData.toJSONString());
        }
    }

    /**
     * 判断各种条件，确定是否可以编辑
     * @param invoice
     * @return
     */
    private Boolean getEditAllowFlag(JSONObject invoice){
        Map<String, Object> customParams =getView().getFormShowParameter().getCustomParams();
        // Rules in order: an explicit allowEdit parameter wins; otherwise a non-empty
        // expenseStatus other than "1" forbids editing; a non-VAT type allows it; a VAT type
        // allows it only when checkStatus is non-empty and not "1". Example: a VAT invoice with
        // checkStatus "1" gives false.
        Boolean editAllowFlag = Boolean.FALSE;
        if (customParams != null && customParams.get("allowEdit")!=null) {
            // The parameter must hold a Boolean, because it is cast directly.
            editAllowFlag = (Boolean)customParams.get("allowEdit");
        } else if (StringUtils.isNotEmpty(invoice.getString("expenseStatus"))
                && !"1".equals(invoice.getString("expenseStatus"))) {
            editAllowFlag = Boolean.FALSE;
        } else if (!InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))){
            editAllowFlag = Boolean.TRUE;
        } else if (InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType")) && StringUtils.isNotEmpty(invoice.getString("checkStatus"))
                && !"1".equals(invoice.getString("checkStatus"))) {
            editAllowFlag = Boolean.TRUE;
        }
        return editAllowFlag;
    }

}
