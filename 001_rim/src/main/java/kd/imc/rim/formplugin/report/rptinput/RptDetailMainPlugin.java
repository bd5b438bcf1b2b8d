/*
 * Builds a tree of input-invoice types in which each node opens the "rim_rpt_detail" report inside
 * the "data_flex" container. The tree keeps only the types that matching invoices actually have.
 * afterCreateNewData assembles the candidate nodes and passes them to getValuableNode. That method
 * asks getValuableInvoiceType for the set of relevant type codes, which come either from an
 * explicit type in the form's custom parameters or from queries over the invoice header and detail
 * tables. The kept nodes are added, and the first is focused and clicked. treeNodeClick,
 * registered as the listener in initialize, then writes the clicked code into the custom
 * parameters as "nodeId" and embeds the report.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * Form plugin that acts as its own tree click listener. Both the tree and the report it opens are
 * driven by this form's custom parameters, which the opener of the form supplies.
 */
public class RptDetailMainPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Key of the tree control holding the invoice-type nodes. Each node id is an invoice type code
     * rendered as a string.
     */
    private static final String KEY_TYPE_TREE = "typetree";

    /**
     * Key of the container into which the detail report is embedded on each node click.
     */
    private static final String KEY_DATA_FLEX = "data_flex";

    @Override
    public void initialize() {
        // Registering here, before any data is created, means the programmatic click issued at the
        // end of afterCreateNewData is handled by this plugin's treeNodeClick.
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 先创建树
        InputInvoiceTypeEnum[] invoiceTypes = {
                InputInvoiceTypeEnum.GENERAL_PAPER,
                InputInvoiceTypeEnum.USEDCAR_INVOICE,
                InputInvoiceTypeEnum.TRAIN_INVOICE,
                InputInvoiceTypeEnum.AIR_INVOICE,
                InputInvoiceTypeEnum.TRANSPORT_INVOICE,
                InputInvoiceTypeEnum.BOAT_INVOICE,
                InputInvoiceTypeEnum.TAXI_INVOICE,
                InputInvoiceTypeEnum.QUOTA_INVOICE,
                InputInvoiceTypeEnum.ROAD_BRIDGE,
                InputInvoiceTypeEnum.HGJKS,
                InputInvoiceTypeEnum.TAX_PROOF,
                InputInvoiceTypeEnum.OTHER_INVOICE,
                InputInvoiceTypeEnum.TRAIN_REFUND,
                InputInvoiceTypeEnum.FINANCIAL_INVOICE};
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        // The list is later mutated in place by getValuableNode, so it must be a modifiable list
        // rather than a fixed-size view.
        List<TreeNode> list = new ArrayList<>(8);
        for (InputInvoiceTypeEnum type : invoiceTypes) {
            TreeNode node = new TreeNode();
            // The id is the numeric code as text, because getValuableNode and treeNodeClick both
            // parse it back with Long.parseLong; a non-numeric id would throw there.
            node.setId(type.getCode() + "");
            // GENERAL_PAPER stands for the whole general machine-printed category, so it gets a
            // category label rather than its own enum name; getValuableNode maps GENERAL_ELECTRON
            // onto this node too.
            if (InputInvoiceTypeEnum.GENERAL_PAPER == type) {
                // 发票的大类
                node.setText("通用机打发票");
            } else {
                node.setText(type.getName());
            }
            list.add(node);
        }
        // 增值税普通发票(卷票)、增值税电子普通发票、增值税电子专用发票、机动车发票、通行费电子发票、电力发票（专票）、电力发票（普票）等
        // 共用一个抽象父节点: 增值税发票，节点id取 ORDINARY_ELECTRON
        TreeNode firstNode = new TreeNode();
        // The VAT parent borrows the ORDINARY_ELECTRON code as its id, so getValuableNode keeps it
        // whenever any VAT subtype is relevant, and treeNodeClick passes that code to the report.
        firstNode.setId(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode() + "");
        firstNode.setText("增值税发票");
        // Inserting at index 0 puts the VAT parent first, so it is the node focused and clicked
        // when it survives pruning.
        list.add(0,firstNode);
        // getValuableNode returns the same list with irrelevant nodes removed, or null when there
        // are no custom parameters, no "checkSeqList", or no matching types.
        List<TreeNode> valuableList = getValuableNode(list);
        // 当valuableList为空时弹出报错提示 找不到对应发票的详情
        if (CollectionUtils.isEmpty(valuableList)) {
            // With nothing to show, the tree is left empty and no report is opened.
            this.getView().showErrorNotification("找不到对应发票的详情");
            return;
        }
        tree.addNodes(valuableList);
        if (valuableList != null && valuableList.size() > 0) {
            // Focusing and clicking the first kept node opens its report immediately, so the
            // container is not blank on entry.
            tree.focusNode(valuableList.get(0));
            tree.treeNodeClick(null, valuableList.get(0).getId());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node id is the type code string set in afterCreateNewData.
        Long nodeId = Long.parseLong((String) evt.getNodeId());
        if (ObjectUtils.isEmpty(nodeId)) {
            nodeId = InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
        }
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId("rim_rpt_detail");
        // The callback is bound to this plugin under the report's form id, so the close of the
        // embedded report is reported back with that key.
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_rpt_detail");
        reportShowParameter.setCloseCallBack(closeCallBack);
        // 组织传参
        Map<String, Object> customerParams = this.getView().getFormShowParameter().getCustomParams();
        customerParams.put("nodeId", nodeId);
        reportShowParameter.setCustomParams(customerParams);
        // InContainer with the target key embeds the report in the data_flex panel instead of a
        // new window; each click replaces the report for the new type.
        reportShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        reportShowParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        this.getView().showForm(reportShowParameter);
    }

    /**
     * Keeps only the nodes whose code is in the relevant type list. It returns null on empty input
     * or an empty type list, so callers must handle null as well as empty.
     */
    private List<TreeNode> getValuableNode(List<TreeNode> allNodes) {
        if (CollectionUtils.isEmpty(allNodes)) {
            return null;
        }
        // The list is extended below, which works because every non-null path of
        // getValuableInvoiceType returns an ArrayList.
        List<Long> valuableInvoiceTypes = getValuableInvoiceType();
        if (CollectionUtils.isEmpty(valuableInvoiceTypes)) {
            return null;
        }
        // 1.(包含几个子节点)如果里面有1种，增值税发票
        if (valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode())
                || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode())
                || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode())
                || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode())
                || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ORDINARY_ROLL.getCode())
                || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode())
                || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode())
                || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode())
                || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode())
        ) {
            // 如果valuableInvoiceTypes没有ORDINARY_ELECTRON就向valuableInvoiceTypes里添加ORDINARY_ELECTRON
            if (!valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()))
                valuableInvoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        }
        // 2.通用机打发票
        if (valuableInvoiceTypes.contains(InputInvoiceTypeEnum.GENERAL_PAPER.getCode())
                || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode())) {
            // 如果valuableInvoiceTypes没有GENERAL_PAPER就向valuableInvoiceTypes里添加GENERAL_PAPER
            if (!valuableInvoiceTypes.contains(InputInvoiceTypeEnum.GENERAL_PAPER.getCode()))
                valuableInvoiceTypes.add(InputInvoiceTypeEnum.GENERAL_PAPER.getCode());
        }
        // 除了上面的其他的类型直接和valuableInvoiceTypes比较
        List<TreeNode> needRemoveNodes = new ArrayList<>(16);
        // Null entries are skipped and so stay in the list; every other node is removed unless its
        // parsed id is in the type list. Long equality in contains is by value, so boxed codes
        // compare correctly.
        for (TreeNode treeNode : allNodes) {
            if (ObjectUtils.isEmpty(treeNode)) {
                continue;
            }
            if (!valuableInvoiceTypes.contains(Long.parseLong(treeNode.getId()))) {
                needRemoveNodes.add(treeNode);
            }
        }
        if (!CollectionUtils.isEmpty(needRemoveNodes)) {
            // Removal is collected first and done after the loop to avoid modifying the list while
            // iterating it.
            allNodes.removeAll(needRemoveNodes);
        }

        return allNodes;
    }

    /**
     * Derives the invoice type codes worth showing from the custom parameters. It returns null
     * without parameters or without "checkSeqList". It returns a single code when an invoice type
     * was given, and returns ORDINARY_ELECTRON alone when a spec/model condition exists. Otherwise
     * it returns the distinct invoice_type values of invoices matching all header and item
     * conditions.
     */
    private List<Long> getValuableInvoiceType() {

        Map<String, Object> customerParams = this.getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(customerParams)) {
            return null;
        }
        List<String> checkList = null;
        if (!ObjectUtils.isEmpty(customerParams.get("checkSeqList"))) {
            // "checkSeqList" holds flag strings such as "tax_check"; each flag makes the matching
            // header field below an exact-match condition.
            checkList = (List<String>) customerParams.get("checkSeqList");
            String goods_name = null;
            String goods_name_query = null;
            BigDecimal unit_price = null;
            BigDecimal tax_rate = null;
            String unit = null;
            String spec = null;
            String saler_name = null;
            String saler_name_query = null;
            String buyer_name = null;
            String buyer_name_query = null;
            Date invoice_date_startdate = null;
            Date invoice_date_enddate = null;
            Long invoice_type_id = null;
            String expense_type = null;
            String expense_status = null;
            String original_state = null;
            String authenticate_flag = null;
            String remark = null;
            String remark_query = null;
            Long org = null;
            Long tax_org = null;
            Date create_time_startdate = null;
            Date create_time_enddate = null;
            Date daterangefield_startdate = null;
            Date daterangefield_enddate = null;
            Date daterangefield1_startdate = null;
            Date daterangefield1_enddate = null;
            Boolean isAdmin = null;
            List<Long> authList = null;
            // 获取关键项名称
            goods_name = (String) customerParams.get("items.goods_name");
            spec = (String) customerParams.get("items.spec_model");
            Object unit_priceObj = customerParams.get("items.unit_price");
            if (unit_priceObj != null) {
                unit_price = BigDecimalUtil.transDecimal(unit_priceObj);
            }
            unit = (String) customerParams.get("items.unit");
            // tax_rate 二次分拆
            Object tMap = customerParams.get("items.tax_rate");
            if (tMap != null) {
                // 转化为BigDecimal
                tax_rate = BigDecimalUtil.transDecimal(tMap);
            }
            if (!CollectionUtils.isEmpty(checkList)) {
                if (checkList.contains("tax_check")) {
                    Object eMap = customerParams.get("tax_rate");
                    if (eMap != null) {
                        // 转化为BigDecimal
                        tax_rate = BigDecimalUtil.transDecimal(eMap);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(checkList)) {
                // Remark, seller and buyer become exact matches only when their check flag is
                // present. Otherwise the fuzzy "_query" variants further down may apply.
                if (checkList.contains("remark_check")) {
                    remark = (String) customerParams.get("remark");
                }
            }
            if (!CollectionUtils.isEmpty(checkList)) {
                if (checkList.contains("saler_check")) {
                    saler_name = (String) customerParams.get("saler_name");
                }
            }
            if (!CollectionUtils.isEmpty(checkList)) {
                if (checkList.contains("buyer_check")) {
                    buyer_name = (String) customerParams.get("buyer_name");
                }
            }
            expense_type = (String) customerParams.get("expense_type");
            expense_status = (String) customerParams.get("expense_status");
            original_state = (String) customerParams.get("original_state");
            authenticate_flag = (String) customerParams.get("authenticate_flag");
            // "invoice_type_id" must be present in the parameters, since its toString is called
            // unconditionally; 0 means no type chosen.
            invoice_type_id = Long.parseLong(customerParams.get("invoice_type_id").toString());
            if (!ObjectUtils.isEmpty(customerParams.get("invoice_date"))) {
                // A "yyyy-MM" month string is widened to the first and last day of that month,
                // which become the invoice_date bounds.
                Date date = DateUtils.stringToDate((String) customerParams.get("invoice_date"), "yyyy-MM");
                invoice_date_startdate = DateUtils.getFirstDateOfMonth(date);
                invoice_date_enddate = DateUtils.getLastDateOfMonth(date);
            }
            // The fuzzy goods name is used only when no exact goods name was given, so the two
            // never combine.
            if (ObjectUtils.isEmpty(goods_name) && !ObjectUtils.isEmpty(customerParams.get("goods_name_query"))) {
                goods_name_query = (String) customerParams.get("goods_name_query");
            }
            // 增加发票类型查询
            if (ObjectUtils.isEmpty(invoice_type_id) || invoice_type_id == 0L) {
                if (!ObjectUtils.isEmpty(customerParams.get("invoice_type_query"))) {
                    JSONObject typeComboEdit = (JSONObject) customerParams.get("invoice_type_query");
                    invoice_type_id = typeComboEdit.getLong("id");
                }
            }
            if (!ObjectUtils.isEmpty(customerParams.get("isAdmin"))) {
                isAdmin = (Boolean) customerParams.get("isAdmin");
            }
            if (!ObjectUtils.isEmpty(customerParams.get("authList"))) {
                // Each auth entry carries a "value" array of organisation ids, and all of them are
                // flattened into one list. For example, [{"value":[1,2]},{"value":[3]}] becomes
                // [1,2,3]. The list stays null if no value is found.
                JSONArray authListObj = (JSONArray) customerParams.get("authList");
                if (!CollectionUtils.isEmpty(authListObj)) {
                    for (int i = 0; i < authListObj.size(); i++) {
                        JSONArray value = ((JSONObject) authListObj.get(i)).getJSONArray("value");
                        if (!CollectionUtils.isEmpty(value)) {
                            for (int j = 0; j < value.size(); j++) {
                                if (authList == null) {
                                    authList = new ArrayList<>(16);
                                }
                                authList.add(Long.parseLong(value.get(j).toString()));
                            }
                        }
                    }
                }
            }
            // 发票类型不为空时直接返回该发票类型
            if (!ObjectUtils.isEmpty(invoice_type_id) && invoice_type_id != 0L){
                List<Long> showTypes = new ArrayList<>(1);
                showTypes.add(invoice_type_id);
                return showTypes;
            }

            if (!ObjectUtils.isEmpty(customerParams.get("org_query"))) {
                JSONObject orgComboEdit = (JSONObject) customerParams.get("org_query");
                org = orgComboEdit.getLong("id");
            }
            if (!ObjectUtils.isEmpty(customerParams.get("tax_org_query"))) {
                JSONObject taxOrgComboEdit = (JSONObject) customerParams.get("tax_org_query");
                tax_org = taxOrgComboEdit.getLong("id");
            }
            if (!ObjectUtils.isEmpty(customerParams.get("create_time_startdate_query"))) {
                create_time_startdate = DateUtils.stringToDate((String) customerParams.get("create_time_startdate_query"));

            }
            if (!ObjectUtils.isEmpty(customerParams.get("create_time_enddate_query"))) {
                create_time_enddate = DateUtils.stringToDate((String) customerParams.get("create_time_enddate_query"));
            }
            if (ObjectUtils.isEmpty(saler_name) && !ObjectUtils.isEmpty(customerParams.get("saler_name_query"))) {
                saler_name_query = (String) customerParams.get("saler_name_query");
            }
            if (ObjectUtils.isEmpty(buyer_name) && !ObjectUtils.isEmpty(customerParams.get("buyer_name_query"))) {
                buyer_name_query = (String) customerParams.get("buyer_name_query");
            }
            if (ObjectUtils.isEmpty(remark) && !ObjectUtils.isEmpty(customerParams.get("remark_query"))) {
                remark_query = (String) customerParams.get("remark_query");
            }
            // Explicit invoice-date bounds apply only when the month parameter did not already set
            // them, so the month takes precedence.
            if (ObjectUtils.isEmpty(invoice_date_startdate)) {
                if (!ObjectUtils.isEmpty(customerParams.get("invoice_date_startdate_query"))) {
                    invoice_date_startdate = DateUtils.stringToDate((String) customerParams.get("invoice_date_startdate_query"));
                }
            }
            if (ObjectUtils.isEmpty(invoice_date_enddate)) {
                if (!ObjectUtils.isEmpty(customerParams.get("invoice_date_enddate_query"))) {
                    invoice_date_enddate = DateUtils.stringToDate((String) customerParams.get("invoice_date_enddate_query"));
                }
            }
            if (!ObjectUtils.isEmpty(customerParams.get("daterangefield_startdate_query"))) {
                daterangefield_startdate = DateUtils.stringToDate((String) customerParams.get("daterangefield_startdate_query"));
            }
            if (!ObjectUtils.isEmpty(customerParams.get("daterangefield_enddate_query"))) {
                daterangefield_enddate = DateUtils.stringToDate((String) customerParams.get("daterangefield_enddate_query"));
            }
            if (!ObjectUtils.isEmpty(customerParams.get("daterangefield1_startdate_query"))) {
                daterangefield1_startdate = DateUtils.stringToDate((String) customerParams.get("daterangefield1_startdate_query"));
            }
            if (!ObjectUtils.isEmpty(customerParams.get("daterangefield1_enddate_query"))) {
                daterangefield1_enddate = DateUtils.stringToDate((String) customerParams.get("daterangefield1_enddate_query"));
            }
            // 过滤查询条件构造
            QFilter filter = new QFilter("delete", "!=", "0");
            String uncheck = RimConfigUtils.getConfig("rim_config", "show_uncheck");
            String delete = RimConfigUtils.getConfig("rim_config", "delete_unused");
            // The "rim_config" settings decide whether unchecked invoices are hidden. check_status
            // must be "1" when delete_unused is empty or show_uncheck is "0", and a delete_unused
            // of "1" further requires delete = "1".
            if (StringUtils.isEmpty(delete) || "0".equals(uncheck)) {
                filter.and("check_status", "=", "1");
            }
            if ("1".equals(delete)) {
                filter.and("delete", "=", "1");
            }
            if (invoice_date_startdate != null) {
                filter.and("invoice_date", ">=", invoice_date_startdate);
            }
            if (invoice_date_enddate != null) {
                filter.and("invoice_date", "<=", invoice_date_enddate);
            }
            // 非管理员只能查看有权限的组织
            if (isAdmin != null && !isAdmin) {
                filter.and("org", "in", authList);
            }
            if (org != null) {
                filter.and("org", "=", org);
            }
            if (tax_org != null) {
                filter.and("tax_org", "=", tax_org);
            }
            if (create_time_startdate != null) {
                filter.and("createtime", ">=", create_time_startdate);
            }
            if (create_time_enddate != null) {
                filter.and("createtime", "<=", create_time_enddate);
            }
            // An exact seller name wins over the fuzzy one, which is wrapped in % for a contains
            // match; buyer and remark follow the same rule.
            if (saler_name != null) {
                filter.and("saler_name", "=", saler_name);
            } else if (!ObjectUtils.isEmpty(saler_name_query)) {
                filter.and("saler_name", "like", "%" + saler_name_query + "%");
            }
            if (buyer_name != null) {
                filter.and("buyer_name", "=", buyer_name);
            } else if (!ObjectUtils.isEmpty(buyer_name_query)) {
                filter.and("buyer_name", "like", "%" + buyer_name_query + "%");
            }
            if (remark != null) {
                filter.and("remark", "=", remark);
            } else if (!StringUtils.isEmpty(remark_query)) {
                filter.and("remark", "like", "%" + remark_query + "%");
            }
            //入账、认证日期起始
            if (daterangefield_startdate != null) {
                filter.and("account_time", ">=", daterangefield_startdate);

            }
            //入账、认证日期结束
            if (daterangefield_enddate != null) {
                filter.and("account_time", "<=", daterangefield_enddate);
            }
            if (daterangefield1_startdate != null) {
                filter.and("authenticate_time", ">=", daterangefield1_startdate);

            }
            if (daterangefield1_enddate != null) {
                filter.and("authenticate_time", "<=", daterangefield1_enddate);
            }
            if (expense_status != null) {
                filter.and("expense_status", "=", expense_status);
            }

            if (original_state != null) {
                filter.and("original_state", "=", original_state);
            }
            if (authenticate_flag != null) {
                filter.and("authenticate_flag", "=", authenticate_flag);
            }
            List<String> serialNos = new ArrayList<>(16);
            // The expense type arrives by name. It is resolved to its number in rim_expense_type,
            // then to invoice serial numbers through rim_expense_relation.
            if (expense_type != null) {
                QFilter typeFilter = new QFilter("name", "=", expense_type);
                DynamicObject typeVariable = QueryServiceHelper.queryOne("rim_expense_type", "number", typeFilter.toArray());
                if (!ObjectUtils.isEmpty(typeVariable)) {
                    // 查找费用类型并添加到发票信息过滤中
                    //获取费用类型编码
                    String expense_type_number = typeVariable.getString("number");
                    //通过费用类型编码过滤费用与发票关系表，拿到序列号集合
                    QFilter expenseFilter = new QFilter("expense_type", "=", expense_type_number);
                    DynamicObjectCollection serialnoList = QueryServiceHelper.query("rim_expense_relation", "serial_no", expenseFilter.toArray());
                    if (!serialnoList.isEmpty()) {
                        for (DynamicObject serialNoObj : serialnoList) {
                            if (ObjectUtils.isEmpty(serialNoObj)) {
                                continue;
                            }
                            serialNos.add(serialNoObj.getString("serial_no"));
                        }
                    }
                    // 将序列号集合添加到过滤条件中
                    if (!CollectionUtils.isEmpty(serialNos)) {
                        filter.and("serial_no", "in", serialNos);
                    }
                }
            }
            //拿到所有符合关键项以外的选项条件的 序列号 和 发票类型
            DataSet mainDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_invoice", "serial_no, invoice_type", filter.toArray(), null);
            // 打开序列号关联的详情表
            //构造税率过滤
            QFilter rateFilter = null;
            //商品名称
            QFilter goods_nameFilter = null;
            //单价
            QFilter unit_priceFilter = null;
            //单位
            QFilter unitFilter = null;
            //规格型号
            QFilter specFilter = null;
            if (tax_rate != null) {
                // The rate is taken as a percentage, divided by 100 to two places with rounding
                // mode 2 (ceiling), and widened by ±0.005. For example, 13 becomes 0.13 and
                // matches 0.125 to 0.135 inclusive.
                rateFilter = new QFilter("items.tax_rate", ">=", tax_rate.divide(BigDecimal.valueOf(100), 2, 2).subtract(BigDecimal.valueOf(0.005))).
                        and("items.tax_rate", "<=", tax_rate.divide(BigDecimal.valueOf(100), 2, 2).add(BigDecimal.valueOf(0.005)));
            }
            if (goods_name != null) {
                goods_nameFilter = new QFilter("items.goods_name", "=", goods_name);
            } else if (!StringUtils.isEmpty(goods_name_query)) {
                goods_nameFilter = new QFilter("items.goods_name", "like", "%" + goods_name_query + "%");
            }
            if (unit_price != null) {
                // The unit price window is half-open. For example, 12.5 matches from 12.495
                // inclusive up to 12.505 exclusive.
                unit_priceFilter = new QFilter("items.unit_price", ">=",
                        unit_price.subtract(BigDecimal.valueOf(0.005)))
                        .and("items.unit_price", "<", unit_price.add(BigDecimal.valueOf(0.005)));
            }
            if (unit != null) {
                unitFilter = new QFilter("items.unit", "=", unit);
            }
            if (spec != null) {
                specFilter = new QFilter("items.spec_model", "=", spec);
            }
            List<Long> showTypes = new ArrayList<>(16);
            // 若查询条件存在规格型号时，不用管别的过滤条件，直接返回并显示出增值税电子发票
            if (specFilter != null){
                showTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
                mainDataSet.close();
                return showTypes;

            }
            List<QFilter> detailFilterList = new ArrayList<>(6);
            if (goods_nameFilter != null) {
                detailFilterList.add(goods_nameFilter);
            }
            if (unitFilter != null) {
                detailFilterList.add(unitFilter);
            }
            if (unit_priceFilter != null) {
                detailFilterList.add(unit_priceFilter);
            }
            DataSet UnitnDateset = null;
            // When goods name, unit or price is set, the rate condition joins them, and only the
            // five tables queried here are searched with the combined item conditions. Their
            // serial numbers are unioned.
            if (!CollectionUtils.isEmpty(detailFilterList)) {
                if (rateFilter != null) {
                    detailFilterList.add(rateFilter);
                }
                DataSet invCommerceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_ordinary", "serial_no", detailFilterList.toArray(new QFilter[]{}), null);
                DataSet invSpecialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_special", "serial_no", detailFilterList.toArray(new QFilter[]{}), null);
                DataSet invTollDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_toll", "serial_no", detailFilterList.toArray(new QFilter[]{}), null);
                DataSet invCustomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_custom", "serial_no", detailFilterList.toArray(new QFilter[]{}), null);
                DataSet invElectricDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_electric", "serial_no", detailFilterList.toArray(new QFilter[]{}), null);

                UnitnDateset = invCommerceDataSet.union(invSpecialDataSet).union(invTollDataSet).union(invCustomDataSet).union(invElectricDataSet);
            } else {
                if (rateFilter != null) {
                    // With only a rate condition, the item-level rate filter is used for ordinary,
                    // special, toll, custom and electric invoices. The header-level tax_rate
                    // field, built with the same percentage window, is used for motor, air, train
                    // and transport invoices.
                    DataSet invCommerceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_ordinary", "serial_no", rateFilter.toArray(), null);
                    DataSet invSpecialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_special", "serial_no", rateFilter.toArray(), null);
                    DataSet invTollDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_toll", "serial_no", rateFilter.toArray(), null);
                    DataSet invCustomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_custom", "serial_no", rateFilter.toArray(), null);
                    //第2个过滤税率，用tax_rate
                    QFilter tax_rate_Filter = new QFilter("tax_rate", ">=", tax_rate.divide(BigDecimal.valueOf(100), 2, 2).subtract(BigDecimal.valueOf(0.005))).
                            and("tax_rate", "<=", tax_rate.divide(BigDecimal.valueOf(100), 2, 2).add(BigDecimal.valueOf(0.005)));
                    DataSet invMotorDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_motor", "serial_no", tax_rate_Filter.toArray(), null);
                    DataSet invAirDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_air", "serial_no", tax_rate_Filter.toArray(), null);
                    DataSet invTrainDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_train", "serial_no", tax_rate_Filter.toArray(), null);
                    DataSet invTransportDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_transport", "serial_no", tax_rate_Filter.toArray(), null);
                    DataSet invElectricDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rim_inv_electric", "serial_no", rateFilter.toArray(), null);
                    if (invCommerceDataSet != null) {
                        UnitnDateset = invCommerceDataSet.union(invSpecialDataSet, invTollDataSet, invCustomDataSet, invMotorDataSet, invAirDataSet, invTrainDataSet, invTransportDataSet, invElectricDataSet);
                    }
                }
            }
            DataSet union = null;
            // The inner join keeps header rows whose serial number also matched the item
            // conditions. Grouping by invoice_type then yields each qualifying type once, even
            // when many invoices or duplicate serial numbers match.
            if (UnitnDateset != null) {
                union = mainDataSet.join(UnitnDateset, JoinType.INNER).on("serial_no", "serial_no").select(
                        new String[]{"invoice_type"}).finish().groupBy(new String[]{"invoice_type"}).finish();
            } else {
                // Without item conditions, every invoice type present among the filtered header
                // rows qualifies.
                union = mainDataSet.groupBy(new String[]{"invoice_type"}).finish();
            }
            // The collected types may be empty. getValuableNode then returns null, and
            // afterCreateNewData shows its error notification.
            while (union.hasNext()) {
                Row resultRow = union.next();
                showTypes.add(resultRow.getLong("invoice_type"));
            }
            // All datasets opened here are closed once the types are read, including the unioned
            // detail set when one was built.
            union.close();
            mainDataSet.close();
            if (UnitnDateset != null) {
                UnitnDateset.close();
            }

            return showTypes;

        }
        // Reached when "checkSeqList" is absent, which leaves the tree with no nodes and triggers
        // the error notification.
        return null;
    }
}
