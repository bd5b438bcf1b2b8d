/*
 * Handles an API call that takes one invoice file, either as base64 or as a download URL, stores
 * it, runs recognition and checking on it, and returns one result entry per invoice found.
 * doBusiness validates the request with checkParam, builds a random file name, uploads the file
 * through upFile, then calls RecognitionCheckService with flags from getBusinessParam. Recognized
 * invoices go through verify, which either skips or runs compliance checks and then sets each
 * entry's errorCode and description in addErrorCode. When no invoices come back but attachments
 * do, each attachment is saved as an invoice of type "11". Failures return ApiResult.fail with
 * code "9999".
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.constant.ErrorType;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票云API：识别查验
 */
public class RecognitionCheckOpenService extends AbstractMessageServie {

    private static Log logger = LogFactory.getLog(RecognitionCheckOpenService.class);

    /**
     * Returns failures from an empty request or checkParam first. Otherwise it returns success
     * with verified invoice data, or with saved attachments if there are no invoices. If there are
     * neither, it fails with "9999". Any exception becomes a "9999" failure carrying the exception
     * message.
     */
    @Override
    public ApiResult doBusiness(Object reqObject) {

        try {
            long beginStart = System.currentTimeMillis();
            // The request is serialized and parsed again so both forms can be used. The typed
            // RecognitionCheckParam drives validation and upload. The raw JSONObject still
            // supplies orgNumber, taxNo and notCheck to getBusinessParam.
            JSONObject dataObject = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
            if (null == dataObject) {
                return getErrorResult(ErrorType.EMPTY_PARAM);
            }
            RecognitionCheckParam rcParam = JSONObject.toJavaObject(dataObject, RecognitionCheckParam.class);
            ApiResult checkResult = checkParam(rcParam);
            if (checkResult != null) {
                return checkResult;
            }
            // The name is fixed before the upload because the same name is passed both to the
            // upload and to recognition.
            String fileName = fileName(rcParam.getFileType());

            //缓存保存文件
            String fileUrl = upFile(rcParam, fileName);
            // beginStart is never reset, so each timing log shows the total time elapsed since the
            // request began, not the time of a single step.
            logger.info("【发票云API】识别查验，文件处理耗时{}，文件{}", System.currentTimeMillis() - beginStart, fileUrl);

            // 识别查验
            JSONObject recognitionCheckObj = RecognitionCheckService.getInstance().recognitionCheckInvoice(fileUrl, fileName, null, getBusinessParam(dataObject));
            logger.info("【发票云API】识别查验，识别查验耗时{},结果：{}", System.currentTimeMillis() - beginStart, recognitionCheckObj);

            // The invoices are copied into a new array, so a missing "data" key gives an empty
            // array instead of null.
            JSONArray recognitionCheckInvoice = new JSONArray();
            if (ResultContant.isSuccess(recognitionCheckObj)) {
                JSONArray data = recognitionCheckObj.getJSONArray("data");
                if (data != null) {
                    recognitionCheckInvoice.addAll(data);
                }

                JSONArray attach = recognitionCheckObj.getJSONArray("attach");
                // Invoice data takes priority. When it is non-empty, any attachments in the same
                // response are ignored.
                if (!CollectionUtils.isEmpty(recognitionCheckInvoice)) {
                    ApiResult apiResult = successResult();
                    // 合规性校验
                    JSONArray verifyResult = verify(rcParam, recognitionCheckInvoice);
                    apiResult.setData(verifyResult);
                    logger.info("【发票云API】识别查验，识别查验耗时{}", System.currentTimeMillis() - beginStart);
                    return apiResult;
                }

                if (!CollectionUtils.isEmpty(attach)) {
                    ApiResult apiResult = successResult();
                    JSONArray resultData = new JSONArray();
                    // One save service, created for type "11", is reused for every attachment.
                    InvoiceSaveService saveService = InvoiceSaveService.newInstance("11");
                    for (int i = 0; i < attach.size(); i++) {
                        JSONObject attachObj = attach.getJSONObject(i);
                        // Null or empty attachment entries are skipped, so resultData can hold
                        // fewer entries than attach.
                        if (CollectionUtils.isEmpty(attachObj)) {
                            continue;
                        }
                        // Each attachment's upstream snake_case keys are renamed to this API's
                        // camelCase keys. A zero totalAmount and saleList "1" are added before the
                        // entry is saved and returned.
                        JSONObject atta = new JSONObject();
                        atta.put("snapshotUrl", attachObj.getString("snapshot_url"));
                        atta.put("downloadUrl", attachObj.getString("attach_url"));
                        atta.put("fileType", attachObj.getString("attach_type"));
                        atta.put("pageNo", attachObj.getString("page_no"));
                        atta.put("totalPage", attachObj.getString("page_sum"));
                        atta.put("serialNo", attachObj.getString("serialNo"));
                        atta.put("totalAmount", BigDecimal.ZERO);
                        atta.put("invoiceType", "11");
                        atta.put("saleList", "1");
                        atta.put("collect_type", CollectTypeEnum.MSG_SERVICE.getCode());
                        atta.put("resource", "第三方");
                        saveService.save(atta);
                        resultData.add(atta);
                    }
                    apiResult.setData(resultData);
                    logger.info("【发票云API】识别查验，识别查验耗时{}", System.currentTimeMillis() - beginStart);
                    return apiResult;
                } else {
                    // The upstream call succeeded but returned neither invoices nor attachments,
                    // which is still reported as a failure.
                    return ApiResult.fail("识别查验失败", "9999");
                }
            } else {
                // A failed upstream result is passed through with its own description and errcode.
                return ApiResult.fail(recognitionCheckObj.getString("description"), recognitionCheckObj.getString("errcode"));
            }
        } catch (Exception e) {
            logger.info("【发票云API】识别查验：", e);
            return ApiResult.fail("识别查验失败，内部程序出现错误：" + e.getMessage(), "9999");
        }

    }

