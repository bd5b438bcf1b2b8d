/*
 * Drives a mobile H5 page that shows one invoice at a time from a list. From that page the user
 * can step through the list in a loop, open an edit form, delete the invoice, and bind photo
 * attachments to it. State is shared through the page cache. The keys "invoiceArray" (JSON array),
 * "index", "size" and "invoice" (the current invoice as JSON) hold that state. Every navigation,
 * edit and delete rewrites them and then re-renders through showInvoiceFlex. initView runs from
 * afterCreateNewData and fills these keys; later handlers parse them and assume they exist.
 * Changes reach the parent page through a "notifyData" entry in its page cache and through direct
 * updates to the parent's entry rows.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/***
 * 用户发票信息展示,支持下一张 上一张
 */
public class H5InvoiceUpdatePlugin extends AbstractFormPlugin implements CellClickListener {

    private static Log logger = LogFactory.getLog(H5InvoiceUpdatePlugin.class);

    /**
     * Key of the card entry that lists the current invoice's attachments. initAttachList clears
     * and refills it, and cellClick and dealAttachMore read the "attachid" of its current row.
     */
    private static final String ATTACH_ENTITY = "attach_entity";

    /**
     * Used only by delInvoiceBySerialNo, to delete an invoice on the backend by its serial number.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void registerListener(EventObject e) {
        // "show_more" gets both a click listener and an item-click listener; the click path is
        // dispatched in click().
        addClickListeners("edit_invoice", "del_invoice", "pre_page_flex", "next_page_flex", "show_more");
        addItemClickListeners("flexpanelap4");
        addItemClickListeners("show_more");

        // The attachment entry is cast to CardEntry so that tapping an attachment card is routed
        // to cellClick.
        CardEntry cardEntry = (CardEntry)this.getControl(ATTACH_ENTITY);
        cardEntry.addCellClickListener(this);
        // The "more" button gets its own click listener; click() sends it to dealAttachMore.
        Button moreButton = this.getControl("more");
        moreButton.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The upload control is set up before initView, and "add_attach" is passed to it. Its
        // later progress arrives as the cameraUploadStart and cameraUpload custom events handled
        // in customEvent.
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        //先处理下 附件上传
        CustomControl customcontrol = getControl("customcontrolap");
        attachService.initH5AttachUpload(Boolean.FALSE, customcontrol, "add_attach");
        initView();
    }

    /**
     * 	展示附件大图
     * @param cellClickEvent
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        // No row index is passed, so the value comes from the entry's current row, the card just
        // tapped. The row must hold an attachid for the parse to succeed.
        Long id = Long.parseLong(this.getModel().getValue("attachid").toString());
        showAttachDetail(id);
    }

    /**
     * Double clicks on attachment cards do nothing.
     */
    public void cellDoubleClick(CellClickEvent cellDoubleClickEvent) {
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the control key. Keys with no case fall through to default and are
        // ignored.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "pre_page_flex":
                prePage();
                break;
            case "next_page_flex":
                nextPage();
                break;
            case "edit_invoice":
                showEditView();
                break;
            case "del_invoice":
                delInvoice();
                break;
            case "more":
                dealAttachMore();
                break;
            case "show_more":
                showMore();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The edit form returns a Map. The attachment forms' return data is cast again to
        // JSONObject further down.
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();

        if ("h5_eidtInvoice".equals(closedCallBackEvent.getActionId())) {
            // If the edit form closed without returning an invoice, the cached list and the view
            // stay as they were.
            if (null == callBackData || null == callBackData.get("invoice")) {
                return;
            }
            // Snapshot of the invoice before editing. It is needed to compare serialNo and to
            // carry over uploadSeq.
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
            JSONObject editInvoice = (JSONObject) callBackData.get("invoice");
            Long mainId = editInvoice.getLong("mainId");
            // The edited invoice is fetched again by its mainId through VerifyUtil, so the cache
            // holds the verified server data with its verify results. Only the first element is
            // used.
            editInvoice = VerifyUtil.verifyByMainIds(new HashMap(), Stream.of(mainId).collect(Collectors.toList()), true).getJSONObject(0);
            // The type goes through the same conversion as in initView, so cached invoices keep a
            // consistent invoiceType for getAwsType.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(editInvoice.getString("invoiceType"));
            editInvoice.put("invoiceType", invoiceType);
            JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
            int index = Integer.parseInt(this.getView().getPageCache().get("index"));
            // The verified invoice replaces the entry at the current index. The same object is
            // stored, so the uploadSeq added below also reaches the array before it is serialized.
            invoiceArray.set(index, editInvoice);
            // When the serialNo changed, other entries carrying the new serialNo are dropped. The
            // loop runs backwards so that removals do not shift indexes not yet visited, and each
            // removal before the current index moves index down by one. Example: [A,B,C] with
            // index 2 edited to A's serialNo: i=0 is removed and index becomes 1, leaving [B,C'].
            if(!editInvoice.getString("serialNo").equals(invoice.getString("serialNo"))){
                String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
                // Hides the panel of the invoice's old type; showInvoiceFlex below shows the panel
                // for the new one.
                this.getView().setVisible(false, "invoice_" + awsInvoiceType);
                for(int i = invoiceArray.size() - 1; i >= 0 ; i--){
                    JSONObject invoiceTemp = invoiceArray.getJSONObject(i);
                    if(index != i && editInvoice.getString("serialNo").equals(invoiceTemp.getString("serialNo"))){
                        invoiceArray.remove(i);
                        if(i < index){
                            index -= 1;
                        }
                    }

                }
            }
            // Keeps the original upload order key, which initView sorts on.
            editInvoice.put("uploadSeq", invoice.getLong("uploadSeq"));
            this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            this.getView().getPageCache().put("size", invoiceArray.size() + "");
            this.getView().getPageCache().put("invoice", editInvoice.toJSONString());
            this.getView().getPageCache().put("index", index + "");
            // With one invoice left, paging makes no sense, so both arrows are hidden.
            if (invoiceArray.size() == 1) {
                this.getView().setVisible(false, "pre_page_flex");
                this.getView().setVisible(false, "next_page_flex");
            }
            showInvoiceFlex(editInvoice);
            notifyParentPage();
            Label pageLabelap = this.getControl("page_labelap");
            // The page label is 1-based, for example index 1 of 3 shows "2/3".
            pageLabelap.setText((index + 1) + "/" + invoiceArray.size());
            this.getView().showTipNotification("保存成功！");
        }
        // Both attachment forms report their changes back through the same handler, and afterwards
        // the parent receives the current list.
        if ("rim_h5_attach_operate".equals(closedCallBackEvent.getActionId()) || "rim_h5_attach_detail".equals(closedCallBackEvent.getActionId())) {
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            dealAttachCallback(returnData);
            notifyParentPage();
        }
    }

