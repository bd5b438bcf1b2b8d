/*
 * Opens the invoice detail page in a new main tab from a list view. With no rows selected, the
 * page opens with no parameters. Otherwise the selected invoices are read from rim_invoice, and
 * those whose type is among InputInvoiceTypeEnum.getDetialType() are grouped as invoice type code
 * to serial numbers. That map reaches the page as the JSON custom parameter "serialNoMapStr".
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 打开发票明细页面的操作类
 */
public class InvoiceDetailOperateService extends InvoiceOperateService {


    public InvoiceDetailOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        super.operate();

        // The plugin must be a list plugin whose view is an IListView, or this cast fails.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        //未选中数据时直接打开明细页面；选中时只把支持明细展示的发票传给明细页面

        String invoiceDetailFormId = "rim_invoice_query_detail";


        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(invoiceDetailFormId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showForm(formShowParameter);
            return;
        }
        Object[] pkValues = selectCollection.getPrimaryKeyValues();

        // Keyed by the enum's code, each value lists the serial numbers of selected invoices of
        // that type. The initial capacity is the number of detail-capable types.
        Map<Long, List<String>> typeSerialNoMap = new HashMap<>(InputInvoiceTypeEnum.getDetialType().length);
        //查询选中的主发票数据，获取其中支持明细详情的serialNo
        if (pkValues != null && pkValues.length > 0) {
            QFilter mainIdFilter = new QFilter("id", "in", pkValues);
            // Only serial_no and invoice_type are read, for the rows whose id is among the
            // selected primary keys.
            DynamicObjectCollection mainInvoice = QueryServiceHelper.query("rim_invoice", "serial_no, invoice_type", mainIdFilter.toArray());
            if (CollectionUtils.isEmpty(mainInvoice)) {
                plugin.getView().showErrorNotification("找不到id为" + Arrays.toString(pkValues) + "的发票信息");
                return;
            }
            for (DynamicObject mainObj : mainInvoice) {
                if (ObjectUtils.isEmpty(mainObj)) {
                    continue;
                }
                Long invoiceTypeCode = mainObj.getLong("invoice_type");
                InputInvoiceTypeEnum invoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceTypeCode);
                Long invoiceType = invoiceTypeEnum.getCode();
                // Invoices whose type does not support detail display are skipped and never reach
                // the page.
                if (!Arrays.asList(InputInvoiceTypeEnum.getDetialType()).contains(invoiceTypeEnum)) {
                    continue;
                }
                String serialNo = mainObj.getString("serial_no");
                List<String> serialNos = typeSerialNoMap.get(invoiceType);
                // A list is created the first time a type is seen, and putting the same list back
                // each time is harmless. For example, two selected invoices of one detail type
                // with serials A and B give {code:[A,B]}.
                if (CollectionUtils.isEmpty(serialNos)) {
                    serialNos = new ArrayList<>(8);
                }
                serialNos.add(serialNo);
                typeSerialNoMap.put(invoiceType, serialNos);
            }
            // If every selected invoice was skipped, the user is told there are no details and the
            // page is not opened.
            if (CollectionUtils.isEmpty(typeSerialNoMap)) {
                plugin.getView().showErrorNotification("当前发票类型无明细数据展示");
                return;
            }
        }
        // If the selection yields no primary keys, the map stays empty and the page opens with an
        // empty JSON map.
        String serialNoMapStr = SerializationUtils.toJsonString(typeSerialNoMap);
        formShowParameter.setCustomParam("serialNoMapStr", serialNoMapStr);
        plugin.getView().showForm(formShowParameter);
    }


}
