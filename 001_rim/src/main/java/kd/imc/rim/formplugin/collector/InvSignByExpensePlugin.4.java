package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;

import org.apache.commons.collections4.MapUtils;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //页面缓存中有change标记时不处理
        String flag = this.getPageCache().get("change");
        if (StringUtils.isNotEmpty(flag)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        int index = this.getModel().getEntryCurrentRowIndex("treeEntryEntity");
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);
        String serialNo = dynamicObject.getString("serial_no");
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        JSONObject invoice = invoiceJson.getJSONObject(serialNo);
        if ("image_type".equals(fieldKey) && StringUtils.isNotEmpty(serialNo)) {
            String newImageType = (String) e.getChangeSet()[0].getNewValue();
            String oldImageType = (String) e.getChangeSet()[0].getOldValue();
            //获取合规性校验结果
            JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
            JSONObject verify = verifyJson.getJSONObject(serialNo);
            logger.info("合规性校验信息缓存：{}", verify);
            if (verify != null) {
                JSONObject newVerify = verify.getJSONObject(newImageType);
                if (newVerify != null) {
                    String errorLevel = newVerify.getString("errorLevel");
                    //errorLevel为3时清空校验提示信息
                    if (!"3".equals(errorLevel)) {
                        invoice.put("errorLevel", newVerify.get("errorLevel"));
                        invoice.put("validateMessage", newVerify.get("validateMessage"));
                        invoice.put("verifyResult", newVerify.get("verifyResult"));
                        invoice.put("validateMessage_html", newVerify.get("validateMessage_html"));
                    } else {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            invoice.put("imageType", newImageType);
            //附件切换为发票且发票类型为销货清单时, 改为其他发票类型
            if ("invoice".equals(newImageType)) {
                if ("attachment".equals(oldImageType)) {
                    if (InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))) {
                        invoice.put("invoiceType", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
                    }
                }
            }
            invoiceJson.put(serialNo, invoice);
            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
            //更新后需要设置当前focus
            setRowFocus(index);
            //切换为封面或从封面切换时, 需要重新计算索引并排序
            if ("cover".equals(newImageType) || "cover".equals(oldImageType)) {
                //记录发票采集id的索引数据
                String cache = this.getPageCache().get("serial_no_index");
                JSONObject invoiceSeqCache;
                if (StringUtils.isNotEmpty(cache)) {
                    invoiceSeqCache = JSON.parseObject(cache);
                } else {
                    invoiceSeqCache = new JSONObject();
                }
                //取记录的最大序列号
                String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                JSONObject expenseMaxIndex;
                if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                    expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                } else {
                    expenseMaxIndex = new JSONObject();
                }
                String expenseNumber = invoice.getString("expenseNum");
                if (StringUtils.isNotEmpty(expenseNumber)) {
                    expenseMaxIndex.remove(expenseNumber);
                    invoiceSeqCache.remove(expenseNumber);
                    this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                }
                invoiceSeqCache.remove(serialNo);
                this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                //重新触发一次排序
                if (StringUtils.isNotEmpty(invoice.getString("expenseNum"))) {
                    DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
                    int maxRowIndex = collection.size() - 1;
                    int selectRow = index;
                    logger.info("当前行的索引是：[{}]", selectRow);
                    if (selectRow <= maxRowIndex) {
                        this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow));
                        this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                        logger.info("切换影像类别起始行索引是：[{}]，终止行索引是：[{}]", String.valueOf(selectRow), maxRowIndex);
                    }
                    sortExpenseInvoice("update");
                    this.getPageCache().remove("rescan_begin_index");
                    this.getPageCache().remove("rescan_end_index");
                }
            }
            refreshInvoiceGrid("property_changed");
        }
    }

    private void setRowFocus(int index) {
        this.getPageCache().remove("focusRowIndex");
        this.getPageCache().put("focusRowIndex", index + "");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 清空界面
        if ("clearview".equals(evt.getItemKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
            this.getView().showConfirm("清空后数据在当前界面无法查看，是否确认清空？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("clearviewCallBack"), btnNameMaps);
        } else if ("del_invoice".equals(evt.getItemKey())) {
            operateCustomTable();
        } else if ("delete_invoice".equals(evt.getItemKey())) {
            operateCustomTable();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("clearviewCallBack".equals(callBackId)) {
                initView();
            }else if ("clearCallBack".equals(callBackId)) {
                operateCustomTable();
            } else if ("downJsScanner".equals(callBackId)) {
                ScannerService.downJsScanner(this);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> callBackData = (Map) closedCallBackEvent.getReturnData();
        if (callBackData != null && "editCallback".equals(closedCallBackEvent.getActionId())) {
            logger.info("修改结果：" + SerializationUtils.toJsonString(callBackData));
            editCallback(callBackData);
        } else if (callBackData != null && "retryCallback".equals(closedCallBackEvent.getActionId())) {
            JSONArray successData = JSONArray.parseArray(callBackData.get("successData").toString());
            logger.info("台账发票采集重试处理完毕:" + successData);
            if (successData.size() > 0) {
                int invoiceSize = successData.size();
                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                    JSONObject invoice = successData.getJSONObject(invoiceIndex);
                    refreshInvoiceDate(invoice);
                }
                refreshInvoiceGrid("recognition_check");
            }
        } else if (callBackData != null && "rim_expense_edit".equals(closedCallBackEvent.getActionId())) {
            updateExpenseData(callBackData);
        } else if (callBackData != null && "rim_fpzs_attach_edit".equals(closedCallBackEvent.getActionId())) {
            updateAttachData(callBackData);
        }

    }

    private void updateExpenseData(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            return;
        }
        String serialNo = MapUtils.getString(returnData, "serialNo");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        // 更新封面的校验结果
        JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
        JSONObject verify = verifyJson.getJSONObject(serialNo);
        if (verify != null) {
            JSONObject coverVerify = verify.getJSONObject("cover");
            if (coverVerify != null) {
                // 业务单据编号为空时写入缺失提示
                if (StringUtils.isEmpty(MapUtils.getString(returnData, "expenseNum"))) {
                    List<VerifyResultDto> resultList = new ArrayList<>(2);
                    VerifyResultDto dto = new VerifyResultDto();
                    dto.setName("业务单据编号缺失，请编辑补全");
                    dto.setConfig("0");
                    dto.setMsg("业务单据编号缺失，请编辑补全");
                    resultList.add(dto);
                    coverVerify.put("errorLevel", "0");
                    coverVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                    coverVerify.put("verifyResult", resultList);
                    coverVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                    if ("cover".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "0");
                        invoice.put("validateMessage", coverVerify.get("validateMessage"));
                        invoice.put("verifyResult", resultList);
                        invoice.put("validateMessage_html", coverVerify.get("validateMessage_html"));
                    }
                } else {
                    coverVerify.put("errorLevel", "3");
                    coverVerify.remove("validateMessage");
                    coverVerify.remove("verifyResult");
                    coverVerify.remove("validateMessage_html");
                    if ("cover".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            verify.put("cover", coverVerify);
            verifyJson.put(serialNo, verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(verifyJson));
        }
        //保存
        JSONArray barcodeArray = new JSONArray(1);
        barcodeArray.add(returnData.get("expenseNum"));
        invoice.put("barcode", barcodeArray);
        invoice.put("expenseNum", returnData.get("expenseNum"));
        dataJson.put(serialNo, invoice);
        logger.info("编辑后的发票信息是：[{}]", invoice);

        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(dataJson));
        int selectRow = this.getModel().getEntryCurrentRowIndex("treeEntryEntity");
        String expenseNum = (String) returnData.get("expenseNum");
        logger.info("切入点的索引是：[{}]", selectRow);
        if (StringUtils.isNotEmpty(expenseNum)) {
            //记录从当前选中行到最后一行的索引范围, 供重新排序使用
            DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
            int maxRowIndex = collection.size() - 1;
            if (selectRow <= maxRowIndex) {
                this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow));
                this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                logger.info("补扫插入起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(selectRow), maxRowIndex);
            }
            sortExpenseInvoice("update");
            this.getPageCache().remove("rescan_begin_index");
            this.getPageCache().remove("rescan_end_index");
        }
        refreshInvoiceGrid(null);
    }

    private void updateAttachData(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            return;
        }
        String serialNo = MapUtils.getString(returnData, "serialNo");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        // 更新附件的校验结果
        JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
        JSONObject verify = verifyJson.getJSONObject(serialNo);
        if (verify != null) {
            JSONObject attachVerify = verify.getJSONObject("attachment");
            if (attachVerify != null) {
                if (StringUtils.isEmpty(MapUtils.getString(returnData, "attach_name"))) {
                    List<VerifyResultDto> resultList = new ArrayList<>(2);
                    VerifyResultDto dto = new VerifyResultDto();
                    dto.setName("附件名称缺失，请编辑补全");
                    dto.setConfig("0");
                    dto.setMsg("附件名称缺失，请编辑补全");
                    resultList.add(dto);
                    attachVerify.put("errorLevel", "0");
                    attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                    attachVerify.put("verifyResult", resultList);
                    attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                    if ("attachment".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "0");
                        invoice.put("validateMessage", attachVerify.get("validateMessage"));
                        invoice.put("verifyResult", resultList);
                        invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
                    }
                } else {
                    attachVerify.put("errorLevel", "3");
                    attachVerify.remove("validateMessage");
                    attachVerify.remove("verifyResult");
                    attachVerify.remove("validateMessage_html");
                    if ("attachment".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            verify.put("attachment", attachVerify);
            verifyJson.put(serialNo, verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(verifyJson));
        }
        //保存
        invoice.put("fileName", returnData.get("attach_name"));
        invoice.put("attachRemark", returnData.get("attach_remark"));
        dataJson.put(serialNo, invoice);
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(dataJson));
        refreshInvoiceGrid(null);
    }

    private void editCallback(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            dataJson = new JSONObject();
        }
        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        if (newSerialNo.equals(oldSerialNo)) {
            dataJson.put(newSerialNo, invoice);
        }
        if (!newSerialNo.equals(oldSerialNo)) {
            dataJson.remove(oldSerialNo);
        }
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        Long mainId = invoice.getLong("mainId");
        Long unCheckId = invoice.getLong("unCheckId");
        //有unCheckId时按其重新缓存发票数据, 否则按mainId
        if (unCheckId != null) {
            InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), null, Stream.of(unCheckId).collect(Collectors.toList()), null, Boolean.FALSE, Boolean.FALSE);
        } else {
            InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), Stream.of(mainId).collect(Collectors.toList()), null, null, Boolean.FALSE, Boolean.FALSE);
        }

        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        JSONObject invoiceTemp = invoiceJson.getJSONObject(invoice.getString("serialNo"));
        invoiceTemp.put("fileIndex", invoice.get("fileIndex"));
        invoiceTemp.put("imageType", invoice.get("imageType"));
        invoiceTemp.put("delete", invoice.get("delete"));
        String expenseNum = invoice.getString("expenseNum");
        if (StringUtils.isNotEmpty(expenseNum)) {
            invoiceTemp.put("expenseNum", expenseNum);
        }
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray) && StringUtils.isNotEmpty(barcodeArray.get(0) + "")) {
                barcodeArray.clear();
                barcodeArray.add(expenseNum);
                invoiceTemp.put("barcode", invoice.getJSONArray("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
            }
        }
        String fileName = invoice.getString("fileName");
        if (StringUtils.isNotEmpty(fileName)) {
            invoiceTemp.put("fileName", fileName);
        }
        String attachRemark = invoice.getString("attachRemark");
        if (StringUtils.isNotEmpty(attachRemark)) {
            invoiceTemp.put("attachRemark", attachRemark);
        }
        invoiceJson.put(invoice.getString("serialNo"), invoiceTemp);
        //更新选票缓存
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
        //流水号变了,需要变动验真缓存和serial_no_index数据
        if (!newSerialNo.equals(oldSerialNo)) {
            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
            JSONObject verify = invoiceVerifyJson.getJSONObject(oldSerialNo);
            if (!ObjectUtils.isEmpty(verify)) {
                //保存
                JSONObject invoiceVerify = verify.getJSONObject("invoice");
                invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
                //errorLevel为3时清空错误提示信息
                if ("3".equals(invoiceVerify.getString("errorLevel"))) {
                    invoiceVerify.remove("validateMessage");
                    invoiceVerify.remove("verifyResult");
                    invoiceVerify.remove("validateMessage_html");
                } else {
                    invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
                    invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
                    invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
                }
                verify.put("invoice", invoiceVerify);
                invoiceVerifyJson.put(newSerialNo, verify);
                invoiceVerifyJson.remove(oldSerialNo);
            }
            String cache = this.getPageCache().get("serial_no_index");
            JSONObject invoiceSeqCache;
            if (StringUtils.isNotEmpty(cache)) {
                invoiceSeqCache = JSON.parseObject(cache);
            } else {
                invoiceSeqCache = new JSONObject();
            }
            invoiceSeqCache.put(newSerialNo, invoiceSeqCache.get(oldSerialNo));
            invoiceSeqCache.remove(oldSerialNo);
            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
        }
        refreshInvoiceGrid(null);
    }


}
