/*
 * Turns an uploaded electronic accounting voucher file (zip or OFD) into an invoice record.
 * dealVoucher reads the file bytes, submits an asynchronous upload of those bytes to a shared
 * pool, extracts the embedded XBRL XML and, for OFD, verifies the signature. toInvoiceJson then
 * classifies the XML by which marker key it contains and builds invoice JSON. For an electronic
 * VAT invoice it reuses the invoice already stored, and only the voucher XML is saved through
 * saveVoucher. Other ticket types are converted and saved through InvoiceCollectService under a
 * distributed lock keyed by getLockKey. Every outcome is reported as a JSONObject with errcode and
 * description, plus a one-element data array on success.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileByteUploadTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ZipUtil;
import kd.imc.rim.common.utils.extract.OfdExtractUtil;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.XmlUtil2;

import org.apache.commons.compress.utils.Lists;
import org.dom4j.DocumentException;

/**
 * 电子会计凭证处理
 */
public class ElectAccVoucherService {
    private static Log logger = LogFactory.getLog(ElectAccVoucherService.class);
    /**
     * Fixed pool of 10 threads shared by every call. Each dealVoucher that reaches the file read
     * submits one upload task here, but only the non-VAT branch waits for its result.
     */
    private static ThreadPool xbrlUploadThreadPool = ThreadPools.newFixedThreadPool("xbrlUploadThreadPool", 10);
    // 铁路电子客票
    private static final String RAI = "ElectronicInvoiceRailwayETicketNumber";
    // 航空电子报销凭证
    private static final String ATR = "ElectronicInvoiceAirTransportReceiptNumber";
    /**
     * These three keys, together with NTREV and BKRS, mark the "other reimbursement voucher"
     * branch in toInvoiceJson; any one of them present is enough.
     */
    private static final String BKER = "IdentifyingCode";
    private static final String NTREV = "HEADER";
    private static final String BKRS = "IdentificationCodeOfIssuer";
    // 电子发票判断
    private static final String ELE_VAT = "TypeOfInvoice";


