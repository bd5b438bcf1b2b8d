/*
 * Pushes the invoices and attachments selected on a mobile index page, read from cache keys built
 * from indexPageId, either back to a mobile caller or to an open PC page. Without fpzsPageId,
 * operate verifies the invoices and splits them on errorLevel "0"; if none is rejected it
 * converts, orders and returns them at once, otherwise it stores the importable ones in a page
 * cache and opens a verify list whose "import" close result lets closedCallBack finish the return.
 * With fpzsPageId, only ids go out over the linkKey message channel. getInvoiceAttachList and
 * getAttachList resolve attachment ids and details.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MobileIndexMinUtils;

/**
 * 推送pc操作服务
 */
public class PushPcOperateService extends AbstractOperateService {
    private static Log logger = LogFactory.getLog(PushPcOperateService.class);

    public PushPcOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // Routing values come from FpzsMainService.getCustomParam, but linkKey here is read from
        // this view's own show parameter.
        Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
        String fpzsPageId = (String) customParam.get("fpzsPageId");
        String indexPageId = (String) customParam.get("indexPageId");
        String pushType = (String) customParam.get("pushType");
        String linkKey = (String) plugin.getView().getFormShowParameter().getCustomParams().get("linkKey");

        String invoiceCacheStr = CacheHelper.get(indexPageId + "cache_selected_invoice");
        String attachCacheStr = CacheHelper.get(indexPageId + "cache_selected_attach");

        // Both cache strings empty means no selection, so the user is told to pick invoices first
        // and nothing else happens.
        if(StringUtils.isEmpty(invoiceCacheStr) && StringUtils.isEmpty(attachCacheStr)){
            plugin.getView().showTipNotification("请先选择需要导入的发票", 2000);
            return;
        }

        // OrderedField keeps the invoice ids in their cached order; that order becomes invoiceIds
        // and later decides each uploadSeq.
        JSONObject invoiceObj = JSONObject.parseObject(invoiceCacheStr, Feature.OrderedField);
        JSONArray attachObj = JSONArray.parseArray(attachCacheStr);
        // Strings that parse to an empty object and an empty array, such as "{}" and "[]", are
        // treated the same as no selection.
        if (CollectionUtils.isEmpty(invoiceObj) && CollectionUtils.isEmpty(attachObj)) {
            plugin.getView().showTipNotification("请先选择需要导入的发票", 2000);
            return;
        }

        // An empty fpzsPageId selects the mobile return path; otherwise the PC page is the target.
        if (StringUtils.isEmpty(fpzsPageId)) {
            logger.info("推送单据移动端{}", fpzsPageId);
            AttachQueryService attachQueryService = new AttachQueryService();
            String expenseId = String.valueOf(customParam.get("billId"));
            String entityId = String.valueOf(customParam.get("entityId"));
            String resource = String.valueOf(customParam.get("resource"));
            // With attachments only, their detail records are cached for the bill, returned to the
            // parent and the view closes, with no verification step.
            if (ObjectUtils.isEmpty(invoiceObj)) {
                JSONObject returnData = new JSONObject();
                JSONArray attachArray = getAttachList(attachObj);
                returnData.put("attachData", attachArray);
                attachQueryService.cacheFpzsAttach(expenseId,entityId,resource, attachArray);
                plugin.getView().returnDataToParent(returnData);
                plugin.getView().close();
                clearCache();
                return;
            }

            //校验发票
            Set<String> keySet = invoiceObj.keySet();
            Iterator<String> iterator = keySet.iterator();
            // Every key must be a numeric string, since each one goes through Long.parseLong.
            List<Long> invoiceIds = new ArrayList(keySet.size());
            while (iterator.hasNext()) {
                invoiceIds.add(Long.parseLong(iterator.next()));
            }
            // Each entry of the verified list is read below for errorLevel, invoice_type, id and
            // the validation fields.
            JSONArray list = VerifyUtil.verifyByMainIds(customParam, invoiceIds, false);
            VerifyService.verifySequenceNo(customParam, list);

            JSONArray filterArray = new JSONArray();
            JSONArray importArray = new JSONArray();
            JSONArray importConvertArray = new JSONArray();
            //发票过滤转换
            for (int i = 0; i < list.size(); i++) {
                JSONObject mainObj = list.getJSONObject(i);
                String level = mainObj.getString("errorLevel");
                // errorLevel "0" marks an invoice that cannot be imported; every other value,
                // including a missing one, goes on to conversion.
                if ("0".equals(level)) {//不可导入过滤
                    filterArray.add(mainObj);
                } else {
                    importArray.add(mainObj);
                    Long invoiceType = mainObj.getLong("invoice_type");
                    // The converter is chosen per invoice type and resource; errorLevel,
                    // validateMessage, verifyResult and id are copied onto the converted object
                    // because the later steps read them from it.
                    InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, resource);
                    JSONObject result = convertService.convert(mainObj);
                    result.put("errorLevel", mainObj.get("errorLevel"));
                    result.put("validateMessage", mainObj.get("validateMessage"));
                    result.put("verifyResult", mainObj.get("verifyResult"));
                    result.put("id", mainObj.getLong("id"));
                    importConvertArray.add(result);
                }
            }