    /**
     * Uploads to the "invoice" directory path plus the generated name. The id returned by the
     * upload is what the caller passes on to recognition as the file URL.
     */
    private String upFileOfBase64(String base64, String fileName) {
        String url = FileUploadUtils.getInvoiceDir("invoice") + fileName;
        // 上传
        String fileId = FileUploadUtils.uploadBase64(url, fileName, base64);
        logger.info("【发票云API】识别查验，原件上传服务器：fileName：" + fileName + ", url：" + url + ", fileId: " + fileId);
        return fileId;
    }

    /**
     * Downloads the file from the caller's URL and uploads it under the generated name. The
     * resulting id is returned.
     */
    private String upFileOfUrl(String url, String fileName) {
        String fileId = FileUtils.downLoadAndUpload(url, fileName);
        logger.info("【发票云API】识别查验，原件上传服务器：fileName：" + fileName + ", url：" + url + ", fileId: " + fileId);
        return fileId;
    }


    /**
     * A non-empty base64 value wins over fileDownUrl, even when both are sent. The URL is used
     * only when base64 is empty.
     */
    private String upFile(RecognitionCheckParam rcParam, String fileName) {
        logger.info("upFile RecognitionCheckParam", rcParam);
        String fileUrl;
        if (!StringUtils.isEmpty(rcParam.getBase64())) {
            fileUrl = upFileOfBase64(rcParam.getBase64(), fileName);
        } else {
            fileUrl = upFileOfUrl(rcParam.getFileDownUrl(), fileName);
        }
        return fileUrl;
    }