    /**
     * 处理数电电子会计凭证
     */
    public static JSONObject dealVoucher(String fileUrl, String fileName, Object orgId, JSONObject businessParam) {
        JSONObject result = new JSONObject();
        // Defaults to false, so a null orgId, a missing org row or a failed lookup all treat the
        // org as a non-pilot enterprise.
        boolean isVoucherOrg = false;
        try {
            if (orgId != null) {
                DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
                // 是否为电子会计凭证试点企业
                if (orgObject != null && "1".equals(orgObject.get("epinfo.isvoucher"))) {
                    isVoucherOrg = true;
                }
            }
        } catch (Throwable throwable) {
            logger.info("获取企业电子会计凭证开关出错：{}", throwable);
            isVoucherOrg = false;
        }
        // 不是试点企业并且文件是zip文件
        if (!isVoucherOrg && FileUtils.checkFileType(fileName, "zip")) {
            result.put("errcode", "0004");
            result.put("description", "该企业非电子会计凭证试点企业，不支持zip文件的上传");
            return result;
        }
        // This check runs after the pilot check, so a non-pilot zip name still yields 0004 even
        // with no URL. An empty name or URL otherwise returns an empty JSONObject with no errcode
        // at all.
        if (StringUtils.isEmpty(fileUrl) || StringUtils.isEmpty(fileName)) {
            return result;
        }
        // The whole attachment is read into memory; the same byte array feeds the async upload,
        // XBRL extraction, signature check, zip extraction and the SHA-256 hash.
        try (InputStream fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            byte[] fileByte = FileUtils.getByte(fileInputStream);
            String fileType = FileUtils.getFileType(fileName);
            // 文件异步上传
            Future<JSONObject> xbrlUploadSubmit = xbrlUploadThreadPool.submit(
                    new FileByteUploadTask(RequestContext.get(), fileByte, fileType));
            // xbrl文件
            String xbrlInfo = "";
            // xbrl文件名
            String xbrlName = "";
            // 签名验证结果
            boolean signPassFlag = false;
            // Timing starts after the upload is submitted and is reused for the per-step parse
            // logs and the total time logged on success.
            long startTime = System.currentTimeMillis();
            // 文件类型为zip，从zip里获取xbrl文件
            if ("zip".equalsIgnoreCase(fileType)) {
                // For zip, xbrlName stays empty and signPassFlag stays false. Any extension other
                // than zip or ofd leaves xbrlInfo as "" and signPassFlag false, so it passes the
                // null check but is rejected below with 0004.
                xbrlInfo = ZipUtil.getXbrl(fileByte);
                long zipEndTime = System.currentTimeMillis();
                logger.info("zip电子会计凭证解析时间：{}", (zipEndTime - startTime));
            } else if ("ofd".equalsIgnoreCase(fileType)) {
                xbrlName = fileName;
                // 获取ofd中的xbrl文件
                xbrlInfo = OfdExtractUtil.getXbrlStr(fileByte);
                long ofdEndTime = System.currentTimeMillis();
                logger.info("ofd电子会计凭证解析时间：{}", (ofdEndTime - startTime));
                // A thrown verification error counts as a failed signature, which leads to 0004
                // rather than the 0002 parse error.
                try {
                    // 验签
                    long signStartTime = System.currentTimeMillis();
                    signPassFlag = OfdExtractUtil.verifySign(fileByte);
                    logger.info("ofd电子会计凭证验签时间：{}", System.currentTimeMillis() - signStartTime);
                } catch (Throwable throwable) {
                    logger.info("ofd电子会计凭证验签出错：{}", throwable);
                    signPassFlag = false;
                }
            }
            // 不是凭证文件
            if (xbrlInfo == null) {
                result.put("errcode", "0003");
                result.put("description", "非电子会计凭证文件");
                return result;
            }
            // 签名检查未通过（zip包无签名可验，按非原票处理）
            if (!signPassFlag && !"zip".equalsIgnoreCase(fileType)) {
                result.put("errcode", "0004");
                result.put("description", "电子凭证验签不通过");
                return result;
            }
            JSONObject resultInvoice = toInvoiceJson(xbrlInfo);
            JSONArray resultArray = new JSONArray();
            // Null comes only from the VAT branch of toInvoiceJson, when no stored original
            // invoice with original_state "1" exists.
            if (resultInvoice == null) {
                result.put("errcode", "0001");
                result.put("description", "请先上传电子发票原文件再上传电子会计凭证");
                return result;
            }
            // 是否为电子发票，电子发票只保存凭证文件
            if ("1".equals(resultInvoice.getString("isEleVat"))) {
                // fileByte is read as a zip. The first entry whose name ends in "xml", in map
                // iteration order, becomes xbrlName. For OFD the original file name set above
                // stays if no such entry exists.
                Map<String, String> zipFileMap = ZipExtractUtil.extractFile(fileByte);
                // 获取xbrl文件
                for (Map.Entry<String, String> entry : zipFileMap.entrySet()) {
                    if (entry.getKey().endsWith("xml")) {
                        xbrlName = entry.getKey();
                        break;
                    }
                }
                // The extracted XBRL text is uploaded as UTF-8 XML, not the original file. The
                // async upload's result is not read in this branch.
                try (ByteArrayInputStream xbrlStream = new ByteArrayInputStream(xbrlInfo.getBytes("utf-8"))) {
                    // 上传电子会计凭证原文到文件服务器
                    String fileUploadUrl = FileConvertUtils.upload(FileUtils.getByte(xbrlStream), "xml");
                    // serialNo comes from the stored invoice converted in toInvoiceJson, so the
                    // voucher row is linked to that invoice.
                    String serialNo = resultInvoice.getString("serialNo");
                    // 保存电子会计凭证附件
                    saveVoucher(serialNo, xbrlName, fileUploadUrl);
                }
            } else {
                // Only a Long epoch value is reformatted as yyyy-MM-dd; a string date from the air
                // branch is left as it is.
                Object inDate = resultInvoice.get("invoiceDate");
                if (inDate instanceof Long) {
                    Date date = new Date((Long) inDate);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    String dateString = formatter.format(date);
                    resultInvoice.put("invoiceDate", dateString);
                }
                // 获取文件上传的返回值
                JSONObject uploadResult = xbrlUploadSubmit.get();
                if (uploadResult != null && "0000".equals(uploadResult.getString("errcode"))) {
                    FileConvertResult fileConvertResult = (FileConvertResult) uploadResult.get("data");
                    // 验签通过表示是原票
                    if (signPassFlag) {
                        resultInvoice.put("originalState", "1");
                    } else {
                        resultInvoice.put("originalState", "0");
                    }
                    resultInvoice.put("fileType", "ofd");
                    resultInvoice.put("imageUrl", fileConvertResult.getImageUrl());
                    resultInvoice.put("ofdUrl", fileConvertResult.getOfdUrl());
                    resultInvoice.put("pdfUrl", fileConvertResult.getPdfUrl());
                    resultInvoice.put("snapshotUrl", fileConvertResult.getSnapshotUrl());
                }
                Long tax_org = null;
                if (null != businessParam) {
                    // businessParam entries overwrite invoice fields with the same name; tax_org
                    // is read as a Long.
                    resultInvoice.putAll(businessParam);
                    tax_org = businessParam.getLong("tax_org");
                }
                // 获取单据中的纳税主体
                if (!ObjectUtils.isEmpty(tax_org)) {
                    resultInvoice.put("tax_org", tax_org);
                }
                InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
                // Hash of the whole uploaded file, passed to saveInvoice together with the source
                // URL.
                String fileHash = FileConvertUtils.getSHA256(fileByte);
                // A random serialNo is assigned only when conversion produced none, and this
                // happens before convertUnVatInvoice runs.
                if (StringUtils.isEmpty(resultInvoice.getString("serialNo"))) {
                    resultInvoice.put("serialNo", UUID.randomUUID());
                }
                invoiceCollectService.convertUnVatInvoice(resultInvoice, false);
                // 保存发票
                StringBuilder lockKey = getLockKey(resultInvoice);
                lockKey.append("saveVoucher");
                // 拿到锁的保存发票并缓存结果，未拿到锁的读取缓存结果
                try (DLock lock = DLock.create(lockKey.toString(), "saveVoucherLock")) {
                    if (lock.tryLock(10000L)) {
                        resultInvoice = invoiceCollectService.saveInvoice(resultInvoice, fileUrl, fileHash);
                        CacheHelper.put(lockKey.toString(), resultInvoice.toJSONString(), 10000);
                    } else {
                        JSONObject cacheObject = JSON.parseObject(CacheHelper.get(lockKey.toString()));
                        if (cacheObject != null) {
                            resultInvoice = cacheObject;
                            CacheHelper.remove(lockKey.toString());
                        }
                    }
                }
                // 设置发票序号
                RecognitionCheckService.setInvoiceSeq(resultInvoice, businessParam, 0, 0);
            }
            // Both branches end here with the same success code and a data array holding the
            // single invoice JSON.
            result.put("errcode", "0000");
            result.put("description", "操作成功");
            resultArray.add(resultInvoice);
            result.put("data", resultArray);
            logger.info("电子会计凭证总耗时：{}", System.currentTimeMillis() - startTime);
        } catch (Throwable throwable) {
            // Any Throwable, including failures from Future.get, the upload or the save, is
            // reported as 0002.
            logger.info("解析电子会计凭证出错：{}", throwable);
            result.put("errcode", "0002");
            result.put("description", "解析电子会计凭证出错");
        }
        return result;
    }

