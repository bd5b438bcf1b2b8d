/*
 * Loads every row of the invoice-cloud configuration entity into the entry grid, one row per
 * configured organization with its tax registration number and firm name, replacing whatever the
 * grid held. When the toolbar "save" item is clicked, each selected row whose organization has no
 * bdm_org record yet and whose tax number is non-empty gets one. The enterprise base-info record
 * with that tax number is reused, or created from the row's tax number and name. Its id is then
 * linked to a new bdm_org record that copies the number and name of the bos_org organization.
 */
package kd.imc.rim.formplugin.org;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织与税号映射
 *
 */
public class OrgTaxNoInitPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Registering the toolbar is what routes its clicks to itemClick; without it the save item
        // would do nothing.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is rebuilt from the configuration every time the form is created, so it shows
        // the current configuration rather than previously saved entry rows.
        loadData();
    }

    private void loadData() {
        // 查询所有的配置信息
        DynamicObjectCollection configResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg",
                "org.id as org_id,taxregnum,firmname", null);
        // 清空原内容
        getModel().deleteEntryData("entryentity");
        for (DynamicObject obj : configResult) {
            int index = getModel().createNewEntryRow("entryentity");
            // The org field is set from the raw organization id; itemClick later reads the same
            // field back as a DynamicObject and takes its "id".
            getModel().setValue("org", obj.get("org_id"), index);
            getModel().setValue("tax_no", obj.get("taxregnum"), index);
            getModel().setValue("tax_name", obj.get("firmname"), index);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("save".equals(evt.getItemKey())) {
            // 保存选中数据
            EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
            // Only the rows selected in the grid are processed; with no selection the loop does
            // not run and nothing is saved.
            int[] selectRows = entryGrid.getSelectRows();

            for (int rowId : selectRows) {
                DynamicObject org = (DynamicObject) getModel().getValue("org", rowId);
                Long orgId = org.getLong("id");
                // The same id filter is used for both bos_org and bdm_org, because the new bdm_org
                // record is given the organization's own id as its key.
                QFilter filter = new QFilter("id", "=", orgId);
                DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org",
                        "id, number,name", new QFilter[]{filter});
                String taxNo = (String) getModel().getValue("tax_no", rowId);
                String taxName = (String) getModel().getValue("tax_name", rowId);
                // 组织管控制组信息，看下是否已存在 bdm_org
                DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org",
                        "id,longnumber,epinfo.id as epinfo", new QFilter[]{filter});
                // Each organization is added at most once: a row is skipped when bdm_org already
                // has a record with this id or when its tax number is empty. For example, with
                // three selected rows where one already exists, two records are created.
                if (CollectionUtils.isEmpty(collection) && StringUtils.isNotEmpty(taxNo)) {
                    // 企业信息查找税号
                    QFilter numberfilter = new QFilter("number", "=", taxNo);
                    DynamicObjectCollection epcollection = QueryServiceHelper.query("bdm_enterprise_baseinfo",
                            "id", new QFilter[]{numberfilter});
                    Object epId = null;
                    // 如果没有,创建新的
                    if (CollectionUtils.isEmpty(epcollection)) {
                        // 如果企业没有，先新增
                        DynamicObject epobj = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
                        epobj.set("name", taxName);
                        epobj.set("number", taxNo);
                        SaveServiceHelper.save(new DynamicObject[]{epobj});
                        // The id is read after saving, and this is the value stored in the bdm_org
                        // record's epinfo field.
                        epId = epobj.get("id");
                    } else {
                        // When several enterprise records share the tax number, the first one
                        // returned is linked.
                        epId = epcollection.get(0).get("id");
                    }
                    // 组织新增
                    DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bdm_org");
                    orgObj.set("id", orgId);
                    orgObj.set("number", orgInfo.getString("number"));
                    orgObj.set("name", orgInfo.getString("name"));
                    // 业务状态，固定传C
                    orgObj.set("status", "C");
                    orgObj.set("epinfo", epId);
                    // 管控内容，固定传1
                    orgObj.set("enterprisemainorg", "1");
                    // 创建日期
                    orgObj.set("createtime", new Date());
                    // longnumber is filled with the organization id as well.
                    orgObj.set("longnumber", orgId);
                    SaveServiceHelper.save(new DynamicObject[]{orgObj});
                }
            }
        }
    }
}
