/*
 * Lists expense documents from the chosen organizations whose linked invoices are not all signed
 * in, and lets the user ignore such documents or open them and their invoices. After creation the
 * form presets the organization and fills both expense-type combos. The query toolbar item runs
 * queryList, which chains four lookups: expenses by organization, type and number; ignore logs
 * that drop expenses; expense relations that give each expense its invoice serial numbers; and
 * invoices whose original_state is "1". The ignore item asks for confirmation, writes ignore logs
 * in confirmCallBack and re-runs the query. Grid hyperlinks open the expense detail or an invoice
 * list, and organization F7 selection is narrowed to permitted organizations.
 */
package kd.imc.rim.formplugin.query.expense;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.ExpenseStatusLogService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 签收异常列表界面插件
 *
 */
public class AbnormalSignInListPlugin extends LicenseFormPlugin implements RowClickEventListener,
        HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Used only for info traces when a lookup in queryList comes back empty and when operate opens
     * a detail form.
     */
    private static final Log LOGGER = LogFactory.getLog(AbnormalSignInListPlugin.class);

    /**
     * Key of the result grid; used both as the grid control key and as the entry entity name in
     * the model.
     */
    public static final String ENTRYENTITY = "entryentity";

    /**
     * Toolbar item key hidden once new data is created.
     */
    private static final String toolBarExit = "close";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        MulBasedataEdit base = this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initFormStyle();
        ViewUtil.hideToolbar(this, new String[]{toolBarExit});
    }

    private void initFormStyle() {
        // org is a multi-basedata field, so its default is set as an array holding the current
        // organization id.
        Object[] list = {RequestContext.get().getOrgId()};
        getModel().setValue("org", list);
        // Reads every expense type with no organization or filter argument. The same item list
        // feeds the query combo and the grid's display combo.
        DynamicObjectCollection expenseTypes = BaseDataServiceHelper.queryBaseData(
                "rim_expense_type", null, null, "id,number,name");
        ComboEdit typeCombo = this.getControl("expense_type1");
        List<ComboItem> comboItems = new ArrayList<>();

        for (DynamicObject dy : expenseTypes) {
            // The caption is the type name and the stored value is the type number. queryList
            // compares that number against expense_type.
            comboItems.add(new ComboItem(new LocaleString(dy.getString("name")), dy.getString("number")));
        }
        typeCombo.setComboItems(comboItems);
        ComboEdit typeDropCombo = this.getControl("expense_type_drop");
        // Gives the grid column the same items, so a row's stored type number is shown by name.
        typeDropCombo.setComboItems(comboItems);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("query".equals(itemKey)) {
            queryList();
        } else if ("ignore".equals(itemKey)) {
            // Runs before the selection check, so the permission check happens even when no row is
            // selected.
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_IGNORE, "ignore");
            EntryGrid qrEntry = this.getControl("entryentity");
            int[] selectRows = qrEntry.getSelectRows();
            if (selectRows.length < 1) {
                getView().showTipNotification("请选择需要忽略的业务单据", 2000);
                return;
            }
            // Custom button captions keyed by MessageBoxResult values, so No shows a "think again"
            // label and Yes shows "ignore".
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), "我再想想");
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "忽略");
            // The callback id "expense_ignore" must match the id tested in confirmCallBack, or the
            // confirmation does nothing.
            this.getView().showConfirm("标识忽略的单，将不在签收异常列表中展示", "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                    new ConfirmCallBackListener("expense_ignore"), btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("expense_ignore".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid qrEntry = this.getControl("entryentity");
                // The selection is read again when the dialog closes rather than being carried
                // over from itemClick.
                int[] selectRows = qrEntry.getSelectRows();
                JSONArray jSONArray = new JSONArray();
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject dynamicObject = getModel().getEntryRowEntity(ENTRYENTITY, selectRows[i]);

                    if (!ObjectUtils.isEmpty(dynamicObject)) {
                        // One log item per selected row. Serial number and previous status are
                        // left null, and entry_id takes the row's entityid field.
                        JSONObject json = new JSONObject();
                        json.put("expense_id", dynamicObject.get("expense_id"));
                        json.put("expense_num", dynamicObject.get("expense_num"));
                        json.put("serial_no", null);
                        json.put("prev_status", null);
                        json.put("entry_id", dynamicObject.get("entityid"));
                        jSONArray.add(json);
                    }
                }
                ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
                // Writes the logs with operate type "ignore", the value queryList filters on.
                // Re-querying afterwards rebuilds the grid without the ignored documents.
                expenseStatusLogService.newExpenseStatusLog(jSONArray, "ignore", null);
                this.getView().showSuccessNotification(("忽略成功"), 3000);
                queryList();
            }
        }
    }

    private void queryList() {
        // 清空数据
        clearListData();
        // 获取选择的组织
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        // Each row of the multi-basedata collection carries the organization id in fbasedataid_id.
        List<Long> orgIds = orgs.stream().map(c -> (long) c.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orgIds)) {
            this.getView().showTipNotification("请选择核算组织！", 2000);
            return;
        }
        QFilter expenseFilters = new QFilter("orgid", "in", orgIds);
        String expenseType = (String) this.getModel().getValue("expense_type1");
        String expenseNum = (String) this.getModel().getValue("expense_num1");
        // Blank type or number adds no condition, so only the organization filter applies.
        if (StringUtils.isNotBlank(expenseType)) {
            expenseFilters.and("expense_type", "=", expenseType);
        }
        if (StringUtils.isNotBlank(expenseNum)) {
            expenseFilters.and("expense_num", "=", expenseNum);
        }
        // 按组织、类型、单号查询报销单
        ExpenseService expenseService = new ExpenseService();
        DynamicObjectCollection collection = expenseService.findByFilter(
                "expense_id, expense_num, expense_type, creator_id, expense_amount, entityid",
                expenseFilters);
        if (CollectionUtils.isEmpty(collection)) {
            LOGGER.info("报销单结果为空");
            this.getView().showTipNotification("查询报销单结果为空！", 2000);
            return;
        }
        List<String> expenseIds = collection.stream().map(c -> c.getString("expense_id"))
                .collect(Collectors.toList());
        // 获取已忽略的报销单并过滤
        ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
        // Any ignore log for an expense removes it from the list, whatever other logs exist for
        // it.
        QFilter logFilters = new QFilter("expense_id", "in", expenseIds);
        logFilters.and("operate_type", "=", "ignore");
        DynamicObjectCollection logCollection =
                expenseStatusLogService.findByFilter("expense_id", logFilters);
        List<String> ignoreExpenseIds = logCollection.stream()
                .map(c -> c.getString("expense_id")).collect(Collectors.toList());
        List<DynamicObject> expenses =
                collection.stream().filter(c -> !ignoreExpenseIds.contains(c.getString("expense_id")))
                        .collect(Collectors.toList());
        // expenseIds is rebuilt to hold only the expenses that were not ignored.
        expenseIds = expenses.stream().map(c -> c.getString("expense_id")).collect(Collectors.toList());
        // The constant "1 = 1" condition serves as a base to which the expense id condition is
        // added.
        QFilter qFilters = new QFilter("1", "=", 1);
        qFilters.and("expense_id", "in", expenseIds);
        // 获取报销单关系
        ExpenseRelationService expenseRelationService = new ExpenseRelationService();
        DynamicObject[] relCollection =
                expenseRelationService.findByFilter2("expense_id, serial_no, expense_amount", qFilters);
        if (relCollection == null || relCollection.length == 0) {
            LOGGER.info("报销单关系结果为空");
            this.getView().showTipNotification("查询报销单关系结果为空！", 2000);
            return;
        }
        // 报销单关系按报销单id分组
        Map<String, List<DynamicObject>> groupByExpenseId = Arrays.stream(relCollection)
                .collect(Collectors.groupingBy(e -> e.getString("expense_id")));
        // Collects every related serial number, across all expenses, for a single invoice query.
        List<String> serialNos = Arrays.stream(relCollection).map(c -> c.getString("serial_no"))
                .collect(Collectors.toList());
        // 获取已签收的发票
        QFilter invFilters = new QFilter("serial_no", "in", serialNos);
        // Only invoices with original_state "1" count as signed in, per the code's own comment.
        invFilters.and(new QFilter("original_state", "=", "1"));
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        DynamicObjectCollection invCollection =
                invoiceQueryService.findByFilter("serial_no, original_time", invFilters);
        List<String> finalSerialNos = invCollection.stream().map(c -> c.getString("serial_no"))
                .collect(Collectors.toList());
        // 报销单id、发票 按报销单id对应
        Map<String, List<String>> totalSerialNosMap = new HashMap<>(groupByExpenseId.size());
        Map<String, List<String>> signInSerialNosMap = new HashMap<>(groupByExpenseId.size());
        Map<String, BigDecimal> totalAmountMap = new HashMap<>(groupByExpenseId.size());
        Map<String, Date> minOriginalTimeMap = new HashMap<>(groupByExpenseId.size());
        // Example: expense A has S1, S2 and S3, of which only S1 is signed. Totals are 3 against
        // 1, so A is kept. If all three were signed, the sizes would match and A would be skipped.
        groupByExpenseId.forEach((k, v) -> {
            // 查询当前报销单关联的发票全部流水号
            List<String> totalSerialNos =
                    v.stream().map(c -> c.getString("serial_no")).collect(Collectors.toList());
            // 查询当前报销单关联的已签收发票流水号
            List<String> signInSerialNos = totalSerialNos.stream()
                    .filter(num -> finalSerialNos.contains(num)).collect(Collectors.toList());
            // 如果全部发票已签收，则进行下一次循环（即无签收异常）
            if (totalSerialNos.size() == signInSerialNos.size()) {
                return;
            }
            // 统计报销总金额、全部发票流水号、已签收发票流水号
            BigDecimal totalAmount = v.stream()
                    .filter(expenseRel -> expenseRel.getBigDecimal("expense_amount") != null)
                    .map(c -> c.getBigDecimal("expense_amount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            totalAmountMap.put(k, totalAmount);
            totalSerialNosMap.put(k, totalSerialNos);
            signInSerialNosMap.put(k, signInSerialNos);
            // 统计已签收发票最早的签收时间
            Optional<Date> minOriginalTimeOptional =
                    invCollection.stream().filter(c -> signInSerialNos.contains(c.getString("serial_no")))
                            .map(inv -> inv.getDate("original_time")).min(Date::compareTo);
            if (!minOriginalTimeOptional.isPresent()) {
                return;
            }
            minOriginalTimeMap.put(k, minOriginalTimeOptional.get());
        });
        // Rows are built only for expenses with unsigned invoices and follow the order of the
        // expense query result.
        List<Map<String, Object>> resultList = expenses.stream()
                .filter(c -> totalSerialNosMap.containsKey(c.getString("expense_id")))
                .map(expense -> {
                    // A linked map keeps insertion order. Each key is an entry field name, and the
                    // fields are set in that order below.
                    Map<String, Object> temMap = Maps.newLinkedHashMap();
                    temMap.put("expense_id", expense.getString("expense_id"));
                    temMap.put("expense_num", expense.getString("expense_num"));
                    temMap.put("expense_type", expense.getString("expense_type"));
                    temMap.put("expense_type_drop", expense.getString("expense_type"));
                    temMap.put("creator_id", expense.getString("creator_id"));
                    // Serial numbers are joined with commas. viewInvoice splits this text back
                    // into a list.
                    temMap.put("serial_no", CollectionUtils.isEmpty(totalSerialNosMap.get(temMap.get("expense_id"))) ? null : String.join(",", totalSerialNosMap.get(temMap.get("expense_id"))));
                    temMap.put("invoice_cnt", CollectionUtils.isEmpty(totalSerialNosMap.get(temMap.get("expense_id"))) ? 0 : totalSerialNosMap.get(temMap.get("expense_id")).size());
                    // The signed list can be empty, which gives a null text and a count of 0. The
                    // total list always holds at least one serial number for a kept expense.
                    temMap.put("sign_in_serial_no", CollectionUtils.isEmpty(signInSerialNosMap.get(temMap.get("expense_id"))) ? null : String.join(",", signInSerialNosMap.get(temMap.get("expense_id"))));
                    temMap.put("sign_in_cnt", CollectionUtils.isEmpty(signInSerialNosMap.get(temMap.get("expense_id"))) ? 0 : signInSerialNosMap.get(temMap.get("expense_id")).size());
                    temMap.put("original_time", minOriginalTimeMap.get(temMap.get("expense_id")));
                    temMap.put("expense_amount", totalAmountMap.get(temMap.get("expense_id")));
                    temMap.put("entityid", expense.getString("entityid"));
                    return temMap;
                }).collect(Collectors.toList());
        // The bulk fill runs between beginInit and endInit. updateView then pushes the new rows of
        // the grid to the client.
        this.getModel().beginInit();
        resultList.stream().forEach(map -> {
            int row = this.getModel().createNewEntryRow(ENTRYENTITY);
            map.entrySet().stream().forEach(modelEntry -> this.getModel().setValue(modelEntry.getKey(),
                    modelEntry.getValue(), row));
        });
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 清除表格行数据
     */
    private void clearListData() {
        // 删除分录
        getModel().deleteEntryData(ENTRYENTITY);
    }

    /**
     * 点击超链接：单号打开报销单，发票数、已签收数打开发票列表
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // A click on a row that cannot be read is ignored.
        DynamicObject dynamicObject =
                getModel().getEntryRowEntity(ENTRYENTITY, hyperLinkClickEvent.getRowIndex());
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        // The number column opens the expense document, the invoice count opens all its invoices,
        // and the signed count opens only the signed ones.
        if (StringUtils.equals("expense_num", hyperLinkClickEvent.getFieldName())) {
            String expenseId = dynamicObject.getString("expense_id");
            operate(expenseId);
        } else if (StringUtils.equals("invoice_cnt", hyperLinkClickEvent.getFieldName())) {
            viewInvoice(dynamicObject);
        } else if (StringUtils.equals("sign_in_cnt", hyperLinkClickEvent.getFieldName())) {
            viewSignInInvoice(dynamicObject);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Looks up the organizations the user holds permission for on this list form.
        HasPermOrgResult hasPermOrgResult =
                PermissionUtils.getAllPermOrgs(this.getView(), "rim_abnormal_sign_in_list", "47150e89000000ac");
        // A filter is added only when the user lacks permission for all organizations, limiting
        // the F7 list to the permitted ids.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

    public void operate(String mainId) {

        // Reads a single relation row for the expense to learn which entity and record to open.
        QFilter filter = new QFilter("expense_id", "=", mainId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_expense_relation",
                "resource,view_page,entityid,expense_id,expense_num,expense_type,create_time,reimbursingid",
                new QFilter[] {filter});
        if (ObjectUtils.isEmpty(dynamicObject)) {
            getView().showTipNotification("没有报销单信息", 2000);
        } else {
            DynamicObject expense = dynamicObject;
            String expenseId = expense.getString("expense_id");
            String entityid = expense.getString("entityid");
            // The entity id is resolved from the expense id and the stored entityid before its
            // metadata is checked.
            entityid = ExpenseConstant.getExpenseEntityId(expenseId, entityid);
            // A detail form is opened only when metadata for that entity exists; otherwise a tip
            // is shown.
            if (MetadataUtil.exists(entityid)) {
                String expenseid = expense.getString("expense_id");
                String reimbursingid = expense.getString("reimbursingid");
                // When the relation row has no reimbursingid, it is derived from the expense id
                // and entity id.
                if (StringUtils.isEmpty(reimbursingid)) {
                    reimbursingid = ExpenseConstant.getExpenseReimbursingid(expenseid, entityid);
                }
                LOGGER.info("打开报销单详情{}:{}", entityid, reimbursingid);
                showDetail(reimbursingid, entityid);
            } else {
                getView().showTipNotification("没有报销单详情", 2000);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is not checked, so both the "view_expense" and "rim_view_invoice" closes
        // reach this code. A detail opens only when the returned map is non-null.
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            String expenseid = returnData.get("reimbursingId");
            String entityid = returnData.get("entityid");
            showDetail(expenseid, entityid);
        }
    }

    private void showDetail(String expenseid, String entityid) {
        // The id text is turned into a long. A value below 1, such as "0", or an empty entity id
        // ends with a tip instead of opening a form.
        Long pkId = BigDecimalUtil.transDecimal(expenseid).longValue();
        if (pkId < 1 || StringUtils.isEmpty(entityid)) {
            getView().showTipNotification("没有报销单详情", 2000);
            return;
        }
        QFilter filter = new QFilter("id", "=", pkId);
        // Confirms the record exists in that entity before opening it, and reports the id if it
        // does not.
        DynamicObject obj = QueryServiceHelper.queryOne(entityid, "id", new QFilter[] {filter});
        if (obj == null) {
            getView().showTipNotification("id:" + expenseid + "单据不存在", 2000);
            return;
        }
        // The entity's display name, when present, becomes the caption of the new tab.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("entityid", entityid);
        customParams.put("pkId", pkId);
        showParameter.setCustomParams(customParams);
        // The generic detail form receives the entity id and primary key through custom
        // parameters.
        showParameter.setFormId("rim_expense_detail");
        if (mainEntityType.getDisplayName() != null) {
            showParameter.setCaption(mainEntityType.getDisplayName().getLocaleValue());
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Closing the detail triggers closedCallBack, which reopens a detail if the child returned
        // a reimbursingId and entityid.
        CloseCallBack closeCallBack = new CloseCallBack(this, "view_expense");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    public void viewInvoice(DynamicObject dynamicObject) {
        // Reads the comma-joined serial numbers written by queryList.
        String serialNos = dynamicObject.getString("serial_no");
        String[] serialNoStr = StringUtils.split(serialNos, ",");
        // A missing or empty value shows a tip and opens nothing.
        if (serialNoStr == null || serialNoStr.length == 0) {
            getView().showTipNotification("没有报销单详情", 2000);
            return;
        }
        openInvoceList(dynamicObject, Arrays.asList(serialNoStr));
    }

    public void viewSignInInvoice(DynamicObject dynamicObject) {
        String signInSerialNo = dynamicObject.getString("sign_in_serial_no");
        // sign_in_serial_no is null when nothing is signed, so this branch shows the "no signed
        // invoices" tip.
        String[] signInSerialNos = StringUtils.split(signInSerialNo, ",");
        if (signInSerialNos == null || signInSerialNos.length == 0) {
            getView().showTipNotification("没有已签收的发票", 2000);
            return;
        }
        openInvoceList(dynamicObject, Arrays.asList(signInSerialNos));
    }

    /**
     * Opens the invoice view in a new main tab, passing the expense type, expense id, a fixed
     * resource label and the serial numbers.
     */
    private void openInvoceList(DynamicObject dynamicObject, List<String> taxNoList) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billType", dynamicObject.getString("expense_type"));
        customParams.put("expenseId", dynamicObject.getString("expense_id"));
        customParams.put("resource", "发票助手4");
        // The list passed in holds invoice serial numbers, whatever the parameter name suggests.
        customParams.put("serialList", taxNoList);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("rim_view_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }
}
