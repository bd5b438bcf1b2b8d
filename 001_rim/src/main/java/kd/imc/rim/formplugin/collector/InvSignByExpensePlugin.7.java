package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectTask;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 按单签收插件
 */
public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * 批量删除后重置后续行的临时序号，并重新生成各行的校验结果
     */
    private void batchDeleteResetIndex() {
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        String rescanBeginIndex = this.getPageCache().get("rescan_begin_index");
        String rescanEndIndex = this.getPageCache().get("rescan_end_index");
        if (StringUtils.isNotEmpty(rescanBeginIndex) && StringUtils.isNotEmpty(rescanEndIndex)) {
            int beginIndex = Integer.parseInt(rescanBeginIndex);
            int endIndex = Integer.parseInt(rescanEndIndex);
            int imagesNum = ObjectUtils.isEmpty(this.getPageCache().get("dealCount")) ? 0 : Integer.parseInt(this.getPageCache().get("dealCount"));
            int count = 0;

            for(int i = beginIndex; i <= endIndex; ++i) {
               DynamicObject dynamicObject = (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(i);
                String serialNo = dynamicObject.getString("serial_no");
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if (!ObjectUtils.isEmpty(invoice)) {
                    invoice.remove("fileIndex");
                    invoice.put("tempFileIndex", imagesNum + count);
                    invoice.put("reorderFlag", "1");
                    logger.info("删除之后后面行的重置临时索引是：[{}]", (imagesNum + count));
                    ++count;
                    invoiceJson.put(serialNo, invoice);
                    logger.info("删除之后后面行的流水号是：[{}]", serialNo);
                }
            }

            int preRowIndex = beginIndex - 2;
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject =  (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoice = invoiceJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                JSONObject expenseMaxIndex = new JSONObject();

                for(int i = preRowIndex; i >= 0; --i) {
                    DynamicObject dynamicObject = (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serialNo = dynamicObject.getString("serial_no");
                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    if (!ObjectUtils.isEmpty(invoice)) {
                        String imageType = invoice.getString("imageType");
                        String expenseNum = invoice.getString("expenseNum");
                        if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                            noExpenseNum = false;
                            String fileIndex = invoice.getString("fileIndex");
                            this.getPageCache().put("fileIndex", fileIndex);
                            this.getPageCache().put("collect_expenseNum", expenseNum);
                            String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                            expenseMaxIndex.clear();
                            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                            }

                            expenseMaxIndex.put(expenseNum, preInvoice.getString("fileIndex"));
                            this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                            break;
                        }
                    }
                }

                if (noExpenseNum) {
                    String fileIndex = preInvoice.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {
                InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");
            }
        }

        Map<Integer, String> seqMap = new HashMap(invoiceJson.entrySet().size());
        Iterator entryIterator = invoiceJson.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)entryIterator.next();
            JSONObject obj = (JSONObject)entry.getValue();
            if (StringUtils.isNotEmpty(obj.getString("tempFileIndex"))) {
                seqMap.put(obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
                logger.info("删除之后后面行的临时序号：[{}]，流水号：[{}]", obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
            }
        }

        Map<Integer, String> sortMap = (Map)seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> oleValue, LinkedHashMap::new));
        logger.info("删除之后后面行的临时排序是[{}]", sortMap);
        Iterator iter = sortMap.entrySet().iterator();

        while(iter.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry)iter.next();
            String serialNo = (String)entry.getValue();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            String reorderFlag = invoice.getString("reorderFlag");
            if (StringUtils.isNotEmpty(reorderFlag)) {
                this.afterReorder(serialNo, invoice);
            } else {
                this.afterScanner(serialNo, invoice);
            }

            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
            JSONObject verify = new JSONObject();
            JSONObject invoiceVerify = new JSONObject(4);
            invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
            invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
            invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
            invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
            verify.put("invoice", invoiceVerify);
            JSONObject expenseVerify = new JSONObject(4);
            String expenseNumber = invoice.getString("expenseNum");
            List resultList;
            if (StringUtils.isEmpty(expenseNumber)) {
                resultList = new ArrayList(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName("业务单据编号缺失，请编辑补全");
                dto.setConfig("0");
                dto.setMsg("业务单据编号缺失，请编辑补全");
                resultList.add(dto);
                expenseVerify.put("errorLevel", "0");
                expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                expenseVerify.put("verifyResult", resultList);
                expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if ("cover".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", expenseVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
                }
            } else {
                expenseVerify.put("errorLevel", "3");
                if ("cover".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "3");
                }
            }

            verify.put("cover", expenseVerify);
            JSONObject attachVerify = new JSONObject(4);
            String fileName = invoice.getString("fileName");
            if (StringUtils.isEmpty(fileName)) {
                resultList = new ArrayList(2);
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
                if ("attachment".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "3");
                }
            }

            verify.put("attachment", attachVerify);
            invoiceVerifyJson.put(invoice.getString("serialNo"), verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
            invoice.remove("reorderFlag");
            invoiceJson.put(invoice.getString("serialNo"), invoice);
        }

        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

    private void extracted(String serialNo) {
        boolean delResult = this.invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            this.getView().showTipNotification("删除失败!", 3000);
        }

    }

    public void beforeUpload(BeforeUploadEvent evt) {
        if (checkPermission(RimPermItemEnum.RIM_PC_UPLOAD, "btn_upload")) {
            this.progressBarVisible(Boolean.TRUE, null);
        }
    }

    private Map<String, Object> getCustomParam() {
        JSONObject json;
        if (this.getView().getPageCache().get("customParam") != null) {
            json = JSON.parseObject(this.getView().getPageCache().get("customParam"));
        } else {
            Long orgId = RequestContext.get().getOrgId();
            Map<String, String> companyInfo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
            json = new JSONObject();
            json.put("resourcePlugin", "sign_by_expense");
            json.put("orgId", orgId);
            if (companyInfo != null && !companyInfo.isEmpty()) {
                List<String> taxList = new ArrayList(1);
                List<String> nameList = new ArrayList(1);
                taxList.add(companyInfo.get("taxNo"));
                nameList.add(companyInfo.get("name"));
                json.put("buyer_tax_no", taxList);
                json.put("buyer_name", nameList);
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams != null) {
                String billType = (String)customParams.get("billType");
                json.put("billType", billType);
            }

            this.getView().getPageCache().put("customParam", json.toJSONString());
        }

       logger.info("发票签收校验参数：" + json);

        return json;
    }

    public void afterUpload(UploadEvent evt) {
        if (!checkPermission(RimPermItemEnum.RIM_PC_UPLOAD, "btn_upload")) {
            String caption = this.getView().getFormShowParameter().getCaption();
            throw new KDBizException("无“" + (StringUtils.isEmpty(caption) ? "按单签收" : caption) + "”的“" + RimPermItemEnum.RIM_PC_UPLOAD.getDescription() + "”权限，请联系管理员。");
        } else {
            deleteUploadCountCache();
            Object[] urls = evt.getUrls();
            if (urls.length > 0) {
                StringJoiner taskUrls = new StringJoiner(",");
                List<Map<String, String>> fileUrls = new ArrayList(urls.length);

                int i = 0;
               int size = urls.length;
                for(; i < size; ++i) {
                    String url = urls[i].toString();
                    Map<String, String> map = new HashMap(2);
                    map.put("url", url);
                    fileUrls.add(map);
                    taskUrls.add(url);
                }

                this.getView().setEnable(Boolean.FALSE, new String[]{"btn_upload"});
                this.getPageCache().put("taskUrls", taskUrls.toString());
                this.progressBarVisible(Boolean.TRUE, new String[]{"进行中..."});
                this.getPageCache().put("startprogress", "true");
                JSONObject businessParam = this.getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
                InvoiceCollectTask collectTask = new InvoiceCollectTask(RequestContext.get(), this.getView().getPageId(), fileUrls, businessParam);
                ThreadPools.executeOnce("SignCollectorProgressPool", collectTask);
            }

        }
    }

    public boolean checkPermission(RimPermItemEnum permItemEnum, String metadataId) {
        String entityId = PermissionUtils.getEntityIdByView(this.getView());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String appId = mainEntityType.getAppId();
        boolean havePermission = true;
        RequestContext requestContext = RequestContext.get();
        int permission = PermissionServiceHelper.checkPermission(Long.parseLong(requestContext.getUserId()), requestContext.getOrgId(), appId, entityId, permItemEnum.getPermId());
        if (permission != 1) {
            havePermission = false;
        }

        return havePermission;
    }

    private JSONObject getBusinessParam(String collectType) {
        JSONObject businessParam = new JSONObject();
        if (this.getView().getPageCache().get("businessParam") != null) {
            businessParam = JSON.parseObject(this.getView().getPageCache().get("businessParam"));
        } else {
            RequestContext request = RequestContext.get();
            businessParam.put("collect_type", collectType);
            businessParam.put("resource", "收票管理");
            businessParam.put("isAdmin", PermissionUtils.checkPermission(request.getUserId(), request.getOrgId(), this.getView(), "1PAFGP5MO1NU"));
            String state = RimConfigUtils.getConfig("original_state");
            if ("1".equals(state)) {
                businessParam.put("originalState", "1");
            }

            businessParam.put("resourcePlugin", "sign_by_expense");
            this.getView().getPageCache().put("businessParam", businessParam.toJSONString());
        }

        logger.info("发票签收采集参数:" + businessParam);
        return businessParam;
    }

    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }

        return showParameter;
    }
}
