/*
 * Backs a mobile H5 page where the user photographs or uploads invoice attachments and collects
 * them in the card entry before returning their ids to the parent page. Files arrive either as the
 * "fileArray" custom parameter when the page is created or through the "cameraUpload" custom
 * event. Both feed recognitionAttach, which checks each file, hashes it, reuses or saves a
 * rim_attach record and fills one entry row. Row clicks and the "more" button open detail and
 * operate sub-forms, and closedCallBack applies their delete or edit results to the matching row.
 * updateAttachNum runs after each change to the row count, and the submit button returns every
 * row's attachment id to the parent and closes the page.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 发票附件上传插件
 */
public class H5AttachUploadPlugin extends AbstractMobFormPlugin implements UploadListener, CellClickListener {
    private static Log logger = LogFactory.getLog(H5AttachUploadPlugin.class);

    /**
     * Key of the card entry that holds one row per attachment; the row fields attachid,
     * attach_url, attach_name, create_time, remark and image_url are filled by recognitionAttach.
     */
    private static final String ATTACH_ENTITY = "attach_entity";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Clears any existing rows first, so the list holds only the files passed in the custom
        // parameters.
        getModel().deleteEntryData(ATTACH_ENTITY);
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = this.getControl("customcontrolap");
        // Sets up the upload custom control through the shared camera service; TRUE and
        // "add_continue" are passed as the service expects for this page.
        attachService.initH5AttachUpload(Boolean.TRUE, customcontrol,"add_continue");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if(customParams != null){
            logger.info("初始化附件上传列表：" + customParams);
            // A page opened with files already chosen passes them as a JSON array string under
            // "fileArray"; each entry needs the status, url and name keys that recognitionAttach
            // reads.
            if(customParams.get("fileArray")!= null){
                JSONArray fileArray = JSON.parseArray(customParams.get("fileArray").toString());
                recognitionAttach(fileArray);
            }
            // Drops the consumed entries from the show parameters so they are not read again,
            // while keys such as rim_user and invoice_info stay for later use by recognitionAttach
            // and showDetail.
            customParams.remove("parentPageId");
            customParams.remove("fileArray");

        }
        // Runs even when no files were passed, so the counter label and the empty placeholder
        // start out consistent with an empty list.
        updateAttachNum();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // A per-page cache flag keyed by page id makes a repeat click on "more" do nothing while
        // the flag is cached; the flag is set before the id checks below, so a click that ends in
        // an error notification also sets it.
        String isClicked = CacheHelper.get("moreButton" + getView().getPageId());
        if(!"1".equals(isClicked) && "more".equals(control.getKey())){
            CacheHelper.put("moreButton" + getView().getPageId() , "1", 1);
            MobileFormShowParameter moreForm = new MobileFormShowParameter();
            moreForm.setFormId("rim_h5_attach_operate");
            moreForm.getOpenStyle().setShowType(ShowType.Modal);

            // Read without a row index, so this is the attachment id of the entry's current row.
            Object  idObj = this.getModel().getValue("attachid");
            if(idObj == null){
                this.getView().showErrorNotification("点击附件的id为空");
                return;
            }
            String attachId = idObj.toString();
            if(StringUtils.isEmpty(attachId)){
                this.getView().showErrorNotification("点击附件的id为空");
                return;
            }
            Long id = Long.parseLong(attachId);
            Map<String, Object> customerParam = new HashMap<>(3);
            customerParam.put("attachId",id);
            // The row index travels to the operate form and comes back in its return data, which
            // is how closedCallBack knows which row to delete or edit.
            customerParam.put("rowIndex",control.getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));

