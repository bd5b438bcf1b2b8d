/*
 * Edits one rim_verify compliance-check scheme in a form, loading it on open and writing it back
 * on save. afterCreateNewData calls loadData, which, when a configId is passed in the opening
 * params, fills the model from the stored record: base_config JSON into matching fields, the
 * bill_type comma list into checkboxes and the bill_type basedata field, the word and blacklist
 * arrays and custom_config_tag into entry rows, and scope into the org panel. Modal child forms
 * return data through closedCallBack, keyed by the actionId each one was opened with, which
 * appends or overwrites entry rows. The save toolbar item reverses loadData's mapping, checks the
 * name is unique, writes the record and keeps its id in the page cache so that later saves update
 * it.
 */
package kd.imc.rim.formplugin.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Also listens to hyperlink clicks on the custom-config grid, which reopen a row for editing, and
 * to F7 selection on org, which narrows the org list.
 */
public class VerifyPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {
    //保存
    private static final String BTN_SAVE = "save";
    //添加敏感词
    private static final String BTN_ADD_SENSE = "add_sense";
    //添加黑名单
    private static final String BTN_ADD_BLACKLIST = "add_blacklist";
    //添加个性化配置
    private static final String BTN_ADD_CUSTOM = "add_custom";
    //敏感词
    private static final String ENTRY_SENSE = "sensitive_word_entry";
    //黑名单
    private static final String ENTRY_BLACKLIST = "blacklist_entry";
    //个性化配置
    private static final String ENTRY_CUSTOM = "custom_entry";
    //敏感词
    private static final String KEY_SENSE = "sensitive_word_value";
    //黑名单
    private static final String KEY_BLACKLIST = "black_list_value";
    //二级菜单
    public static final String CUSTOM_TOOLBAR = "customtoolbarap";
    //二级页面
    public static final String PAGE_CUSTOM = "rim_verify_custom";

