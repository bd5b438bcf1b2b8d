/*
 * Lists the results of scanner uploads for deduction pre-selection in an entry grid, polling a
 * status cache keyed by the parent page id. scannerProcess runs under a distributed lock, once in
 * "create" mode when the form's data is created and again on each "dialog" custom event. While
 * files are still waiting it only updates the progress dialog; once none wait, it fills rows from
 * the per-file recognition results with failures first. Each row's invoice JSON is kept in the
 * page cache under its serial number. The edit operation reads that entry to open a modal edit
 * form, and the form's close callback cancels the old invoice's pre-selection, rewrites the row
 * and pre-selects the edited invoice.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the grid's hyperlink listener in registerListener, so hyperLinkClick below
 * receives clicks on the file column.
 */
public class ReadySelectScannerResultPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * 结果单据体
     */
    private static final String ENTRYENTITY = "entryentity";

    private static Log logger = LogFactory.getLog(ReadySelectScannerResultPlugin.class);

    @Override
    public void afterCreateNewData(EventObject event) {
        // Empties the grid before the first progress display; rows are only added later by a
        // "dialog" pass of scannerProcess.
        this.getModel().deleteEntryData(ENTRYENTITY);
        //加载进度条
        scannerProcess("create");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The refresh flag is handed to the parent before close, so the parent's close callback
        // receives the map.
        if ("closeandrefresh".equals(itemKey)) {
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("closeRefreshFlag", "yes");
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

    @Override
    public void customEvent(CustomEventArgs event) {
        // Only this event path calls scannerProcess with "dialog", which is the only mode that can
        // add rows to the grid.
        if ("dialog".equals(event.getEventName())) {
            scannerProcess("dialog");
        }
    }


    /**
     * 进度条
     */
    private void progressBarVisible(boolean visibleFlag, String[] descriptionArray) {
        CustomControl customcontrol = (CustomControl) this.getControl("progress_control");
        DialogService service = new DialogService(customcontrol);
        if (visibleFlag) {
            // A null description array falls back to a single "in progress" line; a false flag
            // hides the dialog instead.
            if (null != descriptionArray) {
                service.show("1", descriptionArray, 1000);
            } else {
                service.show("1", new String[]{"进行中..."}, 1000);
            }
        } else {
            service.hide();
        }

    }

    /**
     * 扫描过程进度条刷新
     */
    private void scannerProcess(String type) {
        // lastPageId is supplied by the opening page through custom params; it keys both the lock
        // name and the status cache read below.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String lastPageId = (String) customParams.get("lastPageId");
        String pageId = this.getView().getPageId();
        // The lock name joins the parent page id and this page id, so passes for the same pair of
        // pages run one at a time; try-with-resources closes the lock afterwards.
        try (DLock lock = DLock.create("scannerSelect" + lastPageId + "_" + pageId, "刷新卡片锁")) {
            int times = 0;
            String dialogId = "scanner";
            ReadyDeductSelectSerive readyDeductSelectSerive = new ReadyDeductSelectSerive();
            // Up to 30 attempts of tryLock(500). Once a lock is taken, times is set to 100, so the
            // loop ends after that single locked pass. If all 30 attempts fail, the pass does
            // nothing.
            while (times < 30) {
                times++;
                if (lock.tryLock(500)) {
                    times = 100;
                    //查询父页面上传文件的处理状态缓存
                    JSONObject jsonObject = RecognitionCheckTask.queryCacheFile(lastPageId);
                    logger.info("父页面PageId对应的缓存信息： " + lastPageId + jsonObject);
                    try {
                        CustomControl customcontrol = (CustomControl) this.getControl("progress_control");
                        DialogService service = new DialogService(customcontrol);
                        int waiting = 0;
                        int fail = 0;
                        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                            String operate = (String) entry.getValue();
                            if ("waiting".equals(operate)) {
                                waiting++;
                            } else if ("fail".equals(operate)) {
                                fail++;
                            }
                        }
                        int total = jsonObject.size();
                        // Rows are built only in dialog mode and only when no file is waiting or
                        // the cache is empty. Otherwise the else branch shows progress: total 3
                        // with waiting 1 shows "1 remaining" and "(2/3)".
                        if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
                            logger.info("scannerProcess1:" + total + type + waiting + jsonObject);
                            // The status cache is cleared only when it had entries. A later dialog
                            // event then finds total 0, adds no rows, shows no notification and
                            // just hides the dialog.
                            if (total > 0) {
                                RecognitionCheckTask.clearCacheFile(lastPageId);
                            }
                            Set<String> urlSet2 = jsonObject.keySet();
                            Iterator<String> it2 = urlSet2.iterator();
                            List<JSONObject> failObject = Lists.newArrayList();
                            List<JSONObject> successObject = Lists.newArrayList();
                            while (it2.hasNext()) {
                                String url = it2.next();
                                // Each file key has its own array of recognition results; a null
                                // or empty array adds nothing. An errcode of "0000" marks a
                                // success, and any other value counts as a failure.
                                JSONArray resultArray = RecognitionCheckTask.queryCacheFileResult(url);
                                if (ObjectUtils.isEmpty(resultArray)) {
                                    continue;
                                }
                                for (int i = 0; i < resultArray.size(); i++) {
                                    JSONObject object = resultArray.getJSONObject(i);
                                    //识别失败的放在前面，成功的排在后面
                                    if ("0000".equals(object.getString("errcode"))) {
                                        successObject.add(object);
                                    } else {
                                        failObject.add(object);
                                    }
                                }
                            }
                            // Appending the successes to the failure list makes failed
                            // recognitions appear at the top of the grid.
                            failObject.addAll(successObject);
                            if (!CollectionUtils.isEmpty(failObject)) {
                                for (JSONObject failInfo : failObject) {
                                    JSONObject invoiceInfo = (JSONObject) failInfo.get("invoice_info");
                                    // A missing invoice_info is replaced by an empty object, so
                                    // the getString and get calls below return null instead of
                                    // dereferencing null.
                                    if (invoiceInfo == null) {
                                        invoiceInfo = new JSONObject();
                                    }
                                    logger.info("预勾选结果列表获取发票信息： " + invoiceInfo);
                                    // The page cache acts as a duplicate check: an invoice whose
                                    // serial number was already cached by an earlier pass does not
                                    // get a second row.
                                    String invoiceCache = this.getView().getPageCache().get(invoiceInfo.getString("serialNo"));
                                    if (StringUtils.isEmpty(invoiceCache)) {
                                        int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                                        String url = invoiceInfo.getString("snapshotUrl");
                                        this.getModel().setValue("file_url", url, row);
                                        this.getModel().setValue("tax_period", failInfo.getString("tax_period"), row);
                                        this.getModel().setValue("id", invoiceInfo.get("mainId"), row);
                                        this.getModel().setValue("serial_no", invoiceInfo.get("serialNo"), row);
                                        this.getModel().setValue("orgid", failInfo.get("org_id"), row);
                                        this.getModel().setValue("taxorgid", failInfo.get("taxorg_id"), row);
                                        this.getModel().setValue("saler_name", invoiceInfo.get("salerName"), row);
                                        this.getModel().setValue("total_amount", invoiceInfo.get("totalAmount"), row);
                                        String invoiceType = invoiceInfo.getString("invoiceType");
                                        // The invoice type code is mapped through
                                        // InputInvoiceTypeEnum to a display name, and its enum
                                        // code decides how getConvertInfo derives the invoice code
                                        // and number.
                                        this.getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName(), row);
                                        JSONObject convertInfo = readyDeductSelectSerive.getConvertInfo(InputInvoiceTypeEnum.getInvoiceType(invoiceType).getCode(), invoiceInfo);
                                        this.getModel().setValue("invoice_code", convertInfo.getString("invoice_code"), row);
                                        this.getModel().setValue("invoice_no", convertInfo.getString("invoice_no"), row);
                                        this.getModel().setValue("tax_amount", invoiceInfo.getString("taxAmount"), row);
                                        this.getModel().setValue("result_desc", failInfo.get("desc"), row);
                                        // Only invoices with a serial number are cached.
                                        // afterDoOperation needs this entry and reports missing
                                        // data for rows without it.
                                        if (!StringUtils.isEmpty(invoiceInfo.getString("serialNo"))) {
                                            this.getView().getPageCache().put(invoiceInfo.getString("serialNo"), invoiceInfo.toJSONString());
                                        }
                                    }
                                }
                            }
                            // Each notification stays for 10 seconds. For example, total 3 with
                            // fail 1 gives a tip reading "uploaded 3, failed 1"; with no failures
                            // a success message shows the total.
                            if (total > 0 && fail > 0) {
                                this.getView().showTipNotification(String.format("上传%s个文件，处理失败%s个", total, fail), 10000);
                            } else if (total > 0) {
                                this.getView().showSuccessNotification(String.format("上传%s个文件，处理成功%s个", total, total), 10000);
                            }
                            service.hide();
                        } else {
                            String[] content = new String[]{"待处理文件剩余" + waiting + "个", "正在处理中(" + (total - waiting) + "/" + total + ")"};
                            service.show(dialogId, content, 1000);
                        }
                    } finally {
                        // Unlocking in finally releases the lock even if building rows throws; the
                        // try-with-resources then closes it.
                        lock.unlock();
                    }
                }
            }
        }
    }


    /**
     * 注册监听器
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        // Grid hyperlink clicks go to hyperLinkClick, and clicks on the "toolbarap" toolbar go to
        // itemClick.
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //编辑按钮打开发票编辑查验界面
        if ("select_edit".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The current grid row supplies the serial number used to look up the invoice JSON
            // cached by scannerProcess or closedCallBack.
            int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, index);
            String serialNo = dynamicObject.getString("serial_no");
            String invoiceInfo = this.getView().getPageCache().get(serialNo);
            if (StringUtils.isEmpty(invoiceInfo)) {
                this.getView().showErrorNotification("该行发票识别查验数据不存在，请重新扫描.");
                return;
            }
            JSONObject invoice = JSON.parseObject(invoiceInfo);
            String errcode = invoice.getString("errcode");
            // A cached errcode of "0010" blocks editing with an error message.
            if ("0010".equals(errcode)) {
                this.getView().showErrorNotification("该行发票识别失败，请重新扫描.");
                return;
            }
            String taxPeriodStr = dynamicObject.getString("tax_period");
            // tax_period is stored on the row as a year-month string, so it is parsed with the
            // "yyyy-MM" pattern.
            Date taxPeriod = DateUtils.stringToDate(taxPeriodStr, "yyyy-MM");
            Long orgId = dynamicObject.getLong("orgid");
            Boolean editAllow = Boolean.TRUE;
            String checkStatus = invoice.getString("checkStatus");
            Long type = invoice.getLong("invoiceType");
            // Editing is disallowed only when the invoice type needs checking and checkStatus is
            // "1"; the edit form receives this as editAllow.
            if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(checkStatus)) {
                editAllow = Boolean.FALSE;
            }
            openEditInvoicePage(index, invoice, orgId, taxPeriod, editAllow);
        }
    }

    /**
     * 打开编辑发票识别查验界面
     */
    private void openEditInvoicePage(int index, JSONObject invoice, Long orgId, Date taxPeriod, Boolean editAllow) {
        logger.info("扫描仪预勾选结果当前行的发票信息:" + invoice);
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoice", invoice);
        customParams.put("taxPeriod", taxPeriod);
        // The row index travels to the edit form and comes back in its return data, which is how
        // closedCallBack finds the row to update.
        customParams.put("row", index);
        //当前所属组织
        if (orgId == null) {
            orgId = RequestContext.get().getOrgId();
        }
        customParams.put("orgId", orgId);
        customParams.put("editAllow", editAllow);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter.setCaption("发票编辑查验");
        // The action id "editCallback" is the one closedCallBack checks before applying the
        // returned invoice.
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        logger.info("扫描仪预勾选结果回调页面：" + callBackData + closedCallBackEvent.getActionId());
        // When the edit form returns no data there is nothing to apply, so the row stays as it
        // was.
        if (null == callBackData) {
            return;
        }
        if ("editCallback".equals(closedCallBackEvent.getActionId())) {
            // Org, tax org and tax period are read from the row before it is overwritten; they are
            // reused for the new pre-selection below.
            int row = (int) callBackData.get("row");//行号
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getEntryEntity(ENTRYENTITY).get(row);
            logger.info("回调行的原始数据：" + dynamicObject);
            Long orgId = dynamicObject.getLong("orgid");//组织
            Long taxOrgId = dynamicObject.getLong("taxorgid");//税务组织
            String taxPeriodStr = dynamicObject.getString("tax_period");
            Date taxPeriod = DateUtils.stringToDate(taxPeriodStr, "yyyy-MM");

            String og_serialNo = dynamicObject.getString("serial_no");

            // The old invoice's pre-selection is cancelled before the edited invoice is
            // pre-selected, so it does not stay selected.
            cancelOgInfoSelect(og_serialNo, taxPeriod);


            JSONObject invoice = (JSONObject) callBackData.get("invoice");//发票json
            logger.info("回调行的新发票数据：" + invoice);

            String serialNo1 = invoice.getString("serialNo");
            //将缓存的新数据覆盖旧的数据
            this.getView().getPageCache().remove(og_serialNo);
            this.getView().getPageCache().put(serialNo1, invoice.toJSONString());
            //设置行的数据
            Long type = invoice.getLong("invoiceType");
            this.getModel().setValue("id", invoice.get("mainId"), row);
            this.getModel().setValue("serial_no", invoice.get("serialNo"), row);
            this.getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceType(type).getName(), row);
            this.getModel().setValue("invoice_code", invoice.getString("invoiceCode"), row);
            this.getModel().setValue("invoice_no", invoice.getString("invoiceNo"), row);
            this.getModel().setValue("tax_amount", invoice.getString("taxAmount"), row);
            this.getModel().setValue("saler_name", invoice.get("salerName"), row);
            this.getModel().setValue("total_amount", invoice.get("totalAmount"), row);

            String serialNo = invoice.getString("serialNo");
            if (StringUtils.isEmpty(serialNo)) {
                this.getModel().setValue("result_desc", "未获取到发票序列号", row);
            }
            // The pre-selection end date is the last day of the row's tax period month.
            Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);
            ReadyDeductSelectSerive readyDeductSelectSerive = new ReadyDeductSelectSerive();
            JSONObject result = readyDeductSelectSerive.readySelectByTypeAndSerialNo(type, serialNo, orgId, taxOrgId, endDate);
            // An empty service result gets a fixed message about a missing serial number or
            // unknown invoice; otherwise the service's own desc is shown.
            if (ObjectUtils.isEmpty(result)) {
                this.getModel().setValue("result_desc", "发票序列号为空或发票数据在系统中不存在", row);
            } else {
                this.getModel().setValue("result_desc", result.get("desc"), row);
            }
        }
    }

    /**
     * 取消原发票的预勾选
     */
    private void cancelOgInfoSelect(String og_serialNo, Date taxPeriod) {

        // Rows without a serial number have nothing to cancel.
        if (StringUtils.isEmpty(og_serialNo)) {
            return;
        }
        //如果预勾选的数据不为空,先进行取消预勾选
        QFilter filter = new QFilter("serial_no", "=", og_serialNo);
        // Looks up the stored invoice by serial number in rim_invoice; when none exists the method
        // returns without cancelling anything.
        DynamicObject og_invoice = QueryServiceHelper.queryOne("rim_invoice", "id, invoice_type, authenticate_flag, transport_deduction, deduction_purpose, invoice_code, invoice_no, effective_tax_amount, total_tax_amount", new QFilter[]{filter});
        if (og_invoice == null) {
            return;
        }
        Long og_invoiceType = og_invoice.getLong("invoice_type");
        String authenticateFlag = og_invoice.getString("authenticate_flag");
        String transportDeduction = og_invoice.getString("transport_deduction");
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        // One "READY" batch number is used for the single cancel request made by this call.
        String batchNo = UUID.getBatchNo("READY");
        // Deductible types with authenticate_flag "4" are resubmitted with authenticate_flag "0"
        // and the period as "yyyyMM". Transport-deductible types with transport_deduction "2" go
        // through readyDeductTransport. Both calls pass "0", and any other state is left
        // unchanged.
        if (InputInvoiceTypeEnum.canDeduction(og_invoiceType) && "4".equals(authenticateFlag)) {
            JSONArray taxDeductInvoiceArray = new JSONArray();
            JSONObject submitObject = new JSONObject();
            submitObject.put("serial_no", og_serialNo);
            submitObject.put("invoice_type", og_invoice.getString("invoice_type"));
            submitObject.put("deduction_purpose", og_invoice.getString("deduction_purpose"));
            submitObject.put("effective_tax_amount", og_invoice.getString("effective_tax_amount"));
            submitObject.put("tax_period", DateUtils.format(taxPeriod, "yyyyMM"));
            submitObject.put("authenticate_flag", "0");

            taxDeductInvoiceArray.add(submitObject);

            selectSerive.readyDeductSelect(taxDeductInvoiceArray, "0", taxPeriod, batchNo);
        } else if (InputInvoiceTypeEnum.canTransportDeduction(og_invoiceType) && "2".equals(transportDeduction)) {
            List<String> transportDeductSerialNos = Lists.newArrayList();
            transportDeductSerialNos.add(og_serialNo);
            selectSerive.readyDeductTransport(transportDeductSerialNos, "0", taxPeriod, batchNo);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The row index from the event picks the row, and its file_url, set when the row was
        // built, is passed to the preview form.
        DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getEntryEntity(ENTRYENTITY).get(event.getRowIndex());
        String fileUrl = dynamicObject.getString("file_url");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("fileUrl", fileUrl);
        FormShowParameter showParameter = newPage("rim_inv_file_preview", customParams, null);
        showParameter.setCaption("文件预览");
        this.getView().showForm(showParameter);
    }

    /**
     * 生成FormShowParameter并设置通用属性
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, final String callBackId) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A close callback is attached only for a non-empty id, so the preview opened with null
        // returns nothing to closedCallBack.
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }
}
