/*
 * Handles the invoice file download action on an invoice list. It takes the selected rows and asks
 * InvoiceFileDownloadService for their file entries. Up to 10 rows are packed into a temp download
 * and opened at once. Larger selections are dispatched to the download center, and the follow-up
 * dialog returns through confirmCallBack, which opens the download center list when the answer is
 * Yes.
 */
package kd.imc.rim.formplugin.query.operate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.formplugin.downloadcenter.DownloadCenterHelper;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;

public class DownloadOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(DownloadOperateService.class);

    public DownloadOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        if (checkPermission()) {
            // 获取选择的发票信息
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification("请先选择发票", 2000);
                return;
            }
            // Both limits count selected rows, not the file entries returned later, so 2001
            // selected rows are refused even if only a few of them have files.
            int size = selectCollection.size();
            if (size > 2000) {
                plugin.getView().showTipNotification("选择超过2000");
                return;
            }
            List<Map<String, String>> map =
                    InvoiceFileDownloadService.getInvoiceList(selectCollection.getPrimaryKeyValues());
            if (map == null || map.isEmpty()) {
                plugin.getView().showTipNotification("没有可下载的文件", 3000);
                return;
            }
            // invoicetype comes from the list's own show parameters, and the direct-download
            // branch needs it to parse as a long to look up the type name.
            Object invoiceType = plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
            // 获取下载文件列表,超过10个需要提交到下载中心
            if (size > 10) {
                // For example, 11 selected rows are sent to the download center here, while
                // exactly 10 take the direct branch below.
                DownloadCenterHelper.dispatch(map, invoiceType.toString());
                DownloadCenterHelper.skipDownloadCenterNotify(plugin, type);
            } else {
                // 10张以内直接下载
                String name =
                        InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(Long.parseLong(String.valueOf(invoiceType)))).getName();
                // The file name is the invoice type name followed by the current time as
                // yyyyMMddHHmmss, so the name changes with each second.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                String download = new InvoiceFileDownloadService().downloadTemp(map, name + format.format(new Date()));
                plugin.getView().openUrl(download);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer navigates, and any other result leaves the list as it is. The center
        // opens as a bos_list over bdm_download_center in a new main tab.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 跳转到下载中心
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }
}
