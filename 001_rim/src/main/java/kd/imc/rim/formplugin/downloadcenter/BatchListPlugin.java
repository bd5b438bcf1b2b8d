/*
 * Extends the download-center list so each user sees only their own jobs and can open a job's
 * file, or a chooser when a job has several files. List operations either delete a job's stored
 * files or start background processing. setFilter limits rows to the current applicant, and
 * billListHyperLinkClick loads the clicked rim_download_center record and branches on its state.
 * beforeDoOperation runs before every list operation. Jobs with several files are handed to the
 * rim_download_batch form through the custom parameters "fileDetail" (file name to service_url)
 * and "type" ("excel" or "zip"), which BatchDownloadFormPlugin reads back.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class BatchListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("_toolbar_");
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation is recognised by the simple class name of its source; "Delete" removes the
        // stored files of the selected rows.
        if("Delete".equals(args.getSource().getClass().getSimpleName())){
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            // The query joins upload_detail, so a job with two uploaded files yields two rows,
            // each carrying the job's state.
            QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_download_center",
                    "state,upload_detail.service_url as service_url", new QFilter[]{filter});
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            for(DynamicObject file : collect){
                String s = file.getString("state");
                //已清理状态不用做清理
                if("4".equals(s)){
                    continue;
                }

                String service_url = file.getString("service_url");
                // A failed file delete is swallowed, so the remaining files are still attempted
                // and the operation is not interrupted.
                try {
                    fileService.delete(service_url);
                }catch (Exception ee){

                }
            }
        }else{
            // Every operation other than Delete starts the background download and export
            // processing through DownLoadService.dealSync.
            DownLoadService downLoadService = new DownLoadService();
            downLoadService.dealSync();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        long userId = UserServiceHelper.getCurrentUserId();
        // Restricts the list to jobs whose applicant is the logged-in user.
        e.getQFilters().add(new QFilter("applicant.id", "=", userId));
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Object focusRowPkId = getFocusRowPkId();
        DynamicObject selectData = BusinessDataServiceHelper.loadSingle(focusRowPkId, "rim_download_center");
        // State 2 means the files are ready, 3 means processing failed and 4 means they were
        // cleared; any other value is reported as still in progress.
        if (selectData.getInt("state") == 2) {
            DynamicObjectCollection upload_detail = selectData.getDynamicObjectCollection("upload_detail");
            if (upload_detail == null || upload_detail.size() == 0) {
                this.getView().showTipNotification("暂无可用下载记录", 3000);
                args.setCancel(true);
                return;
            }

            // More than one file opens the chooser form; source "0" marks an Excel export, and any
            // other source is treated as zip.
            if (upload_detail.size() > 1) {
                String source = "";
                if("0".equals(selectData.get("source"))){
                    source = "excel";
                }else{
                    source = "zip";
                }

                showParameter(upload_detail,source);
            } else {
                // A single file is opened directly after its stored path is resolved to a full
                // attachment URL.
                String fullUrl = UrlServiceUtils.getAttachmentFullUrl(upload_detail.get(0).getString("service_url"));
                this.getView().openUrl(fullUrl);
            }
        }else if (selectData.getInt("state") == 4) {
            this.getView().showTipNotification("文件已清理，请重新下载", 3000);
        } else if (selectData.getInt("state") == 3) {
            this.getView().showTipNotification("文件处理失败，请重新下载", 3000);
        }  else {
            this.getView().showTipNotification("正在处理中，请耐心等待", 3000);
        }
        // The default hyperlink action is cancelled on every path, since each branch handles the
        // click itself.
        args.setCancel(true);
    }

    private void showParameter(DynamicObjectCollection upload_detail,String type) {
        Map<String, Object> parameter = new HashMap<>();
        Map<String, Object> fileDetail = new HashMap<>();
        for (DynamicObject dynamicObject : upload_detail) {
            // Files are keyed by name, so two files with the same name collapse into one entry
            // holding the later URL.
            fileDetail.put(dynamicObject.getString("filename"), dynamicObject.get("service_url"));
            parameter.put("fileDetail",fileDetail);
            parameter.put("type",type);
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("rim_download_batch");
        formShowParameter.setCustomParams(parameter);
        // Shown modally, so the chooser stays on top of the list until it is closed.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }
}
