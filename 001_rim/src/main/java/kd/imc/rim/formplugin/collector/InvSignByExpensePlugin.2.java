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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    /**
     * 扫描仪识别后的发票重排序
     * operate 为 "scanner"、"delete"、"update" 等操作
     */
    private void sortExpenseInvoice(String operate) {
        logger.info("\u626b\u63cf\u4eea\u8bc6\u522b\u8c03\u7528\u65b9\u6cd5\u6b21\u6570");
        String pageId = this.getView().getPageId();
        // 根据pageId获取缓存
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(pageId);
        JSONObject invoice;
        String rescanBeginIndex = this.getPageCache().get("rescan_begin_index");
        String rescanEndIndex = this.getPageCache().get("rescan_end_index");

        if (StringUtils.isNotEmpty(rescanBeginIndex) && StringUtils.isNotEmpty(rescanEndIndex)) {
            // 补扫的起始索引
            int beginIndex = Integer.parseInt(rescanBeginIndex);
            // 补扫的结束索引
            int endIndex = Integer.parseInt(rescanEndIndex);

            int imagesNum = ObjectUtils.isEmpty(this.getPageCache().get("dealCount")) ? 0 : Integer.parseInt(this.getPageCache().get("dealCount"));

            // 切入点后面文件的临时索引计数
            int count = 0;
            if ("scanner".equals(operate)) {
                // 清空序号、校验及索引缓存，后面重新排序
                InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");

                String scannerSerialNoCache = this.getPageCache().get("scanner_serialNo");
                JSONObject scannerSerialNo = new JSONObject();
                if (StringUtils.isNotEmpty(scannerSerialNoCache)) {
                    scannerSerialNo = JSON.parseObject(scannerSerialNoCache);
                }
                logger.info("\u672c\u6b21\u626b\u63cf\u7684\u6587\u4ef6\uff1a[{}]", scannerSerialNo);
                // rescanIndex累计切入点前面非补扫文件的数量
                int rescanIndex = 0;
                for (int i = 0; i < beginIndex; i++) {
                    DynamicObject dynamicObject = (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serialNo = dynamicObject.getString("serial_no");
                    String imageType = dynamicObject.getString("image_type");
                    String expenseNumber = dynamicObject.getString("expense_num");
                    // 处理补扫之后切入点前面的文件
                    if (ObjectUtils.isEmpty(scannerSerialNo.get(serialNo)) && (!"cover".equals(imageType) || ObjectUtils.isEmpty(scannerSerialNo.get(expenseNumber)))) {
                        // 不是补扫的文件
                        // 放到rescanIndex，即本次扫描的文件前面
                        invoice = invoiceJson.getJSONObject(serialNo);
                        if (!ObjectUtils.isEmpty(invoice)) {
                            // 先把存在的fileIndex去掉
                            invoice.remove("fileIndex");
                            logger.info("\u8865\u626b\u4e4b\u540e\u5207\u5165\u70b9\u524d\u9762\u6587\u4ef6[{}]\u7684\u4e34\u65f6\u7d22\u5f15\u662f\uff1a[{}]", StringUtils.isNotEmpty(expenseNumber) ? expenseNumber : dynamicObject.getString("invoice_no"), rescanIndex);
                            invoice.put("tempFileIndex", rescanIndex);
                            invoice.put("reorderFlag", "1");
                            rescanIndex++;
                        }
                    }
                }

                // 再处理本次补扫的文件
                for (Map.Entry<String, Object> entry : scannerSerialNo.entrySet()) {
                    String value = (String) entry.getValue();
                    invoice = invoiceJson.getJSONObject(value);
                    if (ObjectUtils.isEmpty(invoice)) {
                        continue;
                    }
                    invoice.remove("fileIndex");
                    // 补扫文件的临时索引排在切入点前面文件之后
                    int tempFileIndex = invoice.getIntValue("tempFileIndex");
                    invoice.put("tempFileIndex", tempFileIndex + rescanIndex);
                    logger.info("\u8865\u626b\u6587\u4ef6[{}]\u7684\u4e34\u65f6\u7d22\u5f15\u662f\uff1a[{}]", value, (tempFileIndex + rescanIndex));
                }
                // 处理完之后记录一下处理的发票数
                imagesNum = rescanIndex + scannerSerialNo.keySet().size();
            }
            // 给原来没有临时索引的文件赋值
            JSONObject invoiceSeqCache = new JSONObject();
            String primaryKey;
            for (int i = beginIndex; i <= endIndex; i++) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(i);
                primaryKey = dynamicObject.getString("serial_no");
                invoice = invoiceJson.getJSONObject(primaryKey);
                if (!ObjectUtils.isEmpty(invoice)) {
                    invoice.remove("fileIndex");
                    // 判断发票没有临时索引
                    if (ObjectUtils.isEmpty(invoice.get("tempFileIndex"))) {
                        // 补发票之后，对后面的发票进行重排序缓存
                        invoice.put("tempFileIndex", imagesNum + count);
                        invoice.put("reorderFlag", "1");
                        // 对下一张发票以1递增，一直往上叠加
                        logger.info("\u8865\u626b\u4e4b\u540e\u5207\u5165\u70b9\u540e\u9762\u6587\u4ef6\u7684\u91cd\u7f6e\u4e34\u65f6\u7d22\u5f15\u662f\uff1a[{}]", (imagesNum + count));
                        count++;
                        // 然后把更新过临时索引的发票缓存放到发票信息缓存集合中
                        invoiceJson.put(primaryKey, invoice);

                        // 从serial_no_index缓存中删除该发票
                        String cache = this.getPageCache().get("serial_no_index");
                        invoiceSeqCache.clear();
                        if (StringUtils.isNotEmpty(cache)) {
                            invoiceSeqCache = JSON.parseObject(cache);
                        }
                        // 拿到单据下最大索引
                        JSONObject expenseMaxIndex;
                        String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                        } else {
                            expenseMaxIndex = new JSONObject();
                        }
                        String imageType = invoice.getString("imageType");
                        String expenseNumber = invoice.getString("expenseNum");
                        logger.info("\u8865\u626b\u4e4b\u540e\u5207\u5165\u70b9\u540e\u9762\u6587\u4ef6\u5f71\u50cf\u7c7b\u578b\uff1a[{}]", imageType);
                            if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNumber)) {
                                logger.info("\u8865\u626b\u4e4b\u540e\u5207\u5165\u70b9\u540e\u9762\u6587\u4ef6\u51fa\u73b0\u7684\u5355\u636e\u53f7\uff1a[{}]", expenseNumber);
                                invoiceSeqCache.remove(expenseNumber);
                                // 删除前面的单据索引缓存
                                expenseMaxIndex.remove(expenseNumber);
                                this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                            }
                            // 删除该流水号的索引缓存
                            invoiceSeqCache.remove(primaryKey);
                            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                    }
                }
            }
            // 非扫描仪操作时，根据切入点前面的发票重置索引缓存
            if (!"scanner".equals(operate)) {
                // 删行时取切入点前第二行，其它取前一行
                int preRowIndex;
                if ("delete".equals(operate)) {
                    preRowIndex = beginIndex - 2;
                } else {
                    preRowIndex = beginIndex - 1;
                }
                if (preRowIndex >= 0) {
                    // 拿到切入点前面的发票
                    DynamicObject preDynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                    String preSerialNo = preDynamicObject.getString("serial_no");
                    JSONObject preInvoice = invoiceJson.getJSONObject(preSerialNo);
                    boolean noExpenseNum = true;
                    // 根据切入点找到第一张封面单编号，然后把对应的fileIndex重新放到pageCache
                    JSONObject expenseMaxIndex = new JSONObject();
                    for (int i = preRowIndex; i >= 0; i--) {
                        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("treeEntryEntity").get(i);
                        String serialNo = dynamicObject.getString("serial_no");
                        invoice = invoiceJson.getJSONObject(serialNo);
                        String imageType = invoice.getString("imageType");
                        String expenseNum = invoice.getString("expenseNum");

                        if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                            noExpenseNum = false;
                            String fileIndex = invoice.getString("fileIndex");
                            this.getPageCache().put("fileIndex", fileIndex);
                            this.getPageCache().put("collect_expenseNum", expenseNum);
                            String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                            // 重新根据前面存在的，获取单据最大索引
                            expenseMaxIndex.clear();
                            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                            }
                            expenseMaxIndex.put(expenseNum, preInvoice.getString("fileIndex"));
                            this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                            break;
                        }
                    }
                    // 如果前面都没有封面单编号，把最近一个(非封面单)的fileIndex拿出来重置
                    if (noExpenseNum) {
                        String fileIndex = preInvoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().remove("collect_expenseNum");
                    }
                } else {
                    // 前面没有行，说明切入点是第一行，则要清空一下pageCache的索引
                    InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");
                    if (!"update".equals(operate)){
                        // 只有不为更新操作的时候需要删除校验缓存
                        InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");
                    }
                    this.getPageCache().remove("fileIndex");
                    this.getPageCache().remove("serial_no_index");
                    this.getPageCache().remove("collect_expenseNum");
                    this.getPageCache().remove("collect_expense_max_seq_cache");
                }
            }
        }

        // 放入map之后再进行排序
        Map<Integer, String> seqMap = new HashMap<>(invoiceJson.entrySet().size());
        for(Map.Entry<String, Object> entry : invoiceJson.entrySet()) {
            JSONObject obj = (JSONObject) entry.getValue();
            if(StringUtils.isNotEmpty(obj.getString("tempFileIndex"))){
                seqMap.put(obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
                this.logger.info("\u626b\u63cf\u4eea\u8bc6\u522b\u5355\u636e\u53d1\u7968\u4e34\u65f6\u5e8f\u53f7\uff1a[{}]\uff0c\u6d41\u6c34\u53f7\uff1a[{}]", obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
            }
        }
        // 将seqMap按照key(Entry::getKey)正序排序
        Map<Integer, String> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> oleValue, LinkedHashMap::new));
        this.logger.info("\u626b\u63cf\u4eea\u8bc6\u522b\u4e4b\u540e\u53d1\u7968\u7684\u4e34\u65f6\u6392\u5e8f\u662f[{}]", sortMap);
        // 开始重排序发票
        Iterator iter = sortMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry) iter.next();
            String serialNo = entry.getValue();
            invoice = invoiceJson.getJSONObject(serialNo);
            String reorderFlag = invoice.getString("reorderFlag");
            if (StringUtils.isNotEmpty(reorderFlag)) {
                // 按照发票的tempFileIndex值进行重排序
                afterReorder(serialNo, invoice);
            } else {
                // 没有重排序标记的按扫描顺序排序
                afterScanner(serialNo, invoice);
            }
            /**
             * 发票重排序后再次校验
             */
            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
            JSONObject verify = new JSONObject();
            // 发票的校验结果，都用'invoice'关键字
            JSONObject invoiceVerify = new JSONObject(4);
            invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
            invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
            invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
            invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
            verify.put("invoice", invoiceVerify);

            JSONObject expenseVerify = new JSONObject(4);
            String expenseNumber = invoice.getString("expenseNum");
            if(StringUtils.isEmpty(expenseNumber)){
                List<VerifyResultDto> resultList = new ArrayList<>(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName("\u4e1a\u52a1\u5355\u636e\u7f16\u53f7\u7f3a\u5931\uff0c\u8bf7\u7f16\u8f91\u8865\u5168");
                dto.setConfig("0");
                dto.setMsg("\u4e1a\u52a1\u5355\u636e\u7f16\u53f7\u7f3a\u5931\uff0c\u8bf7\u7f16\u8f91\u8865\u5168");
                resultList.add(dto);

                expenseVerify.put("errorLevel", "0");
                expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                expenseVerify.put("verifyResult", resultList);
                expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if("cover".equals(invoice.getString("imageType"))){
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", expenseVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
                }
            }else{
                expenseVerify.put("errorLevel", "3");
                if("cover".equals(invoice.getString("imageType"))){
                    invoice.put("errorLevel", "3");
                }
            }
            verify.put("cover", expenseVerify);
            JSONObject attachVerify = new JSONObject(4);
            String fileName = invoice.getString("fileName");
            if(StringUtils.isEmpty(fileName)){
                List<VerifyResultDto> resultList = new ArrayList<>(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName("\u9644\u4ef6\u540d\u79f0\u7f3a\u5931\uff0c\u8bf7\u7f16\u8f91\u8865\u5168");
                dto.setConfig("0");
                dto.setMsg("\u9644\u4ef6\u540d\u79f0\u7f3a\u5931\uff0c\u8bf7\u7f16\u8f91\u8865\u5168");
                resultList.add(dto);

                attachVerify.put("errorLevel", "0");
                attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                attachVerify.put("verifyResult", resultList);
                attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if("attachment".equals(invoice.getString("imageType"))){
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", attachVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
                }
            }else{
                attachVerify.put("errorLevel", "3");
                if("attachment".equals(invoice.getString("imageType"))){
                    invoice.put("errorLevel", "3");
                }
            }
            verify.put("attachment", attachVerify);
            invoiceVerifyJson.put(invoice.getString("serialNo"), verify);
            // 更新操作时不刷新校验缓存
            if(!"update".equals(operate)){
                InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
            }

            invoice.remove("reorderFlag");
            invoiceJson.put(invoice.getString("serialNo"), invoice);
        }
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

    /**
     * 将识别完成后的发票按单据重新分配fileIndex
     */
    private void afterReorder(String serialNo, JSONObject invoice) {
        String expenseNum = this.getPageCache().get("collect_expenseNum");
        logger.info("[{}]\u91cd\u6392\u5e8f\u5355\u636e\u7684\u6d41\u6c34\u53f7\u662f[{}]", expenseNum, serialNo);
        String imageType = invoice.getString("imageType");
        // 封面单取第一个条码作为单据号和流水号
        if("cover".equals(imageType)){
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)){
                String expenseNumTemp = (String) barcodeArray.get(0);
                if(StringUtils.isNotEmpty(expenseNumTemp)){
                    expenseNum = expenseNumTemp;
                    serialNo = expenseNumTemp;
                    logger.info("\u91cd\u6392\u5e8f\u518d\u4e00\u6b21\u8bbe\u7f6e\u7684\u5355\u636e\u53f7\u662f\uff1a[{}]", expenseNum);
                    this.getPageCache().put("collect_expenseNum", expenseNum);
                }
            }
        }
        // 拿到流水号对应的fileIndex
        String cache = this.getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        Integer index = (Integer)invoiceSeqCache.getInteger(serialNo);
        logger.info("\u6d41\u6c34\u53f7[{}]\u5bf9\u5e94\u7684\u91cd\u6392\u5e8f\u7d22\u5f15\u662f[{}]", serialNo, index);
        if(index != null && StringUtils.isNotEmpty(serialNo)){
            // 已有索引的直接使用，并去掉临时索引
            invoice.put("fileIndex", index);
            invoice.remove("tempFileIndex");
        }else{
            // 同一单据，溯源到当前单据最大的index
            JSONObject expenseMaxIndex;
            String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
            } else {
                expenseMaxIndex = new JSONObject();
            }
            logger.info("[{}]\u5355\u636e\u7684\u91cd\u6392\u5e8f\u7d22\u5f15\u7f13\u5b58\u662f[{}]",expenseNum, expenseMaxIndex);
            if(StringUtils.isNotEmpty(expenseNum)){
                String maxIndex = expenseMaxIndex.getString(expenseNum);
                logger.info("[{}]\u5355\u636e\u7684\u91cd\u6392\u5e8f\u6700\u5927\u7d22\u5f15\u662f[{}]", expenseNum, maxIndex);
                if(StringUtils.isNotEmpty(maxIndex)){
                    if("attachment".equals(imageType)){
                        // 附件放到本单据的最后一个序
                        int attachIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, attachIndex);
                        // 存一份单据最大索引缓存
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());

                        invoice.put("fileIndex", attachIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("\u91cd\u6392\u5e8f\u91cd\u7f6e\u7d22\u5f15\u662f[{}]", attachIndex);
                        if(StringUtils.isNotEmpty(serialNo)){
                            invoiceSeqCache.put(serialNo, attachIndex);
                            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }

                    }else if("invoice".equals(imageType)){
                        // 发票放到本单据的最后一个序
                        int invoicesIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, invoicesIndex);
                        // 存一份单据最大索引缓存
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());

                        invoice.put("fileIndex", invoicesIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("\u91cd\u6392\u5e8f\u91cd\u7f6e\u7d22\u5f15\u662f[{}]", invoicesIndex);
                        if(StringUtils.isNotEmpty(serialNo)){
                            invoiceSeqCache.put(serialNo, invoicesIndex);
                            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }else{
                    // 生成新单
                    if ("cover".equals(imageType)){
                        // 新单据的索引在当前索引上加500
                        int expenseIndex = ObjectUtils.isEmpty(this.getPageCache().get("fileIndex")) ? 1 : (Integer.parseInt(this.getPageCache().get("fileIndex")) + 500);
                        this.getPageCache().put("fileIndex", String.valueOf(expenseIndex));
                        // 存一份单据最大索引缓存
                        expenseMaxIndex.put(expenseNum, expenseIndex);
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());

                        invoice.put("fileIndex", expenseIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("\u91cd\u6392\u5e8f\u91cd\u7f6e\u7d22\u5f15\u662f[{}]", expenseIndex);
                        if(StringUtils.isNotEmpty(serialNo)){
                            invoiceSeqCache.put(serialNo, expenseIndex);
                            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }
            }else{
                int beginIndex = ObjectUtils.isEmpty(this.getPageCache().get("fileIndex")) ? 1 : (Integer.parseInt(this.getPageCache().get("fileIndex")) + 1);
                this.getPageCache().put("fileIndex", String.valueOf(beginIndex));
                invoice.put("fileIndex", beginIndex);
                logger.info("\u91cd\u6392\u5e8f\u91cd\u7f6e\u7d22\u5f15\u662f[{}]", beginIndex);
                if(StringUtils.isNotEmpty(serialNo )){
                    invoiceSeqCache.put(serialNo, beginIndex);
                    this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                }
                invoice.remove("tempFileIndex");
            }
        }
    }


}
