/*
 * Reads tax-bureau Excel files given as URLs, checks each invoice, stores the valid ones in the
 * intermediate ledger with one download log per file, and then processes the stored batches on a
 * background thread. For each URL, analysisExcel takes the direction, tax number and invoice type
 * from the file name and matches the tax number against the supplied taxpayer rows to find the
 * org. It then converts the rows and drops invoices that fail checkMust. A file that keeps at
 * least one invoice gets its own batch number, which is later handed to dealTmpInvoice, and
 * dealTmpInvoice passes the stored ids to the input or output deal service.
 */
package kd.imc.rim.common.invoice.download.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.compress.utils.Sets;

/**
 * @Description: 解析税局Excel
 */
public class UnzipAndAnalysisExcelService {

    private static final Log LOGGER = LogFactory.getLog(UnzipAndAnalysisExcelService.class);

    /**
     * 解析税局Excel
     */
    public static JSONObject analysisExcel(Object[] urls, DynamicObjectCollection userorgs) {
        // Returns total (the number of URLs), success (files that produced a batch), successNum
        // (invoices stored), message (one line per rejected file or invoice) and batchNos joined
        // by commas. A failure in one file never stops the others.
        JSONObject result = new JSONObject();
        StringBuilder message = new StringBuilder();
        int total = urls.length;
        int success = 0;
        int successNum = 0;
        // A hash set, so the order of batchNos in the joined string is not the processing order.
        Set<String> batchNos = Sets.newHashSet(new String[0]);
        for (Object url : urls) {
            String urlStr = url.toString();
            // The name is the text after the last '/', so "dir/ABC-进项.xlsx" gives "ABC-进项.xlsx"; a
            // URL without '/' is used whole.
            String fileName = urlStr.substring(urlStr.lastIndexOf('/') + 1);
            LOGGER.info("解析税局Excel:{}", fileName);
            try {
                //文件名，解析发票数据税号
                Map<String, String> fileNameInfo = analyzeFileName(fileName);
                //发票类型
                String invoiceType = "";
                //税号
                String taxNoFile = "";
                //进销项类型（1:进项，2：销项）
                String inout = "";
                // The map is empty only for an empty file name, and then all three values stay
                // empty.
                if (!CollectionUtils.isEmpty(fileNameInfo)) {
                    inout = fileNameInfo.get("inout");
                    taxNoFile = fileNameInfo.get("taxNo");
                    invoiceType = fileNameInfo.get("invoiceType");
                }
                //税号
                String taxNo = "";
                //组织
                Long orgId = 0L;
                // The first taxpayer row whose taxpayer_tax_no equals the file's tax number wins.
                // If none matches, taxNo stays empty and orgId stays 0.
                for (DynamicObject userorg : userorgs) {
                    String tax = userorg.getString("taxpayer_tax_no");
                    if (StringUtils.equals(taxNoFile, tax)) {
                        taxNo = tax;
                        orgId = DynamicObjectUtil.getDynamicObjectLongValue(userorg.get("taxpayer_org"));
                        break;
                    }
                }
                // With no matching tax number the file is reported and skipped, and nothing is
                // stored for it.
                if (StringUtils.isEmpty(taxNo)) {
                    message.append(String.format(ResManager.loadKDString("文件:%s 发票数据税号与选择的配置税号不匹配。", "UnzipAndAnalysisExcelService_1", "imc-rim-formplugin", new Object[0]), fileName)).append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                // An empty type or "-1" both count as unrecognised and fall to the "invoice type
                // error" branch.
                if (!StringUtils.isEmpty(invoiceType) && !StringUtils.equals("-1", invoiceType)) {
                    // Only the values of the returned map are used; its keys are discarded.
                    Map<String, JSONObject> map = DownExcelUtils.analyzeExcel(urlStr, fileName);
                    if (CollectionUtils.isEmpty(map)) {
                        message.append(String.format(ResManager.loadKDString("文件:%s 数据为空。", "UnzipAndAnalysisExcelService_3", "imc-rim-formplugin", new Object[0]), fileName)).append(ViewUtil.LINE_SEPARATOR);
                        continue;
                    }
                    JSONArray originArray = new JSONArray();
                    originArray.addAll(map.values());
                    // Rows are converted according to the file's invoice type; an empty conversion
                    // is reported the same way as an empty sheet.
                    JSONArray inputOutInvoiceData = TaxInvoiceConvertUtil.getInputOutInvoiceData(originArray, invoiceType);
                    if (CollectionUtils.isEmpty(inputOutInvoiceData)) {
                        message.append(String.format(ResManager.loadKDString("文件:%s 数据为空。", "UnzipAndAnalysisExcelService_3", "imc-rim-formplugin", new Object[0]), fileName)).append(ViewUtil.LINE_SEPARATOR);
                        continue;
                    }
                    Iterator<Object> iterator = inputOutInvoiceData.iterator();
                    while (iterator.hasNext()) {
                        //发票验证
                        JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(iterator.next()));
                        invoice.put("checkStatus", "4");
                        ApiResult apiResult = InvoiceCheckUtils.checkMust(invoice, false);
                        if (apiResult != null) {
                            message.append(String.format(ResManager.loadKDString("文件:%s 发票:%s %s。", "UnzipAndAnalysisExcelService_3", "imc-rim-formplugin", new Object[0]), fileName, CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"),  invoice.getString("invoiceNo")), apiResult.getMessage())).append(ViewUtil.LINE_SEPARATOR);
                            iterator.remove();
                        }
                    }
                    // If every invoice failed the check, the file is reported as having no
                    // complete invoice data.
                    if (!CollectionUtils.isEmpty(inputOutInvoiceData)) {
                        //发票数据，入库下载日志
                        int invoiceNum = inputOutInvoiceData.size();
                        successNum += invoiceNum;
                        // Each file gets its own batch number, shared by its ledger rows and its
                        // log.
                        String batchNo = UUID.getBatchNo("DOWN");

                        DynamicObject inDownLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
                        inDownLog.set("gov_status", "8");
                        inDownLog.set("inout", inout);
                        inDownLog.set("total_num", invoiceNum);
                        inDownLog.set("sync_type", "5");
                        // The log's invoice_type is the file's type mapped through
                        // HolytaxInvoiceTypeEnum.
                        inDownLog.set("invoice_type", HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(invoiceType));
                        inDownLog.set("org", orgId);
                        inDownLog.set("tax_no", taxNo);
                        inDownLog.set("batch_no", batchNo);
                        // Ledger rows are written before the log is saved. If either step throws,
                        // the catch below reports the file and the batch is neither counted nor
                        // queued.
                        saveInvoiceToDownLog(batchNo, orgId, inout, inputOutInvoiceData);

                        //下载日志
                        SaveServiceHelper.save(new DynamicObject[]{inDownLog});
                        // The batch is counted and queued for processing only after both saves
                        // succeed.
                        batchNos.add(batchNo);
                        success++;
                    }else {
                        message.append(String.format(ResManager.loadKDString("文件:%s 没有完整发票数据。", "UnzipAndAnalysisExcelService_3", "imc-rim-formplugin", new Object[0]), fileName)).append(ViewUtil.LINE_SEPARATOR);
                    }
                } else {
                    message.append(String.format(ResManager.loadKDString("文件:%s 发票类型错误。", "UnzipAndAnalysisExcelService_2", "imc-rim-formplugin", new Object[0]), fileName,taxNo)).append(ViewUtil.LINE_SEPARATOR);
                }
            } catch (Exception e) {
                LOGGER.info(fileName + "解析失败", e);
                message.append(String.format(ResManager.loadKDString("文件:%s 解析失败:%s。", "UnzipAndAnalysisExcelService_4", "imc-rim-formplugin", new Object[0]), fileName, e.getMessage())).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        result.put("total", total);
        result.put("success", success);
        result.put("successNum", successNum);
        result.put("message", message.toString());
        result.put("batchNos", String.join(",", batchNos));
        // Processing runs on another thread, so the result is returned without waiting for it.
        asyncDealTmpInvoice(batchNos);
        return result;
    }

    /**
     * 发票保存中间库
     */
    private static void saveInvoiceToDownLog(String batchNo, Long orgId, String inout, JSONArray inputOutInvoiceData) {
        // An empty array writes nothing.
        if (!CollectionUtils.isEmpty(inputOutInvoiceData)) {
            InvoiceDownService invoiceDownService = new InOutputInvoiceDownServiceImpl();
            //数据类型转换
            String dataType = "1".equals(inout) ? "2" : "3";
            //插入发票中间库
            invoiceDownService.insertSyncInputOutDataAccount(inputOutInvoiceData, batchNo, "1", dataType, orgId, inout);
        }
    }


    /**
     * 异步处理发票
     */
    private static void asyncDealTmpInvoice(Set<String> batchNos) {
        // When no file produced a batch, no background task is started.
        if (!CollectionUtils.isEmpty(batchNos)) {
            // All batches run one after another inside a single task. The task is submitted with
            // the request context, and dealTmpInvoice reads that context through
            // RequestContext.get().
            ThreadPools.executeOnceIncludeRequestContext("UnzipAndAnalysisExcelService.asyncDealTmpInvoice", () -> {
                for (String batchNo : batchNos) {
                    dealTmpInvoice(batchNo);
                }
            });
        }
    }

    /**
     * 处理发票
     */
    private static void dealTmpInvoice(String batchNo) {
        // Finds the ledger rows stored under this batch; a batch with no rows is skipped.
        QFilter filter = new QFilter("batch_no", "=", batchNo);
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account", "id,status,serial_no,data_type_tb", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(accountCollection)) {
            return;
        }
        // The data_type_tb of the first row is applied to the whole batch, both as the inout
        // filter on rim_down_input and to choose the deal service.
        String dataType = accountCollection.get(0).getString("data_type_tb");
        Object[] serialNoList = accountCollection.stream().map(s -> s.get("serial_no")).toArray();
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoList);
        QFilter infilter = new QFilter("inout", "=", dataType);

        // Matches input records by the ledger's serial numbers and that data type; when none
        // match, nothing is dealt.
        DynamicObjectCollection inputCollection = QueryServiceHelper.query("rim_down_input", "id", new QFilter[]{serialNoFilter, infilter});
        if (CollectionUtils.isEmpty(inputCollection)) {
            return;
        }
        List<Object> idList = inputCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());

        InvoiceDealService dealService = null;
        // Data type "1" goes to the input deal service; every other value goes to the output one.
        if ("1".equals(dataType)) {
            dealService = new InputInvoiceDealService(RequestContext.get(), idList);
        } else {
            dealService = new OutputInvoiceDealService(RequestContext.get(), idList);
        }
        dealService.deal(RequestContext.get(), idList);
    }

    /**
     * 文件名，解析发票数据
     */
    private static Map<String, String> analyzeFileName(String fileName) {
        // For example, "ABC-进项.xlsx" gives inout "1" and taxNo "ABC". Any name without "进项" counts
        // as output "2". A name without '-' makes the whole name the tax number.
        Map<String, String> result = Maps.newHashMap();
        if (StringUtils.isNotEmpty(fileName)) {
            if (fileName.contains("进项")) {
                result.put("inout", "1");
            } else {
                result.put("inout", "2");
            }
            String[]  split = fileName.split("-");
            result.put("taxNo", split[0]);

            result.put("invoiceType", HolytaxResolverConstant.getInvoiceTypeByName(fileName));
        }
        return result;
    }

}
