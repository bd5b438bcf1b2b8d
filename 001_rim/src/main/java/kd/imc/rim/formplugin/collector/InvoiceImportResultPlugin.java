/*
 * Lists the current user's cached Excel import results in the import_result_list grid and lets the
 * user download or delete them. The cache holds a JSON array of result ids under the key
 * "excel_file_id" plus the user id. Each of those ids is itself a cache key whose value is a JSON
 * object describing one file. afterCreateNewData builds the grid from that array and prunes ids
 * whose results are gone. The excel_del button removes the per-file cache entries and their ids
 * from the array, and the hyperlink and the download_excel operation both open a row's url.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 收方 Excel导出 插件类
 */
public class InvoiceImportResultPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Key of the entry grid and entry entity that every handler here uses; rows carry excel_name,
     * upload_time, resolve_status, operate_user, url, file_num and export_file_name.
     */
    private static final String importResultList = "import_result_list";

    /**
     * 事件订阅方法
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The toolbar listener routes clicks to itemClick, and the grid hyperlink listener routes
        // clicks to hyperLinkClick.
        Toolbar toolbarap = (Toolbar)this.getControl("toolbarap");
        toolbarap.addItemClickListener(this);

        EntryGrid entryGrid = (EntryGrid)getView().getControl(importResultList);
        entryGrid.addHyperClickListener(this);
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

    /**
     * 超链接点击事件 下载导出结果文件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 获取点击的行
        DynamicObject dynamicObject =
            (DynamicObject)this.getView().getModel().getEntryEntity(importResultList).get(event.getRowIndex());

        String url = dynamicObject.getString("url");
        String excelImportStatus = dynamicObject.getString("resolve_status");

        // The blank-url check comes before the status check, so a row with no url reports that
        // case even if its resolve_status is also not the string "2"; only a row passing both
        // checks has its url opened.
        if (StringUtils.isBlank(url)) {
            this.getView().showTipNotification("\u60a8\u6240\u4e0b\u8f7d\u7684\u5bfc\u51fa\u7ed3\u679c\u4e0d\u5b58\u5728");
            return;
        }
        if (!"2".equals(excelImportStatus)) {
            this.getView().showTipNotification("\u5f53\u524d\u65e0\u53ef\u4e0b\u8f7d\u6570\u636e");
            return;
        }

        this.getView().openUrl(url);
    }

    /**
     * 工具栏按钮
     * 
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        // Only the excel_del key is handled; any other toolbar key just shows a success
        // notification that includes the key.
        if ("excel_del".equals(evt.getItemKey())) {

            // 获取选中
            EntryGrid entryGrid = (EntryGrid)getControl(importResultList);
            int[] selectRows = entryGrid.getSelectRows();
            // With no selection nothing is removed, either from the cache or from the grid.
            if (selectRows.length < 1) {
                this.getView().showTipNotification("\u8bf7\u9009\u62e9\u9700\u8981\u5220\u9664\u7684\u6570\u636e!", 3000);
                return;
            }

            // 存储需要删除该用户下缓存结果的id
            List<String> needRemoveKey = new ArrayList<>(selectRows.length);

            // 需要删除实体中行的索引
            List<Integer> removedKeysList = new ArrayList<>(selectRows.length);
            // Indices are collected during the loop and deleted afterwards, because deleting
            // inside the loop would shift the rows that later selected indices point to.
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject dynamicObject =
                    (DynamicObject)this.getView().getModel().getEntryEntity(importResultList).get(selectRows[i]);

                // 导出文件临时id,同时也是缓存key
                String exportFileName = dynamicObject.getString("export_file_name");
                if (!StringUtils.isBlank(exportFileName)) {
                    // The temp file cache entry is removed whenever export_file_name is set, even
                    // for a row that is kept below because it has no file_num.
                    CacheFactory.getCommonCacheFactory().getTempFileCache().remove(exportFileName);
                }

                // 文件唯一标识也是缓存key值
                String fileId = dynamicObject.getString("file_num");
                // Only rows with a file_num are removed from the grid and from the user's id
                // array; a selected row without one stays visible.
                if (!StringUtils.isBlank(fileId)) {
                    CacheHelper.remove(fileId);
                    // 加入需要从数组中删除的id
                    needRemoveKey.add(fileId);
                    removedKeysList.add(selectRows[i]);
                }
            }
            // 若没有需要删除的id
            if (CollectionUtils.isEmpty(needRemoveKey)) {
                // Reached when no selected row had a file_num; the temp files of those rows may
                // already have been removed above.
                getView().showErrorNotification("\u627e\u4e0d\u5230\u9700\u8981\u5220\u9664\u7684excel\u7684id");
                return;
            }
            // 获取Excel上传/下载用户缓存标识
            String fileKey = "excel_file_id" + RequestContext.get().getUserId();
            // Read-modify-write of the same id array that initView reads. If that array is blank,
            // only the per-file entries and the grid rows are deleted.
            String idsStr = CacheHelper.get(fileKey);
            if (StringUtils.isNotBlank(idsStr)) {
                JSONArray ids = JSONArray.parseArray(idsStr);
                // 将当前的所有id去除指定id后更新缓存
                ids.removeAll(needRemoveKey);
                CacheHelper.put(fileKey, ids.toJSONString());
            }
            // 删除实体中的选中行
            int[] removedKeys = new int[removedKeysList.size()];
            for (int i = 0; i < removedKeysList.size(); i++) {
                removedKeys[i] = removedKeysList.get(i);
            }
            // All kept indices are deleted in one call, using the original positions collected
            // above.
            this.getView().getModel().deleteEntryRows(importResultList, removedKeys);
        } else {
            this.getView().showSuccessNotification(evt.getItemKey() + "\u529f\u80fd\u5f00\u53d1\u4e2d\u3002\u3002\u3002");
        }
    }

    /**
     * 操作 下载Excel导入结果文件
     * 
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("download_excel".equals(operateKey)) {
            // Acts on the grid's current row, not on the multi-row selection that excel_del uses.
            int index = this.getModel().getEntryCurrentRowIndex(importResultList);
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(importResultList, index);

            String url = dynamicObject.getString("url");
            String excelImportStatus = dynamicObject.getString("resolve_status");
            if (StringUtils.isBlank(url)) {
                this.getView().showTipNotification("\u60a8\u6240\u4e0b\u8f7d\u7684\u5bfc\u51fa\u7ed3\u679c\u4e0d\u5b58\u5728");
                return;
            }
            if (!"2".equals(excelImportStatus)) {
                this.getView().showTipNotification("\u53ea\u6709\u5904\u4e8e\u89e3\u6790\u5b8c\u6210\u72b6\u6001\u7684\u6587\u4ef6\u624d\u53ef\u4e0b\u8f7d");
                return;
            }
            this.getView().openUrl(url);
        }
    }

    /**
     * 加载结果列表 根据缓存中excel文件的id获取 缓存中的 结果放到列表中
     * 
     */
    private void initView() {
        // 获取当前用户id
        String userId = RequestContext.get().getUserId();
        // key为当前用户 获取其所有文件操作结果id
        String fileKey = "excel_file_id" + userId;
        // With no cached value the parse yields null, which the empty check below treats the same
        // as an empty array.
        JSONArray fileResultIds = JSONArray.parseArray(CacheHelper.get(fileKey));
        // 存储需要删除的结果id
        List<String> needRemoveFileIds = new ArrayList<>(8);
        // 若用户没有文件操作结果id
        if (CollectionUtils.isEmpty(fileResultIds)) {
            return;
        }

        // 遍历id 获取所有结果
        for (int i = fileResultIds.size() - 1; i >= 0; i--) {
            // The array is walked from last to first, so grid rows appear in reverse of the stored
            // order. For example, ids ["a","b","c"] with "b" expired give rows for c then a, and
            // the cache is rewritten as ["a","c"].
            String fileResultId = fileResultIds.getString(i);
            if (StringUtils.isEmpty(fileResultId)) {
                continue;
            }

            // A blank value means the per-file entry is gone; its id is queued and removed after
            // the loop instead of during it.
            if (StringUtils.isBlank(CacheHelper.get(fileResultId))) {
                // 若id对应结果已经被删除，需要将其id从用户文件id数组中删除
                needRemoveFileIds.add(fileResultId);
            } else {
                // 若id对应结果存在
                JSONObject importResult = JSONObject.parseObject(CacheHelper.get(fileResultId));
                // A value that parses to null adds no row and is not pruned either.
                if (importResult == null) {
                    continue;
                }
                // 查看当前文件操作用户是否为当前操作用户
                if (!StringUtils.isNotEmpty(userId) || userId.equals(importResult.getString("operate_user"))) {
                    // 将上传文件状态放到界面Excel解析结果列表中
                    int row = this.getModel().createNewEntryRow(importResultList);
                    // A row is created when userId is empty or equals the result's operate_user;
                    // results belonging to other users stay in the array but are not shown.
                    this.getModel().setValue("excel_name", importResult.getString("excel_name"), row);
                    this.getModel().setValue("upload_time", importResult.getDate("upload_time"), row);
                    this.getModel().setValue("resolve_status", importResult.getString("resolve_status"), row);
                    this.getModel().setValue("operate_user", importResult.getString("operate_user"), row);
                    this.getModel().setValue("url", importResult.getString("url"), row);

                    // file_num and export_file_name are the cache keys that excel_del later reads
                    // from the row.
                    this.getModel().setValue("file_num", importResult.getString("file_num"), row);
                    this.getModel().setValue("export_file_name", importResult.getString("export_file_name"), row);
                }
            }
        }
        // 在文件缓存中删除对应文件id
        if (!CollectionUtils.isEmpty(needRemoveFileIds)) {
            // After the queued ids are removed, the array is written back to the user's key even
            // when nothing was pruned.
            fileResultIds.removeAll(needRemoveFileIds);
        }
        // 更新缓存中的文件id数组
        CacheHelper.put(fileKey, fileResultIds.toJSONString());
    }
}