    /**
     * 是否校验
     *
     * @param rcParam
     * @param result
     * @return com.alibaba.fastjson.JSONArray
     **/
    private JSONArray verify(RecognitionCheckParam rcParam, JSONArray result) {
        // Sorts each recognized entry by its ids, then either saves without checks or runs
        // compliance checks, depending on verifyFlag. Entries with no serial number bypass both
        // and go straight into resultData with their type converted. addErrorCode then runs over
        // the combined list.
        long beginStart = System.currentTimeMillis();
        JSONArray resultData = new JSONArray();
        List<Long> findVerifyInvoiceIds = Lists.newArrayListWithExpectedSize(result.size());
        List<Long> findVerifyUncheckInvoiceIds = Lists.newArrayListWithExpectedSize(result.size());
        // Holds the first entry's file links and fileType. addErrorCode copies them onto entries
        // that have no serial number.
        Map<String, String> fileMap = Maps.newHashMap();

        for (int i = 0; i < result.size(); i++) {
            JSONObject json = result.getJSONObject(i);

            // 只获取一次文件
            if (fileMap.isEmpty()) {
                fileMap.put("snapshotUrl", json.getString("snapshotUrl"));
                fileMap.put("imageUrl", json.getString("imageUrl"));
                fileMap.put("ofdUrl", json.getString("ofdUrl"));
                fileMap.put("pdfUrl", json.getString("pdfUrl"));
                fileMap.put("fileType", json.getString("fileType"));
            }
            String serialNo = json.getString("serialNo");
            Long invoiceId = json.getLong("mainId");
            Long unCheckId = json.getLong("unCheckId");
            //没识别出发票,跳过合规性校验
            if (StringUtils.isEmpty(serialNo)) {
                // The type is converted with getAwsType before the entry is returned as is. Its
                // ids are not collected, so VerifyUtil never sees it.
                String invoiceType = json.getString("invoiceType");
                String otherType = InputInvoiceTypeEnum.getAwsType(invoiceType);
                json.put("invoiceType", otherType);
                resultData.add(result.get(i));
                continue;
            }
            //合规性校验
            if (unCheckId != null) {
                findVerifyUncheckInvoiceIds.add(unCheckId);
            } else {
                findVerifyInvoiceIds.add(invoiceId);
            }
        }
        // Only the exact string "1" turns on checking. Null or any other value takes the no-verify
        // branch.
        if (!StringUtils.equals(rcParam.getVerifyFlag(), "1")) {
            //不校验
            Map<String, Object> saveInvoiceResult = VerifyUtil.noVerify(findVerifyInvoiceIds, findVerifyUncheckInvoiceIds, null);
            resultData.addAll((JSONArray) saveInvoiceResult.get("data"));
            // When the config value verify_save is "0", each returned invoice's delete status is
            // updated by serial number in three places: its type-specific entity, rim_invoice and
            // rim_invoice_uncheck.
            String verifySave = RimConfigUtils.getConfig("verify_save");
            if ("0".equals(verifySave)) {
                JSONArray data = (JSONArray) saveInvoiceResult.get("data");
                for (int j = 0; j < data.size(); j++) {
                    JSONObject invoice = data.getJSONObject(j);
                    String serialNo = invoice.getString("serialNo");
                    String invoiceType = invoice.getString("invoiceType");
                    // The returned invoiceType is in the external form, so it is converted back to
                    // the internal type to find the entity name.
                    VerifyUtil.updateInvoiceDelStatus(serialNo, InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType)));
                    VerifyUtil.updateInvoiceDelStatus(serialNo, "rim_invoice");
                    VerifyUtil.updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck");
                }
            }

        } else {
            //校验
            List<String> taxNos = Lists.newArrayList();
            List<String> names = Lists.newArrayList();
            if (rcParam.getCompanyInfo() != null && !rcParam.getCompanyInfo().isEmpty()) {
                taxNos = rcParam.getCompanyInfo().stream().map(CompanyInfo::getTaxNo).collect(Collectors.toList());
                names = rcParam.getCompanyInfo().stream().map(CompanyInfo::getName).collect(Collectors.toList());
            }

            Map<String, Object> openFilter = Maps.newHashMapWithExpectedSize(2);
            openFilter.put("buyer_tax_no", taxNos);
            openFilter.put("buyer_name", names);
            JSONArray array = VerifyUtil.verifyByMainIds(openFilter, findVerifyInvoiceIds, findVerifyUncheckInvoiceIds, true);

            for (int j = 0; j < array.size(); j++) {
                JSONObject invoice = array.getJSONObject(j);
                String errorLevel = invoice.getString("errorLevel");
                String invoiceType = invoice.getString("invoiceType");
                String serialNo = invoice.getString("serialNo");
                // Each checked invoice's data status is updated from its own errorLevel, with its
                // type converted back to the internal form.
                VerifyUtil.updateDataStatus(errorLevel, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), true);
            }
            resultData.addAll(array);
        }

        // 设置错误码
        addErrorCode(resultData, fileMap);

        logger.info("【发票云API】识别查验，合规性校验耗时{}", System.currentTimeMillis() - beginStart);
        return resultData;
    }

    /**
     * Loads rim_invoice_uncheck rows for the result serial numbers, leaving out delete "3", and
     * maps each serial_no to its check_result. Every entry then gets "0000"/成功 by default. This is
     * replaced for entries with a blank serial number, and for entries whose stored check_result
     * shows a failed check. The snapshotUrl parameter is the whole fileMap from verify.
     */
    private void addErrorCode(JSONArray resultData, Map<String, String> snapshotUrl) {
        logger.info("openservice addErrorCode fileMap:{}", snapshotUrl);
        // Entries with no serial number add null to this list.
        List<String> serialNos = resultData.toJavaList(JSONObject.class).stream().map(x -> x.getString("serialNo")).collect(Collectors.toList());

        QFilter filter = new QFilter("serial_no", "in", serialNos);
        QFilter isnDelete = new QFilter("delete", "!=", "3");
        DynamicObject[] rimObjs = BusinessDataServiceHelper.load("rim_invoice_uncheck", "check_result,serial_no", new QFilter[]{filter, isnDelete});

        Map<String, String> snoCheckResult = Maps.newHashMap();
        // If no row matches, the map stays empty, and every recognized entry keeps "0000".
        if (rimObjs != null && rimObjs.length > 0) {
            snoCheckResult = Arrays.asList(rimObjs).stream().collect(Collectors.toMap(o -> o.getString("serial_no"), o -> o.getString("check_result")));
        }

        for (int i = 0; i < resultData.size(); i++) {
            JSONObject json = resultData.getJSONObject(i);
            String serialNo = json.getString("serialNo");
            String checkStatus = json.getString("checkStatus");
            // 成功码
            json.put("errorCode", "0000");
            json.put("description", "成功");
            // 未识别出发票号的设置错误码
            if (StringUtils.isEmpty(serialNo)) {
                json.put("errorCode", "3006");
                json.put("description", "发票必要字段缺失，请编辑补全");
                // downloadUrl starts as imageUrl and is replaced by pdfUrl for fileType "1" or
                // ofdUrl for fileType "4". For example, fileType "2" keeps the imageUrl as
                // downloadUrl.
                if (!snapshotUrl.isEmpty()) {
                    String fileType = snapshotUrl.get("fileType");
                    json.put("snapshotUrl", snapshotUrl.get("snapshotUrl"));
                    json.put("imageUrl", snapshotUrl.get("imageUrl"));
                    json.put("downloadUrl", snapshotUrl.get("imageUrl"));
                    json.put("fileType", fileType);
                    if ("1".equals(fileType)) {
                        json.put("pdfUrl", snapshotUrl.get("pdfUrl"));
                        json.put("downloadUrl", snapshotUrl.get("pdfUrl"));
                    } else if ("4".equals(fileType)) {
                        json.put("ofdUrl", snapshotUrl.get("ofdUrl"));
                        json.put("downloadUrl", snapshotUrl.get("ofdUrl"));
                    }
                }
            } else {
                String checkResult = snoCheckResult.get(serialNo);
                // 查验结果形如 [错误码]描述
                if (StringUtils.isNotBlank(checkResult) && !"1".equals(checkStatus)) {
                    int rIndex = checkResult.indexOf(']');
                    int lIndex = checkResult.indexOf('[');

                    String errorCode = "";
                    String description = "";
                    // For example, a stored value "[1234]text" gives lIndex 0 and rIndex 5. The
                    // error code is then substring(1, 5) = "1234", and the description is
                    // substring(6) = "text".
                    errorCode = checkResult.substring(lIndex + 1, rIndex);
                    description = checkResult.substring(rIndex + 1);
                    json.put("errorCode", errorCode);
                    json.put("description", description);
                }
            }
        }
    }

    private String fileName(String type) {
        // Builds a random UUID name with an extension from the file type: "1" gives .pdf, "2"
        // gives .png and "4" gives .ofd. It is only called after checkParam has limited the type
        // to those three values, so the name always has an extension.
        String fileName = String.valueOf(UUID.randomUUID());
        if (StringUtils.equals(type, "1")) {
            fileName += ".pdf";
        } else if (StringUtils.equals(type, "2")) {
            fileName += ".png";
        } else if (StringUtils.equals(type, "4")) {
            fileName += ".ofd";
        }
        return fileName;
    }

    private ApiResult checkParam(RecognitionCheckParam rcParam) {
        // Returns null when the request is valid; otherwise returns the first failing rule as a
        // "0001" failure. Rules are checked in order: file content present, file type present,
        // file type one of "1", "2", "4". When verifyFlag is "1", billType must also be given and
        // must match a number in rim_expense_type.
        if (StringUtils.isBlank(rcParam.getBase64()) && StringUtils.isEmpty(rcParam.getFileDownUrl())) {
            return ApiResult.fail("文件信息为空", "0001");
        }
        if (StringUtils.isBlank(rcParam.getFileType())) {
            return ApiResult.fail("文件类型为空", "0001");
        }
        if (!Arrays.asList("1", "2", "4").contains(rcParam.getFileType())) {
            return ApiResult.fail("文件类型不在有效范围内", "0001");
        }
        if (StringUtils.equals(rcParam.getVerifyFlag(), "1")) {
            if (StringUtils.isBlank(rcParam.getBillType())) {
                return ApiResult.fail("如需返回合规性校验结果，请填写单据类型", "0001");
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("rim_expense_type", "id",
                    new QFilter[]{new QFilter("number", "=", rcParam.getBillType())});
            if (dynamicObject == null) {
                return ApiResult.fail("单据类型未录入", "0001");
            }
        }


        return null;

    }

    /**
     * Turns an ErrorType into a failure result built from its name and code.
     */
    private ApiResult getErrorResult(ErrorType error) {
        ApiResult apiResult = ApiResult.fail(error.getName(), error.getCode());
        return apiResult;
    }

    private JSONObject getBusinessParam(JSONObject param) {
        // The org is looked up by orgNumber or taxNo. A positive id is sent as org_id; otherwise
        // replaceOrg "1" is sent. notCheck and originalState are added only when their source
        // value is "1". needSaveInvoice is always "0".
        JSONObject busiParam = new JSONObject();
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(param.getString("orgNumber"), param.getString("taxNo"));
        if (orgId > 0L) {
            busiParam.put("org_id", orgId);
        } else {
            busiParam.put("replaceOrg", "1");
        }
        busiParam.put("collect_type", CollectTypeEnum.MSG_SERVICE.getCode());
        busiParam.put("resource", "第三方");
        busiParam.put("isAdmin", true);

        if ("1".equals(param.getString("notCheck"))) {
            busiParam.put("notCheck", "1");
        }
        String state = RimConfigUtils.getConfig("original_state");
        if ("1".equals(state)) {
            busiParam.put("originalState", "1");
        }
        busiParam.put("needSaveInvoice", "0");
        logger.info("【发票云API】识别查验，识别查验业务标识：" + busiParam);
        return busiParam;
    }

    /**
     * Filled by fastjson from request keys that match its property names. companyInfo is read only
     * when verifyFlag is "1".
     */
    public static class RecognitionCheckParam {
        private String base64;
        private String fileDownUrl;
        private String fileType;
        private String verifyFlag;
        private String billType;
        private List<CompanyInfo> companyInfo;

        public String getBase64() {
            return base64;
        }

        public void setBase64(String base64) {
            this.base64 = base64;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getVerifyFlag() {
            return verifyFlag;
        }

        public void setVerifyFlag(String verifyFlag) {
            this.verifyFlag = verifyFlag;
        }

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public List<CompanyInfo> getCompanyInfo() {
            return companyInfo;
        }

        public void setCompanyInfo(List<CompanyInfo> companyInfo) {
            this.companyInfo = companyInfo;
        }

        public String getFileDownUrl() {
            return fileDownUrl;
        }

        public void setFileDownUrl(String fileDownUrl) {
            this.fileDownUrl = fileDownUrl;
        }
    }

    /**
     * A tax number and name pair. In verify, these feed the buyer_tax_no and buyer_name filter
     * lists.
     */
    public static class CompanyInfo {
        private String taxNo;
        private String name;

        public String getTaxNo() {
            return taxNo;
        }

        public void setTaxNo(String taxNo) {
            this.taxNo = taxNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
