package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.FileUtils;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    // 费用关系相关服务
    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();

    /**
     * 识别查验处理
     */
    private void process(String eventArgs) {
        if (eventArgs != null && eventArgs.indexOf("scanner") >= 0) {
            scannerProcess("dialog");
        } else {
            String startProgress = getPageCache().get("startprogress");
            if (StringUtils.isBlank(startProgress)) {
                progressBarVisible(Boolean.FALSE, null);
                return;
            } else {
                int progress = 0;
                String cacheProgress = getPageCache().get("progress");
                RecognitionProgress recognitionProgress = null;
                if (StringUtils.isNotEmpty(cacheProgress)) {
                    logger.info("进度结果：" + cacheProgress);
                    try {
                        recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
                    } catch (Exception e) {
                        getView().showErrorNotification(cacheProgress + "转换对象异常");
                    }
                }
                // 更新进度
                if (recognitionProgress != null) {
                    progress = recognitionProgress.getProgress();
                    String handleUrl = recognitionProgress.getHandleUrl();
                    recognitionProgress.getHandleUrlIndex();
                    int handleUrlSize = recognitionProgress.getHandleUrlSize();
                    handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
                    int unHandleSize = recognitionProgress.getUnHandleSize();
                    int handleSize = recognitionProgress.getHandleSize();
                    if (StringUtils.isNotEmpty(handleUrl)) {
                        String[] descriptionArray =
                            {"待处理文件剩余" + unHandleSize + "个", "正在处理中(" + (handleSize - unHandleSize) + "/" + handleSize + ")"};
                        progressBarVisible(Boolean.TRUE, descriptionArray);
                    }
                }
                // 任务完成,重置参数，解锁按钮
                String taskUrls = getPageCache().get("taskUrls");
                if (progress >= 100 && StringUtils.isEmpty(taskUrls)) {
                    // 识别重试
                    if (null != recognitionProgress && null != recognitionProgress.getRecognitionProgressErrors() && recognitionProgress.getRecognitionProgressErrors().size() > 0) {
                        // 取出识别失败记录
                        List<RecognitionProgressError> recognitionProgressErrors = recognitionProgress.getRecognitionProgressErrors();
                        // 移出缓存
                        recognitionProgress.setRecognitionProgressErrors(null);
                        getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
                        JSONArray retryArray = new JSONArray();
                        for (RecognitionProgressError recognitionProgressError : recognitionProgressErrors) {
                            String errUrl = recognitionProgressError.getUrl();
                            String fileName = errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length());
                            // excel识别失败处理
                            if (FileUtils.isExcel(fileName)) {
                                if (!StringUtils.isEmpty(recognitionProgressError.getDescription())) {
                                    getView().showErrorNotification(recognitionProgressError.getDescription());
                                }
                                if (!StringUtils.isEmpty(recognitionProgressError.getTipDescription())) {
                                    getView().showTipNotification(recognitionProgressError.getTipDescription());
                                }
                            } else {
                                JSONObject retryObj = new JSONObject();
                                retryObj.put("fileUrl", errUrl);
                                retryObj.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
                                retryObj.put("failDescription", recognitionProgressError.getDescription());
                                retryArray.add(retryObj);
                            }
                        }
                        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
                        Map<String, Object> customParams = new HashMap<>(4);
                        customParams.put("retryArray", retryArray);
                        customParams.put("businessParam", businessParam);
                        FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
                        showParameter.setCaption("识别失败重试列表");
                        if (!CollectionUtils.isEmpty(retryArray)) {
                            getView().showForm(showParameter);
                        }
                    }
                    logger.info("台账发票采集:识别查验结果处理完毕：" + JSONObject.toJSONString(recognitionProgress));
                    getPageCache().remove("progress");
                    getPageCache().remove("taskUrls");
                    getView().setEnable(Boolean.TRUE, new String[]{"btn_upload"});
                    showUploadCount();
                    progressBarVisible(Boolean.FALSE, null);
                    // 失败发票提示
                    String failedInvoiceStr = getPageCache().get("failed_invoice");
                    if (StringUtils.isNotEmpty(failedInvoiceStr)) {
                        FormShowParameter failedListForm = new FormShowParameter();
                        failedListForm.setFormId("rim_inv_import_fail");
                        failedListForm.setCustomParam("invoiceFailedList", failedInvoiceStr);
                        failedListForm.getOpenStyle().setShowType(ShowType.Modal);
                        getView().showForm(failedListForm);
                        getPageCache().remove("failed_invoice");
                    }
                }
                // 实时识别查验处理
                if (StringUtils.isNotEmpty(taskUrls)) {
                    String[] urls = taskUrls.split(",");
                    int size = urls.length;
                    for (int i = 0; i < size; i++) {
                        String url = urls[i];
                        // 打开返回的结果文件
                        String resultFile = getPageCache().get("exportResult_" + url);
                        if (StringUtils.isNotEmpty(resultFile)) {
                            getView().openUrl(resultFile);
                            getView().getPageCache().remove("exportResult_" + url);
                        }
                        // 文件名
                        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                        // 待处理的个数
                        String taskResultSize = getPageCache().get("task_" + url);
                        if (StringUtils.isNotEmpty(taskResultSize)) {
                            int consumeSize = Integer.parseInt(taskResultSize);
                            // 待消费的索引
                            int taskIndex = 1;
                            String taskHandleIndex = getPageCache().get("task_handle_" + url);
                            if (StringUtils.isNotEmpty(taskHandleIndex)) {
                                taskIndex = Integer.parseInt(taskHandleIndex);
                            }
                            JSONArray invoiceArray = new JSONArray();
                            String taskResult = getPageCache().get("task_" + url + "_" + taskIndex);
                            String failedResult = getPageCache().get("failed_task_" + url + "_" + taskIndex);
                            logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验处理中:" + taskResult);
                            if (StringUtils.isNotEmpty(taskResult)) {
                                invoiceArray = JSON.parseArray(taskResult);
                                logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理开始：" + invoiceArray);
                                getPageCache().remove("task_" + url + "_" + taskIndex);
                                getPageCache().put("task_handle_" + url, taskIndex + 1 + "");
                            }
                            JSONArray invoiceFailedResultArray = null;
                            if (StringUtils.isNotEmpty(failedResult)) {
                                invoiceFailedResultArray = JSONArray.parseArray(failedResult);
                                String cachedFailedInvoice = getPageCache().get("failed_invoice");
                                JSONArray cachedFailedInvoiceArray = null;
                                if (StringUtils.isNotEmpty(cachedFailedInvoice)) {
                                    cachedFailedInvoiceArray = JSONArray.parseArray(cachedFailedInvoice);
                                    invoiceFailedResultArray.addAll(cachedFailedInvoiceArray);
                                }
                                getPageCache().put("failed_invoice", invoiceFailedResultArray.toJSONString());
                            }
                            if (!CollectionUtils.isEmpty(invoiceArray)) {
                                int invoiceSize = invoiceArray.size();
                                for (int invoiceIdx = 0; invoiceIdx < invoiceSize; invoiceIdx++) {
                                    JSONObject inv = invoiceArray.getJSONObject(invoiceIdx);
                                    inv.put("invoiceMessage", inv.getString("invoice_info"));
                                    logger.info("发票索引是[{}]", inv.getString("fileIndex"));
                                    recountFileIndex(invoiceIdx, inv);
                                    refreshInvoiceDate(inv);
                                }
                                refreshInvoiceGrid("recognition_check");
                                logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理完毕:" + invoiceArray);
                            }
                            if (consumeSize == 0 || taskIndex > consumeSize) {
                                getPageCache().remove("task_" + url);
                                getPageCache().remove("task_handle_" + url);
                                if (taskUrls.indexOf(',') != -1) {
                                    int sort = taskUrls.indexOf(',') + 1;
                                    taskUrls = taskUrls.substring(sort);
                                    getPageCache().put("taskUrls", taskUrls);
                                } else {
                                    getPageCache().remove("taskUrls");
                                    getView().setEnable(Boolean.TRUE, new String[]{"btn_upload"});
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void showUploadCount() {
        String cover = getPageCache().get("upload_cover_count");
        String invoice = getPageCache().get("upload_invoice_count");
        String attachment = getPageCache().get("upload_attachment_count");
        cover = Optional.ofNullable(cover).orElse("0");
        invoice = Optional.ofNullable(invoice).orElse("0");
        attachment = Optional.ofNullable(attachment).orElse("0");
        if (!"0".equals(cover) || !"0".equals(invoice) || !"0".equals(attachment)) {
            getView().showSuccessNotification(String.format("识别查验完成，封面%s份，发票%s份，附件%s份。", cover, invoice, attachment), 15000);
            deleteUploadCountCache();
        }
    }

    private void deleteUploadCountCache() {
        getPageCache().remove("upload_invoice_count");
        getPageCache().remove("upload_cover_count");
        getPageCache().remove("upload_attachment_count");
    }

    private void recountFileIndex(int invoiceIndex, JSONObject invoice) {
        logger.info("当前发票在扫描件中的索引是：[{}]", invoiceIndex);
        InvoiceCollectPluginService.recountFileIndex(getView().getPageId(), getCustomParam(), invoiceIndex, invoice);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("scanner".equals(operateKey)) {
            deleteUploadCountCache();
            this.getPageCache().remove("invoice_rescan");
            CustomControl scannerControl = (CustomControl)this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice");
        } else if (Arrays.asList("select_edit", "select_view").contains(operateKey)) {
            int index = this.getModel().getEntryCurrentRowIndex("treeEntryEntity");
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);
            if (ObjectUtils.isEmpty(dynamicObject)) {
                return;
            }
            String serialNo = dynamicObject.getString("serial_no");
            String imageType = dynamicObject.getString("image_type");
            if ("cover".equals(imageType)) {
                this.showExpenseEdit(serialNo);
            } else if ("invoice".equals(imageType)) {
                this.showInvoiceEdit(serialNo);
            } else {
                this.showAttachEdit(serialNo);
            }
        } else if ("delete_row".equals(operateKey)) {
            this.deleteRow();
        } else if ("invoice_sign_list".equals(operateKey)) {
            this.signInvoiceList();
        } else if ("invoice_rescan".equals(operateKey)) {
            TreeEntryGrid entryGrid = (TreeEntryGrid)this.getView().getControl("treeEntryEntity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 1) {
                this.getView().showTipNotification("请勾选补扫插入的一个位置!", 3000);
                return;
            }
            DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
            int maxRowIndex = collection.size() - 1;
            int selectRow = selectRows[0];
            logger.info("切入点的索引是：[{}]", selectRow);
            if (selectRow < maxRowIndex) {
                this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow + 1));
                this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                logger.info("补扫插入起始索引是：[{}]，终止索引是：[{}]", String.valueOf(selectRow + 1), maxRowIndex);
            }
            CustomControl scannerControl = (CustomControl)this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice");
        }
    }

    private void showAttachEdit(String serialNo) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption("附件预览");
        Map<String, Object> customParams = new HashMap<>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoice = cacheJson.getJSONObject(serialNo);
        setInvoiceFiled(invoice);
        if (InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))) {
            JSONArray attachInfoList = new JSONArray();
            attachInfoList.add(invoice);
            customParams.put("attachInfoList", attachInfoList);
            customParams.put("viewAttach", "viewAttach");
        } else {
            customParams.put("serialNo", serialNo);
            String fileName = invoice.getString("fileName");
            String fileType = FileUtils.getFileType(fileName);
            String url = invoice.getString("downloadUrl");
            if (StringUtils.isBlank(fileType)) {
                fileType = FileUtils.getFileType(url);
            }
            customParams.put("attach_name", fileName);
            customParams.put("file_extension", fileType);
            customParams.put("attach_remark", invoice.getString("attachRemark"));
            customParams.put("upload_date", new Date());
            if ("pdf".equalsIgnoreCase(fileType)) {
                customParams.put("attach_type", "1");
            } else {
                customParams.put("attach_type", "2");
            }
            customParams.put("attach_url", invoice.getString("downloadUrl"));
            customParams.put("snapshot_url", invoice.getString("snapshotUrl"));
            customParams.put("attachid", null);
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_attach_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * 打开单据页面
     *
     * @param serialNo 流水号
     */
    private void showExpenseEdit(String serialNo) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption("单据预览");
        Map<String, Object> customParams = new HashMap<>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)) {
            // 从基础表查询
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail = mainDetailMap.get("detail");
            invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
        }
        // 设置字段
        this.setInvoiceFiled(invoiceJson);
        int invoiceIndex = 0;
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);
        if (expenseRelationService.canEdit(invoiceJson.getString("expenseNum"))) {
            customParams.put("editAllow", Boolean.TRUE);
            param.setCaption("编辑界面");
        }
        customParams.put("resourcePlugin", "sign_by_expense");
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
        invoiceJson.put("org_id",businessParam.getString("org_id"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_expense_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_expense_edit");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * 打开发票页面
     *
     * @param serialNo 流水号
     */
    private void showInvoiceEdit(String serialNo) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption("发票预览");
        Map<String, Object> customParams = new HashMap<>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)) {
            // 从基础表查询
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail = mainDetailMap.get("detail");
            invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
        }
        // 设置字段
        this.setInvoiceFiled(invoiceJson);
        int invoiceIndex = 0;
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);
        if (InvoiceCollectPluginService.canEditInvoice(invoiceJson)) {
            customParams.put("editAllow", Boolean.TRUE);
            param.setCaption("发票编辑");
        }
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
        invoiceJson.put("org_id",businessParam.getString("org_id"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    private void setInvoiceFiled(JSONObject invoiceJson) {
        // 采集类型
        String serialNo = invoiceJson.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter qFilter = new QFilter("serial_no", "=", serialNo);
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
        if (!CollectionUtils.isEmpty(collection)) {
            invoiceJson.put("collect_type", ((DynamicObject) collection.get(0)).getString("collect_type"));
        }
    }
}
