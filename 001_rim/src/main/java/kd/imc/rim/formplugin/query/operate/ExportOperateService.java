/*
 * Exports invoices from the query list to Excel. operate uses the selected rows. When no row is
 * selected, it uses the invoice keys that match the filters cached on the page, the cached
 * organisations and the user's data permission. Up to 5000 keys are built into an .xlsx workbook
 * during the request and opened as a temp-file URL. Above that, a bdm_download_center record is
 * saved, its detail rows are filled and saved on a background thread, and a confirm dialog offers
 * to open the download center through confirmCallBack.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.downloadcenter.InvoiceExportService;

public class ExportOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(ExportOperateService.class);
    private static final int BATCH = 5000;// 单次最大处理数量

    public ExportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the Yes button, labelled "立刻前往" in operate, opens the download center list in a new
        // main tab. No just closes the dialog.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 跳转到下载中心
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }

    @Override
    public void operate() {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing parameter into the text "null" instead of failing here.
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        String queryType = String.valueOf(customParams.get("querytype"));
        // 获取选择的发票信息,未选择时按查询条件获取
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        int size = selectCollection.size();
        // This cap checks only the rows the user selected. Keys found through the cached filters
        // are limited by the query in getInvoiceId instead.
        if (size > 50000) {
            plugin.getView().showTipNotification("导出发票最多选取50000条数据", 3000);
            return;
        }
        Object[] pkList = null;
        // With no selection, the export covers everything the cached filters match. The lookup
        // returns null when no filter or organisation is cached.
        if (size == 0)
        {
            pkList = getInvoiceId(customParams);
        }
        else
        {
            pkList = selectCollection.getPrimaryKeyValues();
        }
        // A null key array and an empty one both end in the "no data" tip.
        if (pkList != null && pkList.length >= 1) {
            size = pkList.length;
            // size now counts the keys actually exported. For example, a filter-based export of
            // 5001 invoices goes to the download center, while 5000 are built here.
            if (size > 5000) {
                // 分发导出的任务到下载中心
                dispatch(pkList);
                // The custom button texts are keyed by MessageBoxResult values, and the confirm
                // listener carries this action's type.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), "立刻前往");// 用于保存按钮上更改的文本
                this.plugin.getView()
                        .showConfirm("发票数据导出处理中，由于数据量较大，您可以前往下载中心查看进度", "", MessageBoxOptions.YesNo,
                                     ConfirmTypes.Default, new ConfirmCallBackListener(type), btnNameMaps);
                return;
            }
            // 调接口获取excel的输出流
            String userId = RequestContext.get().getUserId();
            InvoiceExportService service = new InvoiceExportService();
            // The whole workbook is built in memory as a byte array before it is stored.
            byte[] bytes = service.buildXSSFWorkbook(queryType, invoiceType, type, pkList, Long.valueOf(userId));
            try (
                 InputStream in = new ByteArrayInputStream(bytes)) {
                String urls = "";
                if (this.plugin != null) {
                    // The name is the list caption, an underscore and today's date as yyyy-MM-dd.
                    // export_head adds "_不含明细", and ".xlsx" is appended when the file is saved.
                    String fileName =
                            this.plugin.getView().getFormShowParameter().getCaption() + "_" + DateUtils.format(new Date(), "yyyy-MM-dd");
                    if ("export_head".equals(type)) {
                        fileName = fileName + "_不含明细";
                    }
                    // The temp file is stored with 5000 as its timeout argument, and the returned
                    // URL is opened through the view.
                    urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
                    this.plugin.getView().openUrl(urls);
                }
            } catch (IOException e) {
                // Only an IOException from the stream is wrapped, as a KDBizException with code
                // 0030.
                throw new KDBizException(e, new ErrorCode("0030", "生成excel失败"));
            }
        } else {
            this.plugin.getView().showTipNotification("没有可导出的数据", 3000);
        }
    }

    /**
     * 执行导出分发到下载中心
     */
    private void dispatch(Object[] pkids) {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        Object invoiceType = customParams.get("invoicetype");
        Object queryType = customParams.get("querytype");
        // This reads the same custom parameters as operate, and invoicetype must parse as a long
        // for the type name lookup.
        String name =
                InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(Long.parseLong(String.valueOf(invoiceType)))).getName();
        // 提交文件数据到下载中心进行导出
        Date currentDate = new Date();
        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        centerData.set("applytime", currentDate);
        centerData.set("appid", "rim");
        centerData.set("source", "进项发票导出");
        // The zip name is the type name, an underscore and the time as yyyyMMddHHmmss. For
        // export_head, "_不含明细_" stands between the name and the time.
        String billno = name + "_" + format.format(currentDate);
        if ("export_head".equals(type)) {
            billno = name + "_不含明细_" + format.format(currentDate);
        }
        centerData.set("filename", billno + ".zip");
        centerData.set("handlestate", "1");// 创建
        centerData.set("applicant", RequestContext.get().getUserId());
        // The three export settings are packed into one text field as querytype|invoicetype|type.
        centerData.set("exp_param", queryType + "|" + invoiceType + "|" + type);
        centerData.set("delstate", "1");
        centerData.set("file_type", "1");
        // This first save runs on the calling thread, so the header exists before operate shows
        // its dialog. The detail rows are added later in the background.
        SaveServiceHelper.save(new DynamicObject[] {centerData});
        // The task captures centerData and the key array and runs once under the name
        // ExportOperate_dispatch, so the request does not wait for thousands of detail rows.
        ThreadPools.executeOnce("ExportOperate_dispatch", ()->{
            DynamicObjectCollection detailCollection = centerData.getDynamicObjectCollection("invoice_detail");
            for (Object pk : pkids) {
                DynamicObject detail = detailCollection.addNew();
                // Each primary key is stored as text in serial_no, one detail row per key.
                detail.set("serial_no", String.valueOf(pk));
                detail.set("deal_result", "0");// 处理结果
            }
            // The second save writes the detail rows into the same record before dealSync is
            // called.
            SaveServiceHelper.save(new DynamicObject[] {centerData});
            InvoiceExportService service = new InvoiceExportService();
            service.dealSync();
        });
    }

    private Object[] getInvoiceId(Map<String, Object> customParams)
    {
        // 获取查询条件
        List<QFilter> qfilters = new ArrayList<>(8);
        // The cached filters are a JSON list of serialized QFilter strings. Nothing is rebuilt
        // when the cache entry is missing or empty.
        IPageCache pageCache = plugin.getPageCache();
        String qfilterCache = pageCache.get("filters");
        LOGGER.info("getInvoiceId-fiters:{}", qfilterCache);
        if (StringUtils.isNotEmpty(qfilterCache))
        {
            List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(qfilterCache,
                                                                                       String.class);
            for (String filterStr : qfilterCacheStrList)
            {
                QFilter qFilter = QFilter.fromSerializedString(filterStr);
                qfilters.add(qFilter);
            }
            // The filters custom parameter must be a JSONObject or null, because the cast fails on
            // any other type.
            JSONObject filters = (JSONObject) customParams.get("filters");
            // 用参数中的 tax_period 替换 qfilters 中的同名条件
            if(!ObjectUtils.isEmpty(filters))
            {
                // Any cached tax_period condition is removed first, so the parameter's date
                // replaces it instead of narrowing it further. This only happens when cached
                // filters exist.
                qfilters = qfilters.stream().filter(f -> !"tax_period".equals(f.getProperty())).collect(Collectors.toList());
                QFilter taxPeriodFilter = new QFilter("tax_period", "=", filters.getDate("tax_period"));
                qfilters.add(taxPeriodFilter);
            }
        }
        // 按缓存的当前组织过滤发票
        String orgCache = pageCache.get("current_org_id");
        LOGGER.info("getInvoiceId-current_org_id:{}", orgCache);
        if (StringUtils.isNotEmpty(orgCache))
        {
            // current_org_id holds a JSON array of organisation ids. For example, [1, 2] becomes
            // the condition org.id in (1, 2).
            JSONArray array = JSONArray.parseArray(orgCache);
            List<Long> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++)
            {
                list.add(array.getLong(i));
            }
            QFilter orgQFilter = new QFilter("org.id", "in", list);
            qfilters.add(orgQFilter);
        }
        // With neither cached filters nor an organisation list, the method returns null instead of
        // querying every invoice.
        if(!qfilters.isEmpty()) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // The user's data permission filter for rim_invoice is added whenever the permission
            // service returns one.
            QFilter filter = PermissionServiceHelper.getDataPermission(userId, "rim", "rim_invoice");
            if (filter != null) {
                qfilters.add(filter);
            }

            // 10000 * 10 = 100000 is passed as the limit argument, and no sort order is given.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_invoice", qfilters.toArray(new QFilter[0]), null, 10000 * 10);
            return pks.toArray(new Object[0]);
        }
        return null;
    }
}