	@Override
	public void customEvent(CustomEventArgs e) {
	    String eventArgs = e.getEventArgs();
		// The upload control sends a start event before the files arrive; it only turns on the
		// loading overlay.
		if ("cameraUploadStart".equals(e.getEventName())) {
			logger.info("发票上传附件信息-cameraUploadStart：" + eventArgs);
			setLoading(true);
		} else if ("cameraUpload".equals(e.getEventName())) {
		    logger.info("发票上传附件信息-cameraUpload：" + eventArgs);
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
            // Attachments are linked by the invoice's serialNo, so an invoice without one cannot
            // take attachments.
            if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
                this.getView().showTipNotification("发票关键字段缺失，不支持绑定附件，请编辑补全");
            } else {
                String serialNo = invoice.getString("serialNo");
                JSONObject uploadData = JSON.parseObject(eventArgs);
                JSONArray fileArray = uploadData.getJSONArray("fileArray");
                // Each file whose status is "success" is processed; entries with any other status
                // are skipped.
                for (int i = 0; i < fileArray.size(); i++) {
                    JSONObject fileJson = fileArray.getJSONObject(i);
                    if ("success".equals(fileJson.getString("status"))) {
                        String urlPath = fileJson.getString("url");
                        String originalFileName = fileJson.getString("name");
                        if(originalFileName == null ){
                            // With no name given, the last URL path segment is used, for example
                            // "a/b/scan.jpg" gives "scan.jpg".
                            originalFileName = urlPath.substring(urlPath.lastIndexOf('/') + 1,  urlPath.length());
                        }
                        
                        FileService service = FileServiceFactory.getAttachmentFileService();
                        InputStream fileInputStream = service.getInputStream(urlPath);
                        // A SHA-256 of the file content serves as the deduplication key for
                        // rim_attach records.
                        String attachHash = FileUtils.getSHA256(fileInputStream);
                        // The name is split at its last dot, for example "scan.v2.jpg" gives the
                        // name "scan.v2" and the type "jpg". A name with no dot gets a null type.
                        int dotIndex = originalFileName.lastIndexOf('.');
                        String fileName = dotIndex == -1 ? originalFileName : originalFileName.substring(0, dotIndex);
                        String fileType = dotIndex == -1 ? null : originalFileName.substring(dotIndex + 1);
                        // Only these five lowercase extensions are accepted. Any other type,
                        // including null, shows an error, and the loop moves on to the next file.
                        if (!"png".equals(fileType) && !"bmp".equals(fileType) && !"jpg".equals(fileType) && !"jpeg".equals(fileType) && !"webp".equals(fileType)) {
                            this.getView().showErrorNotification("目前只支持图片格式作为附件");
                        } else {
                            // Names longer than 50 characters are cut to their first 30.
                            if (fileName.length() > 50) {
                                this.getView().showTipNotification("文件名过长，已自动为您截取前30个字符");
                                fileName = fileName.substring(0, 30);
                            }
                            // An existing attachment with the same content hash is reused, so one
                            // image is stored only once whatever its name.
                            QFilter hashFilter = new QFilter("attach_hash_value", "=", attachHash);
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                                    "id, attach_url, attach_name, remark, create_time, attach_category, attach_category.id, file_extension",
                                    hashFilter.toArray());
                            if (ObjectUtils.isEmpty(dynamicObject)) {
                                // A new record gets the "other" category, a random attach_no, the
                                // current user as owner and attach_type 2. The saved object
                                // replaces the local one, so its id is available for the relation
                                // below.
                                dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                                dynamicObject.set("create_time", new Date());
                                dynamicObject.set("attach_name", fileName);
                                String attachNo = UUID.randomUUID();
                                dynamicObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                                dynamicObject.set("attach_no", attachNo);
                                dynamicObject.set("user", Long.parseLong(RequestContext.get().getUserId()));
                                dynamicObject.set("attach_url", urlPath);
                                dynamicObject.set("attach_type", 2);
                                dynamicObject.set("original_name", originalFileName);
                                dynamicObject.set("attach_hash_value", attachHash);
                                dynamicObject.set("file_extension", fileType);
                                dynamicObject.set("update_time", new Date());
                                dynamicObject = (DynamicObject) ImcSaveServiceHelper.save(dynamicObject);
                            } else if(ObjectUtils.isEmpty(dynamicObject.get("attach_category")) || ObjectUtils.isEmpty(dynamicObject.get("attach_category.id"))){
                                dynamicObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                                H5AttachUploadPlugin.saveAttachField(dynamicObject.get("id"), "attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                            }
                            // Likewise, a missing file_extension is filled in from this upload and
                            // persisted.
                            if(ObjectUtils.isEmpty(dynamicObject.get("file_extension"))){
                                dynamicObject.set("file_extension", fileType);
                                H5AttachUploadPlugin.saveAttachField(dynamicObject.get("id"), "file_extension", fileType);
                            }
                            if (!ObjectUtils.isEmpty(dynamicObject)) {
                                String attachid = dynamicObject.getString("id");
                                // Relation type "3" links an attachment to an invoice serialNo. A
                                // link is created only when none exists, so uploading the same
                                // image twice for one invoice adds no second link.
                                QFilter relationFilter = new QFilter("attach_id", "=", attachid)
                                        .and("relation_id", "=", serialNo).and("relation_type", "=", "3");
                                DynamicObject relationObject = QueryServiceHelper.queryOne("rim_attach_relation",
                                        "attach_id, relation_type", relationFilter.toArray());
                                if (ObjectUtils.isEmpty(relationObject)) {
                                    relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                                    relationObject.set("attach_id", attachid);
                                    relationObject.set("relation_type", "3");
                                    relationObject.set("relation_id", serialNo);
                                    ImcSaveServiceHelper.save(relationObject);
                                }
                                // Runs for every accepted file, whether its link is new or not.
                                // refreshParentViewAttachCnt toggles the id in the parent row.
                                refreshParentViewAttachCnt(Long.parseLong(attachid));
                            }
                        }
                    }
                }
                // After the loop, the attachment cards are rebuilt from the relations, the parent
                // is notified and the loading overlay is hidden.
                initAttachList(serialNo);
                notifyParentPage();
                setLoading(false);
            }
		}
	}


