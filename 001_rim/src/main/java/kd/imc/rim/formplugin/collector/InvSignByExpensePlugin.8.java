package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.UUID;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        if ("scanner_fail".equals(e.getEventName())) {
            if (ScannerService.scannerFail(this, eventArgs)) {
                scannerProcess("uploadFinish");
            }
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            logger.info("扫描仪上传成功：" + eventArgs);
            //上传文件结束开始识别
            if (!ScannerService.uploadFinish(eventArgs)) {
                JSONObject json = JSON.parseObject(eventArgs);
                JSONObject data = json.getJSONObject("data");
                String imagesNum = data.getString("imagesNum");
                getPageCache().put("imagesNum", imagesNum);
                scannerProcess("uploadFinish");
            }
        } else if ("scanner_success".equals(e.getEventName())) {
            logger.info("扫描仪：" + eventArgs);
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            int index = data.getIntValue("index");

            JSONObject invoiceSeqJson = InvoiceCollectPluginService.getInvoiceSeqCache(this.getView().getPageId());
            invoiceSeqJson.put(name, index);
            InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), invoiceSeqJson.toJSONString());

            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
            ScannerService.recognitionInvoice("collect", getView().getPageId(), url, name, businessParam, null);
        } else if ("dialog".equals(e.getEventName())) {
            process(eventArgs);
        }
        // 点击合规性校验，弹出校验提示框
        else if ("show_verify_html".equals(e.getEventName()) && StringUtils.isNotEmpty(eventArgs)) {
            int index = Integer.parseInt(eventArgs);
            DynamicObject dynamicObject = getModel().getEntryRowEntity("treeEntryEntity", index);
            if (ObjectUtils.isEmpty(dynamicObject)) {
                return;
            }
            String serial_no = dynamicObject.getString("serial_no");
            logger.info("合规性校验提示索引：[{}]的临时索引是：[{}]", serial_no, index);

            // 获取缓存数据
            JSONObject invoiceDataCache = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
            JSONObject invoiceData = invoiceDataCache.getJSONObject(serial_no);
            logger.info("缓存的发票信息：[{}]", invoiceData);
            String validateMessage_html = invoiceData.getString("validateMessage_html");

            if (StringUtils.isEmpty(validateMessage_html)) {
                return;
            }
            // 获取查验结果集合
            Object verifyResult = invoiceData.get("verifyResult");
            int blackListTxt = 0;
            List<VerifyResultDto> verifyResultDtoList = JSON.parseArray(JSON.toJSONString(verifyResult), VerifyResultDto.class);
            if (!CollectionUtils.isEmpty(verifyResultDtoList)) {
                for (VerifyResultDto verifyResultDto : verifyResultDtoList) {
                    String txtMsg = verifyResultDto.getMsg();
                    DecimalFormat df = new DecimalFormat("0.00");
                    String format = df.format(txtMsg.length() / 21F);
                    double v = Double.parseDouble(format);
                    v = Math.floor(v);
                    blackListTxt += (int) v;
                }
            }

            Map<String, Object> params = new HashMap<>(1);
            params.put("validateMessage_html", validateMessage_html);
            params.put("verifyResult", invoiceData.get("verifyResult"));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setShowTitle(false);
            showParameter.setCustomParams(params);
            showParameter.setFormId("rim_inv_verify_info");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            StyleCss style = new StyleCss();
            style.setWidth("300");
            //按div、img、p标签数量及提示文字行数估算弹框高度
            int numdiv = validateMessage_html.length() - validateMessage_html.replaceAll("<div", "").length();
            int numimg = validateMessage_html.length() - validateMessage_html.replaceAll("<img", "").length();
            int nump = validateMessage_html.length() - validateMessage_html.replaceAll("</p>", "").length();
            int height =
                    numdiv / 4 * 15 +
                            numimg / 4 * 22 +
                            nump / 4 * 15 + blackListTxt * 5;

            style.setHeight(height + "");
            showParameter.getOpenStyle().setInlineStyleCss(style);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 扫描仪识别任务
     */
    public void scannerProcess(String type) {
        String pageId = this.getView().getPageId();
        try (DLock lock = DLock.create("scannerProcess" + pageId, "刷新卡片锁")) {
            int i = 0;
            String dialogId = "scanner";
            //最多尝试30次获取锁
            while (i < 30) {
                i++;
                if (lock.tryLock(500)) {
                    i = 100;
                    JSONObject cacheFileList = RecognitionCheckTask.queryCacheFile(pageId);
                    try {
                        CustomControl progressBar = getControl("progressBar_customcontrol");
                        DialogService dialogService = new DialogService(progressBar);
                        Set<String> wait = cacheFileList.keySet();
                        Iterator<String> iterator = wait.iterator();
                        int waiting = 0;
                        int fail = 0;
                        int sum = 0;
                        //文件状态：waiting 处理中，success 处理成功，fail 处理失败
                        logger.info("扫描文件总数量：[{}]", wait.size());
                        while (iterator.hasNext()) {
                            String fileUrl = iterator.next();
                            String fileName = cacheFileList.getString(fileUrl);
                            if ("waiting".equals(fileName)) {
                                waiting++;
                            } else if ("success".equals(fileName)) {
                                JSONArray recognitionResult = RecognitionCheckTask.queryCacheFileResult(fileUrl);
                                if (!recognitionResult.isEmpty()) {
                                    //清除缓存
                                    RecognitionCheckTask.saveCacheFileResult(fileUrl, null);
                                    JSONObject json = new JSONObject();
                                    int arraySize = recognitionResult.size();
                                    for (int j = 0; j < arraySize; j++) {
                                        //拼接发票对象，执行刷新发票卡片
                                        JSONObject invoice = recognitionResult.getJSONObject(j);
                                        logger.info("扫描仪识别预览发票：" + invoice);
                                        String fileName1 = invoice.getString("fileName");
                                        JSONObject invoiceSeqJson = InvoiceCollectPluginService.getInvoiceSeqCache(getView().getPageId());
                                        logger.info("[{}]扫描仪之后缓存的临时索引是：[{}]", fileName1, invoiceSeqJson);
                                        int tempIndex = invoiceSeqJson.getIntValue(fileName1);
                                        invoice.put("tempFileIndex", tempIndex);

                                        String serial_no = invoice.getString("serialNo");
                                        if (StringUtils.isEmpty(serial_no)) {
                                            serial_no = UUID.randomUUIDZero();
                                            invoice.put("serialNo", serial_no);
                                        }
                                        refreshInvoiceData(invoice);
                                        String scanner_serialNo = getPageCache().get("scanner_serialNo");
                                        json.clear();
                                        if (StringUtils.isNotEmpty(scanner_serialNo)) {
                                            json = JSON.parseObject(scanner_serialNo);
                                        }
                                        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                            JSONArray barcode = invoice.getJSONArray("barcode");
                                            if (CollectionUtils.isEmpty(barcode) || StringUtils.isEmpty(barcode.get(0) + "")) {
                                                json.put(serial_no, serial_no);
                                            } else {
                                                json.put(barcode.get(0) + "", serial_no);
                                            }
                                        } else {
                                            json.put(serial_no, serial_no);
                                        }
                                        getPageCache().put("scanner_serialNo", json.toJSONString());
                                        int dealCount = ObjectUtils.isEmpty(getPageCache().get("dealCount")) ? 1 : Integer.parseInt(getPageCache().get("dealCount")) + 1;
                                        getPageCache().put("dealCount", String.valueOf(dealCount));
                                    }
                                    logger.info("处理到目前为止发票数量：[{}]， 扫描文件的数量：[{}]", getPageCache().get("dealCount"), getPageCache().get("imagesNum"));
                                }
                            } else if ("fail".equals(fileName)) {
                                fail++;
                            }
                        }

                        //总文件数量
                        int totalCount = cacheFileList.size();
                        //已处理的发票数量
                        String dealCount = getPageCache().get("dealCount");
                        logger.info("处理数量：[{}]，剩余扫描件数量：[{}]", dealCount, wait.size());
                        //扫描件数量
                        int imagesNum = StringUtils.isNotEmpty(getPageCache().get("imagesNum")) ? Integer.parseInt(getPageCache().get("imagesNum")) : -1;

                        //扫描件全部处理完成
                        boolean isDialog = "dialog".equals(type);
                        boolean isTotal = totalCount == imagesNum;
                        boolean status = waiting == 0;
                        if (status && isDialog && isTotal) {
                            if (Integer.parseInt(dealCount) > imagesNum) {
                                logger.info("处理混贴发票");
                                JSONObject invoiceCacheData = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
                                Map<String, Integer> sort = new HashMap<>(invoiceCacheData.entrySet().size());
                                Iterator iterator1 = invoiceCacheData.entrySet().iterator();
                                while (iterator1.hasNext()) {
                                    Map.Entry<String, Object> next = (Map.Entry) iterator1.next();
                                    JSONObject value = (JSONObject) next.getValue();
                                    if (StringUtils.isNotEmpty(value.getString("tempFileIndex"))) {
                                        sort.put(value.getString("serialNo"), value.getInteger("tempFileIndex"));
                                        logger.info("扫描仪识别混贴发票流水号：[{}]，临时序号：[{}]", value.getString("serialNo"), value.getInteger("tempFileIndex"));
                                    }
                                }
                                Map<String, Integer> collect = sort.entrySet().stream().sorted(Map.Entry.comparingByValue()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> oleValue, LinkedHashMap::new));
                                logger.info("扫描仪识别混贴发票的临时排序是[{}]", collect);
                                Iterator<Map.Entry<String, Integer>> iterator2 = collect.entrySet().iterator();

                                int tempIndex = 0;
                                while (iterator2.hasNext()) {
                                    Map.Entry<String, Integer> next = iterator2.next();
                                    String key = next.getKey();
                                    JSONObject invoiceData = invoiceCacheData.getJSONObject(key);
                                    invoiceData.put("tempFileIndex", tempIndex);
                                    tempIndex++;
                                    invoiceCacheData.put(key, invoiceData);
                                }
                                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceCacheData));
                            }

                            sortExpenseInvoice("scanner");
                            //清除缓存key
                            getPageCache().remove("dealCount");
                            getPageCache().remove("imagesNum");
                            getPageCache().remove("rescan_begin_index");
                            getPageCache().remove("rescan_end_index");
                            getPageCache().remove("scanner_serialNo");

                            JSONObject invoiceCacheData = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
                            //与上一张报销单条码相同的报销单需删除
                            String expenseNum = "";
                            List<String> delSerialList = new ArrayList<>(1);
                            Iterator iterator1 = invoiceCacheData.entrySet().iterator();
                            while (iterator1.hasNext()) {
                                Map.Entry<String, Object> next = (Map.Entry) iterator1.next();
                                JSONObject value = (JSONObject) next.getValue();
                                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(value.getLong("invoiceType"))) {
                                    JSONArray barcode = value.getJSONArray("barcode");
                                    if (CollectionUtils.isEmpty(barcode) || StringUtils.isEmpty(barcode.get(0) + "")) {
                                        continue;
                                    } else {
                                        String num = barcode.get(0) + "";
                                        if (expenseNum.equals(num)) {
                                            delSerialList.add(value.getString("serialNo"));
                                        }
                                        expenseNum = num;
                                    }
                                }

                            }
                            logger.info("需要删除的流水号集合：[{}]", delSerialList);
                            for (String serialNo : delSerialList) {
                                invoiceCacheData.remove(serialNo);
                            }
                            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceCacheData));
                            // 刷新发票列表
                            refreshInvoiceGrid("recognition_check");

                            InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                        }

                        //返回提醒
                        if ("dialog".equals(type) && (totalCount == 0 || waiting == 0)) {
                            logger.info("scannerProcess2:" + totalCount + type + waiting + cacheFileList);
                            if (totalCount > 0) {
                                //清除缓存
                                RecognitionCheckTask.clearCacheFile(pageId);
                            }
                            if (fail > 0) {
                                Set<String> wait2 = cacheFileList.keySet();
                                Iterator<String> iterator2 = wait2.iterator();
                                //记录处理失败的文件列表
                                JSONArray downArray = new JSONArray();
                                while (iterator2.hasNext()) {
                                    String fileUrl = iterator2.next();
                                    String fileName = cacheFileList.getString(fileUrl);
                                    if ("fail".equals(fileName)) {
                                        JSONObject failJson = new JSONObject();
                                        failJson.put("fileUrl", fileUrl);
                                        failJson.put("fileName", fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length()));
                                        failJson.put("failDescription", "处理失败");
                                        downArray.add(failJson);
                                    }
                                }
                                //有识别失败的发票，需用户自行选择
                                if (!downArray.isEmpty()) {
                                    Map<String, Object> params = new HashMap<>(4);
                                    //待选择的失败数组
                                    params.put("retryArray", downArray);
                                    //识别用的业务参数
                                    JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
                                    params.put("businessParam", businessParam);

                                    FormShowParameter retryParam = newPage("rim_inv_recognition_retry", params, "retryCallback");
                                    retryParam.setCaption("识别失败重试列表");
                                    this.getView().showForm(retryParam);
                                }
                            }
                            if (totalCount > 0 && fail > 0) {
                                this.getView().showTipNotification(String.format("上传%s个文件，处理失败%s个", totalCount, fail), 15000);
                            } else if (totalCount > 0) {
                                this.getView().showSuccessNotification(String.format("上传%s个文件，处理成功%s个", totalCount, totalCount, 15000));
                            }
                            dialogService.hide();
                        } else {
                            //显示加载框
                            String[] content = new String[]{"待处理文件剩余" + waiting + "个",
                                    "正在处理中(" + (totalCount - waiting) + "/" + totalCount + ")"
                            };
                            dialogService.show(dialogId, content, 1000);
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }
    }

    private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {
        CustomControl progressBar = getControl("progressBar_customcontrol");
        DialogService dialogService = new DialogService(progressBar);
        if (visibleFlag) {
            if (null != descriptionArray) {
                dialogService.show("1", descriptionArray, 500);
            } else {
                dialogService.show("1", new String[]{"进行中..."}, 500);
            }
        } else {
            dialogService.hide();
        }
    }

}
