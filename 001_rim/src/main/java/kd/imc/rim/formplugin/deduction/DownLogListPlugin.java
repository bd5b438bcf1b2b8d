/*
 * Lists download-log records (entity rim_down_log) and lets the user re-run an invoice download
 * for the selected logs. The "down" button keeps only logs whose gov_status is empty or in
 * ALLOW_DOWN_STATUS. For each kept log it resolves a download service by tax number, downloads,
 * and at once runs dealInvoice. dealInvoice follows the log's batch_no to rim_down_account rows,
 * then to rim_down_input rows by serial number and direction, and hands their ids to an input or
 * output processing service. Clicking a hyperlink in the list opens the downloaded-account rows of
 * that log's batch in a new tab.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.ViewUtil;

public class DownLogListPlugin extends LicenseListPlugin {



    private static final String toolBarExit = "close";


    /**
     * 允许下载的同步状态
     */
    protected static final Set<String> ALLOW_DOWN_STATUS = new HashSet<String>(4) {
        {
            add("2");
            add("6");
            add("8");
        }

        // The anonymous subclass inherits HashSet's serializability, so it declares its own serial
        // version id.
        private static final long serialVersionUID = -2012333430055776732L;

    };


    @Override
    public void afterCreateNewData(EventObject e) {
        //隐藏退出菜单
        ViewUtil.hideToolbar(this, toolBarExit);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        //下载发票
        if ("down".equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BATCH_DOWNLOAD, "down");
            downLoadInvoice();
        } else if ("export".equals(key)) {
            //导出
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DERIVE, "export");
        }
    }


    /**
     * 下载发票文件
     */
    private void downLoadInvoice() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();

        //1.校验
        //如果未选中，不允许下载
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification("请先选择需要操作的数据", 2000);
            return;
        }
        // Only the id, status and tax number are queried for the filter; the full entities are
        // loaded later for the download.
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection initCollection =
                QueryServiceHelper.query("rim_down_log", "id,gov_status,tax_no", new QFilter[]{filte});

        //只能是同步状态为'数据不全'或'进销项下载处理中'的进行下载
        for (Iterator<DynamicObject> iterator = initCollection.iterator(); iterator.hasNext(); ) {
            DynamicObject dynamicObject = iterator.next();

            String govStatus = dynamicObject.getString("gov_status");
            // A log with an empty or null gov_status is kept, so only logs with a status outside
            // the allowed set are removed.
            if (!StringUtils.isEmpty(govStatus)) {
                if (!ALLOW_DOWN_STATUS.contains(govStatus)) {
                    iterator.remove();
                }
            }
        }

        if (CollectionUtils.isEmpty(initCollection)) {
            this.getView().showTipNotification("请先选择同步状态为'数据不全'或'进销项下载处理中'的数据", 2000);
            return;
        }

        List<Object> idList = (List<Object>) initCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());
        DynamicObject[] downLogDynamicObject =
                BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_down_log"));
        //2.下载
        try {
            // The finally block hides the loading indicator even if a download throws. The success
            // notice and list refresh after it run only when every log completes without an
            // exception.
            this.getView().showLoading(new LocaleString("下载中"));

            InvoiceDownService downService = null;

            for (DynamicObject dynamicObject : downLogDynamicObject) {
                String taxNo = dynamicObject.getString("tax_no");
                // A new service is resolved for each log from the fixed type "in_output" and that
                // log's tax number. When the factory returns null the log is skipped without
                // download or processing, yet the final success notice still appears.
                downService = InvoiceDownServiceFactory.newInstanceForDown("in_output", taxNo);
                if (downService != null) {
                    downService.invoiceDown(dynamicObject, RequestContext.get());
                    //下载完后直接处理
                    dealInvoice(dynamicObject);
                }
            }

        } finally {
            this.getView().hideLoading();
        }

        this.getView().showSuccessNotification("下载成功");
        billList.refresh();
    }

    /**
     * 处理下载结果
     *
     * @param downLogDynamicObject 日志
     */
    private void dealInvoice(DynamicObject downLogDynamicObject) {

        QFilter filter = new QFilter("batch_no", "=", downLogDynamicObject.get("batch_no"));
        DynamicObjectCollection accountCollection =
                QueryServiceHelper.query("rim_down_account", "id,status,serial_no,data_type_tb", new QFilter[]{filter});

        if (CollectionUtils.isEmpty(accountCollection)) {
            return;
        }

        //移除状态为1的记录，处理其余记录
        accountCollection.removeIf(s -> "1".equals(s.getString("status")));
        if (CollectionUtils.isEmpty(accountCollection)) {
            return;
        }

        // The direction is read from the first remaining account row and applied to the whole
        // batch. A value of "1" selects the input processing service; any other value, including
        // null, selects the output one.
        String dataType = accountCollection.get(0).getString("data_type_tb");
        List<Object> serialNoList =
                (List<Object>) accountCollection.stream().map(s -> s.get("serial_no")).collect(Collectors.toList());
        // Input rows are matched by the account rows' serial numbers and by inout equal to that
        // direction.
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoList);
        QFilter infilter = new QFilter("inout", "=", dataType);
        DynamicObjectCollection inputCollection =
                QueryServiceHelper.query("rim_down_input", "id", new QFilter[]{serialNoFilter, infilter});
        if (CollectionUtils.isEmpty(inputCollection)) {
            return;
        }

        List<Object> idList = (List<Object>) inputCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());
        InvoiceDealService dealService = null;
        if ("1".equals(dataType)) {
            dealService = new InputInvoiceDealService(RequestContext.get(), idList);
        } else {
            dealService = new OutputInvoiceDealService(RequestContext.get(), idList);
        }

        // The same id list is passed both to the constructor and to deal.
        dealService.deal(RequestContext.get(), idList);

    }

    /**
     * 超链接点击事件
     *
     * @param args 超链接事件参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();

        DynamicObject logDynamicObject =
                BusinessDataServiceHelper.loadSingle(primaryKeyValue, "rim_down_log", "batch_no");

        // 1.按批次号查询下载记录
        QFilter batchNoFilter = new QFilter("batch_no", "=", logDynamicObject.getString("batch_no"));

        DynamicObjectCollection accountCollection =
                QueryServiceHelper.query("rim_down_account", "id", new QFilter[]{batchNoFilter});
        if (CollectionUtils.isEmpty(accountCollection)) {
            this.getView().showTipNotification("该批次没有已下载的发票数据", 2000);
        } else {
            // Ids are collected from the account query; if a batch has rows with ids 5 and 9, the
            // opened list shows only those two rows.
            Object[] idList = accountCollection.stream().map(s -> s.get("id")).toArray();

            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_down_account_layout");

            // 2.设置filter
            // 2.1单据id
            QFilter filter = new QFilter("id", "in", idList);
            listFilterParameter.setFilter(filter);

            // 列表过滤条件
            showParameter.setListFilterParameter(listFilterParameter);

            // 3.设置打开方式
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // 4.展示列表
            this.getView().showForm(showParameter);

        }
    }

}
