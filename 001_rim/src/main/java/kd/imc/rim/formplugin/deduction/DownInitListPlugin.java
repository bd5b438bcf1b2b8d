/*
 * Manages invoice-download configuration records (entity rim_down_init) in a list view: toolbar
 * buttons switch the use state of the selected records, and an Excel upload is parsed against one
 * selected configuration. registerListener attaches this plugin to the toolbar's uploads, so
 * uploaded files arrive in afterUpload. afterUpload requires exactly one selected row, passes that
 * record's userorg entries to the Excel analysis service and stores the returned batch numbers in
 * the page cache. The confirm box it shows then leads to confirmCallBack, which reads those batch
 * numbers back and opens the downloaded-account list filtered by them, so the upload must happen
 * before the detail view can open.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.download.excel.UnzipAndAnalysisExcelService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.compress.utils.Lists;

public class DownInitListPlugin extends LicenseListPlugin implements UploadListener {


    /**
     * Toolbar item keys for the two use-state buttons, also passed as the permission keys for each
     * check.
     */
    private static final String ITEM_ENABLE = "enable";
    private static final String ITEM_DISABLE = "disable";

    private static final String toolBarExit = "tblclose";

    /**
     * Page cache key written by afterUpload and read by confirmCallBack; it is the only state
     * shared between the two calls.
     */
    private static final String BATCH_NO_CACHE = "batch_no_cache";

    /**
     * Subscribes to uploads from the toolbar control, so uploads there reach afterUpload.
     */
    @Override
    public void registerListener(EventObject e) {

        Toolbar functionToolBarLeft = this.getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        //隐藏退出菜单
        ViewUtil.hideToolbar(this, toolBarExit);
    }

    /**
     * Enable and disable check their permission and then update the selection; the new and delete
     * keys only run a permission check and get no further handling in this method.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        //启用
        if (ITEM_ENABLE.equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_ENABLE, ITEM_ENABLE);
            updateUseState(true);
            //禁用
        } else if (ITEM_DISABLE.equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DISABLE, ITEM_DISABLE);
            updateUseState(false);

        } else if ("tblnew".equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_NEW, "tblnew");
        } else if ("tbldel".equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DELETE, "tbldel");
        }
    }


    /**
     * 上传成功后，执行回调
     *
     * @param evt 事件
     * @see UploadListener#afterUpload(UploadEvent)
     */
    @Override
    public void afterUpload(UploadEvent evt) {

        // The permission check runs before any selection or file validation.
        PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_UPLOAD, "export");

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        Object[] pks = selectCollection.getPrimaryKeyValues();

        //如果未选中，不允许上传
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification("请先选择一条配置", 2000);
            return;
        }

        //如果选中超过1个,不允许上传
        if (pks.length > 1) {
            this.getView().showTipNotification("只能选择一条配置", 2000);
            return;
        }
        //如果没有上传文件，不允许上传
        Object[] urls = evt.getUrls();
        if (!ObjectUtils.isEmpty(urls)) {
            // Loads the full configuration because the query-style helpers would not expose the
            // userorg entry collection that scopes the analysis.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pks[0], EntityMetadataCache.getDataEntityType("rim_down_init"));
            DynamicObjectCollection userorgs = dynamicObject.getDynamicObjectCollection("userorg");

            //解析上传的发票Excel文件
            JSONObject result = UnzipAndAnalysisExcelService.analysisExcel(urls, userorgs);
            int total = result.getIntValue("total");
            int success = result.getIntValue("success");
            int successNum = result.getIntValue("successNum");
            String message = result.getString("message");
            String batchNos = result.getString("batchNos");
            // Cached on every parsed upload, including failed ones, so the cache always holds the
            // batch numbers from the latest upload.
            this.getPageCache().put(BATCH_NO_CACHE, batchNos);

            // A success count of zero is treated as a failed import. A single-line message is
            // shown as a tip; several lines open a modal operation-result dialog with one warning
            // row per line, e.g. "a<sep>b" produces two rows.
            if (success == 0) {
                String[] messages = message.split(ViewUtil.LINE_SEPARATOR);

                if (messages.length == 1) {
                    this.getView().showTipNotification(message);
                } else {
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage("");
                    for (String msg : messages) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Warning);
                        errorInfo.setMessage(msg);
                        errorInfo.setTitle("导入发票文件");
                        operationResult.addErrorInfo(errorInfo);
                    }

                    // Hides the summary message field so only the per-line error list is shown.
                    operationResult.setShowMessage(false); /*设置有出错信息时，引导页消息字段不显示，但详细错误列表仍显示*/
                    // The bill count reports the total from the analysis, while the success key
                    // list passed below is created empty.
                    operationResult.setBillCount(total);
                    List<Object> successPkIds = new ArrayList<>(success);
                    operationResult.setSuccessPkIds(successPkIds);
                    this.getView().showOperationResult(operationResult, "导入发票文件");
                }
            } else {
                // At least one record succeeded, so a confirm box is shown with the Yes button
                // relabelled as a detail link. For total 10 and success 7 the title reads
                // 共10条单据，导入发票文件成功7条，失败3条. The "show_result" callback id routes the answer to
                // confirmCallBack.
                Map<Integer, String> btnNameMaps = new HashMap<>(8);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), "取消");
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), "查看详情");
                this.getView().showConfirm(String.format("共%s条单据，导入发票文件成功%s条，失败%s条", total, success, (total - success)), message,
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("show_result"), btnNameMaps);
            }
        } else {
            this.getView().showTipNotification("请先选择税局发票Excel文件");
        }
    }

    /**
     * 弹出窗的事件处理
     *
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // Acts only when the answer comes from the upload confirm box and the user chose the
        // detail button; any other callback id or result is ignored.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("show_result".equals(callBackId)) {
            // 跳转查结果
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String batchNos = this.getPageCache().get(BATCH_NO_CACHE);
                // Nothing opens when no upload has cached batch numbers on this page.
                if (StringUtils.isNotEmpty(batchNos)) {
                    // 1.初始化列表参数
                    ListShowParameter showParameter = new ListShowParameter();
                    ListFilterParameter listFilterParameter = new ListFilterParameter();
                    showParameter.setFormId("bos_list");
                    showParameter.setBillFormId("rim_down_account_layout");

                    // 2.设置filter
                    // 2.1批次号
                    List<QFilter> filters = Lists.newArrayList();

                    // Splits the cached comma list into an "in" filter, e.g. "B1,B2" matches rows
                    // whose batch_no is B1 or B2.
                    filters.add(new QFilter("batch_no", "in", batchNos.split(",")));
                    listFilterParameter.setQFilters(filters);
                    // 回调
                    showParameter.setCloseCallBack(new CloseCallBack(this, "rim_down_account"));

                    // 列表过滤条件
                    showParameter.setListFilterParameter(listFilterParameter);

                    // 3.设置打开方式
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                    // 4.展示列表
                    this.getView().showForm(showParameter);
                }
            }
        }
    }


    /**
     * 修改启用/禁用状态
     *
     * @param useState 启用/禁用
     */
    private void updateUseState(boolean useState) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();

        //如果未选中，不允许操作
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification("请先选择需要操作的数据", 2000);
            return;
        }

        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection initCollection =
                QueryServiceHelper.query("rim_down_init", "id,usestate", new QFilter[]{filte});

        //只保留需要改变状态的配置
        for (Iterator<DynamicObject> iterator = initCollection.iterator(); iterator.hasNext(); ) {
            DynamicObject dynamicObject = iterator.next();

            boolean usestate = dynamicObject.getBoolean("usestate");
            if (useState) {
                if (usestate) {
                    iterator.remove();
                }
            } else {
                if (!usestate) {
                    iterator.remove();
                }
            }
        }

        // If every selected row is already in the target state, the tip asks for rows in the
        // opposite state and nothing is saved.
        if (CollectionUtils.isEmpty(initCollection)) {
            if (useState) {
                this.getView().showTipNotification("请先选择已禁用的数据", 2000);
            } else {
                this.getView().showTipNotification("请先选择已启用的数据", 2000);
            }
            return;
        }


        // The query returns plain rows, so the remaining ids are reloaded as full entities before
        // they are modified and saved.
        Object[] idList = initCollection.stream().map(s -> s.get("id")).toArray();
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(idList, EntityMetadataCache.getDataEntityType("rim_down_init"));
        for (DynamicObject object : dynamicObjects) {
            object.set("usestate", useState);
            object.set("modifydate", new Date());
        }

        SaveServiceHelper.save(dynamicObjects);
        this.getView().showSuccessNotification("操作成功");
        billList.refresh();
    }
}
