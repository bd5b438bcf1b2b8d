/*
 * Lets the user retry recognition of files that failed earlier; they are listed in the retry_list
 * grid, filled from the retryArray custom param. A retry runs the selected file through the
 * voucher, Excel or recognition service, chosen by its extension. Successful invoices and
 * attachments accumulate in the page cache under successData and the row is dropped, while a
 * failure updates the row's description. beforeClosed hands successData back to the parent form,
 * and the hyperlink opens a modal preview of non-Excel files.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceRecognitionRetryPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(InvoiceRecognitionRetryPlugin.class);

    /**
     * Key of the entry grid and entity; rows hold file_url, file_name and fail_description.
     */
    private static final String retryList = "retry_list";

    /**
     * 事件订阅方法
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = (EntryGrid)getView().getControl(retryList);
        entryGrid.addHyperClickListener(this);

    }

    /**
     * 超链接点击事件
     * 
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 获取点击的行
        DynamicObject dynamicObject =
            (DynamicObject)this.getView().getModel().getEntryEntity(retryList).get(event.getRowIndex());

        String fileName = dynamicObject.getString("file_name");
        // Excel files are refused before any preview form is built.
        if (FileUtils.isExcel(fileName)) {
            this.getView().showTipNotification("excel\u6587\u4ef6\u4e0d\u652f\u6301\u9884\u89c8", 2000);
            return;
        }
        String fileUrl = dynamicObject.getString("file_url");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("fileUrl", fileUrl);
        // The url is passed under fileUrl, the key InvoicePreviewPlugin reads; because the
        // callback id is null, the modal gets no close callback.
        FormShowParameter showParameter = this.newPage("rim_inv_file_preview", customParams, null);
        showParameter.setCaption("\u6587\u4ef6\u9884\u89c8");
        this.getView().showForm(showParameter);

    }

    /*
     * 重试识别操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("retry_recognition".equals(afterDoOperationEventArgs.getOperateKey())) {
            EntryGrid entryGrid = (EntryGrid)this.getControl(retryList);
            int[] selectRows = entryGrid.getSelectRows();
            // Exactly one selected row is required; a selection of zero or several rows stops
            // here.
            if (selectRows.length != 1) {
                this.getView().showTipNotification("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e!", 3000);
                return;
            }
            // 获取选中
            DynamicObject dynamicObject =
                (DynamicObject)this.getView().getModel().getEntryEntity(retryList).get(selectRows[0]);
            String fileUrl = dynamicObject.getString("file_url");
            String fileName = dynamicObject.getString("file_name");
            // A row with an empty file_url does nothing and shows no message.
            if (StringUtils.isNotEmpty(fileUrl)) {
                JSONObject invoiceResult = new JSONObject();
                Object orgId = RequestContext.get().getOrgId();
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // businessParam must be present in the form's custom params; it is passed to every
                // service call below.
                JSONObject businessParam = JSONObject.parseObject(customParams.get("businessParam").toString());
                // zip and ofd files go through the voucher service first. For other types
                // invoiceResult stays an empty object, so errcode is null and dealResult below is
                // true.
                boolean isNeedDeal = FileUtils.checkFileType(fileName, new String[]{"zip", "ofd"});
                if (isNeedDeal) {
                    invoiceResult = ElectAccVoucherService.dealVoucher(fileUrl, fileName, orgId, businessParam);
                }
                String xbrlErrCode = invoiceResult.getString("errcode");
                // The second step runs when the voucher step gave no errcode or "0003", and never
                // for zip, whose result is the voucher result alone. For example, an ofd with
                // "0003" is re-run through recognition and that result replaces the voucher one,
                // while an ofd with any other errcode keeps the voucher result.
                boolean dealResult = StringUtils.isEmpty(xbrlErrCode) || xbrlErrCode.equals("0003");
                boolean isZip = FileUtils.checkFileType(fileName, new String[]{"zip"});
                if (dealResult && !isZip) {
                    if (FileUtils.isExcel(fileName)) {
                        invoiceResult = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(fileUrl, fileName,
                            null, businessParam);
                    } else {
                        invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(fileUrl, fileName,
                            null, businessParam);
                    }
                }

                logger.info(fileUrl + "\u91cd\u8bd5\u8bc6\u522b\u7ed3\u679c\uff1a" + invoiceResult);
                // Success needs both a successful result and at least one element in data or
                // attach.
                boolean dataFlag = null != invoiceResult.get("data") && invoiceResult.getJSONArray("data").size() > 0;
                boolean attachFlag =
                    null != invoiceResult.get("attach") && invoiceResult.getJSONArray("attach").size() > 0;
                if (ResultContant.isSuccess(invoiceResult) && (dataFlag || attachFlag)) {
                    JSONArray invoiceData = invoiceResult.getJSONArray("data");
                    JSONArray attachData = invoiceResult.getJSONArray("attach");
                    JSONArray successData = new JSONArray();
                    // Earlier successes from this page are loaded first, so repeated retries
                    // accumulate in one array.
                    if (null != this.getPageCache().get("successData")) {
                        JSONArray successDataCache = JSONArray.parseArray(this.getPageCache().get("successData"));
                        successData.addAll(successDataCache);
                    }
                    // 流水号不重复临时集合
                    Set<String> serialNo = new HashSet<>();
                    // 存量成功数据放入流水号集合
                    for (int i = 0; i < successData.size(); i++) {
                        // Serial numbers already in the array seed the duplicate set.
                        JSONObject successInvoice = successData.getJSONObject(i);
                        if (StringUtils.isNotEmpty(successInvoice.getString("serialNo"))) {

                            serialNo.add(successInvoice.getString("serialNo"));
                        }
                    }
                    // 去重放入传过来的数据
                    for (int i = 0; null != invoiceData && i < invoiceData.size(); i++) {
                        JSONObject invoice = invoiceData.getJSONObject(i);
                        // An invoice without serialNo is always added; one with a serialNo is
                        // added only when Set.add reports it new. For example, a cache holding A
                        // plus new data A, B and one without serialNo adds B and the unnumbered
                        // one.
                        if (StringUtils.isEmpty(invoice.getString("serialNo")) || serialNo.add(invoice.getString("serialNo"))) {

                            successData.add(invoice);
                        }
                    }
                    // 放入附件
                    for (int i = 0; null != attachData && i < attachData.size(); i++) {
                        // Attachments are appended with no duplicate check.
                        JSONObject attach = attachData.getJSONObject(i);
                        successData.add(attach);
                    }
                    // 将识别成功的数据放入缓存中，并从列表中删除此条数据
                    this.getPageCache().put("successData", successData.toJSONString());

                    // selectRows[0] still indexes the retried row here, since the grid has not
                    // changed since the selection was read.
                    this.getModel().deleteEntryRow(retryList, selectRows[0]);
                    this.getView().showSuccessNotification("\u8bc6\u522b\u6210\u529f", 3000);
                } else if (null != invoiceResult && StringUtils.isNotEmpty(invoiceResult.getString("description"))) {

                    // A failed retry without a description changes nothing and shows no message.
                    this.getModel().setValue("fail_description", invoiceResult.getString("description"), selectRows[0]);
                    this.getView().showErrorNotification(invoiceResult.getString("description"));
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Data is returned only if at least one retry succeeded on this page; the value is the
        // JSON string from the page cache.
        if (null != this.getPageCache().get("successData")) {
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("successData", this.getPageCache().get("successData"));
            this.getView().returnDataToParent(customParams);
        }
    }

    /**
     * 加载数据
     * 
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initView();
    }

    private void initView() {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // retryArray is required; each element supplies fileUrl, fileName and failDescription for
        // one row.
        JSONArray retryArray = JSONObject.parseArray(customParams.get("retryArray").toString());
        int size = retryArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject retry = retryArray.getJSONObject(i);
            String fileName = retry.getString("fileName");
            int row = this.getModel().createNewEntryRow(retryList);
            this.getModel().setValue("file_url", retry.getString("fileUrl"), row);
            this.getModel().setValue("file_name", fileName, row);
            this.getModel().setValue("fail_description", retry.getString("failDescription"), row);

        }

    }

    /**
     * @param formId 打开新页面的FormId
     * @param customParams 自定义参数
     * @param callBackId 如果不需要弹窗回调，则该参数传null
     * @return 生成本次打开窗口的参数
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        // The form opens modal and titled, and a close callback to this plugin is attached only
        // when callBackId is non-empty.
        FormShowParameter showParameter = new FormShowParameter();
        // 显示标题
        showParameter.setShowTitle(true);
        // 自定义参数
        showParameter.setCustomParams(customParams);
        // 页面标识
        showParameter.setFormId(formId);
        // 设置弹出页面的打开样式为模态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置返回事件监听
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

}
