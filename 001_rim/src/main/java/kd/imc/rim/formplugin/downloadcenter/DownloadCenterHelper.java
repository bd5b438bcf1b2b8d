/*
 * Helpers that let forms hand bulk invoice-file work to the download center.
 * skipDownloadCenterNotify shows a confirm dialog offering to go to the download center. dispatch
 * records a new bdm_download_center job with one detail line per invoice, saves it, and only then
 * starts the download and clear background tasks.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 下载中心帮助类
 */
public class DownloadCenterHelper {
    private static Log LOGGER = LogFactory.getLog(DownloadCenterHelper.class);
    private static final String STATE = "state";
    private static final String SERIAL_NO = "serial_no";
    private static final String OFD_URL = "ofd_url";
    private static final String PDF_URL = "pdf_url";
    private static final String IMAGE_URL = "image_url";


    /**
     * @Desc 跳转至下载中心提示框
     **/
    public static void skipDownloadCenterNotify(AbstractFormPlugin plugin, String type) {
        // The two button captions are keyed by MessageBoxResult values, so the dialog shows
        // "Cancel" and "Go now" in place of the default Yes/No text.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), "立刻前往");
        plugin.getView().showConfirm("发票数据导出处理中，由于数据量较大，您可以前往下载中心查看进度",
                "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(type), btnNameMaps);

    }

    public static void dispatch(List<Map<String, String>> invoiceList, String invoiceType) {
        // invoiceType must be a numeric string; a non-number throws NumberFormatException before
        // anything is saved.
        InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType)));
        String name = typeEnum.getName();
        Date currentDate = new Date();
        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        centerData.set("file_type", "2");
        centerData.set("applytime", currentDate);
        centerData.set("source", "发票文件下载");
        // The file name is the invoice type name, an underscore, the current time formatted as
        // yyyyMMddHHmmss, and ".zip".
        centerData.set("filename", name + "_" + format.format(currentDate) + ".zip");
        centerData.set("delstate", "1");
        centerData.set("handlestate", "1");
        centerData.set("appid", "rim");
        centerData.set("applicant", RequestContext.get().getUserId());
        DynamicObjectCollection detail = centerData.getDynamicObjectCollection("invoice_detail");
        // One detail line is created per input map, keyed by its "id" entry; other keys are not
        // read, and deal_result starts at "0" on every line.
        for (Map<String, String> map : invoiceList) {
            DynamicObject entity = detail.addNew();
            entity.set("serial_no", map.get("id"));
            entity.set("deal_result", "0");
        }
        // The job is saved before the background tasks are started.
        SaveServiceHelper.save(new DynamicObject[]{centerData});
        new InvoiceFileDownloadService().dealSync();
        new InvoiceFileDownloadService().clearSync();
    }
}