    /**
     * 构建加锁的key 火车票 使用车次和序号 机票 使用电子客票号和印刷序号 火车退票 使用number 其他票种使用随机key
     */
    private static StringBuilder getLockKey(JSONObject resultInvoice) {
        // For types not listed, a random UUID makes each key unique, so those saves never wait on
        // each other or share a cache entry.
        StringBuilder lockKey = new StringBuilder();
        Long invoiceType = resultInvoice.getLong("invoiceType");
        // invoiceType is compared as a Long against the enum codes; a missing type falls to the
        // random-key branch.
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            // StringBuilder appends a null String as "null", so tickets missing both fields share
            // the key "nullnull".
            lockKey.append(resultInvoice.getString("trainNum")).append(resultInvoice.getString("sequenceNo"));
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            lockKey.append(resultInvoice.getString("eticketNo")).append(resultInvoice.getString("printNum"));
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            lockKey.append(resultInvoice.getString("number"));
        } else {
            lockKey.append(UUID.randomUUID());
        }
        return lockKey;
    }

    /**
     * 保存电子会计凭证文件
     *
     * @param serialNo      关联识别单据serialNo
     * @param xbrlName      文件名称
     * @param fileUploadUrl 文件地址
     */
    private static void saveVoucher(String serialNo, String xbrlName, String fileUploadUrl) {
        // 查询电子会计凭证
        DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher",
                "id, serial_no, xbrl_name, xbrl_url, receive_xbrl_url, receive_xbrl_name, create_time, update_time",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // Upsert by serial_no. A new row gets empty receive fields and both timestamps. An
        // existing row is reloaded by id, and only the name, URL and update time change; the
        // receive fields and create time are kept.
        if (voucherObject == null) {
            voucherObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_voucher");
            voucherObject.set("serial_no", serialNo);
            voucherObject.set("xbrl_name", xbrlName);
            voucherObject.set("xbrl_url", fileUploadUrl);
            voucherObject.set("receive_xbrl_url", "");
            voucherObject.set("receive_xbrl_name", "");
            voucherObject.set("create_time", new Date());
            voucherObject.set("update_time", new Date());
        } else {
            voucherObject = BusinessDataServiceHelper.loadSingle(voucherObject.get("id"), "rim_invoice_voucher");
            voucherObject.set("xbrl_name", xbrlName);
            voucherObject.set("xbrl_url", fileUploadUrl);
            voucherObject.set("update_time", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{voucherObject});
    }

    /**
     * 转换为发票识别对象
     *
     * @param xbrlXml 凭证字符串
     * @return JSONObject 转换后的发票JSON
     */
    public static JSONObject toInvoiceJson(String xbrlXml) throws DocumentException {
        JSONObject resultInvoice = new JSONObject();
        // Empty input returns an empty object, not null, so dealVoucher treats it as non-VAT and
        // continues to the save path.
        if (StringUtils.isEmpty(xbrlXml)) {
            return resultInvoice;
        }
        // 将xml读取为map
        Map<String, Object> xbrlMap = XmlUtil2.xmlToMap(xbrlXml, false);
        logger.info("解析电子会计凭证结果：{}", xbrlMap);
        // Stays zero; it is used only as totalAmount for other-type vouchers.
        BigDecimal otherTotalAmount = BigDecimal.ZERO;
        // Branch order decides the type: a map holding both TypeOfInvoice and a railway key is
        // handled as an electronic VAT invoice.
        if (xbrlMap.containsKey(ELE_VAT)) {
            // 电子发票
            String invoiceCode = (String) xbrlMap.get("CodeOfInvoice");
            String invoiceNo = (String) xbrlMap.get("NumberOfInvoice");
            QFilter codeFilter = new QFilter("invoice_code", "=", invoiceCode);
            QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
            QFilter deleteFilter = new QFilter("delete", "=", "1");
            // Stays true only if a matching invoice row exists under these filters, has a
            // rim_invoice_file row, and that row's original_state is "1". Any missing step returns
            // null.
            boolean isUploadOriginal = true;
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice", "id, serial_no",
                    new QFilter[]{codeFilter, noFilter, deleteFilter});
            if (dynamicObject == null) {
                isUploadOriginal = false;
            } else {
                String serial_no = dynamicObject.getString("serial_no");
                DynamicObject fileObject = QueryServiceHelper.queryOne("rim_invoice_file", "id, original_state",
                        new QFilter[]{new QFilter("serial_no", "=", serial_no)});
                if (fileObject == null) {
                    isUploadOriginal = false;
                } else {
                    String original_state = fileObject.getString("original_state");
                    if (!"1".equals(original_state)) {
                        isUploadOriginal = false;
                    }
                }
            }
            if (!isUploadOriginal) {
                return null;
            }
            DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "rim_invoice");
            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
            Long invoiceType = (Long) mainMap.get("invoice_type");
            // The converter is chosen by the stored invoice_type. mainId and isEleVat let
            // dealVoucher take the voucher-only save path.
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, "4");
            resultInvoice = convertService.convert(mainMap);
            resultInvoice.put("mainId", dynamicObject.get("id"));
            resultInvoice.put("isEleVat", "1");
        } else if (xbrlMap.containsKey(RAI)) {
            // The raw XBRL map is copied as invoice JSON; a TypeOfBusiness of "退" switches the
            // type from train ticket to train refund.
            resultInvoice = new JSONObject(xbrlMap);
            resultInvoice.put("invoiceType", InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
            if ("退".equals(xbrlMap.get("TypeOfBusiness"))) {
                resultInvoice.put("invoiceType", InputInvoiceTypeEnum.TRAIN_REFUND.getCode());
            }
            List trainEntityList = Lists.newArrayList();
            JSONArray resultArray = new JSONArray();
            // Fare becomes totalAmount before entity conversion.
            resultInvoice.put("totalAmount", xbrlMap.get("Fare"));
            resultArray.add(resultInvoice);
            String itemsKey = "items";
            // convertRecognitionEntity fills trainEntityList from resultArray. Only the first
            // entity is returned, with sequenceNo copied to printingSequenceNo. If the list is
            // empty, the raw map with its type falls through to the final return.
            ConvertFieldUtil.convertRecognitionEntity(trainEntityList, resultArray, itemsKey);
            if (trainEntityList.size() > 0) {
                Object trainObject = trainEntityList.get(0);
                String invoiceStr = JSONObject.toJSONString(trainObject);
                JSONObject trainTicketInfo = JSON.parseObject(invoiceStr);
                String sqNo = trainTicketInfo.getString("sequenceNo");
                // 打印序号
                trainTicketInfo.put("printingSequenceNo", sqNo);
                return trainTicketInfo;
            }
        } else if (xbrlMap.containsKey(ATR)) {
            // 航空电子
            resultInvoice = new JSONObject(xbrlMap);
            resultInvoice.put("invoiceType", InputInvoiceTypeEnum.AIR_INVOICE.getCode());
            // A missing or non-numeric Insurance becomes zero; for example, "50.00" stays 50.00
            // and "" becomes 0.
            BigDecimal insuranceDecimal = BigDecimal.ZERO;
            String insurance = resultInvoice.getString("Insurance");
            try {
                insuranceDecimal = new BigDecimal(insurance);
            } catch (Exception ex) {
            }
            resultInvoice.put("Insurance", insuranceDecimal);
            String internationalFlag = resultInvoice.getString("MarkingOfDomesticOrInternational");
            // Only the exact value "国内" maps to "1"; anything else, including a missing value,
            // maps to "2".
            if ("国内".equals(internationalFlag)) {
                internationalFlag = "1";
            } else {
                internationalFlag = "2";
            }
            resultInvoice.put("internationalFlag", internationalFlag);
            List airEntityList = Lists.newArrayList();
            JSONArray resultArray = new JSONArray();
            String itemsKey = "DetailInformationOfAirTicketTuple";
            List<Map<String, String>> flights = (List<Map<String, String>>) resultInvoice.get(itemsKey);
            // The first flight segment supplies departure, carrier, flight number, class, time and
            // invoiceDate, and the last supplies the destination. For legs A→B and B→C this gives
            // departure A and destination C.
            if (flights != null && flights.size() > 0) {
                Map<String, String> flight = flights.get(0);
                resultInvoice.put("placeOfDeparture", flight.get("DepartureStation"));
                resultInvoice.put("carrier", flight.get("carrier"));
                resultInvoice.put("flightNum", flight.get("Flight"));
                resultInvoice.put("seatGrade", flight.get("Class"));
                resultInvoice.put("airTime", flight.get("DepartureTime"));
                resultInvoice.put("invoiceDate", flight.get("CarrierDate"));
                Map<String, String> flightLast = flights.get(flights.size() - 1);
                resultInvoice.put("destination", flightLast.get("DestinationStation"));
            }
            resultArray.add(resultInvoice);
            ConvertFieldUtil.convertRecognitionEntity(airEntityList, resultArray, itemsKey);
            if (airEntityList.size() > 0) {
                Object airObject = airEntityList.get(0);
                String invoiceStr = JSONObject.toJSONString(airObject);
                JSONObject airInfo = JSON.parseObject(invoiceStr);
                // The converted values are duplicated under additional key names before
                // convertUnVatInvoice runs on the result.
                airInfo.put("electronicTicketNum", airInfo.getString("eticketNo"));
                airInfo.put("customerIdentityNum", airInfo.getString("customerIdNo"));
                airInfo.put("otherTotalTaxAmount", airInfo.getString("otherAmount"));
                InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
                invoiceCollectService.convertUnVatInvoice(airInfo, false);
                return airInfo;
            }
        } else if (xbrlMap.containsKey(BKER) || xbrlMap.containsKey(NTREV) || xbrlMap.containsKey(BKRS)) {
            // 其他报销凭证
            resultInvoice.put("isOther", "1");
            // No XBRL fields are carried over for other vouchers: the amount is zero, serialNo is
            // a fresh UUID, and the code and number are empty.
            resultInvoice.put("totalAmount", otherTotalAmount);
            resultInvoice.put("invoiceType", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
            resultInvoice.put("serialNo", UUID.randomUUID());
            resultInvoice.put("invoiceCode", "");
            resultInvoice.put("invoiceNo", "");
        }
        // Reached when no marker key matches (an empty object), or when train or air entity
        // conversion produced nothing.
        return resultInvoice;
    }
}
