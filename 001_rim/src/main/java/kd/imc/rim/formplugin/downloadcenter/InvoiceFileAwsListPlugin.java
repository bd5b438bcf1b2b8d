/*
 * Handles the toolbar of the invoice file download list. "stop" puts a stop flag in the cache;
 * "start" clears it and launches the configured number of download workers. "reset" sets status
 * "0" and deal_times 0 on the selected rows of rim_invoice_file_aws.
 */
package kd.imc.rim.formplugin.downloadcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.file.FileGenerateService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票文件下载列表plugin
 *
 */
public class InvoiceFileAwsListPlugin extends AbstractListPlugin {
  private static final Log logger = LogFactory.getLog(InvoiceFileAwsListPlugin.class);

  @Override
  public void itemClick(ItemClickEvent evt) {
    if ("stop".equals(evt.getItemKey())) {
      // The stop flag's expiry is 3*60*60 (10800), in whatever unit CacheHelper uses.
      CacheHelper.put("stop-downAwsFile", "stop", 3 * 60 * 60);
      this.getView().showSuccessNotification("操作成功", 5000);
    }
    if ("start".equals(evt.getItemKey())) {
      CacheHelper.remove("stop-downAwsFile");
      // Worker count comes from config down_invoice_thread, and values below 1 become 1. Each
      // worker gets its index as a string, "0" to "n-1".
      String threads = RimConfigUtils.getConfig("down_invoice_thread");
      int nThread = BigDecimalUtil.transDecimal(threads).intValue();
      if (nThread < 1) {
        nThread = 1;
      }
      for (int i = 0; i < nThread; i++) {
        FileGenerateService.startDownAwsFile(String.valueOf(i));
      }
      this.getView().showSuccessNotification("操作成功", 5000);
    }
    if ("reset".equals(evt.getItemKey())) {
      ListSelectedRowCollection selectCollection = ((IListView) getView()).getSelectedRows();

      // Without a selection the handler shows a tip and saves nothing.
      if (CollectionUtils.isEmpty(selectCollection)) {
        this.getView().showTipNotification("请先选择发票", 2000);
        return;
      } else {
        // Selected rows are reloaded by primary key with full metadata so the whole objects can be
        // saved back together.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice_file_aws");
        DynamicObject[] objs =
            BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), mainEntityType);
        for (DynamicObject obj : objs) {
          obj.set("status", "0");
          obj.set("deal_times", 0);
        }
        SaveServiceHelper.save(objs);
  
      }
    }
  }

}