    @Override
    public void registerListener(EventObject e) {
        // click() acts only on the two add buttons; save and add_custom are handled in itemClick
        // when they come from one of the toolbars registered next.
        addClickListeners(BTN_ADD_SENSE, BTN_ADD_BLACKLIST, BTN_SAVE);
        addItemClickListeners(CUSTOM_TOOLBAR, "toolbarap", "orgtoolbarap");
        //监听
        AbstractGrid grid = this.getView().getControl(ENTRY_CUSTOM);
        // A hyperlink click on a custom row sends that row to hyperLinkClick, which reopens it in
        // the custom page.
        grid.addHyperClickListener(this);
        BasedataEdit orgEdit = this.getView().getControl("org");
        // beforeF7Select narrows the org picker to the orgs the user holds permission on.
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The org panel starts hidden; loadData shows it again only when the stored scope is "2".
        this.getView().setVisible(false, "org_advconap");
        loadData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTN_ADD_CUSTOM.equals(key)) {
            // 新增
            int row = this.getModel().getEntryRowCount(ENTRY_CUSTOM);
            if (row >= 5) {
                //最多可以配置5个个性化配置
                this.getView().showTipNotification("最多可以配置5个个性化配置", 3000);
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(PAGE_CUSTOM);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The PAGE_CUSTOM actionId routes the returned map to the custom branch of
            // closedCallBack; no index is passed here, so that branch appends a new row.
            CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_CUSTOM);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);

        } else if (BTN_SAVE.equals(key)) {
            //保存
            RequestContext context = RequestContext.get();
            // Checks the current user's function permission in the current org on the rim_verify
            // form; a result below 1 counts as denied and nothing is saved.
            int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(context.getUserId()), context.getOrgId(), "rim", "rim_verify", "47156aff000000ac");
            if (checkPerm < 1) {
                this.getView().showErrorNotification("您没有“合规性校验配置”的“新增”操作的功能权限");
                return;
            }
            MainEntityType entityType = this.getModel().getDataEntityType();
            Map<String, String> baseMap = new HashMap<>();

            StringBuilder billtype = new StringBuilder();
            StringBuilder seqtype = new StringBuilder();

            // Every property of the form's entity is visited: combo values go into baseMap under
            // their field name, and ticked checkboxes named bill_type_X or sequence_type_X add X
            // to a comma list, e.g. bill_type_a and bill_type_b ticked give "a,b,"; the trailing
            // comma is harmless because String.split drops trailing empty strings when loadData
            // reads it.
            for (IDataEntityProperty property : entityType.getProperties()) {
                String name = property.getName();
                if (property instanceof ComboProp) {
                    // Empty combo selections are skipped, so they are absent from base_config and
                    // loadData leaves those fields at their defaults.
                    String value = (String)this.getModel().getValue(name);
                    if (StringUtils.isNotEmpty(value)) {
                        baseMap.put(name, (String) this.getModel().getValue(name));
                    }
                }
                //单据类型
                if (name.startsWith("bill_type_")) {
                    Boolean value = (Boolean)this.getModel().getValue(name);
                    if (Boolean.TRUE.equals(value)) {
                        billtype.append(name.replace("bill_type_", "")).append(',');
                    }
                }
                //发票序列维度
                if (name.startsWith("sequence_type_")) {
                    Boolean value = (Boolean)this.getModel().getValue(name);
                    if (Boolean.TRUE.equals(value)) {
                        seqtype.append(name.replace("sequence_type_", "")).append(',');
                    }
                }
            }
            //通用校验的单据类型
            DynamicObjectCollection type = (DynamicObjectCollection)this.getModel().getValue("bill_type");
            if (CollectionUtils.isNotEmpty(type)) {
                List<Object> typeId = new ArrayList<>(type.size());
                for (DynamicObject typeObject : type) {
                    typeId.add(typeObject.get("fbasedataid_id"));
                }
                QFilter filter = new QFilter("id", "in", typeId);
                DynamicObjectCollection list = QueryServiceHelper.query("rim_expense_type", "number", new QFilter[]{filter});
                for (DynamicObject typeObject : list) {
                    billtype.append(typeObject.getString("number")).append(',');
                }
            }


            // sequence_type and sequence_size are kept only when the sequence_no combo value needs
            // verifying by VerifyConstant.needVerify; otherwise they are removed so values picked
            // up by the combo loop are not stored. String.valueOf turns a null value into "null".
            if (VerifyConstant.needVerify(baseMap.get("sequence_no"))) {
                baseMap.put("sequence_type", String.valueOf(this.getModel().getValue("sequence_type")));
                baseMap.put("sequence_size", String.valueOf(this.getModel().getValue("sequence_size")));
            } else {
                //不需要配置 移除
                baseMap.remove("sequence_type");
                baseMap.remove("sequence_size");
            }

            // A configId in the opening params means an existing scheme is edited; otherwise the
            // page cache may hold the id written after an earlier save in this page, so a second
            // save updates instead of inserting.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object configId = customParams.get("configId");
            if (configId == null) {
                configId = this.getPageCache().get("configId");
            }

            //保存数据
            String name = (String) this.getModel().getValue("name");
            if (StringUtils.isBlank(name)) {
                this.getView().showTipNotification("请输入方案名称", 3000);
                return;
            }
            //方案名称不能重复
            QFilter nameFilter = new QFilter("name", "=", name);
            // A hit is a conflict only when its id differs from the scheme being edited; with a
            // null configId the comparison is against "null", so any existing scheme with this
            // name blocks creation.
            DynamicObject exists = QueryServiceHelper.queryOne("rim_verify", "id", new QFilter[]{nameFilter});
            if (exists != null && !exists.get("id").toString().equals(configId + "")) {
                this.getView().showErrorNotification("方案名称不能重复");
                return;
            }
            DynamicObject object = null;
            RequestContext requestContext = RequestContext.get();

            // A new record gets creator and create time; an existing one is loaded whole and only
            // gets modifier and update time, so fields not set below keep their stored values.
            if (configId == null) {
                object = BusinessDataServiceHelper.newDynamicObject("rim_verify");
                object.set("create_time", new Date());
                object.set("creater", requestContext.getUserId());
            } else {
                object = BusinessDataServiceHelper.loadSingle(configId, "rim_verify");
                object.set("update_time", new Date());
                object.set("modifier", requestContext.getUserId());
            }
            object.set("base_config", SerializationUtils.toJsonString(baseMap));
            object.set("name", this.getModel().getValue("name"));
            object.set("bill_type", billtype.toString());
            object.set("sequence_type", seqtype.toString());
            // Every save sets status to "1".
            object.set("status", "1");
            //设置适用范围 1-全部 2-指定
            if (Boolean.FALSE.equals(this.getModel().getValue("scope"))) {
                object.set("scope", "2");
                DynamicObjectCollection orgEntry = object.getDynamicObjectCollection("org_entry");
                // The stored org entry is cleared and rebuilt from the form rows so removed rows
                // do not survive; if no rows exist the method returns before saving, so nothing is
                // written.
                orgEntry.clear();

                int count = this.getModel().getEntryRowCount("org_entry");
                if (count < 1) {
                    this.getView().showTipNotification("请先选择适用组织", 2000);
                    return;
                }
                //去重
                Set<Object> set = new HashSet<>(8);
                for (int i = 0; i < count; i++) {
                    Object obj = this.getModel().getValue("org", i);
                    if (set.add(obj)) {
                        DynamicObject orgObject = orgEntry.addNew();
                        orgObject.set("org", obj);
                    }
                }
            } else {
                DynamicObjectCollection collect = object.getDynamicObjectCollection("org_entry");
                collect.clear();
                object.set("scope", "1");
            }

            //构建个性化json数据
            int count = this.getModel().getEntryRowCount(ENTRY_CUSTOM);
            JSONArray customArray = new JSONArray();
            for (int i = 0; i < count; i++) {
                JSONObject obj = new JSONObject();
                String custom_name = (String) this.getModel().getValue("custom_name", i);
                String custom_desc = (String) this.getModel().getValue("custom_desc", i);
                String custom_level = (String) this.getModel().getValue("custom_level", i);
                String custom_invoice_type = (String) this.getModel().getValue("custom_invoice_type", i);
                String custom_config = (String) this.getModel().getValue("custom_config", i);

                obj.put("custom_name", custom_name);
                obj.put("custom_desc", custom_desc);
                obj.put("custom_level", custom_level);
                obj.put("custom_invoice_type", custom_invoice_type);
                obj.put("custom_config", custom_config);

                customArray.add(obj);
            }

            object.set("custom_config_tag", customArray.toJSONString());
            //页面上加的敏感词、黑名单（载入时从 sensitive_word、black_list 读回）
            object.set("sensitive_word", entryValues(ENTRY_SENSE, KEY_SENSE));
            object.set("black_list", entryValues(ENTRY_BLACKLIST, KEY_BLACKLIST));
            //执行保存
            SaveServiceHelper.save(new DynamicObject[]{object});
            // The id exists once the save completes; caching it sends the next save down the
            // update path.
            this.getPageCache().put("configId", object.get("id").toString());
            this.getView().showSuccessNotification("保存成功", 3000);
        }
    }


    /**
     * 分录各行某字段的值（JSON 数组）
     */
    private String entryValues(String entry, String key) {
        // Each row's value is added as is, so an empty row becomes a JSON null element.
        JSONArray values = new JSONArray();
        for (int i = 0; i < this.getModel().getEntryRowCount(entry); i++) {
            values.add(this.getModel().getValue(key, i));
        }
        return values.toJSONString();
    }

    /**
     * Without a configId nothing is loaded and the form stays empty for a new scheme.
     */
    private void loadData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object configId = customParams.get("configId");
        if (configId != null) {
            //加载数据

            DynamicObject object = BusinessDataServiceHelper.loadSingle(configId, "rim_verify");
            String baseConfig = object.getString("base_config");
            if (StringUtils.isNotEmpty(baseConfig)) {
                // A field is set only when base_config has a non-empty value under its exact
                // property name, so keys written by the save loop map straight back onto fields.
                JSONObject baseObject = JSONObject.parseObject(baseConfig);
                MainEntityType entityType = this.getModel().getDataEntityType();

                for (IDataEntityProperty property : entityType.getProperties()) {
                    String value = baseObject.getString(property.getName());
                    if (StringUtils.isNotEmpty(value)) {
                        this.getModel().setValue(property.getName(), value);
                    }
                }
            }
            String billType = object.getString("bill_type");

            if (StringUtils.isNotEmpty(billType)) {
                String[] types = billType.split(",");
                // A code ticks its checkbox only when a bill_type_ control with that suffix
                // exists; every code is also looked up as a rim_expense_type number, at most 100
                // ids, to refill the basedata field.
                for (String type : types) {
                    Control con = this.getControl("bill_type_" + type);
                    if (con != null) {
                        this.getModel().setValue("bill_type_" + type, Boolean.TRUE);
                    }
                }
                QFilter filter = new QFilter("number", "in", types);
                List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense_type", new QFilter[]{filter}, "id", 100);
                this.getModel().setValue("bill_type", list.toArray());
            }
            String sensitive_word = object.getString("sensitive_word");

            if (StringUtils.isNotEmpty(sensitive_word)) {
                // Each stored word becomes one new entry row, in stored order.
                JSONArray secArray = JSONObject.parseArray(sensitive_word);
                for (int i = 0; i < secArray.size(); i++) {
                    int index = this.getModel().createNewEntryRow("sensitive_word_entry");
                    //初始值加载数据
                    this.getModel().setValue("sensitive_word_value", secArray.getString(i), index);
                }
            }


            String black_list = object.getString("black_list");
            if (StringUtils.isNotEmpty(black_list)) {
                JSONArray blackArray = JSONObject.parseArray(black_list);
                for (int i = 0; i < blackArray.size(); i++) {
                    int index = this.getModel().createNewEntryRow("blacklist_entry");
                    this.getModel().setValue("black_list_value", blackArray.getString(i), index);
                }
            }

            this.getModel().setValue("name", object.getString("name"));

            String scope = object.getString("scope");

            // Only "2" restores the org panel and rows; any other value, including null, is shown
            // as all orgs.
            if ("2".equals(scope)) {
                //显示适用组织面板
                this.getView().setVisible(true, "org_advconap");
                this.getModel().setValue("scope", Boolean.FALSE);

                DynamicObjectCollection collect = object.getDynamicObjectCollection("org_entry");
                if (!CollectionUtils.isEmpty(collect)) {
                    for (DynamicObject dy : collect) {

                        int index = this.getModel().createNewEntryRow("org_entry");
                        //初始值加载数据
                        this.getModel().setValue("org", dy.getDynamicObject("org"), index);
                    }
                }
            } else {
                this.getModel().setValue("scope", Boolean.TRUE);
            }

            String custom_config = object.getString("custom_config_tag");

            if (StringUtils.isNotEmpty(custom_config)) {
                try {
                    // A malformed value stops filling at the failing element; rows already created
                    // remain.
                    JSONArray customArray = JSONArray.parseArray(custom_config);
                    for (int i = 0; i < customArray.size(); i++) {
                        JSONObject obj = customArray.getJSONObject(i);
                        int index = this.getModel().createNewEntryRow(ENTRY_CUSTOM);
                        this.getModel().setValue("custom_name", obj.getString("custom_name"), index);
                        this.getModel().setValue("custom_desc", obj.getString("custom_desc"), index);
                        this.getModel().setValue("custom_level", obj.getString("custom_level"), index);
                        this.getModel().setValue("custom_invoice_type", obj.getString("custom_invoice_type"), index);
                        this.getModel().setValue("custom_config", obj.getString("custom_config"), index);
                    }
                } catch (Exception e) {
                }

            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read; for scope, true hides the org panel and false or null
        // shows it.
        Object newValue = changeSet[0].getNewValue();

        if ("scope".equals(propertyName)) {
            if (Boolean.TRUE.equals(newValue)) {
                this.getView().setVisible(false, "org_advconap");
            } else {
                this.getView().setVisible(true, "org_advconap");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Each dialog is opened with the target entry key as actionId, which closedCallBack passes
        // straight to createNewEntryRow.
        Control control = (Control) evt.getSource();

        if (BTN_ADD_SENSE.equals(control.getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_add_word");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, ENTRY_SENSE);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (BTN_ADD_BLACKLIST.equals(control.getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_add_black_list");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, ENTRY_BLACKLIST);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // The actionId set in each CloseCallBack tells which dialog closed.
        String actionId = closedCallBackEvent.getActionId();
        //可能是个性化配置的回调参数
        if (PAGE_CUSTOM.equals(actionId)) {
            Object result = closedCallBackEvent.getReturnData();
            if (result != null) {
                //个性化配置回调
                Map<String, String> map = (Map<String, String>)result;
                String oldIndex = map.get("index");
                int index = 0;
                if (oldIndex != null) {
                    index = Integer.parseInt(oldIndex);
                } else {
                    index = this.getModel().createNewEntryRow(ENTRY_CUSTOM);
                }
                this.getModel().setValue("custom_name", map.get("custom_name"), index);
                this.getModel().setValue("custom_level", map.get("custom_level"), index);
                this.getModel().setValue("custom_invoice_type", map.get("custom_invoice_type"), index);
                this.getModel().setValue("custom_desc", map.get("custom_desc"), index);
                this.getModel().setValue("custom_config", map.get("custom_config"), index);
            }
        } else if (ENTRY_SENSE.equals(actionId)) {
            // The add dialogs return one string; null or empty, as on cancel, adds no row.
            String result = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(result)) {
                int i = this.getModel().createNewEntryRow(actionId);
                this.getModel().setValue(KEY_SENSE, result, i);
            }
        } else if (ENTRY_BLACKLIST.equals(actionId)) {
            String result = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(result)) {
                int i = this.getModel().createNewEntryRow(actionId);
                this.getModel().setValue(KEY_BLACKLIST, result, i);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }

    /**
     * 授权：只显示有权限的组织
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {

        // Collects the orgs where the user holds the given permission on rim_invoice; when not all
        // orgs are allowed, an id-in filter is added to the F7 list.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) arg0.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent rowClickEvent) {
        //获取行
        int index = rowClickEvent.getRowIndex();
        Map<String, Object> result = new HashMap<>(8);
        result.put("custom_name", (String) this.getModel().getValue("custom_name", index));
        result.put("custom_level", (String) this.getModel().getValue("custom_level", index));
        result.put("custom_invoice_type", (String) this.getModel().getValue("custom_invoice_type", index));
        result.put("custom_desc", (String) this.getModel().getValue("custom_desc", index));
        result.put("custom_config", (String) this.getModel().getValue("custom_config", index));
        result.put("index", index+"" );

        //打开个性化配置页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PAGE_CUSTOM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, PAGE_CUSTOM);
        showParameter.setCustomParams(result);

        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
