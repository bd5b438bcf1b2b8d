/*
 * Shows the details of one checked invoice on a mobile form and lets the user add it to the
 * home-page selection, open its full-ticket snapshot and attach files to it. The caller passes the
 * invoice as the JSONObject custom parameter "invoice_info". afterCreateNewData calls initView,
 * which fills the fields and sets their visibility by invoice type. initView then stores the
 * invoice JSON in the page cache under "invoiceInfo" plus the page id, and showAttachDetail reads
 * it back from there. Camera uploads create or reuse attachment records matched by SHA-256 hash,
 * link them to the invoice serial number and append card-entry rows. A cached set of attachment
 * ids in "uploaded_attach" stops the same attachment from being shown twice. Clicking an
 * attachment row opens a detail or operate form, and that form's close callback renames or deletes
 * the row.
 */
package kd.imc.rim.formplugin.mobile.manuallyadd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

public class CheckInfoPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener, CellClickListener {

    /**
     * Only used for info-level tracing: the invoice data sent back to the home page, the snapshot
     * path and upload or stream-close exceptions.
     */
    private static Log LOGGER = LogFactory.getLog(CheckInfoPlugin.class);

    /**
     * 确认添加按钮
     */
    private static final String CONFIRM_ADD = "confirm_add";

    /**
     * 图片上传控件
     */
    private static final String IMAGE_UPLOAD = "image_upload";

    /**
     * 附件ENTITY
     */
    private static final String ATTACH_ENTITY = "attach_entity";

    /**
     * 全票面按钮
     */
    private static final String FULLTICKET_BUTTON = "fullticket_button";

