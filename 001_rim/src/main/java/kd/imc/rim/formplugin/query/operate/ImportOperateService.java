/*
 * Handles the full-pool invoice import actions of a form plugin. operate() either downloads the
 * Excel template or opens the import-result dialog, depending on the stored type. afterUpload()
 * checks that exactly one Excel file was uploaded, opens its stored content as a decoded stream
 * and passes it to ExcelInvoiceUploadHelper with source "full_pool". Both entry points call the
 * inherited implementation first, and operate() acts only after the inherited checkPermission()
 * passes.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportOperateService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(ImportOperateService.class);

    /**
     * Directory and file name of the template that ExcelHelper.downloadTemplate sends for the
     * "download_template" type.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "全票池引入模板.xlsx";

    /**
     * Stores the operation key and the owning plugin in inherited fields, which operate() and
     * afterUpload() read later.
     */
    public ImportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        super.operate();
        //检查权限
        if (!checkPermission()) {
            return;
        }
        // Only "download_template" and "import_result" act here. Other keys this class is built
        // for, such as "import_invoice" or "item_import", do nothing beyond the inherited call and
        // the permission check.
        if ("download_template".equals(type)) {
            ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME);
        } else if ("import_result".equals(type)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setShowTitle(true);
            showParameter.setFormId("rim_collect_import_result");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // When the modal result form closes, the plugin is called back under the action name
            // "importResultCallback".
            CloseCallBack closeCallBack = new CloseCallBack(plugin, "importResultCallback");
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
    }


    @Override
    public void afterUpload(UploadEvent evt) {
        super.afterUpload(evt);
        Object[] urls = evt.getUrls();
        // Two or more URLs are rejected outright. Zero URLs skips the next block, so the method
        // does nothing.
        if (urls.length >= 2) {
            plugin.getView().showErrorNotification("最多只能同时上传一个excel文件");
            return;
        }
        if (urls.length > 0) {
            String excelUrl = urls[0].toString();
            if (StringUtils.isEmpty(excelUrl)) {
                plugin.getView().showErrorNotification("找不到文件路径");
                return;
            }
            // The file name is the text after the last slash, so ".../att/list.xlsx" gives
            // "list.xlsx". With no slash, lastIndexOf returns -1 and the whole URL is used.
            int lastSeparator = excelUrl.lastIndexOf('/');
            String fileName = excelUrl.substring(lastSeparator + 1);
            if (!FileUtils.isExcel(fileName)) {
                plugin.getView().showErrorNotification("只允许导入excel文件");
                return;
            }
            String url = urls[0].toString();
            if (StringUtils.isEmpty(url)) {
                plugin.getView().showErrorNotification("找不到文件路径");
                return;
            }
            InputStream fileInputStream = null;
            FileService service = FileServiceFactory.getAttachmentFileService();
            fileInputStream = service.getInputStream(url);
            // The raw attachment stream is replaced by its decoded form, so the finally block
            // closes the decoded stream.
            fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileInputStream);
            // The result of the static permission check for "download_template" is passed to the
            // parser as the isAdmin flag.
            Boolean isAdmin = InvoiceOperateService.checkPermission("download_template");
            JSONObject paramResult = new JSONObject();
            JSONObject singleParamResult = new JSONObject();
            singleParamResult.put("fileName", fileName);
            singleParamResult.put("fileUrl", url);
            singleParamResult.put("isAdmin", isAdmin);
            try {
                //解析excel
                paramResult.put("source", "full_pool");
                // The success notice appears only if parsing returns without throwing. Otherwise
                // the exception is logged and its message is shown instead.
                ExcelInvoiceUploadHelper.getResolveResult(fileInputStream, singleParamResult, null, paramResult);
                plugin.getView().showSuccessNotification("发票正在引入中，请您耐心等候。您可在【引入发票】的下拉列表中查看进度并下载结果");
            } catch (Exception e) {
                logger.error(e);
                plugin.getView().showErrorNotification(e.getMessage());
            } finally {
                // The stream is closed whether parsing succeeded or failed. A failure to close
                // gets its own error notice.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        logger.error(e);
                        plugin.getView().showErrorNotification("关闭excel流文件事变" + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }
}
