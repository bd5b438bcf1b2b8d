/*
 * Background housekeeping for download-center jobs: it starts the invoice download and export
 * workers, purges the files of older finished jobs, and uploads or zips generated content.
 * dealSync and clearSync hand their work to named platform thread tasks. clear does its work only
 * when it can take the lock named downFile_clear; otherwise it returns without touching any
 * record. upload and doZip help write results: doZip appends one named entry to an open zip
 * stream, and upload stores finished bytes under /rim/downtemp.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.DateUtils;

public class DownLoadService {

    public void dealSync() {
        // Download and export are started as two separately named tasks rather than one combined
        // task.
        ThreadPools.executeOnce("DownLoadService_deal", () -> {
            InvoiceFileDownloadService imcDownloadService = new InvoiceFileDownloadService();
            imcDownloadService.deal();
        });
        ThreadPools.executeOnce("DownLoadService_export", () -> {
            InvoiceExportService imcFileExportService = new InvoiceExportService();
            imcFileExportService.deal();
        });
    }

    public void clearSync() {
        ThreadPools.executeOnce("DownLoadService_clear", () -> {
            clear();
        });

    }
    public void deal() {
    }

    public void clear() {
        try (DLock lock = DLock.create("downFile_clear")) {
            // If the lock is not obtained the call does nothing; the lock is released when the try
            // block closes.
            if (lock.tryLock()) {
                // Only ready jobs (state 2) applied more than seven days ago are purged; a job
                // applied eight days ago qualifies, while one applied six days ago does not.
                Date lastDate = DateUtils.addDay(new Date(), -7);
                QFilter filter1 = new QFilter("applytime", "<", lastDate);
                QFilter filter2 = new QFilter("state", "=", "2");
                DynamicObjectCollection collect = QueryServiceHelper.query("rim_download_center",
                        "id", new QFilter[]{filter1, filter2});
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                List<DynamicObject> updateList = new ArrayList<>(8);
                for (DynamicObject object : collect) {
                    // Each job is reloaded in full because the query returned only ids, and the
                    // file and detail entries are needed.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(object.get("id"), "rim_download_center");
                    DynamicObjectCollection fileDetail = obj.getDynamicObjectCollection("upload_detail");
                    DynamicObjectCollection detail = obj.getDynamicObjectCollection("detail");
                    // The detail entries are cleared in memory and reach storage only if the job
                    // is added to updateList.
                    detail.clear();
                    boolean flag = true;
                    for (DynamicObject file : fileDetail) {
                        try {
                            fileService.delete(file.getString("service_url"));
                        } catch (Exception e) {
                            // Any failed file delete keeps the job out of updateList, so it stays
                            // in state 2 and is picked up again on a later run.
                            flag = false;
                        }
                    }

                    if (flag) {
                        obj.set("state", "4");
                        updateList.add(obj);
                    }
                }

                // Updates are saved in one batch after all jobs are processed, and the save is
                // skipped entirely when none qualified.
                if (!updateList.isEmpty()) {
                    SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                }
            }
        }
    }


    public String upload(String fileName, byte[] zipByte) {
        FileService archiveFileService = FileServiceFactory.getAttachmentFileService();
        // The store path depends only on the file name, so uploading the same name twice replaces
        // the earlier file.
        String storePath = "/rim/downtemp/" + fileName;
        //上传文件
        FileItem fileItem = new FileItem(fileName, storePath, new ByteArrayInputStream(zipByte));
        //如果存在则删除文件
        if (archiveFileService.exists(storePath)) {
            archiveFileService.delete(storePath);
        }
        // Returns the location reported by the file service for the uploaded file.
        return archiveFileService.upload(fileItem);
    }

    public void doZip(byte[] buffer, ZipOutputStream out,
                      String dir, String entryName) throws IOException {
        // An empty dir puts the entry at the zip root; dir "a" with entryName "b.pdf" gives
        // "a/b.pdf".
        if (!"".equals(dir)) {
            entryName = dir + "/" + entryName;
        }
        ZipEntry entry = new ZipEntry(entryName);
        // Each call writes exactly one complete entry (open, write the whole buffer, close),
        // leaving the stream ready for the next entry.
        out.putNextEntry(entry);
        out.write(buffer);
        out.closeEntry();
    }
}
