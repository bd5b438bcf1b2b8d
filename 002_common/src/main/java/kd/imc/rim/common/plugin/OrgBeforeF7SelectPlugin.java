/*
 * Restricts a form's organization pickers to the orgs the current user may access. On registration
 * it looks for a company field and a tax-org field under several possible keys, and attaches
 * itself as the before-F7 listener of each one it finds. When a picker opens, a tax field gets its
 * org function id from tenant configuration. Unless the user holds permission on all orgs, an
 * id-in filter over the permitted orgs is also added.
 */
package kd.imc.rim.common.plugin;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 公司的 F7 弹出之前事件
 **/
public class OrgBeforeF7SelectPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Keys are tried in order and the first existing control wins; a form with none of them
        // gets no listener.
        BasedataEdit orgBase = (BasedataEdit) this.getView().getControl("org");
        if (null == orgBase) {
            orgBase = (BasedataEdit) this.getView().getControl("orgid");
        }
        if (orgBase != null) {
            orgBase.addBeforeF7SelectListener(this);
        }

        BasedataEdit taxBase = (BasedataEdit) this.getView().getControl("tax_org");
        if (null == taxBase) {
            taxBase = (BasedataEdit) this.getView().getControl("taxorg");
        }

        if (null == taxBase) {
            taxBase = (BasedataEdit) this.getView().getControl("taxorg.name");
        }

        if (taxBase != null) {
            taxBase.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        BasedataEdit sourceCtrl = (BasedataEdit) beforeF7SelectEvent.getSource();
        // Any key containing "tax" (tax_org, taxorg, taxorg.name) is treated as a tax field, while
        // org and orgid only get the permission filter.
        String field = sourceCtrl.getKey();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        // 税务组织字段按租户配置选择组织职能
        if (field.indexOf("tax") >= 0) {
            if (TenantUtils.useNewTaxOrg()) {
                formShowParameter.setCustomParam("orgFuncId", "40");
            } else {
                formShowParameter.setCustomParam("orgFuncId", "10");
            }
        }

        // The id filter is appended to the list's existing QFilters rather than replacing them, so
        // other filters stay in force.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

}
