package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;

/**
 * 按单据采集
 */
public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);
    private static final String initFlex = "flex_init";
    private static final String toolBarLeft = "function_toolbar_left";
    /**
     * 发票树结构
     */
    private static final String treeEntryEntity = "treeEntryEntity";
    /**
     * 发票编辑页面
     */
    private static final String invoiceEditPage = "rim_inv_collect_edit";
    private static final String expenseEditPage = "rim_expense_edit";
    private static final String attachEditPage = "rim_fpzs_attach_edit";
    
    private static final String customScanner = "custom_scanner";
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    private ExpenseService expenseService = new ExpenseService();
    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();
    private InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
    private AttachSaveService attachSaveService = new AttachSaveService();

    /**
     * 当前最大流水号缓存键
     */
    private static final String CACHE_EXPENSE_MAX_SEQ_DATA = "collect_expense_max_seq_cache";
    /**
     * 校验错误级别对应的颜色
     */
    private static final HashMap<String, String> errorLevelColer = new HashMap<>(3);
    private static final String UPLOAD_INVOICE_COUNT = "upload_invoice_count";
    private static final String UPLOAD_COVER_COUNT = "upload_cover_count";
    private static final String UPLOAD_ATTACHMENT_COUNT = "upload_attachment_count";

    static {
        errorLevelColer.put("0", "#ff5257");
        errorLevelColer.put("1", "#ff5f1f");
        errorLevelColer.put("2", "#40bd6e");
    }

    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = getControl(toolBarLeft);
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);

        TreeEntryGrid grid = (TreeEntryGrid) getView().getControl("treeEntryEntity");
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化相关数据
        initView();
        CustomControl scannerControl = getControl(customScanner);
        ScannerService.init(scannerControl, getView().getPageId());
        RequestContext.get();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        getView().setVisible(Boolean.TRUE, initFlex);
        progressBarVisible(Boolean.FALSE, null);
        getModel().deleteEntryData("treeEntryEntity");
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), "{}");
        InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
        InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
        getPageCache().remove("fileIndex");
        getPageCache().remove("serial_no_index");
        getPageCache().remove("collect_expenseNum");
        getPageCache().remove(CACHE_EXPENSE_MAX_SEQ_DATA);
        getView().setVisible(Boolean.FALSE, "flex_invoice_list");
    }


    /**
     * 刷新界面数据（扫描仪采集）
     *
     * @param invoice 发票内容
     */
    private void refreshInvoiceData(JSONObject invoice) {
        logger.info("扫描仪合规性校验发票之前：" + invoice);
        List<Long> invoiceIds = new ArrayList<>(8);
        List<Long> uncheckInvoiceIds = new ArrayList<>(8);
        JSONArray showInvoiceArray = new JSONArray();
        String mainId = invoice.getString("mainId");
        String unCheckId = invoice.getString("unCheckId");
        if (StringUtils.isNotEmpty(unCheckId)) {
            uncheckInvoiceIds.add(Long.valueOf(unCheckId));
        } else if (StringUtils.isNotEmpty(mainId)) {
            invoiceIds.add(Long.parseLong(mainId));
        } else {
            showInvoiceArray.add(invoice);
        }
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        InvoiceCollectPluginService.cacheInvoiceList(getView().getPageId(), this.getCustomParam(), invoiceIds, uncheckInvoiceIds, showInvoiceArray, false, true);
        String serialNo = invoice.getString("serialNo");
        logger.info("扫描仪合规性校验发票之后流水号：[{}]", serialNo);
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());

        JSONObject invoiceTemp = invoiceJson.getJSONObject(serialNo);
        if (StringUtils.isNotEmpty(invoice.getString("errcode")) && !"0000".equals(invoice.getString("errcode"))) {
            String invoice_info = invoiceTemp.getString("invoice_info");
            if (invoice_info.indexOf("ch_1") != -1) {
                invoice_info = invoice_info.replace("ch_1", "ch_2");
            } else if (invoice_info.indexOf("ch_2") == -1) {
                invoice_info = invoice_info + "ch_2,";
            }
            invoiceTemp.put("invoice_info", invoice_info);
            invoiceTemp.put("delete", "2");
        }
        invoiceTemp.put("tempFileIndex", invoice.get("tempFileIndex"));
        invoiceTemp.put("delete", invoice.get("delete"));
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                invoiceTemp.put("barcode", invoice.get("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
                String expenseNum = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNum)) {
                    invoiceTemp.put("expenseNum", expenseNum);
                }
            }
        }

        invoiceTemp.put("fileName", invoice.get("fileName"));
        invoiceJson.put(serialNo, invoiceTemp);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));

    }

    /**
     * 刷新界面中的发票数据，并生成发票、封面、附件的校验结果
     *
     * @param invoice 发票内容
     */
    private void refreshInvoiceDate(JSONObject invoice) {
        logger.info("合规性校验发票之前：" + invoice);
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray) && StringUtils.isNotEmpty(barcodeArray.get(0) + "")) {
                String cache = getPageCache().get("serial_no_index");
                //该单据编号已在缓存中则不再处理
                JSONObject invoiceSeqCache;
                if (StringUtils.isNotEmpty(cache)) {
                    invoiceSeqCache = JSON.parseObject(cache);
                } else {
                    invoiceSeqCache = new JSONObject();
                }
                String expenseNum = barcodeArray.get(0) + "";
                Integer index = invoiceSeqCache.getInteger(expenseNum);
                if (index != null) {
                    return;
                }
            }
        }

        List<Long> invoiceIds = new ArrayList<>(8);
        List<Long> uncheckInvoiceIds = new ArrayList<>(8);
        JSONArray showInvoiceArray = new JSONArray();
        String mainId = invoice.getString("mainId");
        String unCheckId = invoice.getString("unCheckId");
        if (StringUtils.isNotEmpty(unCheckId)) {
            uncheckInvoiceIds.add(Long.valueOf(unCheckId));
        } else if (StringUtils.isNotEmpty(mainId)) {
            invoiceIds.add(Long.parseLong(mainId));
        } else {
            showInvoiceArray.add(invoice);
        }
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        JSONObject invoiceJson = InvoiceCollectPluginService.cacheInvoiceList(getView().getPageId(), this.getCustomParam(), invoiceIds, uncheckInvoiceIds, showInvoiceArray, false, true);
        String serialNo = invoice.getString("serialNo");
        logger.info("合规性校验发票之后流水号：[{}]" + serialNo);
        JSONObject invoiceTemp = invoiceJson.getJSONObject(serialNo);
        if (StringUtils.isNotEmpty(invoice.getString("errcode")) && !"0000".equals(invoice.getString("errcode"))) {
            String invoice_info = invoiceTemp.getString("invoice_info");
            if (invoice_info.indexOf("ch_1") != -1) {
                invoice_info = invoice_info.replace("ch_1", "ch_2");
            } else if (invoice_info.indexOf("ch_2") == -1) {
                invoice_info = invoice_info + "ch_2,";
            }
            invoiceTemp.put("invoice_info", invoice_info);
            invoiceTemp.put("delete", "2");
        }
        invoiceTemp.put("fileIndex", invoice.get("fileIndex"));
        invoiceTemp.put("imageType", invoice.get("imageType"));
        invoiceTemp.put("delete", invoice.get("delete"));
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                invoiceTemp.put("barcode", invoice.get("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
                String expenseNum = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNum)) {
                    invoiceTemp.put("expenseNum", expenseNum);
                }
            }
        }

        invoiceTemp.put("fileName", invoice.get("fileName"));

        JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
        JSONObject verify = new JSONObject();
        JSONObject invoiceVerify = new JSONObject(4);
        invoiceVerify.put("errorLevel", invoiceTemp.get("errorLevel"));
        invoiceVerify.put("validateMessage", invoiceTemp.get("validateMessage"));
        invoiceVerify.put("verifyResult", invoiceTemp.get("verifyResult"));
        invoiceVerify.put("validateMessage_html", invoiceTemp.get("validateMessage_html"));
        verify.put("invoice", invoiceVerify);

        JSONObject expenseVerify = new JSONObject(4);
        String expenseNum = invoiceTemp.getString("expenseNum");
        if (StringUtils.isEmpty(expenseNum)) {
            List<VerifyResultDto> resultList = new ArrayList<VerifyResultDto>(2);
            VerifyResultDto dto = new VerifyResultDto();
            dto.setName("业务单据编号缺失，请编辑补全");
            dto.setConfig("0");
            dto.setMsg("业务单据编号缺失，请编辑补全");
            resultList.add(dto);

            expenseVerify.put("errorLevel", "0");
            expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
            expenseVerify.put("verifyResult", resultList);
            expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
            if ("cover".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "0");
                invoiceTemp.put("validateMessage", expenseVerify.get("validateMessage"));
                invoiceTemp.put("verifyResult", resultList);
                invoiceTemp.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
            }
        } else {
            expenseVerify.put("errorLevel", "3");
            if ("cover".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "3");
            }
        }
        verify.put("cover", expenseVerify);

        JSONObject attachVerify = new JSONObject(4);
        String fileName = invoiceTemp.getString("fileName");
        if (StringUtils.isEmpty(fileName)) {
            List<VerifyResultDto> resultList = new ArrayList<VerifyResultDto>(2);
            VerifyResultDto dto = new VerifyResultDto();
            dto.setName("附件名称缺失，请编辑补全");
            dto.setConfig("0");
            dto.setMsg("附件名称缺失，请编辑补全");
            resultList.add(dto);

            attachVerify.put("errorLevel", "0");
            attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
            attachVerify.put("verifyResult", resultList);
            attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
            if ("attachment".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "0");
                invoiceTemp.put("validateMessage", attachVerify.get("validateMessage"));
                invoiceTemp.put("verifyResult", resultList);
                invoiceTemp.put("validateMessage_html", attachVerify.get("validateMessage_html"));
            }
        } else {
            attachVerify.put("errorLevel", "3");
            if ("attachment".equals(invoiceTemp.getString("imageType"))) {
                invoiceTemp.put("errorLevel", "3");
            }
        }
        verify.put("attachment", attachVerify);

        invoiceVerifyJson.put(serialNo, verify);
        InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
        //3.放入全局缓存
        invoiceJson.put(invoiceTemp.getString("serialNo"), invoiceTemp);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

}