    /**
     * Hides all seven status tags before any data is loaded; showIcon later restyles the invoice
     * type, check status and expense status tags from the loaded values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //处理图标
        getView().setVisible(Boolean.FALSE, "invoice_type_tag", "check_status_tag", "expense_status_tag", "invoice_status_tag", "authenticate_status_tag", "original_status_tag", "modify_status_tag");
        // Sets up the H5 attachment upload custom control "customcontrolap" under the key
        // "add_attach"; its uploads come back through customEvent as "cameraUpload".
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = this.getControl("customcontrolap");
        attachService.initH5AttachUpload(false, customcontrol,"add_attach");

        // Runs after the upload control is set up, so the form is fully built before the invoice
        // data is filled in.
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // 获取主界面传入数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller must pass a fastjson JSONObject here, because a map of another type would
        // fail this cast.
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");
        // Only the exact string "0" hides the attachment panel (checked below); null or any other
        // value leaves it shown.
        String showAttach = (String) customParams.get("showAttach");//是否显示附件
        // With no invoice data, every field keeps its default and no invoiceInfo page-cache entry
        // is written.
        if (!ObjectUtils.isEmpty(invoiceInfo)) {
            // The code is read as a Long so that it can be compared with the enum codes through
            // equals.
            Long invoiceType = invoiceInfo.getLong("invoiceType");

            // For the three special-invoice codes, only invoice_amount is shown among the amount
            // variants, and the check code is hidden.
            if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {

                // 专票
                getView().setVisible(Boolean.TRUE, "invoice_amount");
                getView().setVisible(Boolean.FALSE, "invoice_amount1");
                getView().setVisible(Boolean.FALSE, "total_amount1");
                getView().setVisible(Boolean.FALSE, "check_code");

                //如果是专票电子的话，不显示发票代码。
                if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                    getView().setVisible(Boolean.FALSE, "invoice_code");
                }

            } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {

                // 机动车销售统一发票
                getView().setVisible(Boolean.TRUE, "invoice_amount1");
                getView().setVisible(Boolean.FALSE, "invoice_amount");
                getView().setVisible(Boolean.FALSE, "total_amount1");
                getView().setVisible(Boolean.FALSE, "check_code");
            } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {

                // 二手车发票
                getView().setVisible(Boolean.FALSE, "invoice_amount1");
                getView().setVisible(Boolean.FALSE, "invoice_amount");
                getView().setVisible(Boolean.TRUE, "total_amount1");
                getView().setVisible(Boolean.FALSE, "total_amount");
                getView().setVisible(Boolean.FALSE, "check_code");
            } else {

                //增值税票 + 通用机打电子
                getView().setVisible(Boolean.FALSE, "invoice_amount1");
                getView().setVisible(Boolean.FALSE, "total_amount1");
                getView().setVisible(Boolean.FALSE, "invoice_amount");
                getView().setVisible(Boolean.TRUE, "check_code");

                // For an electronic ordinary invoice, these settings come after the generic ones
                // and override them: the code is hidden, the amount is shown and check_code is
                // hidden again. Moving them above the generic block would undo this.
                if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                    //通用电子隐藏发票代码、显示发票金额
                    getView().setVisible(Boolean.FALSE, "invoice_code");
                    getView().setVisible(Boolean.TRUE, "invoice_amount");
                    getView().setVisible(Boolean.FALSE, "check_code");
                }
            }

            // Both amount fields, and both total fields below, get the same value whatever the
            // branch above chose, so the visible one always shows the number.
            getModel().setValue("invoice_amount", invoiceInfo.get("invoiceAmount"));
            getModel().setValue("invoice_amount1", invoiceInfo.get("invoiceAmount"));

            // The code is skipped for the two electronic types whose code field is hidden above.
            if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) ) {
                getModel().setValue("invoice_code", invoiceInfo.get("invoiceCode"));
            }

            // The isEmpty check is redundant with equals but keeps the intent explicit: only a
            // present "0" hides the panel and the inv_attach control.
            if (!StringUtils.isEmpty(showAttach) && "0".equals(showAttach)) {
                getView().setVisible(false, "flexpanelap111");
                getView().setVisible(false, "inv_attach");
            }

            // Invoice number, buyer name and check code are copied as they are, even when the
            // check_code field is hidden.
            getModel().setValue("invoice_no", invoiceInfo.get("invoiceNo"));
            getModel().setValue("buyer_name", invoiceInfo.get("buyerName"));
            getModel().setValue("check_code", invoiceInfo.get("checkCode"));

            //处理开票日期
            Object invoiceDateObj = invoiceInfo.get("invoiceDate");
            String invoiceDateStr = null;
            // getDate runs only for a non-null value. A missing date leaves invoiceDateStr null,
            // so invoice_date is cleared, not formatted.
            if (invoiceDateObj != null) {
                Date invoiceDate = invoiceInfo.getDate("invoiceDate");
                // The date is stored as a "yyyy-MM-dd" string, not as a Date object.
                invoiceDateStr = DateUtils.format(invoiceDate, "yyyy-MM-dd");
            }
            getModel().setValue("invoice_date", invoiceDateStr);

            getModel().setValue("total_amount", invoiceInfo.get("totalAmount"));
            getModel().setValue("total_amount1", invoiceInfo.get("totalAmount"));

            // invoice_type is set from the raw JSON value, while the visibility checks above used
            // the Long form of the same key.
            getModel().setValue("invoice_type", invoiceInfo.get("invoiceType"));

            //费用状态
            QFilter codeFilter = new QFilter("invoice_code", "=", invoiceInfo.get("invoiceCode"));
            QFilter noFilter = new QFilter("invoice_no", "=", invoiceInfo.get("invoiceNo"));
            DynamicObject invoiceData = QueryServiceHelper.queryOne("rim_invoice", "expense_status", new QFilter[]{codeFilter, noFilter});
            // When no stored row matches, the model field is left unset and the tag is built from
            // the default "1".
            String expense_status = "1"; //默认是未归集
            if (!ObjectUtils.isEmpty(invoiceData)) {
                getModel().setValue("expense_status", invoiceData.getString("expense_status"));
                expense_status = invoiceData.getString("expense_status");
            }

            // The check status comes straight from the passed invoice and is used only for its
            // tag.
            String checkStatus = invoiceInfo.getString("checkStatus");
            //处理标签图标
            showIcon(invoiceType, checkStatus, expense_status);


            // 缓存当前发票信息
            this.getView().getPageCache().put("invoiceInfo" + this.getView().getPageId(), invoiceInfo.toJSONString());
        }
    }

    /**
     * 显示图标
     *
     * @param invoiceType
     * @param checkStatus
     * @param expense_status
     */
    private void showIcon(Long invoiceType, String checkStatus, String expense_status) {
        //创建h5处理类
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this);

