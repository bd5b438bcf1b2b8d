/*
 * Drives a dialog that lists invoices that failed checking and lets the user correct them.
 * initView fills the checkfail_list grid from the checkFailArray parameter and keeps each
 * invoice's full JSON in the row's invoice_json field. A hyperlink click, the toolbar edit item or
 * the edit operation opens the modal edit page for one row, and its close callback re-verifies the
 * invoice by serial number. A row that now passes is removed from the grid and added to a success
 * list in the page cache, deduplicated by serial number; a row that still fails is refreshed in
 * place. On close, beforeClosed returns the rows still in the grid and the cached successes to the
 * parent.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.VerifyUtil;

/***
 *  查验失败处理的前端实现
 */

public class InvoiceCollectCheckFailPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Form id of the modal edit page opened by newEditPage.
     */
    private static final String invoiceEditPage = "rim_inv_collect_edit";

    //发票查验失败列表标识
    private static final String checkfailList = "checkfail_list";

    private static final String OPERATE_EDIT = "edit";

    /**
     * Wires the grid's hyperlinks to hyperLinkClick and the toolbarap buttons to itemClick;
     * without this neither handler fires.
     */
    public void registerListener(EventObject evt) {
        EntryGrid entryGrid = getView().getControl(checkfailList);
        entryGrid.addHyperClickListener(this);
        Toolbar toolbarap = this.getControl("toolbarap");
        toolbarap.addItemClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The event's row index selects the entry row, whose invoice_json carries the full invoice
        // written by initView or refreshInvoice.
        DynamicObject dynamicObject = getView().getModel().getEntryEntity(checkfailList).get(event.getRowIndex());
        String invoice = dynamicObject.getString("invoice_json");
        //打开编辑页面
        FormShowParameter showParameter = newEditPage(invoice, event.getRowIndex(), "editCallback");
        getView().showForm(showParameter);
    }

    public void itemClick(ItemClickEvent evt) {
        // Editing requires exactly one selected row, because the edit page and its callback work
        // on a single row index.
        if ("invoice_edit".equals(evt.getItemKey())) {
            EntryGrid entryGrid = this.getControl(checkfailList);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 1) {
                getView().showTipNotification("请选择一条数据!", 3000);
                return;
            }
            DynamicObject dynamicObject = getView().getModel().getEntryEntity(checkfailList).get(selectRows[0]);
            String invoice = dynamicObject.getString("invoice_json");
            //打开编辑页面
            FormShowParameter showParameter = newEditPage(invoice, selectRows[0], "editCallback");
            getView().showForm(showParameter);
        } else if ("invoice_del".equals(evt.getItemKey())) {
            EntryGrid entryGrid = this.getControl(checkfailList);
            int[] selectRows = entryGrid.getSelectRows();
            // Deleting needs at least one selected row. Deleted rows are simply dropped:
            // beforeClosed only returns rows still in the grid.
            if (selectRows.length < 1) {
                getView().showTipNotification("请选择需要删除的数据!", 3000);
                return;
            }
            this.getModel().deleteEntryRows(checkfailList, selectRows);
        } else {
            // Any other toolbar item only shows a notice containing its key.
            getView().showSuccessNotification(evt.getItemKey() + "功能开发中。。。");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // If the edit page closes without return data, for example when the user cancels, nothing
        // changes.
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (null == callBackData) return;
        if ("editCallback".equals(closedCallBackEvent.getActionId())) {
            // The row index is the one newEditPage passed in and the edit page sent back. The
            // returned invoice JSON replaces the row's previous data.
            int row = (Integer) callBackData.get("row");
            JSONObject invoice = (JSONObject) callBackData.get("invoice");
            Long invoiceType = invoice.getLong("invoiceType");
            String serialNo = invoice.getString("serialNo");
            // The invoice is verified again by its serial number. The loop then applies the
            // errorLevel of each tip to the stored status, because one invoice can produce several
            // tips.
            List<String> serialNos = Lists.newArrayList();
            serialNos.add(serialNo);
            //再次校验发票并更新状态
            JSONArray verifyInvoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), serialNos, true);
            //有可能同一张发票会有多个tips
            for (int i = 0; i < verifyInvoiceArray.size(); i++) {
                String level = verifyInvoiceArray.getJSONObject(i).getString("errorLevel");
                VerifyUtil.updateDataStatus(level, serialNo, invoiceType, Boolean.TRUE);
            }
            // For invoice types that need checking, only checkStatus "1" counts as success; types
            // that need no check are always treated as a success after editing.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                String checkStatus = invoice.getString("checkStatus");
                if ("1".equals(checkStatus)) {
                    // The row is removed from the failure grid before the invoice is recorded in
                    // the success cache, so the same invoice never appears in both lists.
                    getModel().deleteEntryRow(checkfailList, row);
                    handleSuccessInvoice(invoice);
                } else {
                    //查验失败,更新模型
                    getView().showTipNotification("查验失败");
                    String oldSerialNo = "";
                    Object oldSerialNoObj = callBackData.get("oldSerialNo");
                    if (oldSerialNoObj != null) {
                        oldSerialNo = oldSerialNoObj.toString();
                    }
                    // A failed check keeps the row and rewrites its visible columns and stored
                    // JSON from the edited invoice.
                    refreshInvoice(invoice, row);
                }
            } else {
                getModel().deleteEntryRow(checkfailList, row);
                handleSuccessInvoice(invoice);
            }
        }
    }

    /**
     * Keeps the list of successes as a JSON string in the page cache, under successInvoiceArray,
     * and reparses it on each call.
     */
    private void handleSuccessInvoice(JSONObject invoice) {
        getView().showSuccessNotification("保存成功");
        JSONArray successInvoiceArray = new JSONArray();
        if (null != getPageCache().get("successInvoiceArray")) {
            successInvoiceArray = JSON.parseArray(getPageCache().get("successInvoiceArray"));
        }
        // Matching is by serialNo. If the same invoice succeeds twice, the first stored copy stays
        // and the second is not appended, so the list holds one entry per serial number.
        boolean successRepeat = false;
        for (int i = 0; i < successInvoiceArray.size(); i++) {
            //避免同一发票修改提交多次写入缓存
            if (invoice.getString("serialNo").equals(successInvoiceArray.getJSONObject(i).getString("serialNo"))) {
                successRepeat = true;
                break;
            }
        }
        if (!successRepeat) {
            successInvoiceArray.add(invoice);
        }
        getPageCache().put("successInvoiceArray", successInvoiceArray.toJSONString());
    }

    public void afterCreateNewData(EventObject evt) {
        this.initView();
    }

    /**
     * Expects the opener to pass checkFailArray as JSON text, with one array element per failed
     * invoice, and creates one grid row for each.
     */
    private void initView() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        JSONArray checkFailArray = JSONObject.parseArray(customParams.get("checkFailArray").toString());
        int size = checkFailArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject checkFail = checkFailArray.getJSONObject(i);
            int row = getModel().createNewEntryRow(checkfailList);
            //发票类型
            getModel().setValue("invoicetype", InputInvoiceTypeEnum.getInvoiceType(checkFail.getLong("invoiceType")).getName(), row);
            //发票代码
            if (checkFail.getString("invoiceCode") == null) {
                // A null invoice code is shown as an empty string.
                getModel().setValue("invoicecode", "", row);
            } else {
                getModel().setValue("invoicecode", checkFail.getString("invoiceCode"), row);
            }
            //发票号码
            getModel().setValue("invoiceno", checkFail.getString("invoiceNo"), row);
            //价税合计
            getModel().setValue("invoiceamount", checkFail.getString("invoiceAmount"), row);
            //校验码后六位
            getModel().setValue("checkcode", checkFail.getString("checkCode"), row);
            //查验结果
            getModel().setValue("checkdescription", CheckContant.getCheckResultDesc(checkFail.getString("errcode")), row);
            // An empty serialNo replaces the check-result text with a prompt to fill in the
            // missing fields, since re-verification is keyed on the serial number.
            if (StringUtils.isEmpty(checkFail.getString("serialNo"))) {
                getModel().setValue("checkdescription", "发票必要字段缺失，请编辑补全", row);
            }
            //来源
            checkFail.put("resource", "收票管理");
            // The JSON is stored with resource set just above, so the edit page and the parent
            // both receive that tag with the invoice.
            getModel().setValue("invoice_json", checkFail.toJSONString(), row);
        }

    }

    /**
     * Rebuilds checkFailArray from the rows still in the grid, parsing each invoice_json back into
     * an object, and pairs it with the cached successes, an empty array if there are none, as the
     * data returned to the parent.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        Map<String, Object> customParams = new HashMap<>(1);
        JSONArray checkFailArray = new JSONArray();
        int count = getModel().getEntryRowCount(checkfailList);
        for (int i = 0; i < count; i++) {
            DynamicObject dynamicObject = getView().getModel().getEntryEntity(checkfailList).get(i);
            JSONObject checkfailInvoice = JSONObject.parseObject(dynamicObject.getString("invoice_json"));
            checkFailArray.add(checkfailInvoice);
        }
        customParams.put("checkFailArray", checkFailArray);

        JSONArray successInvoiceArray = new JSONArray();
        if (null != getPageCache().get("successInvoiceArray")) {
            successInvoiceArray = JSON.parseArray(getPageCache().get("successInvoiceArray"));
        }
        customParams.put("successInvoiceArray", successInvoiceArray);
        getView().returnDataToParent(customParams);
    }

    /**
     * The edit operation works on the grid's current row rather than the selection, then opens the
     * same edit page and callback as the other two entry points.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (OPERATE_EDIT.equals(operateKey)) {
            int index = getModel().getEntryCurrentRowIndex(checkfailList);
            DynamicObject dynamicObject = getModel().getEntryRowEntity(checkfailList, index);
            String invoice = dynamicObject.getString("invoice_json");
            //打开编辑页面
            FormShowParameter showParameter = newEditPage(invoice, index, "editCallback");
            getView().showForm(showParameter);
        }
    }

    /**
     * @param invoice        发票json
     * @param row            编辑行号
     * @param callbackAction 回调id
     * @Description:打开发票编辑页
     */
    private FormShowParameter newEditPage(String invoice, int row, String callbackAction) {
        // Passes the invoice JSON, the row index and editAllow = true to the edit page, which is
        // shown modally. The row index comes back in the close callback.
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("invoice", invoice);
        customParams.put("row", row);
        customParams.put("editAllow", Boolean.TRUE);
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);

        showParameter.setFormId(invoiceEditPage);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // A close callback is attached only when an action id is given; every caller passes
        // "editCallback", which closedCallBack checks for.
        if (StringUtils.isNotEmpty(callbackAction)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callbackAction);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    /**
     * 查验失败后刷新对应行的数据
     *
     * @param invoice 发票json
     * @param row     编辑行号
     */
    private void refreshInvoice(JSONObject invoice, int row) {
        //发票类型
        getModel().setValue("invoicetype", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName(), row);
        //发票代码
        getModel().setValue("invoicecode", invoice.getString("invoiceCode"), row);
        //发票号码
        getModel().setValue("invoiceno", invoice.getString("invoiceNo"), row);
        //开票日期
        getModel().setValue("invoicedate", invoice.getString("invoiceDate"), row);
        //价税合计
        getModel().setValue("invoiceamount", invoice.getString("invoiceAmount"), row);
        //校验码
        getModel().setValue("checkcode", invoice.getString("checkCode"), row);
        //查验结果
        getModel().setValue("checkdescription", CheckContant.getCheckResultDesc(invoice.getString("errcode")), row);
        // As in initView, a missing serial number overrides the check-result text. Unlike
        // initView, this refresh also writes invoicedate and writes the invoice code without a
        // null fallback.
        if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
            getModel().setValue("checkdescription", "发票必要字段缺失，请编辑补全", row);
        }
        // The resource tag is set again so the refreshed JSON matches the shape initView stores.
        invoice.put("resource", "收票管理");
        //全量数据
        getModel().setValue("invoice_json", invoice.toJSONString(), row);
    }
}