            // The action id "rim_h5_attach_operate" is the one closedCallBack checks for when the
            // operate form closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
            moreForm.setCloseCallBack(closeCallBack);
            moreForm.setCustomParams(customerParam);
            this.getView().showForm(moreForm);
        }
        // Checked as a separate if rather than an else, so it is evaluated for every click event
        // whatever the "more" branch did.
        if("submit_button".equals(control.getKey())){
            //提交
            int count = this.getModel().getEntryRowCount(ATTACH_ENTITY);
            List<Long> attachIds = new ArrayList<>(count);
            for(int i = 0 ; i < count ; i ++){
                // Rows with an empty id are skipped, so the returned list can be shorter than the
                // row count; for example three rows with one blank id return two ids.
                String attachid = (String)this.getModel().getValue("attachid", i);
                if(StringUtils.isNotEmpty(attachid)){
                    attachIds.add(Long.parseLong(attachid));
                }
            }
            // The parent page receives a List<Long> of attachment ids in row order, then this page
            // closes.
            this.getView().returnDataToParent(attachIds);
            this.getView().close();
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // Both buttons and the card entry must be registered here, otherwise click and cellClick
        // are never called for them.
        CardEntry cardEntry = this.getControl(ATTACH_ENTITY);
        cardEntry.addCellClickListener(this);

        Button moreButton = this.getControl("more");
        moreButton.addClickListener(this);
        Button submitButton = this.getControl("submit_button");
        submitButton.addClickListener(this);
    }

    /**
     * 点击详情
     * @param cellClickEvent
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Uses the same per-page cache guard as the "more" button, under its own "cellClick" key,
        // so the detail form is not opened twice by repeated taps while the flag is cached.
        String isClicked = CacheHelper.get("cellClick" + getView().getPageId());
        if(!"1".equals(isClicked)){
            CacheHelper.put("cellClick" + getView().getPageId() , "1", 1);
            // Expects the current row to hold a numeric attachid; the value is passed to
            // showDetail together with the current row index.
            Long id =  Long.parseLong(getModel().getValue("attachid").toString());
            showDetail(id);
        }
    }

    /**
     * 自定义事件
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();

        // The front end sends "cameraUploadStart" before a batch is uploaded and "cameraUpload"
        // with the results; the loading overlay is shown on the first and hidden once the second
        // has been processed.
        if("cameraUploadStart".equals(e.getEventName())){
            logger.info("H5上传附件信息：cameraUploadStart" + eventArgs);
            setLoading(true);
        }else if ("cameraUpload".equals(e.getEventName())) {
            logger.info("H5上传附件信息：cameraUpload" + eventArgs);

            // The event payload is a JSON object whose "fileArray" has the same shape as the one
            // read in afterCreateNewData.
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");
            recognitionAttach(fileArray);
            updateAttachNum();
            setLoading(false);
        }
    }


    /**
     * For each uploaded file, derives a name and extension, rejects anything that is not an image,
     * and then finds or creates the rim_attach record for that content and fills a new entry row
     * from it. Records are deduplicated by the SHA-256 of the file content within the current user
     * and rim_user pair, so uploading the same picture twice reuses one record but still adds a
     * second row.
     */
    private void recognitionAttach(JSONArray fileArray){
        for(int i = 0 ; i < fileArray.size() ; i ++){
            JSONObject fileJson = fileArray.getJSONObject(i);
            if("success".equals(fileJson.getString("status"))){
                // Files stored under this platform's own address are copied into the attachment
                // service first, so urlPath below may be the new location.
                fileJson = dealHttpUrl(fileJson);
                String urlPath = fileJson.getString("url");
                logger.info("H5附件识别成功，附件路径：" + urlPath);
                String name = fileJson.getString("name");
                // The last path segment is kept as the original name, for example "a/b/photo.jpg"
                // gives "photo.jpg".
                String originalFileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
                String fileName = null;
                String fileType = null;
                // When no display name is given, name and type come from the URL; with no dot or a
                // blank segment fileType stays null, which the image check below then rejects.
                if(StringUtils.isEmpty(name)){

                    if(StringUtils.isNotBlank(originalFileName)){
                        int dotIndex = originalFileName.lastIndexOf('.');
                        fileName = dotIndex == -1 ? originalFileName : originalFileName.substring(0, dotIndex);
                        fileType = dotIndex == -1 ? null : originalFileName.substring(dotIndex + 1);
                    }else{
                        fileName = UUID.randomUUID();
                    }

                }else{
                    // With a name such as "receipt.v2.jpg" the split at the last dot gives
                    // fileName "receipt.v2" and fileType "jpg"; a name without any dot is skipped
                    // with an error.
                    if(name.lastIndexOf('.') == -1){
                        this.getView().showErrorNotification("无法识别的文件类型");
                        continue;
                    }
                    fileName = name.substring(0, name.lastIndexOf('.'));
                    fileType = name.substring(name.lastIndexOf('.') + 1);
                }
                // Names longer than 50 characters are cut to their first 30, so a 60-character
                // name keeps 30 characters.
                if(fileName.length() > 50){
                    this.getView().showTipNotification("文件名过长，已自动为您截取前30个字符");
                    fileName = fileName.substring(0, 30);
                }
                // The comparison is exact and case-sensitive, so "JPG" or "PNG" is rejected along
                // with every non-image type.
                if(!"png".equals(fileType) && !"bmp".equals(fileType)  && !"jpg".equals(fileType) && !"jpeg".equals(fileType) && !"webp".equals(fileType)){
                    this.getView().showErrorNotification("目前只支持图片格式作为附件");
                }else{
                    Date createTime = new Date();
                    // The new row's index is taken before the record lookup so the setValue calls
                    // below fill this row.
                    int rowIndex = this.getModel().createNewEntryRow(ATTACH_ENTITY);
                    //附件服务
                    FileService service = FileServiceFactory.getAttachmentFileService();
                    // 获取Hash值作为Key
                    InputStream fileInputStream = service.getInputStream(urlPath);
                    // The hash of the stored file content is the deduplication key matched against
                    // attach_hash_value.
                    String attachHash = FileUtils.getSHA256(fileInputStream);
                    QFilter hashFilter = new QFilter("attach_hash_value", "=", attachHash);
                    Long userId = Long.parseLong(RequestContext.get().getUserId());
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    // rim_user comes from the page's custom parameters and is converted through
                    // BigDecimalUtil before narrowing to long.
                    Long rim_user = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
                    QFilter userFilter = new QFilter("user", "=", userId);
                    QFilter rimuserFilter = new QFilter("rim_user", "=", rim_user);

                    // Looks for an existing record with the same user, rim_user and content hash;
                    // only the listed fields are read, which is why later updates go through
                    // saveAttachField.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                            "rim_attach",
                            "id, attach_url, attach_name,user,rim_user, remark, create_time, attach_category, attach_category.id, file_extension",
                            new QFilter[]{userFilter,rimuserFilter, hashFilter});
                    if(ObjectUtils.isEmpty(dynamicObject)){
                        dynamicObject = BusinessDataServiceHelper
                                .newDynamicObject("rim_attach");
                        // Since only image types get this far, this branch sets attach_type to 2
                        // for every file that reaches it.
                        if("ofd".equals(fileType)){
                            dynamicObject.set("attach_type", 4);
                        } else if("pdf".equals(fileType)){
                            dynamicObject.set("attach_type", 1);
                        }else{
                            dynamicObject.set("attach_type", 2);
                        }
                        dynamicObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                        dynamicObject.set("original_name", originalFileName);
                        dynamicObject.set("attach_hash_value", attachHash);
                        dynamicObject.set("update_time", new Date());
                        dynamicObject.set("create_time", createTime);
                        dynamicObject.set("attach_name", fileName);
                        dynamicObject.set("user", userId);
                        dynamicObject.set("file_extension", fileType);
                        dynamicObject.set("rim_user", rim_user);
                        String attachNo = UUID.randomUUID();
                        dynamicObject.set("attach_no", attachNo);
                        dynamicObject.set("attach_url", urlPath);
                        // The saved object is taken from the save result so that its generated id
                        // is available for the entry row.
                        dynamicObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{dynamicObject})[0];
                    } else if (ObjectUtils.isEmpty(dynamicObject.get("attach_category")) ||
                               ObjectUtils.isEmpty(dynamicObject.get("attach_category.id"))) {
                        dynamicObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                        // Existing records without a category get the "other" category both in
                        // memory and in the database.
                        saveAttachField(dynamicObject.get("id"), "attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                    }

                    // Back-fills a missing extension on reused records with the type of the
                    // current upload.
                    if(ObjectUtils.isEmpty(dynamicObject.get("file_extension"))){
                        dynamicObject.set("file_extension", fileType);
                        saveAttachField(dynamicObject.get("id"), "file_extension", fileType);
                    }
                    // Row values come from the record, so a reused record shows its stored name,
                    // remark and creation time rather than those of the new upload.
                    this.getModel().setValue("attachid", dynamicObject.getLong("id"), rowIndex);
                    this.getModel().setValue("attach_url", dynamicObject.getString("attach_url"), rowIndex);
                    this.getModel().setValue("attach_name", dynamicObject.getString("attach_name"), rowIndex);
                    this.getModel().setValue("create_time", DateUtils.format(dynamicObject.getDate("create_time"),"yyyy-MM-dd HH:mm:ss"), rowIndex);
                    this.getModel().setValue("remark", dynamicObject.getString("remark"), rowIndex);

                    // The preview image uses the path of this upload, not the stored attach_url of
                    // a reused record.
                    String url = UrlServiceUtils.getAttachmentPreviewUrl(urlPath);
                    this.getModel().setValue("image_url", url, rowIndex);
                }
            }else{
                // Files whose status is anything other than "success" are reported and skipped,
                // and no row is created for them.
                this.getView().showErrorNotification("不支持的文件类型");
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent aCellClickEvent) {

    }


    @Override
    public void remove(UploadEvent evt) {

    }

    /**
     * 关闭窗口回调
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //附件操作页面关闭后回调
        String actionId = closedCallBackEvent.getActionId();
        // Both sub-forms return a JSONObject; an empty or missing result, such as closing the form
        // without returning data, leaves the list unchanged.
        JSONObject returnData = (JSONObject)closedCallBackEvent.getReturnData();

        if(ObjectUtils.isEmpty(returnData)){
            return;
        }
        // Return data holds "type" and "rowIndex", and for edits also "attach_name" and "remark";
        // rowIndex is unboxed, so it has to be present whenever type is set.
        if ("rim_h5_attach_operate".equals(actionId) || "rim_h5_attach_detail".equals(actionId)) {
            String operateType = returnData.getString("type");
            if (StringUtils.isEmpty(operateType)) {
                return;
            }
            //行号
            int rowIndex = returnData.getInteger("rowIndex");
            // Only the entry row is changed here; for "edit" the new name and remark are written
            // to the row, and for "delete" the row is removed and the counter refreshed.
            switch (operateType){
                //删除
                case "delete":
                    this.getView().getModel().deleteEntryRow(ATTACH_ENTITY, rowIndex);
                    updateAttachNum();
                    this.getView().showSuccessNotification("附件删除成功");
                    break;
                //编辑 附件名称和备注
                case "edit":
                    String attachName = returnData.getString("attach_name");
                    String remark = returnData.getString("remark");
                    this.getView().getModel().setValue("attach_name", attachName ,rowIndex);
                    this.getView().getModel().setValue("remark", remark, rowIndex);
                    break;
                //取消
                case "cancel":
                    break;
                default:
                    this.getView().showErrorNotification("不支持的附件操作类型");
            }
        }
    }


    /**
     * 更新已拍摄附件数量
     */
    private void updateAttachNum(){
        // The label shows the row count, for example three rows give "已拍摄3张附件", and the empty
        // placeholder is hidden whenever at least one row exists.
        int attachNum = getModel().getEntryRowCount(ATTACH_ENTITY);
        this.getModel().setValue("attach_num", "已拍摄" + attachNum + "张附件");
        if(attachNum > 0){
            this.getView().setVisible(Boolean.FALSE, "data_empty");
        }else{
            this.getView().setVisible(Boolean.TRUE, "data_empty");
        }
    }

    /**
     * 展示附件详情
     * @param id
     */
    private void showDetail(Long id){
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");

        // Opened as a floating form whose close is routed to closedCallBack under the action id
        // "rim_h5_attach_detail".
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);
        //添加自定义参数
        JSONObject customerParam = new JSONObject();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // invoice_info, when present in this page's parameters, must be a JSONObject; only its
        // serialNo is forwarded to the detail form.
        JSONObject invoiceInfo = (JSONObject)params.get("invoice_info");
        if(invoiceInfo != null){
            String serialNo = invoiceInfo.getString("serialNo");
            customerParam.put("serialNo", serialNo);
        }
        customerParam.put("id", id);
        // The current row index is passed so the detail form can hand it back for delete or edit.
        customerParam.put("rowIndex", getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        showAttachEditForm.setCustomParams(customerParam);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }

    /**
     * Loads the full rim_attach record by id, changes one field and saves it, which is how partial
     * fixes are persisted for records read through the query service.
     */
    static void saveAttachField(Object attachId, String field, Object value){
        DynamicObject attach = BusinessDataServiceHelper.loadSingle(attachId, "rim_attach");
        attach.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{attach});
    }

    private void setLoading(boolean visible){
        // The loading overlay is toggled by sending the target panel id and a boolean "operator"
        // flag to the dialog custom control.
        CustomControl customControlAp = this.getControl("dialog_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId","flexpanelap6");
        cameraUploadParam.put("operator", visible);
        customControlAp.setData(cameraUploadParam);
    }

    /**
     * 本平台http地址的附件先下载再上传到附件服务，并替换为新地址
     * @param fileJson
     * @return
     */
    private JSONObject dealHttpUrl(JSONObject fileJson){
        if(fileJson != null){
            String fileUrl = fileJson.getString("url");
            // Only URLs that start with the client's full context path are copied into the
            // attachment service; any other URL, or a null fileJson, is returned unchanged.
            if(!StringUtils.isEmpty(fileUrl) && fileUrl.startsWith(RequestContext.get().getClientFullContextPath())){
                // An empty result from the copy keeps the original URL.
                String url = FileUtils.downLoadAndUpload(fileUrl,null,false);
                if(!StringUtils.isEmpty(url)){
                    fileJson.put("url",url);
                }

            }
        }

        return fileJson;
    }

}
