/*
 * Opens the accounting vouchers linked to one invoice. Both public methods read a single
 * rim_invoice row, by id or by serial number, and pass it to openView. openView finds
 * rim_vouch_relation rows whose billid equals that serial number, keeps their positive vouchid
 * values, and asks gl_voucher which of those ids it holds. A single remaining voucher opens as a
 * bill in view status and several open as a filtered voucher list, each in a new main tab. A
 * missing invoice or blank serial number ends without any message, while an empty result at any
 * later step shows a tip.
 */
package kd.imc.rim.formplugin.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 凭证详情
 */
public class OpenVoucherDetailService {

    /**
     * 凭证详情
     */
    public static void openVoucherViewByMainId(AbstractFormPlugin plugin, Long mainId) {
        QFilter filter = new QFilter("id", "=", mainId);
        // If no row matches, queryOne yields null and openView then does nothing, not even a tip.
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,vouch_no", new QFilter[]{filter});

        openView(plugin,invoice);
    }

    /**
     * 凭证详情
     */
    public static void openVoucherViewBySerialNo(AbstractFormPlugin plugin, String serialNo) {
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,vouch_no", new QFilter[]{filter});

        openView(plugin,invoice);
    }

    private static void openView(AbstractFormPlugin plugin,DynamicObject invoice ){
        // 查询凭证关联关系
        if (invoice != null) {
            String serialNo = invoice.getString("serial_no");
            // The serial number is the key into the relation table, so a blank value ends the
            // lookup silently.
            if (StringUtils.isNotEmpty(serialNo)) {
                QFilter billidFilter = new QFilter("billid", "=", serialNo);
                QFilter billTypeFilter = null;
                DynamicObjectCollection list = QueryServiceHelper.query("rim_vouch_relation", "resource,vouch_no,vouchid,billid,account_time",new QFilter[]{billidFilter,billTypeFilter});
                if (CollectionUtils.isEmpty(list)) {
                    plugin.getView().showTipNotification("没有凭证单信息", 2000);
                } else {
                    List<Long> voucherIdList = new ArrayList<>(list.size());
                    for (DynamicObject vouch:list){
                        // The id is read through BigDecimalUtil and only values above zero are
                        // kept; for example, relation rows with vouchid 0 and 1001 leave the list
                        // as [1001].
                        Long pkId = BigDecimalUtil.transDecimal(vouch.get("vouchid")).longValue();
                        if(pkId > 0L){
                            voucherIdList.add(pkId);
                        }
                    }
                    if (voucherIdList.isEmpty()) {
                        plugin.getView().showTipNotification("没有凭证单信息", 2000);
                        return;
                    }
                    QFilter filter1 = new QFilter("id", "in", voucherIdList);
                    // Only ids that gl_voucher actually returns survive this step, so a relation
                    // row pointing at a voucher that is no longer present drops out here. The
                    // result is capped at the number of ids requested.
                    List<Object> pkList = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{filter1}, null, voucherIdList.size());
                    if (CollectionUtils.isEmpty(pkList)) {
                        plugin.getView().showTipNotification("没有凭证单信息", 2000);
                        return;
                    }
                    // Exactly one voucher opens directly as a bill in view status, not as a
                    // one-row list.
                    if (pkList.size() == 1) {
                        BillShowParameter showParameter = new BillShowParameter();
                        showParameter.setPkId(pkList.get(0));
                        showParameter.setFormId("gl_voucher");
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        showParameter.setStatus(OperationStatus.VIEW);
                        plugin.getView().showForm(showParameter);
                    } else {
                        ListShowParameter showParameter = new ListShowParameter();
                        showParameter.setBillFormId("gl_voucher");
                        // 设置过滤条件
                        List<QFilter> qFilters = new ArrayList<>(1);

                        // The list is limited to the primary keys confirmed above rather than to
                        // the raw ids from the relation rows.
                        qFilters.add(new QFilter("id", "in", pkList));
                        showParameter.getListFilterParameter().setQFilters(qFilters);
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        // Both filter panels are hidden, so the list offers no way to widen the
                        // selection beyond these vouchers.
                        showParameter.setShowFilter(false);
                        showParameter.setShowQuickFilter(false);
                        // The org and booktype custom parameters are passed to the voucher list as
                        // empty strings.
                        showParameter.getCustomParams().put("org", "");
                        showParameter.getCustomParams().put("booktype", "");
                        plugin.getView().showForm(showParameter);
                    }
                }
            }
        }
    }

}