            // With no rejected invoice the result is returned straight away; otherwise the user
            // reviews the split in the verify list form.
            if (filterArray.isEmpty()) {
                JSONObject returnData = new JSONObject();
                JSONArray importAttachArray = getAttachList(attachObj);
                JSONArray orderedImportArray = new JSONArray();
                Map<Long, JSONObject> importArrayMap = new HashMap<>(importConvertArray.size());
                for (int i = 0; i < importConvertArray.size(); i++) {
                    JSONObject importInvoice = importConvertArray.getJSONObject(i);
                    String level = importInvoice.getString("errorLevel");
                    String serialNo = importInvoice.getString("serialNo");
                    // Converted objects expose serialNo and invoiceType, unlike the raw serial_no
                    // and invoice_type fields used in closedCallBack.
                    VerifyUtil.updateDataStatus(level, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(importInvoice.getString("invoiceType")), Boolean.TRUE);
                    importArrayMap.put(importInvoice.getLong("id"), importInvoice);
                }
                // The output follows the selection order in invoiceIds, not verification order;
                // ids missing from the map are skipped without using up an index, e.g. for ids A,
                // B, C with B absent, A gets index 0 and C index 1.
                int index = 0;
                // All invoices of one push share this millisecond timestamp, passed to
                // getInvoiceSeq together with each position.
                String uploadIndex = String.valueOf(System.currentTimeMillis());
                for (Long invoiceId : invoiceIds) {
                    JSONObject orderedImportInvoice = importArrayMap.get(invoiceId);
                    if (ObjectUtils.isEmpty(orderedImportInvoice)) {
                        continue;
                    }
                    Long uploadSeq = RecognitionCheckService.getInvoiceSeq(uploadIndex, 0, index);
                    orderedImportInvoice.put("uploadSeq", uploadSeq);
                    orderedImportArray.add(orderedImportInvoice);
                    index++;
                }
                logger.info("推送发票信息到移动端:{}", orderedImportArray);
                returnData.put("attachData", importAttachArray);
                returnData.put("invoiceData", orderedImportArray);
                attachQueryService.cacheFpzsAttach(expenseId,entityId,resource, importAttachArray);
                // A non-empty linkKey with pushType "socket" sends the JSON through the message
                // sender; any other case returns it to the parent view.
                if (!StringUtils.isEmpty(linkKey) && "socket".equals(pushType)) {
                    MsgSendFactory.getSender().send(linkKey,returnData.toJSONString());
                }else {
                    plugin.getView().returnDataToParent(returnData);
                }
                // The selection cache is cleared only after the data has been sent or returned.
                clearCache();
                plugin.getView().close();
            } else {
                //缓存到页面缓存
                IPageCache pageCache = plugin.getPageCache();
                // The default is this plugin's page cache; when mobileIndex yields a page id and
                // this view is not rim_inv_collect_mobile, that page's cache is used instead.
                String pageId = MobileIndexMinUtils.mobileIndex(this.plugin.getView());
                if (pageId != null && !"rim_inv_collect_mobile".equals(plugin.getView().getEntityId())) {
                    pageCache = new PageCache(pageId);
                }
                // The raw, unconverted importable entries are stored, which is why closedCallBack
                // reads the serial_no and invoice_type fields.
                pageCache.put("importInvoice", SerializationUtils.toJsonString(importArray));
                Set<Long> attachIds = null;
                // Invoice-linked attachments are merged only when at least one attachment was
                // selected: e.g. selected {10, 11}, a rejected invoice linked to 11 and an
                // importable one linked to 12 give {10, 12}.
                if (!CollectionUtils.isEmpty(attachObj)) {
                    // A set keeps an attachment linked to several invoices from being listed
                    // twice.
                    attachIds = new HashSet<>(attachObj.size());
                    for (int i = 0; i < attachObj.size(); i++) {
                        attachIds.add(attachObj.getLong(i));
                    }
                    List<Long> filterAttachIds = getInvoiceAttachList(filterArray);
                    List<Long> importAttachIds = getInvoiceAttachList(importArray);
                    if (!CollectionUtils.isEmpty(filterAttachIds)) {
                        attachIds.removeAll(filterAttachIds);
                    }
                    if (!CollectionUtils.isEmpty(importAttachIds)) {
                        attachIds.addAll(importAttachIds);
                    }
                }
                if(!CollectionUtils.isEmpty(attachIds)){
                    // The id set is round-tripped through JSON to get the JSONArray that
                    // getAttachList expects.
                    String attachIdsStr = SerializationUtils.toJsonString(attachIds);
                    JSONArray importAttachIds = JSONArray.parseArray(attachIdsStr);
                    JSONArray importAttach = getAttachList(importAttachIds);
                    pageCache.put("importAttach", SerializationUtils.toJsonString(importAttach));
                    attachQueryService.cacheFpzsAttach(expenseId, entityId, resource, importAttach);
                }
                // Both lists travel to the verify list form, whose close result is handled by
                // closedCallBack under this type.
                FormShowParameter showParameter = new FormShowParameter();
                Map<String, Object> customParams = getCustomParams();
                customParams.put("filterInvoice", filterArray);
                customParams.put("importInvoice", importArray);
                showParameter.setCustomParams(customParams);
                showParameter.setFormId("rim_h5_inv_verify_list");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                CloseCallBack closeCallBack = new CloseCallBack(this.plugin, type);
                showParameter.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(showParameter);
            }
        } else {
            // 推送pc
            logger.info("推送单据pc端{}", fpzsPageId);
            // The PC page is looked up by its id in the current session; null means it has been
            // closed.
            IFormView formView = SessionManager.getCurrent().getView(fpzsPageId);
            if (formView == null) {
                plugin.getView().showTipNotification("推送失败：PC端页面已经关闭", 2000);
                return;
            }
            // The PC path needs linkKey to reach the page; without it the push is reported as
            // failed.
            if (linkKey != null) {
                JSONObject returnData = ResultContant.createSuccessJSONObject();
                returnData.put("resource", "rim");
                JSONObject data = new JSONObject();
                if (!CollectionUtils.isEmpty(invoiceObj)) {
                    // Only the invoice id keys are sent, not the cached values, together with the
                    // raw attachment id array.
                    data.put("invoiceData", invoiceObj.keySet());
                }
                data.put("attachIds", attachObj);
                returnData.put("data", data);

                MsgSendFactory.getSender().send(linkKey, returnData.toJSONString());
                plugin.getView().showSuccessNotification("推送成功", 2000);
                // Unlike the mobile paths, this path leaves the view open after clearing the
                // cache.
                clearCache();
            } else {
                plugin.getView().showTipNotification("推送失败", 2000);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the string "import" from the verify list triggers the final return; any other
        // result leaves the view as it is.
        String data = (String) closedCallBackEvent.getReturnData();
        if ("import".equals(data)) {
            //获取导入的发票和附件
            IPageCache pageCache = plugin.getPageCache();
            String invoiceJson = pageCache.get("importInvoice");
            String attachJson = pageCache.get("importAttach");
            JSONObject returnData = new JSONObject();
            // Either cache entry may be absent, e.g. importAttach is written only when some
            // attachment ids remained, so each key is added only when present.
            if (!StringUtils.isEmpty(attachJson)) {
                JSONArray attachArray = JSONArray.parseArray(attachJson);
                returnData.put("attachData", attachArray);
            }
            if (!StringUtils.isEmpty(invoiceJson)) {
                JSONArray invoiceArray = JSONArray.parseArray(invoiceJson);
                for (int i = 0; i < invoiceArray.size(); i++) {
                    JSONObject invoice = invoiceArray.getJSONObject(i);
                    String level = invoice.getString("errorLevel");
                    String serialNo = invoice.getString("serial_no");
                    VerifyUtil.updateDataStatus(level, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoice_type")), Boolean.TRUE);
                }
                returnData.put("invoiceData", invoiceArray);
            }
            Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
            // Here linkKey is taken from the FpzsMainService custom params, not from the view's
            // show parameter as in operate.
            String pushType = (String) customParam.get("pushType");
            String linkKey = (String) customParam.get("linkKey");
            if (!StringUtils.isEmpty(linkKey) && "socket".equals(pushType)) {
                MsgSendFactory.getSender().send(linkKey, returnData.toJSONString());
            }else {
                this.plugin.getView().returnDataToParent(returnData);
            }
            clearCache();
            plugin.getView().close();
        }
    }

    /**
     * Returns null for a null or empty input, and otherwise a possibly empty list of attachment
     * ids linked to the invoices' serial_no through rim_attach_relation rows with relation_type
     * "3".
     */
    private List<Long> getInvoiceAttachList(JSONArray invoiceArray) {
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return null;
        }
        List<Long> attachIds = new ArrayList(16);
        for (int n = 0; n < invoiceArray.size(); n++) {
            // Empty entries and entries without serial_no contribute nothing.
            if (ObjectUtils.isEmpty(invoiceArray.get(n))) {
                continue;
            }
            String serial_no = invoiceArray.getJSONObject(n).getString("serial_no");
            if (StringUtils.isEmpty(serial_no)) {
                continue;
            }
            QFilter attachFilter = new QFilter("relation_type", "=", "3").and("relation_id", "=", serial_no);
            // One query runs per invoice, and the same attachment id may appear for more than one
            // invoice.
            DynamicObjectCollection invoiceAttaches = QueryServiceHelper.query("rim_attach_relation", "attach_id", attachFilter.toArray());
            if (invoiceAttaches.isEmpty()) {
                continue;
            }
            for (DynamicObject dynamicObject : invoiceAttaches) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                attachIds.add(dynamicObject.getLong("attach_id"));
            }
        }
        return attachIds;

    }

    /**
     * Returns an empty array for null or empty input; otherwise one detail object per id found in
     * rim_attach, in the order the query returns them, and ids with no record produce no entry.
     */
    private JSONArray getAttachList(JSONArray attachObj) {
        JSONArray attachCacheArray = new JSONArray();
        if (attachObj == null || attachObj.isEmpty()) {
            return attachCacheArray;
        }
        List<Long> attachIds = new ArrayList<>(attachObj.size());
        List<String> attachidStringList = new ArrayList<>(attachObj.size());
        // Ids are collected twice, as Long for the rim_attach id filter and as String for the
        // attach_id filter on the relation table.
        for (int i = 0; i < attachObj.size(); i++) {
            attachIds.add(attachObj.getLong(i));
            attachidStringList.add(attachObj.getString(i));
        }

        //查询附件
        QFilter idFilter = new QFilter("id", "in", attachIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_attach", "", new QFilter[]{idFilter});

        QFilter attachIdFilter = new QFilter("attach_id", "in", attachidStringList);
        DynamicObjectCollection relationCollection = QueryServiceHelper.query("rim_attach_relation", "attach_id,expense_id,relation_id", new QFilter[]{attachIdFilter});
        Map<String, String> serialMap = new HashMap<>(attachIds.size());
        // Relations with an empty relation_id are skipped; if one attachment has several, the last
        // one read wins, and attachments without any get a null serialNo.
        for (DynamicObject relation : relationCollection) {
            String serialNo = relation.getString("relation_id");
            if (!StringUtils.isNotEmpty(serialNo)) {
                continue;
            }
            serialMap.put(relation.getString("attach_id"), serialNo);
        }

        for (DynamicObject att : collection) {
            JSONObject dataJson = new JSONObject();
            String id = String.valueOf(att.get("id"));
            dataJson.put("serialNo", serialMap.get(id));
            dataJson.put("attachId", id);
            dataJson.put("attachUrl", att.get("attach_url"));
            dataJson.put("attachType", att.get("attach_type"));
            dataJson.put("attachNo", att.get("attach_no"));
            dataJson.put("attachName", att.get("attach_name"));
            dataJson.put("remark", att.get("remark"));
            dataJson.put("attachSize", att.get("size"));
            attachCacheArray.add(dataJson);
        }

        // 缓存附件数据
        Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
        String billId = (String) customParam.get("billId");
        String entityId = (String) customParam.get("entityId");
        String resource = (String) customParam.get("resource");
        AttachQueryService attachQueryService = new AttachQueryService();
        attachQueryService.addFpzsAttach(billId, entityId, resource, attachCacheArray);
        return attachCacheArray;
    }
}
