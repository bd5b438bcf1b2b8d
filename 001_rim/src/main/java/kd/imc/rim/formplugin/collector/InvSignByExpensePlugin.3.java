package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.license.LicenseFormPlugin;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener{


    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();

    // 为扫描仪识别结果分配文件索引和影像类型
    private void afterScanner(String serialNo, JSONObject invoice) {

        String expenseNum = getPageCache().get("collect_expenseNum");
        logger.info("[{}]扫描仪识别单据的流水号是[{}]", expenseNum, serialNo);

        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                String expenseNumTemp = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                    expenseNum = expenseNumTemp;
                    serialNo = expenseNum;
                    logger.info("扫描仪识别再一次设置的单据号是：[{}]", expenseNum);
                    getPageCache().put("collect_expenseNum", expenseNum);
                }
            }
        }

        // 流水序号缓存
        String cache = getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }

        Integer index = invoiceSeqCache.getInteger(serialNo);
        logger.info("流水号[{}]对应的扫描仪识别索引是[{}]", serialNo, index);
        if (index != null && StringUtils.isNotEmpty(serialNo)) {
            invoice.put("fileIndex", index);
            if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                JSONArray barcodeArray = invoice.getJSONArray("barcode");
                if (!CollectionUtils.isEmpty(barcodeArray)
                        && !StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                    invoice.put("imageType", "cover");
                } else {
                    invoice.put("imageType", "attachment");
                }
            } else {
                invoice.put("imageType", "invoice");
            }
            invoice.remove("tempFileIndex");
        } else {
            // 根据单据编号+流水号方式生成
            String expenseMaxSeqCache = getPageCache().get("collect_expense_max_seq_cache");
            JSONObject expenseMaxIndex;
            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
            } else {
                expenseMaxIndex = new JSONObject();
            }
            logger.info("[{}]单据的扫描仪识别索引缓存是[{}]", expenseNum, expenseMaxIndex);

            if (StringUtils.isNotEmpty(expenseNum)) {
                String maxIndex = expenseMaxIndex.getString(expenseNum);
                logger.info("[{}]单据的扫描仪识别最大索引是[{}]", expenseNum, maxIndex);
                if (StringUtils.isNotEmpty(maxIndex)) {
                    if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                        JSONArray barcodeArray = invoice.getJSONArray("barcode");
                        if (CollectionUtils.isEmpty(barcodeArray)
                                || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                            int attachIndex = Integer.parseInt(maxIndex) + 1;
                            expenseMaxIndex.put(expenseNum, attachIndex);
                            getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                            invoice.put("fileIndex", attachIndex);
                            invoice.put("imageType", "attachment");
                            invoice.remove("tempFileIndex");
                            logger.info("扫描仪识别重置索引是[{}]", attachIndex);
                            if (StringUtils.isNotEmpty(serialNo)) {
                                invoiceSeqCache.put(serialNo, attachIndex);
                                getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                            }
                        }
                    } else {
                        int invoicesIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, invoicesIndex);
                        getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", invoicesIndex);
                        invoice.put("imageType", "invoice");
                        invoice.remove("tempFileIndex");
                        logger.info("扫描仪识别重置索引是[{}]", invoicesIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, invoicesIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                } else {
                    int expenseIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex")) ? 1 : Integer.parseInt(getPageCache().get("fileIndex")) + 500;
                    getPageCache().put("fileIndex", String.valueOf(expenseIndex));
                    expenseMaxIndex.put(expenseNum, expenseIndex);
                    getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                    invoice.put("fileIndex", expenseIndex);
                    invoice.put("imageType", "cover");
                    invoice.remove("tempFileIndex");
                    logger.info("扫描仪识别重置索引是[{}]", expenseIndex);
                    if (StringUtils.isNotEmpty(serialNo)) {
                        invoiceSeqCache.put(serialNo, expenseIndex);
                        getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                    }
                }
            } else {
                int beginIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex")) ? 1 : Integer.parseInt(getPageCache().get("fileIndex")) + 1;
                getPageCache().put("fileIndex", String.valueOf(beginIndex));
                invoice.put("fileIndex", beginIndex);
                logger.info("扫描仪识别重置索引是[{}]", beginIndex);
                if (StringUtils.isNotEmpty(serialNo)) {
                    invoiceSeqCache.put(serialNo, beginIndex);
                    getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                }
                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                    JSONArray barcodeArray = invoice.getJSONArray("barcode");
                    if (CollectionUtils.isEmpty(barcodeArray)
                            || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                        invoice.put("imageType", "attachment");
                    }
                } else {
                    invoice.put("imageType", "invoice");
                }
                invoice.remove("tempFileIndex");
            }
        }
    }

    private void refreshInvoiceGrid(String operate) {
        getPageCache().put("change", "1");
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        String cache = getPageCache().get("serial_no_index");
        String expenseMaxSeqCache = getPageCache().get("collect_expense_max_seq_cache");
        logger.info("最后顺序缓存：{}", cache);
        logger.info("单据号最大索引缓存：{}", expenseMaxSeqCache);
        this.updateExpenseInvoiceGrid(invoiceJson, operate);
        if (invoiceJson != null) {
            boolean initFlexFlag = false;
            getView().setVisible(initFlexFlag, new String[]{"flex_init"});
            getView().setVisible(Boolean.TRUE, new String[]{"flex_invoice_list"});
        }

        getPageCache().remove("change");
    }



    public void updateExpenseInvoiceGrid(JSONObject invoiceArray, String operate) {
        // 隐藏引导页
        boolean initFlexFlag = false;
        this.getView().setVisible(initFlexFlag, new String[]{"flex_init"});
        this.getModel().deleteEntryData("treeEntryEntity");
        TreeEntryGrid entryGrid = (TreeEntryGrid)this.getView().getControl("treeEntryEntity");
        Map<Integer, String> seqMap = new HashMap(invoiceArray.entrySet().size());

        for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
            JSONObject obj = (JSONObject) entry.getValue();
            if (StringUtils.isNotEmpty(obj.getString("fileIndex"))){
                seqMap.put(obj.getInteger("fileIndex"), obj.getString("serialNo"));
                logger.info("单据发票索引：[{}]，流水号：[{}]", obj.getInteger("fileIndex"), obj.getString("serialNo"));
            }
        }

        Map<Integer, String> sortMap = (Map)seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> {
            return oleValue;
        }, LinkedHashMap::new));
        List<String> button = null;
        Iterator iter = sortMap.entrySet().iterator();
        boolean hasExpenseNum = false;
        int entryRow = 0;
        int newEntryRow = 0;
        int maxRowIndex = 0;
        //封面数量
        int coverCount = 0;
        //发票数量
        int invoiceCount = 0;
        //附件数量
        int attachnentCount = 0;
        while(iter.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry)iter.next();
            String serialNo = entry.getValue();
            JSONObject invoice = invoiceArray.getJSONObject(serialNo);
            Long invoiceType = invoice.getLong("invoiceType");
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                invoice.put("invoiceCode", invoice.getString("trainNum"));
                invoice.put("invoiceNo", invoice.getString("printingSequenceNo"));
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                invoice.put("invoiceNo", invoice.getString("electronicTicketNum"));
                invoice.put("passengerName", invoice.getString("customerName"));
            } else if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
                invoice.put("imageType", "");
            }
            logger.info("列表发票索引：[{}]，单据号：[{}]，发票号码：[{}]", new Object[]{invoice.getInteger("fileIndex"), invoice.getString("expenseNum"), invoice.getString("invoiceNo")});
            button = new ArrayList(1);
            if ("cover".equals(invoice.getString("imageType"))) {
                coverCount++;
                hasExpenseNum = true;
                newEntryRow = this.getModel().createNewEntryRow("treeEntryEntity");
                this.getModel().setValue("expense_num", invoice.getString("expenseNum"), newEntryRow);
                this.getModel().setValue("image_type", "cover", newEntryRow);
                this.getModel().setValue("serial_no", invoice.getString("serialNo"), newEntryRow);
                this.getModel().setValue("error_level", invoice.getString("errorLevel"), newEntryRow);
                if (this.expenseRelationService.canEdit(invoice.getString("expenseNum"))) {
                    button.add("select_view");
                    entryGrid.hideOperateItems("operationcolumnap", newEntryRow, button);
                } else {
                    button.add("select_edit");
                    entryGrid.hideOperateItems("operationcolumnap", newEntryRow, button);
                }

                entryRow = newEntryRow;
                maxRowIndex = newEntryRow;
            } else if ("invoice".equals(invoice.getString("imageType"))) {
                invoiceCount++;
                if (hasExpenseNum) {
                    // 已存在封面时按封面行插入
                    entryRow = this.getModel().insertEntryRow("treeEntryEntity", newEntryRow);
                } else {
                    // 如果是发票且之前不存在单据号则直接新增
                    entryRow = this.getModel().createNewEntryRow("treeEntryEntity");
                }

                this.getModel().setValue("image_type", "invoice", entryRow);
                logger.info("发票信息中的invoice_info是：[{}]", invoice.getString("invoice_info"));
                this.getModel().setValue("invoice_info", invoice.getString("invoice_info"), entryRow);
                this.getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName(), entryRow);
                this.getModel().setValue("total_amount", invoice.getString("totalAmount"), entryRow);
                this.getModel().setValue("total_tax_amount", invoice.getString("totalTaxAmount"), entryRow);
                this.getModel().setValue("invoice_date", invoice.getString("invoiceDate"), entryRow);
                this.getModel().setValue("invoice_code", invoice.getString("invoiceCode"), entryRow);
                this.getModel().setValue("invoice_no", invoice.getString("invoiceNo"), entryRow);
                this.getModel().setValue("buyer_name", invoice.getString("buyerName"), entryRow);
                this.getModel().setValue("buyer_tax_no", invoice.getString("buyerTaxNo"), entryRow);
                this.getModel().setValue("passenger_name", invoice.getString("passengerName"), entryRow);
                this.getModel().setValue("serial_no", invoice.getString("serialNo"), entryRow);
                this.getModel().setValue("error_level", invoice.getString("errorLevel"), entryRow);
                if (InvoiceCollectPluginService.canEditInvoice(invoice)) {
                    button.add("select_view");
                    entryGrid.hideOperateItems("operationcolumnap", entryRow, button);
                } else {
                    button.add("select_edit");
                    entryGrid.hideOperateItems("operationcolumnap", entryRow, button);
                }

                maxRowIndex = entryRow;
            } else {
                attachnentCount++;
                if (hasExpenseNum) {
                    entryRow = this.getModel().insertEntryRow("treeEntryEntity", newEntryRow);
                } else {
                    entryRow = this.getModel().createNewEntryRow("treeEntryEntity");
                }

                this.getModel().setValue("image_type", "attachment", entryRow);
                this.getModel().setValue("serial_no", invoice.getString("serialNo"), entryRow);
                this.getModel().setValue("error_level", invoice.getString("errorLevel"), entryRow);
                if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
                    this.getModel().setValue("invoice_type", "销货清单", entryRow);
                    this.getModel().setValue("invoice_code", invoice.getString("invoiceCode"), entryRow);
                    this.getModel().setValue("invoice_no", invoice.getString("invoiceNo"), entryRow);
                    this.getView().setEnable(false, entryRow, new String[]{"image_type"});
                }

                button.add("select_view");
                entryGrid.hideOperateItems("operationcolumnap", entryRow, button);
                maxRowIndex = entryRow;
            }
        }

        getPageCache().put("upload_cover_count", String.valueOf(coverCount));
        getPageCache().put("upload_invoice_count", String.valueOf(invoiceCount));
        getPageCache().put("upload_attachment_count", String.valueOf(attachnentCount));

        entryGrid.setCollapse(false);
        String rowIndex;
        if("property_changed".equals(operate)){
             rowIndex = getPageCache().get("focusRowIndex");
            if (StringUtils.isNotEmpty(rowIndex)) {
                entryGrid.focusCell(Integer.parseInt(rowIndex), "image_type");
                getPageCache().remove("focusRowIndex");
            }
        }

        else if("recognition_check".equals(operate)){
            logger.info("每次识别查验设置的最大索引是：[{}]", maxRowIndex);
            entryGrid.focusCell(maxRowIndex, "operationcolumnap");
        }


    }
}