    private void initView() {
        // The invoice field area is made read-only; changes go through the edit form.
        getView().setEnable(false, "inv_message");
        // Every type panel starts hidden, and showInvoiceFlex later shows only the one matching
        // the invoice.
        invisibleInvoiceFlex();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化：" + customParams);
        Object parentPageId = customParams.get("parentPageId");
        // Invoice sources are tried in order: a ready "invoices" JSON array, then "serialNos",
        // then comma-separated "mainIds" together with "uncheckIds".
        Object invoices = customParams.get("invoices");
        Object serialNos = customParams.get("serialNos");
        Object mainIds = customParams.get("mainIds");
        String uncheckIds = customParams.get("uncheckIds") == null ? "" : customParams.get("uncheckIds").toString();
        // Cached so that getBusinessParam can pass it to the edit form without rebuilding it.
        if (customParams.get("businessParam") != null) {
            JSONObject businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            logger.info("parentBusinessParam:" + businessParam);
            this.getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
        }
        // Kept in the cache because notifyParentPage needs it to open the parent's page cache.
        if (parentPageId != null) {
            this.getView().getPageCache().put("parentPageId", parentPageId.toString());
        }
        JSONArray invoiceArray = null;
        if (!ObjectUtils.isEmpty(invoices)) {
            invoiceArray = JSONObject.parseArray(invoices.toString());
        }else if(serialNos != null){
            // The whole serialNos string is passed as a single list element and is not split.
            invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), Stream.of(serialNos.toString()).collect(Collectors.toList()), true);
        } else if(mainIds != null) {
            // Empty segments are filtered out and the rest trimmed, so "12,,34" and "12, 34" both
            // give [12, 34]. uncheckIds is split the same way, and an empty string gives an empty
            // list.
            invoiceArray = VerifyUtil.verifyByMainIds(new HashMap(), Arrays.asList(mainIds.toString().split(",")).stream().filter(StringUtils::isNotEmpty).
                    map(mainId -> Long.parseLong(mainId.trim())).collect(Collectors.toList()),
                    Arrays.asList(uncheckIds.split(",")).stream().filter(StringUtils::isNotEmpty).map(uncheckId -> Long.parseLong(uncheckId.trim())).collect(Collectors.toList()), true);

        }

        if (invoiceArray != null && invoiceArray.size() > 0) {
            if (invoiceArray.size() > 1) {
                this.getView().setVisible(true, "pre_page_flex");
                this.getView().setVisible(true, "next_page_flex");
                // Only a list passed in directly is sorted, by ascending uploadSeq, and only if
                // the first entry has one.
                if (!ObjectUtils.isEmpty(invoices) && invoiceArray.getJSONObject(0).getLong("uploadSeq") != null) {
                    invoiceArray.sort((o1, o2) -> ((JSONObject)o1).getLong("uploadSeq").compareTo(((JSONObject)o2).getLong("uploadSeq")));
                }
            } else {
                this.getView().setVisible(false, "pre_page_flex");
                this.getView().setVisible(false, "next_page_flex");
            }
            // The first invoice is shown first. Its type is converted before caching, so later
            // handlers read the converted value.
            JSONObject invoice = invoiceArray.getJSONObject(0);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            invoice.put("invoiceType", invoiceType);
            showInvoiceFlex(invoice);
            // Sets up the shared cache state that paging, edit and delete all read.
            this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            this.getView().getPageCache().put("index", "0");
            this.getView().getPageCache().put("size", invoiceArray.size() + "");
            this.getView().getPageCache().put("invoice", invoice.toJSONString());
            Label pageLabelap = this.getControl("page_labelap");
            pageLabelap.setText("1/" + invoiceArray.size());
        }else{
            // With no invoices, the empty-state layout is shown and the cache keys stay unset.
            showInitFlex();
        }
    }

    private void showMore(){
        // A "show_more" value of null or "0" means collapsed; pressing the toggle switches between
        // "0" and "1". Both branches store a value, so later calls read a definite state.
        String showMore = this.getView().getPageCache().get("show_more");
        Label labelap = this.getView().getControl("show_more_text");
        if(!StringUtils.isEmpty(showMore) && !"0".equals(showMore)){
            this.getView().getPageCache().put("show_more", "0");
            labelap.setText("展示更多");
            this.getView().setVisible(true, "vector_down");
            this.getView().setVisible(false, "vector_up");
        } else {
            this.getView().getPageCache().put("show_more", "1");
            labelap.setText("收起");
            this.getView().setVisible(false, "vector_down");
            this.getView().setVisible(true, "vector_up");
        }
        // Field visibility is applied again for the new state.
        showInvoiceInfo();
    }

    private JSONObject getBusinessParam() {
        JSONObject businessParam = new JSONObject();
        // Both branches end up reading the cache. When it is empty,
        // FpzsMainService.cacheCustomParam is expected to fill "fpzs_param_cache" before the read.
        if (this.getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(this.getPageCache().get("fpzs_param_cache"));
        } else {
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(this.getPageCache().get("fpzs_param_cache"));
        }
        logger.info("businessParam:" + businessParam);
        return businessParam;
    }

    private void showToastMessage(String toast, String verifyLevel){
        // An empty toast hides the banner. Level "2" gets one background and font colour pair and
        // any other level another pair, both set through updateControlMetadata with the keys "bc"
        // and "fc".
        if(StringUtils.isNotEmpty(toast)){
            this.getView().setVisible(true, "inv_toast_flex");
            if(StringUtils.isNotEmpty(verifyLevel) && "2".equals(verifyLevel)){
                Map<String, Object> flexFieldMap = new HashMap<>();
                flexFieldMap.put("bc", "#fffbf2");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);
                Map<String, Object> labelapFieldMap = new HashMap<>();
                labelapFieldMap.put("fc", "#ff991c");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);
                Label invToastLabelap = this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);
            } else {
                Map<String, Object> flexFieldMap = new HashMap<>();
                flexFieldMap.put("bc", "#fff2f4");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);
                Map<String, Object> labelapFieldMap = new HashMap<>();
                labelapFieldMap.put("fc", "#fb2623");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);
                Label invToastLabelap = this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);
            }
        }else{
            this.getView().setVisible(false, "inv_toast_flex");
        }
    }

    private void prePage() {
        // With one invoice there is nothing to page to.
        int size = Integer.parseInt(this.getView().getPageCache().get("size"));
        if (size == 1) {
            return;
        }
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
        // The current type panel is hidden before the target invoice is shown, because the two may
        // differ in type.
        this.getView().setVisible(false, "invoice_" + awsInvoiceType);
        int index = Integer.parseInt(this.getView().getPageCache().get("index"));
        JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
        int showIndex;
        // Paging wraps around, for example with size 3 going back from index 0 lands on index 2
        // and the label reads "3/3".
        if (index == 0) {
            showIndex = size - 1;
        } else {
            showIndex = index - 1;
        }
        invoice = invoiceArray.getJSONObject(showIndex);
        this.getView().getPageCache().put("invoice", invoice.toJSONString());
        this.getView().getPageCache().put("index", showIndex + "");
        showInvoiceFlex(invoice);
        Label pageLabelap = this.getControl("page_labelap");
        pageLabelap.setText((showIndex + 1) + "/" + invoiceArray.size());
    }

    private void nextPage() {
        int size = Integer.parseInt(this.getView().getPageCache().get("size"));
        if (size == 1) {
            return;
        }
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
        this.getView().setVisible(false, "invoice_" + awsInvoiceType);
        int index = Integer.parseInt(this.getView().getPageCache().get("index"));
        JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
        int showIndex;
        // Wraps forward, for example with size 3 going on from index 2 returns to index 0 and the
        // label reads "1/3".
        if (index == size - 1) {
            showIndex = 0;
        } else {
            showIndex = index + 1;
        }
        invoice = invoiceArray.getJSONObject(showIndex);
        this.getView().getPageCache().put("invoice", invoice.toJSONString());
        this.getView().getPageCache().put("index", showIndex + "");
        showInvoiceFlex(invoice);
        Label pageLabelap = this.getControl("page_labelap");
        pageLabelap.setText((showIndex + 1) + "/" + invoiceArray.size());
    }

    private void showInvoiceFlex(JSONObject invoice) {
        // Clears any toast left from the previously shown invoice before the new verify results
        // are applied.
        showToastMessage(null, null);
        // The panel to show is named "invoice_" plus the value getAwsType returns for the resolved
        // type.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        this.getView().setVisible(true, "invoice_" + awsInvoiceType);

        String localUrl = "";
        // The image source is chosen in this order: localUrl, then downloadUrl, else empty.
        if (StringUtils.isNotEmpty(invoice.getString("localUrl"))) {
            localUrl = invoice.getString("localUrl");
        } else if (StringUtils.isNotEmpty(invoice.getString("downloadUrl"))) {
            localUrl = invoice.getString("downloadUrl");
        }
        showInvoiceImage(localUrl, invoice.getString("snapshotUrl"), invoice.getString("rotationAngle"), invoice.getString("pixel"), invoice.getString("region"),
			invoice.getString("fileType"));
        logger.info("发票详情：", invoice.toJSONString());
        List<VerifyResultDto> resultList = new ArrayList<>(8);
        // Every verify result with configType "check_status" sets the toast, so with several the
        // last one stays. An invoice with no verify results and no serialNo gets the
        // missing-fields toast.
        if (invoice.getJSONArray("verifyResult") != null) {
            resultList = JSON.parseArray(invoice.getJSONArray("verifyResult").toJSONString(), VerifyResultDto.class);
            if (resultList.size() > 0) {
                for (int i = 0; i < resultList.size(); i++) {
                    VerifyResultDto verifyResultDto = resultList.get(i);
                    if ("check_status".equals(verifyResultDto.getConfigType())) {
                        showToastMessage(verifyResultDto.getMsg(), verifyResultDto.getConfig());
                    }
                }
            }
        } else if(StringUtils.isEmpty(invoice.getString("serialNo"))){
            showToastMessage("该发票必填字段缺失", null);
        }
        this.getView().setVisible(false, "vector_up");
        // Each map key is an invoice JSON key, or several joined by commas, and each value is a
        // control key. Entries whose control is absent on the form are skipped.
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        // The rule-based flag can only be turned off, by an "allowEdit" custom param of false; it
        // is never turned on by one.
        Boolean editFlag = getEditAllowFlag(invoice);
        //如果是不允许修改，控制编辑按钮
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams != null) {
            Object flag = customParams.get("allowEdit");
            if (flag != null && !(Boolean) flag) {
                editFlag = Boolean.FALSE;
            }
        }
        if(invoiceFieldMap != null){
            this.getModel().setValue("invoicetype", invoiceType);
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), Boolean.FALSE);
                    // With several keys, each non-empty value is written to the same control in
                    // turn, so the last non-empty key wins. Amount keys are formatted to two
                    // decimals, and fields marked for encryption pass through
                    // InvoiceConvertService.encrypt.
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = invoice.getString(valueKey);
                            if(StringUtils.isNotEmpty(fieldValue)) {
                                if (amountField.contains(valueKey)) {
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                            }
                        }
                    } else {
                        // A single key is written even when empty, which clears the value left
                        // over from the previous invoice.
                        String fieldValue = invoice.getString(invoiceField.getKey());
                        if(StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                            fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                        }
                        this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                    }
                }
			}
		}
		// Applies the current show-more state to the freshly filled fields.
		showInvoiceInfo();
		if (customParams != null) {
			String showAttach = (String)customParams.get("showAttach");
			// With "showAttach" set to "0" the attachment area is hidden and the method returns.
			// In that case the edit button and "allowInvoiceEdit" below are not updated.
			if (StringUtils.isNotEmpty(showAttach) && "0".equals(showAttach)) {
				this.getView().setVisible(false, "attach_flex");
				return;
			}
		}
        List<Long> attachIds = new ArrayList<>(16);
        // Attachments hang off the serialNo, so the attachment controls are enabled only when the
        // invoice has one.
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            this.getView().setEnable(true, "flexpanelap11");
            this.getView().setEnable(true, "inv_attach");
            attachIds = initAttachList(invoice.getString("serialNo"));
        } else {
            this.getView().setEnable(false, "flexpanelap11");
            this.getView().setEnable(false, "inv_attach");
        }
        this.getView().setVisible(editFlag, "edit_invoice");
        // Stored as the string "true" or "false"; showEditView reads it.
        this.getPageCache().put("allowInvoiceEdit", editFlag.toString());
        if(customParams != null){
            // When adding attachments is turned off, only the read-only attachment layout is
            // shown. With no attachments the whole area is hidden; otherwise only the add button
            // is.
            if(customParams.get("addAttach") != null && (Boolean)customParams.get("addAttach") == false){
                this.getView().setVisible(true, "labelap11");
                this.getView().setVisible(false, "labelap1");
                Map<String, Object> showMore = new HashMap<>(1);
                showMore.put("vi", Boolean.FALSE);
                this.getView().updateControlMetadata("cardentryflexpanelap1", showMore);
                if (CollectionUtils.isEmpty(attachIds)) {
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
                    this.getView().setVisible(Boolean.FALSE, "attach_flex");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "add_attach");
                }
            }
            // Turning off "allowDel" hides the delete entry point.
            if(customParams.get("allowDel") != null && (Boolean)customParams.get("allowDel") == false){
                this.getView().setVisible(false, "del_flexpanelap");
            }
        }
	}

	private void showInvoiceInfo(){
	    // Reads the type that showInvoiceFlex stored in the model, so this method works only after
	    // an invoice has been shown.
	    Object invoiceTypeObj = this.getModel().getValue("invoicetype");
	    if(ObjectUtils.isEmpty(invoiceTypeObj)){
            this.getView().showErrorNotification("找不到发票类型");
            return;
        }
        Long invoiceType = Long.parseLong(invoiceTypeObj.toString());
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        if(invoiceFieldMap != null){
            String showMore = this.getView().getPageCache().get("show_more");
            int showMoreCount = 0;
            // Types with at most four field entries have nothing to collapse, so the toggle is
            // hidden and every field keeps its visibility.
            if(invoiceFieldMap.size() <= 4 ){
                this.getView().setVisible(false, "show_more");
                return;
            }
            // The counter grows once per JSON key, and a control with comma keys counts once for
            // each key. When collapsed, only keys numbered 1 to 3 are shown. Example: six
            // single-key fields show the first three and hide the other three. A control whose
            // keys are counted 3 and 4 ends up hidden, because the last key decides.
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            showMoreCount++;
                            if(!StringUtils.isEmpty(showMore) && !"0".equals(showMore) || showMoreCount < 4 ){
                                this.getView().setVisible(true, invoiceField.getValue());
                            }else{
                                this.getView().setVisible(false, invoiceField.getValue());
                            }
                        }
                    } else {
                        showMoreCount++;
                        if(!StringUtils.isEmpty(showMore) && !"0".equals(showMore) || showMoreCount < 4 ){
                            this.getView().setVisible(true, invoiceField.getValue());
                        }else{
                            this.getView().setVisible(false, invoiceField.getValue());
                        }
                    }
                }
            }
        }
    }

    private void showEditView() {
        // Only the string "false" blocks editing. A value that was never set allows it.
        String allowInvoiceEdit = this.getPageCache().get("allowInvoiceEdit");
        if("false".equals(allowInvoiceEdit)){
            this.getView().showErrorNotification("当前发票不允许进行编辑");
            return;
        }
        String invoice = this.getView().getPageCache().get("invoice");

        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // The edit form gets the cached invoice JSON and the business params. Its result comes
        // back to closedCallBack under the action id "h5_eidtInvoice".
        customParams.put("invoice", invoice);
        customParams.put("businessParam", getBusinessParam());
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_h5_inv_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_eidtInvoice");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void delInvoice() {
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
        // The answer comes back through confirmCallBack with the id "delCallBack".
        this.getView().showConfirm("删除后数据将无法恢复，是否确认删除？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delCallBack"), btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a "Yes" on this delete dialog acts; any other confirm result is ignored.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && "delCallBack".equals(callBackId)) {
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
            // The backend delete runs only for invoices that have a serialNo. The entry is removed
            // from the cached list whether or not a backend delete ran.
            if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                delInvoiceBySerialNo(invoice.getString("serialNo"));
            }
            String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
            this.getView().setVisible(false, "invoice_" + awsInvoiceType);
            JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
            int index = Integer.parseInt(this.getView().getPageCache().get("index"));
            invoiceArray.remove(index);
            this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            this.getView().getPageCache().put("size", invoiceArray.size() + "");
            // When the last invoice is deleted, an empty list and the parent's row are returned to
            // the parent, and the page closes.
            if (invoiceArray.size() == 0) {
                Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("invoices", invoiceArray.toJSONString());
                customParams.put("row", parentCustomParams.get("row"));
                this.getView().returnDataToParent(customParams);
                this.getView().close();
            } else {
                notifyParentPage();
                // After a delete the view goes back to the first invoice, not to the neighbour,
                // and index is reset to 0.
                invoice = invoiceArray.getJSONObject(0);
                if (invoiceArray.size() == 1) {
                    this.getView().setVisible(false, "pre_page_flex");
                    this.getView().setVisible(false, "next_page_flex");
                }
                this.getView().getPageCache().put("index", "0");
                this.getView().getPageCache().put("invoice", invoice.toJSONString());
                showInvoiceFlex(invoice);
                Label pageLabelap = this.getControl("page_labelap");
                pageLabelap.setText("1/" + invoiceArray.size());
            }
        }
    }

    /**
     * Hides each listed type panel and the attachment controls. A type whose panel key is not in
     * this list is not hidden here.
     */
    private void invisibleInvoiceFlex() {
        this.getView().setVisible(false, "invoice_1");
        this.getView().setVisible(false, "invoice_2");
        this.getView().setVisible(false, "invoice_3");
        this.getView().setVisible(false, "invoice_4");
        this.getView().setVisible(false, "invoice_5");
        this.getView().setVisible(false, "invoice_15");
        this.getView().setVisible(false, "invoice_12");
        this.getView().setVisible(false, "invoice_13");
        this.getView().setVisible(false, "invoice_7");
        this.getView().setVisible(false, "invoice_23");
        this.getView().setVisible(false, "invoice_9");
        this.getView().setVisible(false, "invoice_10");
        this.getView().setVisible(false, "invoice_16");
        this.getView().setVisible(false, "invoice_20");
        this.getView().setVisible(false, "invoice_8");
        this.getView().setVisible(false, "invoice_14");
        this.getView().setVisible(false, "invoice_17");
        this.getView().setVisible(false, "invoice_11");
        this.getView().setVisible(false, "invoice_19");
        this.getView().setVisible(false, "invoice_21");
        this.getView().setVisible(false, "invoice_24");
        this.getView().setVisible(false, "invoice_25");
        this.getView().setVisible(false, "invoice_26");
        this.getView().setVisible(false, "invoice_27");
        this.getView().setEnable(false, "flexpanelap11");
        this.getView().setEnable(false, "inv_attach");
        this.getView().setVisible(false, "init_flex");
    }

    private void delInvoiceBySerialNo(String serialNo) {
        boolean delResult = invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            // The failure tip stays for 3000 ms. Deletion otherwise continues without any other
            // error handling.
            this.getView().showTipNotification("删除失败!", 3000);
        }
    }

    private void showInitFlex(){
        // The empty-state layout hides the invoice, toast, attachment and delete areas and shows
        // only "init_flex".
        this.getView().setVisible(false, "inv_image_flex");
        this.getView().setVisible(false, "inv_toast_flex");
        this.getView().setVisible(false, "flexpanelap1");
        this.getView().setVisible(false, "inv_message");
        this.getView().setVisible(false, "flexpanelap11");
        this.getView().setVisible(false, "inv_attach");
        this.getView().setVisible(false, "flexpanelap");
        this.getView().setVisible(true, "init_flex");
        this.getView().setVisible(false, "del_flexpanelap");
        this.getView().setVisible(false, "show_more");
    }

    //获取关联附件
    private List<Long> initAttachList(String serialNo) {
        // The entry is cleared first, so repeated calls rebuild the list rather than append to it.
        this.getModel().deleteEntryData(ATTACH_ENTITY);
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String relationType = null;
        if(!CollectionUtils.isEmpty(customParams)){
             relationType = (String) customParams.get("relationType");
        }
        QFilter relationFilter;
        // A "relationType" custom param replaces the default relation type "3" used for invoice
        // links.
        if(StringUtils.isEmpty(relationType)){
            relationFilter = new QFilter("relation_id", "=", serialNo)
                    .and("relation_type", "=", "3");
        }else {
            relationFilter = new QFilter("relation_id", "=", serialNo).and("relation_type", "=", relationType);
        }
        DynamicObjectCollection relationObjects = QueryServiceHelper.query("rim_attach_relation", "attach_id", relationFilter.toArray());
        if (relationObjects.isEmpty()) {
            // Returns null, not an empty list, when no relation exists. Callers must accept both.
            return null;
        }
		List<Long> attachIds = new ArrayList<>(relationObjects.size());
        AttachQueryService attachQueryService = new AttachQueryService();
        for (DynamicObject relationObject : relationObjects) {
            if (ObjectUtils.isEmpty(relationObject)) {
                continue;
            }
            Long attachId = relationObject.getLong("attach_id");
            if (ObjectUtils.isEmpty(attachId)) {
                continue;
            }
            // Each relation needs its own query. Relations pointing at a missing rim_attach record
            // are skipped and not counted.
            QFilter attachFilter = new QFilter("id", "=", attachId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach", "id, attach_url, attach_name, attach_type, snapshot_url, icon_url, create_time, remark", attachFilter.toArray());
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            attachIds.add(attachId);
			int rowIndex = this.getModel().createNewEntryRow(ATTACH_ENTITY);
            this.getModel().setValue("attachid", attachId, rowIndex);
            this.getModel().setValue("attach_url", dynamicObject.getString("attach_url"), rowIndex);
            this.getModel().setValue("attach_name", dynamicObject.getString("attach_name"), rowIndex);
            this.getModel().setValue("create_time", dynamicObject.getDate("create_time"), rowIndex);
            this.getModel().setValue("remark", dynamicObject.getString("remark"), rowIndex);

            // The stored URL goes through AttachQueryService.getAttachUrl and then
            // UrlServiceUtils.getAttachmentPreviewUrl to give the image the card shows.
            String attachUrl = attachQueryService.getAttachUrl(dynamicObject);
            String url = UrlServiceUtils.getAttachmentPreviewUrl(attachUrl);
            this.getModel().setValue("attach_image", url, rowIndex);
        }
        return attachIds;
    }

    private void dealAttachMore() {
        MobileFormShowParameter moreForm = new MobileFormShowParameter();
        moreForm.setFormId("rim_h5_attach_operate");
        moreForm.getOpenStyle().setShowType(ShowType.Modal);
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        // Uses the tapped card's current row. The rowIndex is returned in the form's result, and
        // dealAttachCallback uses it to find the row again.
        Long id = Long.parseLong(this.getModel().getValue("attachid").toString());
        Map<String,Object> customerParam = new HashMap<>(3);
        customerParam.put("attachId", id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        customerParam.put("rowIndex", this.getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
        moreForm.setCloseCallBack(closeCallBack);
        moreForm.setCustomParams(customerParam);
        this.getView().showForm(moreForm);
    }

    private void dealAttachCallback(JSONObject returnData) {
        if(ObjectUtils.isEmpty(returnData)){
            return;
        }
        String operateType = returnData.getString("type");
        if(org.apache.commons.lang.StringUtils.isEmpty(operateType)){
            return;
        }
        // The result must carry "rowIndex"; it is unboxed to an int.
        int rowIndex = returnData.getInteger("rowIndex");

        switch (operateType) {
            case "delete":
                // The id is read before the row is deleted, because the row no longer exists
                // afterwards. It is then toggled out of the parent's attachment count.
                Long attachId = Long.parseLong(this.getView().getModel().getValue("attachid", rowIndex).toString());
                this.getView().getModel().deleteEntryRow(ATTACH_ENTITY, rowIndex);
                refreshParentViewAttachCnt(attachId);
                this.getView().showSuccessNotification("附件删除成功");
                break;
            case "edit":
                // An edit changes only the local card; the operate form has already saved the
                // data.
                String attachName = returnData.getString("attach_name");
                String remark = returnData.getString("remark");
                this.getView().getModel().setValue("attach_name", attachName, rowIndex);
                this.getView().getModel().setValue("remark", remark, rowIndex);
                break;
            case "cancel":
                break;
            default:
                this.getView().showErrorNotification("不支持的附件操作类型");
        }
	}

    private void showAttachDetail(Long id) {
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        // Opens as a floating form. On close it returns to closedCallBack, which treats it like
        // the operate form.
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);

        JSONObject customerParam = new JSONObject();
        customerParam.put("id", id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        customerParam.put("rowIndex", this.getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        Map<String, Object> ParentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // Attachment edit permission is forwarded from the parent's "allowEditAttach" as
        // "allowEdit".
        if(!CollectionUtils.isEmpty(ParentCustomParams) && !ObjectUtils.isEmpty(ParentCustomParams.get("allowEditAttach"))){
            customerParam.put("allowEdit",ParentCustomParams.get("allowEditAttach"));
        }
        showAttachEditForm.setCustomParams(customerParam);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }

	private void notifyParentPage() {
	    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Works only when a parent page id was cached and a "row" custom param exists; otherwise
		// the parent is not told anything.
		if (this.getView().getPageCache().get("parentPageId") != null && customParams != null && customParams.get("row") != null) {
			// Opens the parent's page cache by its page id and writes the row together with the
			// whole current invoice list.
			IPageCache cache = new PageCache(this.getView().getPageCache().get("parentPageId"));
            JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
            int row = Integer.parseInt(customParams.get("row").toString());
            JSONObject notifyData = new JSONObject();
            notifyData.put("row", row);
            notifyData.put("invoiceArray", invoiceArray);
			cache.put("notifyData", notifyData.toJSONString());
		}
	}

    private Boolean getEditAllowFlag(JSONObject invoice){
        // 不满足规则时控制编辑按钮不显示。如：
        // 发票类型为除电子发票、增值税发票外类型。
        Boolean editAllowFlag = Boolean.FALSE;
        // The checks are evaluated in order. A non-empty expenseStatus other than "1" forbids
        // editing. Otherwise a non-VAT type allows it, and a VAT type allows it only with a
        // non-empty checkStatus other than "1". Examples: a VAT invoice with checkStatus "1" gives
        // false, and a non-VAT invoice with no expenseStatus gives true.
        if(StringUtils.isNotEmpty(invoice.getString("expenseStatus")) && !"1".equals(invoice.getString("expenseStatus"))){
            editAllowFlag = Boolean.FALSE;
        }else if(!InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))){
            editAllowFlag = Boolean.TRUE;
        }else if(InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType")) && StringUtils.isNotEmpty(invoice.getString("checkStatus")) && !"1".equals(invoice.getString("checkStatus"))){
            editAllowFlag = Boolean.TRUE;
        }
        return editAllowFlag;
    }
    
	private void showInvoiceImage(String localUrl, String snapshotUrl, String rotateDeg, String pixel, String region, String fileType) {
		List<Map<String, Object>> urlList = new ArrayList<>();
		HashMap<String, Object> urlMap = new HashMap<>();
		// Both URLs are first turned into preview URLs.
		localUrl = UrlServiceUtils.getAttachmentPreviewUrl(localUrl);
        snapshotUrl = UrlServiceUtils.getAttachmentPreviewUrl(snapshotUrl);

        // A result containing "http" is used as it is. A non-empty relative path gets the
        // "attachment/download.do?path=" prefix, for example "a/b.png" becomes
        // "attachment/download.do?path=a/b.png". An empty value stays empty.
        if (snapshotUrl.contains("http")) {
            urlMap.put("snapshotUrl", snapshotUrl);
        } else {
            if (StringUtils.isNotEmpty(snapshotUrl)) {
                snapshotUrl = "attachment/download.do?path=" + snapshotUrl;
            }
            urlMap.put("snapshotUrl", snapshotUrl);
        }

        if (localUrl.contains("http")) {
            urlMap.put("localUrl", localUrl);
        } else {
            if (StringUtils.isNotEmpty(localUrl)) {
                localUrl = "attachment/download.do?path=" + localUrl;
            }
            urlMap.put("localUrl", localUrl);
        }

        // Rotation, pixel, region and file type are passed through unchanged for the viewer to
        // use.
        urlMap.put("rotationAngle", rotateDeg);
        urlMap.put("pixel", pixel);
        urlMap.put("region", region);
        urlMap.put("fileType", fileType);
		urlList.add(urlMap);
		CustomControl customcontrol = this.getControl("viewinvoice_custom");
		JSONObject map = new JSONObject();
		map.put("pageId", this.getView().getPageId());// 可选。key为pageId。用于保存一些通用数据
		map.put("list", urlList);//传递到插件的数据
		map.put("flexKey", "#invoice_file_show");//可选。key为flexKey,value自定义如#customer_flex。用于保存一些通用数据
		map.put("displayFlag", "cuteImage");//可选。key为displayFlag，value为cuteImage时，表示图片模式显示，值省略时，为全块模式显示
		map.put("time", System.currentTimeMillis());//必填。key为time,value为System.currentTimeMillis()
		customcontrol.setData(map);
	}

    private void setLoading(boolean visible) {
        // Sends "divId" and the visibility flag (as "operator") to the dialog control that draws
        // the loading overlay.
        CustomControl customControlAp = (CustomControl) this.getControl("dialog_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "flexpanelap6");
        cameraUploadParam.put("operator", visible);
        customControlAp.setData(cameraUploadParam);
    }
    
    /**
     * 刷新列表界面选择的附件数
     */
    private void refreshParentViewAttachCnt(Long attachId){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Does nothing unless the "freshAttachNum" custom param is true. The params must also
        // provide an int "row" and the parent field names under "attach_ids" and "inv_attach_cnt".
        if(ObjectUtils.isEmpty(customParams.get("freshAttachNum")) || !(Boolean)customParams.get("freshAttachNum")){
            return;
        }
        // When the parent row holds no ids yet, the result is just this id.
        List<Long> invAttachIdsTemp = Lists.newArrayList(attachId);
        int row = (int)customParams.get("row");
        String attachIdFiled = (String)customParams.get("attach_ids");
        IFormView parentView = this.getView().getParentView();
        DynamicObject dynamicObject = (DynamicObject)parentView.getModel().getEntryRowEntity("entryentity", row);
        String attachIds1 = dynamicObject.getString(attachIdFiled);
        if (StringUtils.isNotBlank(attachIds1)) {
            // Otherwise the id is toggled in the row's comma list, for example "5,7" with id 7
            // gives [5] and with id 9 gives [5,7,9]. Since attachId is a Long, remove(Object)
            // removes the value, not an index.
            invAttachIdsTemp = Arrays.stream(StringUtils.split(attachIds1, ","))
                    .map((invAttachId) -> {
                        return Long.parseLong(invAttachId);
                    }).collect(Collectors.toList());
            if (invAttachIdsTemp.contains(attachId)) {
                invAttachIdsTemp.remove(attachId);
            } else {
                invAttachIdsTemp.add(attachId);
            }
        }
        String attachCntFiled = (String)customParams.get("inv_attach_cnt");
        // Writes back the joined ids and their count, and shows the row's attachment label only
        // while the count is above zero.
        parentView.getModel().setValue(attachIdFiled, StringUtils.join(invAttachIdsTemp.toArray(), ","), row);
        parentView.getModel().setValue(attachCntFiled, invAttachIdsTemp.size(), row);
        CardEntry cardEntry = (CardEntry) parentView.getControl("entryentity");
        if (invAttachIdsTemp.size() > 0) {
            cardEntry.setChildVisible(true, row, new String[]{"inv_attach_label"});
        } else {
            cardEntry.setChildVisible(false, row, new String[]{"inv_attach_label"});
        }
        // If the parent row is not selected, only the row is updated. sendFormAction pushes the
        // changes, because they were made from this child page.
        if (!ArrayUtils.contains(cardEntry.getSelectRows(), row)) {
            getView().sendFormAction(parentView);
            return;
        }

        String cacheValue1 = parentView.getPageCache().get("attachIds");
        // With no "attachIds" in the parent's page cache, the selection on the page named by
        // "indexPageId" is toggled through AbstractOperateService. The "attachIds" custom param
        // decides between delete and add.
        if(StringUtils.isBlank(cacheValue1)){
            String indexPageId = (String)customParams.get("indexPageId");
            List<Long> attachIds = (List)customParams.get("attachIds");
            if (attachIds.contains(attachId)) {
                AbstractOperateService.deleteSelected(indexPageId, null, Collections.singletonList(attachId));
            } else {
                AbstractOperateService.addSelected(indexPageId, null, Collections.singletonList(attachId));
            }
            getView().sendFormAction(parentView);
            return;
        }
        List<Long> attachIds = (List)JSON.parseObject(cacheValue1, List.class);
        // Otherwise the id is toggled in the parent's cached selection. The cache is rewritten,
        // and both summary labels show the new count.
        if (attachIds.contains(attachId)) {
            attachIds.remove(attachId);
        } else {
            attachIds.add(attachId);
        }
        parentView.getPageCache().remove("attachIds");
        parentView.getPageCache().put("attachIds", JSON.toJSONString(attachIds));
        Label labelap = (Label)parentView.getControl("labelap2");
        Label labelap4 = (Label)parentView.getControl("labelap5");
        if (labelap != null) {
            labelap.setText(String.format("元，%s张附件", attachIds.size()));
        }

        if (labelap4 != null) {
            labelap4.setText(String.format("元，%s张附件", attachIds.size()));
        }

        // The selected count is written only when the parent's data entity has an
        // "attach_selected_cnt" property.
        if (parentView.getModel().getDataEntity(true).getDynamicObjectType().getProperty("attach_selected_cnt") != null) {
            parentView.getModel().setValue("attach_selected_cnt", attachIds.size());
        }
        getView().sendFormAction(parentView);
	}

    
}