        // The map carries all three values; each createTagStyle call below picks the one named by
        // its second argument.
        Map<String, Object> tagTypeMap = new HashMap<>(3);
        tagTypeMap.put("invoice_type", invoiceType);
        tagTypeMap.put("check_status", checkStatus);
        tagTypeMap.put("expense_status", expense_status);

        Map<String, String> invoiceTypeTagStyle = h5InvoiceListService.createTagStyle(tagTypeMap, "invoice_type");
        Map<String, String> checkStatusTagStyle = h5InvoiceListService.createTagStyle(tagTypeMap, "check_status");
        Map<String, String> expenseStatusTagStyle = h5InvoiceListService.createTagStyle(tagTypeMap, "expense_status");

        //样式不空时替换图标
        if (!CollectionUtils.isEmpty(invoiceTypeTagStyle)) {
            h5InvoiceListService.setTagStyle("invoice_type_tag", invoiceTypeTagStyle.get("text"), invoiceTypeTagStyle.get("backColor"), invoiceTypeTagStyle.get("foreColor"), invoiceTypeTagStyle.get("foreColor"));
        }
        if (!CollectionUtils.isEmpty(expenseStatusTagStyle)) {
            h5InvoiceListService.setTagStyle("expense_status_tag", expenseStatusTagStyle.get("text"), expenseStatusTagStyle.get("backColor"), expenseStatusTagStyle.get("foreColor"), expenseStatusTagStyle.get("foreColor"));
        }
        if (!CollectionUtils.isEmpty(checkStatusTagStyle)) {
            h5InvoiceListService.setTagStyle("check_status_tag", checkStatusTagStyle.get("text"), checkStatusTagStyle.get("backColor"), checkStatusTagStyle.get("foreColor"), checkStatusTagStyle.get("foreColor"));
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // Click listeners cover the confirm button, the three full-ticket controls and, below, the
        // "more" button. The image list gets an upload listener and the attachment card entry a
        // cell-click listener.
        super.registerListener(e);
        this.addClickListeners(new String[]{CONFIRM_ADD, FULLTICKET_BUTTON, "fullticket_label", "fullticket_picture"});

        ImageList image = getView().getControl(IMAGE_UPLOAD);
        image.addUploadListener(this);

        // The controls are cast to their concrete types, so the form must contain a CardEntry
        // under attach_entity and a Button under "more".
        CardEntry cardEntry = (CardEntry) this.getControl(ATTACH_ENTITY);
        //注册行选中事件监听
        cardEntry.addCellClickListener(this);

        Button moreButton = (Button)this.getControl("more");
        moreButton.addClickListener(this);

    }

    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);
        // click dispatches on the source control's key. invoice_info is read again from the show
        // parameters for each click.
        Control control = (Control) eventObject.getSource();

        // 获取界面传入数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");

        if (StringUtils.equals(control.getKey(), CONFIRM_ADD)) {
            String indexPageId = (String) customParams.get("indexPageId");
            LOGGER.info("查验详情发票信息：" + invoiceInfo + ",首页id" + indexPageId);

            // Both the invoice and the home page id are needed, because the selection is added to
            // the page with that id.
            if (ObjectUtils.isEmpty(invoiceInfo) || StringUtils.isEmpty(indexPageId) ) {
                this.getView().showErrorNotification("发票信息为空或未获取到首页ID");
                return;
            }
            // The map holds one entry, the invoice's mainId mapped to its total. For example,
            // mainId 1001 with totalAmount "123.45" gives {1001=123.45}.
            Long mainId = invoiceInfo.getLong("mainId");
            String totalAmount = invoiceInfo.getString("totalAmount");
            Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(8);
            invoiceIds.put(mainId, new BigDecimal(totalAmount));
            // 附件
            String serialNo = invoiceInfo.getString("serialNo");
            // Attachment ids are gathered from every rim_attach_relation row whose relation_id
            // equals the serial number, which is how customEvent links uploads. An empty serial
            // number gives an empty list.
            List<Long> attachIds = Lists.newArrayList();
            if (!StringUtils.isEmpty(serialNo)) {
                QFilter qFilter = new QFilter("relation_id", "=", serialNo);
                DynamicObjectCollection ids = QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[]{qFilter});
                if (!CollectionUtils.isEmpty(ids)) {
                    ids.stream().forEach(f -> attachIds.add(f.getLong("attach_id")));
                }
            }
            LOGGER.info("带回首页参数invoiceIds：" + invoiceIds + ",attachIds:" + attachIds);
            AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds);
            // When mobileIndex finds an index page, the same selection is also added under the
            // index page id in the cached custom params.
            if(MobileIndexMinUtils.mobileIndex(this.getView()) != null) {
                //缓存中缺少首页ID时以当前页面ID补充
                Map<String, Object> params = FpzsMainService.getCustomParam(getView().getPageId());
                String indexPageId2 = (String) params.get("indexPageId");
                // If that cache has no index page id, the current page id is used and written
                // back, so later lookups find a value.
                if (StringUtils.isBlank(indexPageId2)) {
                    indexPageId2 = getView().getPageId();
                    params.put("indexPageId", indexPageId2);
                    FpzsMainService.cacheCustomParam(this, JSONObject.toJSONString(params));
                }
                AbstractOperateService.addSelected(indexPageId2, invoiceIds, attachIds);
            }
            String parentViewId = this.getView().getFormShowParameter().getParentFormId();
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            // The parent is checked only when its form id starts with "rim". If the tested ids
            // match, both the parent and this page close and push_pc is skipped.
            if (StringUtils.isNotBlank(parentViewId) && parentViewId.startsWith("rim")) {
                IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
                String parentViewParentViewId = parentView.getFormShowParameter().getParentFormId();
                if (StringUtils.isNotBlank(parentViewParentViewId) && StringUtils.equals("rim_inv_collect_mobile", parentViewId)) {

                    parentView.close();
                    this.getView().close();
                    return;
                }
            }
            // Otherwise, when an index page exists, the "push_pc" operate service runs and handles
            // the next step; without one, this page just closes.
            if(MobileIndexMinUtils.mobileIndex(this.getView()) != null) {
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
            } else {
                this.getView().close();
            }
        } else if (StringUtils.equals(control.getKey(), FULLTICKET_BUTTON)
        		|| StringUtils.equals(control.getKey(), "fullticket_picture")
                || StringUtils.equals(control.getKey(), "fullticket_label")) {
        	
        	
            // The snapshot URL passed in takes precedence. The stored rim_invoice_file row for the
            // same serial number is the fallback.
            String fileUrl = invoiceInfo.getString("snapshotUrl");

            if (StringUtils.isEmpty(fileUrl)) {
                String serialNo = invoiceInfo.getString("serialNo");
                QFilter filter = new QFilter("serial_no", "=", serialNo);
                DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter[]{filter});

                if (object != null) {
                    fileUrl = object.getString("snapshot_url");
                }

                // With no URL from either source, no form is opened and only a notification is
                // shown.
                if (StringUtils.isEmpty(fileUrl)) {
                    this.getView().showErrorNotification("该发票暂无全票面信息");
                    return;
                }
            }
            // The full-ticket form opens floating and receives only the file URL.
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            Map<String, Object> param = Maps.newHashMap();
            param.put("fileUrl", fileUrl);
            showParameter.setFormId("rim_mobile_check_fulltick");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(param);
           
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(control.getKey(), "more")) {
        	//附件新增编辑
	        MobileFormShowParameter moreForm = new MobileFormShowParameter();
	        moreForm.setFormId("rim_h5_attach_operate");
	        moreForm.getOpenStyle().setShowType(ShowType.Modal);
            // The id comes from the attachid field of the current attachment row, and the value
            // must be there because parseLong needs a number.
            Long id = Long.parseLong(getModel().getValue("attachid").toString());
            Map<String, Object> customerParam = new HashMap<>(3);
            customerParam.put("attachId", id);
            // The row index goes to the operate form so that its return data can point
            // dealAttachCallback at the same row.
            customerParam.put("rowIndex",getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
	        //返回后触发回调
	        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
	        moreForm.setCloseCallBack(closeCallBack);
            moreForm.setCustomParams(customerParam);
	        this.getView().showForm(moreForm);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both attachment forms return a JSON object with "type" and "rowIndex", which
        // dealAttachCallback applies to the card entry.
        if("rim_h5_attach_operate".equals(closedCallBackEvent.getActionId()) || "rim_h5_attach_detail".equals(closedCallBackEvent.getActionId())) {
            JSONObject returnData = (JSONObject) (closedCallBackEvent.getReturnData());
            //处理回调
            dealAttachCallback(returnData);
            return;
        }
        // 查验界面收藏进入，随后要跳转第三步则关闭界面传递数据
        if ("import".equals(closedCallBackEvent.getReturnData()) ||
                "cancel".equals(closedCallBackEvent.getReturnData())) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        }
    }


    /**
     * Null or empty return data, or a missing type, changes nothing. When a type is present,
     * rowIndex must be present too, because it is unboxed to an int.
     */
    private void dealAttachCallback(JSONObject returnData) {
        if(ObjectUtils.isEmpty(returnData)) {
            return;
        }

        String  operateType = returnData.getString("type");
        if(StringUtils.isEmpty(operateType)) {
            return;
        }

        int rowIndex = returnData.getInteger("rowIndex");
        switch(operateType){
	        // Only the card-entry row is removed here, and the uploaded_attach cache is left
	        // unchanged.
	        case "delete":
	            this.getView().getModel().deleteEntryRow(ATTACH_ENTITY, rowIndex);
	            getView().showSuccessNotification("附件删除成功");
	            break;
	        // The new name and remark are written to the same row that the detail or operate form
	        // was opened for.
	        case "edit":
	            //重命名
	            String attachName = returnData.getString("attach_name");
	            String remark = returnData.getString("remark");
	            this.getView().getModel().setValue("attach_name", attachName, rowIndex);
	            this.getView().getModel().setValue("remark", remark, rowIndex);
	            break;
	        // "cancel" is accepted silently. Any other type only raises an error notification.
	        case "cancel":
	            break;
	        default:
	        	getView().showErrorNotification("不支持的附件操作类型");
		}
	}

    @Override
    public void customEvent(CustomEventArgs e) {
        // Only the "cameraUpload" event is handled. Its arguments are JSON holding a fileArray of
        // objects with "status" and "url".
        String eventArgs = e.getEventArgs();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");
        if ("cameraUpload".equals(e.getEventName())) {
            String serialNo = invoiceInfo.getString("serialNo");
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");
            for(int i = 0; i < fileArray.size(); i ++) {
                JSONObject fileJson = fileArray.getJSONObject(i);
                // Files whose status is not "success" are skipped, and nothing is reported for
                // them.
                if("success".equals(fileJson.getString("status"))){
                    String urlPath = fileJson.getString("url");
                    // The file name is the last path segment of the URL.
                    String fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
                    FileService service = FileServiceFactory.getAttachmentFileService();
                    InputStream fileInputStream = service.getInputStream(urlPath);
                    // The SHA-256 of the file content is the key that makes a repeated upload
                    // reuse the existing rim_attach record.
                    String attachHash = FileUtils.getSHA256(fileInputStream);
                    // Names longer than 50 characters are cut to their first 31 characters plus
                    // the original extension. For example, a 60-character name ending in ".jpg"
                    // becomes 31 characters followed by ".jpg".
                    if(fileName.length() > 50) {
                        getView().showTipNotification("文件名过长，已自动为您截取前30个字符");
                        String fileFormat = fileName.substring(fileName.lastIndexOf('.') + 1);
                        fileName = fileName.substring(0, 31).concat(".").concat(fileFormat);
                    }
                    QFilter hashFilter = new QFilter("attach_hash_value", "=", attachHash);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach", "id, attach_url, attach_name, remark, create_time", hashFilter.toArray());
                    // A new attachment record is created only when no record has the same hash.
                    if (ObjectUtils.isEmpty(dynamicObject)){
                        //保存附件表
                        dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                        dynamicObject.set("create_time", new Date());
                        // The display name is the text before the first dot, so "a.b.jpg" becomes
                        // "a". original_name keeps the full, possibly shortened, name.
                        dynamicObject.set("attach_name", fileName.split("\\.")[0]);
                        String attachNo = UUID.randomUUID();
                        dynamicObject.set("attach_no", attachNo);
                        dynamicObject.set("user", Long.parseLong(RequestContext.get().getUserId()));
                        dynamicObject.set("attach_url", urlPath);
                        dynamicObject.set("attach_type", 2);
                        dynamicObject.set("original_name", fileName);
                        dynamicObject.set("attach_hash_value", attachHash);
                        dynamicObject.set("update_time", new Date());
                        // The saved object is kept because its generated id is needed for the
                        // relation record and the display row.
                        dynamicObject = (DynamicObject) ImcSaveServiceHelper.save(dynamicObject);
                    }
                    if (!ObjectUtils.isEmpty(dynamicObject)) {
                        String attachid = dynamicObject.getString("id");
                        //保存附件关系表
                        QFilter relationFilter = new QFilter("attach_id", "=", attachid).and("relation_id", "=", serialNo).and("relation_type", "=", "3");
                        DynamicObject relationObject = QueryServiceHelper.queryOne("rim_attach_relation", "attach_id, relation_type", relationFilter.toArray());
                        if (ObjectUtils.isEmpty(relationObject)) {
                            relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                            relationObject.set("attach_id", attachid);
                            relationObject.set("relation_type", "3");
                            relationObject.set("relation_id", serialNo);
                            ImcSaveServiceHelper.save(relationObject);
                        }
                        //插入 界面显示
                        setAttachValue(dynamicObject);
                    }
                }

            }


        }
    }


    //初始化附件信息
    private void setAttachValue(DynamicObject dynamicObject) {
        // The page-cache "uploaded_attach" value is a JSON set of attachment id strings already
        // shown on this page.
        if(ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        //用于判断界面上是否已显示
        String uploadedAttachStr = getPageCache().get("uploaded_attach");
        Set<String> uploadedAttachList = new HashSet<>(8);
        String attachId = dynamicObject.getString("id");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(uploadedAttachStr)) {
            // The set is read back as a raw Set of strings and replaces the empty one created
            // above.
            uploadedAttachList = SerializationUtils.fromJsonString(uploadedAttachStr, Set.class);
            if (uploadedAttachList.contains(attachId)) {
                //如果缓存中包含则不再显示
                return;
            }
        }
        // The id is added before the row is created, and the whole set is written back to the page
        // cache at the end.
        uploadedAttachList.add(attachId);
        int rowIndex = getModel().createNewEntryRow(ATTACH_ENTITY);

        getModel().setValue("attachid", attachId, rowIndex);
        getModel().setValue("attach_url", dynamicObject.getString("attach_url"), rowIndex);
        getModel().setValue("attach_name", dynamicObject.getString("attach_name"), rowIndex);
        getModel().setValue("create_time", dynamicObject.getDate("create_time"), rowIndex);

        getModel().setValue("remark", dynamicObject.getString("remark"), rowIndex);

        // attach_image gets the full URL that UrlService builds from the stored path, while
        // attach_url keeps the stored path.
        String url = UrlService.getImageFullUrl(dynamicObject.getString("attach_url"));
        getModel().setValue("attach_image", url, rowIndex);

        getPageCache().put("uploaded_attach", SerializationUtils.toJsonString(uploadedAttachList));

    }


    /**
     * 上传回调
     *
     * @param evt
     */
    @Override
    public void upload(UploadEvent evt) {
        // The invoice must have been passed in, because its serial number ties the saved snapshot
        // file to it.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");
        String serialNo = invoiceInfo.getString("serialNo");
        Control source = (Control) evt.getSource();
        String pageId = getView().getPageId();
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = null;
        try {
            Object[] urls = evt.getUrls();
            // Only the invoice image control is handled, and only the first uploaded URL is used.
            if (StringUtils.equals(source.getKey(), IMAGE_UPLOAD)) {
                String url = urls[0].toString();
                inputStream = service.getInputStream(url);
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                // The file is copied into the invoice directory under a folder named by the page
                // id. The returned path becomes the invoice's snapshotUrl.
                String urlPath = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + pageId + "/" + fileName, fileName, inputStream);
                LOGGER.info("查验详情发票图片路径：" + urlPath);
                invoiceInfo.put("snapshotUrl", urlPath);
                InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                // The updated invoice JSON, now holding snapshotUrl, is saved against the serial
                // number through the synchronous file save.
                invoiceSaveService.saveFileSync("", serialNo, invoiceInfo, true);
            }
        } catch (Exception e) {
            LOGGER.info("文件上传异常：", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.info("文件流关闭异常：", e);
                }
            }
        }
    }

    @Override
    public void remove(UploadEvent event) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");
        String serialNo = invoiceInfo.getString("serialNo");
        Control source = (Control) event.getSource();
        if (StringUtils.equals(source.getKey(), IMAGE_UPLOAD)) {
            //删除发票文件记录
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            DeleteServiceHelper.delete("rim_invoice_file", new QFilter[]{serialNoFilter});
        }
    }


    /**
     * 单击
     * @param cellClickEvent
     */
    //点击附件单击跳转
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Clicking a row reads that row's attachid and opens its detail form; the row index is
        // taken again from the current row.
        Long id = Long.parseLong(getModel().getValue("attachid").toString());
        showAttachDetail(id);
    }


    /**
     * 打开详情页面
     * @param id
     */
    private void showAttachDetail(Long id) {
        // The detail form opens floating, and its close callback uses the action id
        // "rim_h5_attach_detail", which closedCallBack routes to dealAttachCallback.
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);

        JSONObject customerParam = new JSONObject();

        // The serial number is read from the page-cache copy that initView wrote, not from the
        // show parameters.
        JSONObject invoiceInfo = JSON.parseObject(getView().getPageCache().get("invoiceInfo" + this.getView().getPageId()));

        customerParam.put("id", id);
        customerParam.put("serialNo", invoiceInfo.getString("serialNo"));
        customerParam.put("rowIndex", getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));

        LOGGER.info("当前附件ID：" + id + ",当前ROW：" + getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));

        showAttachEditForm.setCustomParams(customerParam);

        //返回后触发回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }

    /**
     * Double clicks on attachment rows do nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
