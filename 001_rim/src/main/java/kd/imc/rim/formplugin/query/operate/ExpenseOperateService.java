/*
 * Links selected, unused invoices to an expense claim in two steps. operate checks the selection
 * and stops if any invoice has a non-empty expense_status other than "1". Otherwise it collects
 * the distinct serial numbers and opens the modal rim_add_expense form. The same serial list is
 * kept in the page cache under add_expense_serials, because closedCallBack runs when that form
 * closes with data and reads the list back. It uses the list to build an ExpenseDTO and saves the
 * binding through ExpenseService. Only a successful save clears the list selection and refreshes
 * the list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExpenseOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(ExpenseOperateService.class);

    public ExpenseOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }


    @Override
    public void operate() {
        if (checkPermission()) {
            // 获取选择的发票信息,多个serial_no,逗号隔开
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification("请先选择发票", 2000);
                return;
            }
            // 弹出快速添加报销单界面
            LOGGER.info("维护报销信息，pkValue：{}，", selectCollection.getPrimaryKeyValues());
            // Reloads the selected invoices by primary key so that serial_no and expense_status
            // can be checked for each one.
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                                                                                 "id,serial_no,expense_status,total_amount",
                                                                                 new QFilter[] {filte});
            StringBuilder serialNos = new StringBuilder();
            Map<String, String> invoiceMap = new HashMap<>(invoiceCollection.size());
            for (DynamicObject object : invoiceCollection) {
                String expense_status = object.getString("expense_status");
                // An empty status counts as unused, just like "1". The first invoice with any
                // other status stops the whole action, so nothing is cached and no form is opened.
                if (!StringUtils.isEmpty(expense_status) && !"1".equals(expense_status)) {
                    plugin.getView().showTipNotification("部分发票在用或者已用，请选择“未用”状态的发票进行。", 2000);
                    return;
                }
                String serial_no = object.getString("serial_no");
                // Each serial number is added once and followed by a comma. Invoices A, B, A
                // therefore give "A,B," and closedCallBack strips the trailing comma.
                if (!invoiceMap.containsKey(serial_no)) {
                    serialNos.append(serial_no).append(',');
                    invoiceMap.put(serial_no, serial_no);
                }
            }
            // Caching the list lets closedCallBack know which invoices were chosen when the modal
            // form closes.
            plugin.getPageCache().put("add_expense_serials", serialNos.toString());
            FormShowParameter showParameter = new FormShowParameter();
            // 需要绑定的发票流水号,多个逗号隔开
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("serials", serialNos.toString());
            showParameter.setCustomParams(customParams);
            LOGGER.info("维护报销信息，customParam：{}，", customParams);
            showParameter.setFormId("rim_add_expense");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback carries the plugin and this action's type as its action id.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // A null return means the form closed without data, and no binding is made.
        if (data != null) {
            String serials = (String) plugin.getPageCache().get("add_expense_serials");
            // Drops the trailing comma before splitting, so "A,B," becomes "A,B" and then ["A",
            // "B"]. The cached value must hold at least one serial.
            String[] serialnos = serials.substring(0, serials.length() - 1).split(",");
            // 绑定发票和报销,调用发票绑定报销接口
            // 设置数据
            ExpenseDTO dto = new ExpenseDTO();
            dto.setExpenseId((String) data.get("expense_id"));
            dto.setExpenseNum((String) data.get("expense_num"));
            // Every binding made from this list uses resource "1" and status "60".
            dto.setResource("1");
            dto.setStatus("60");
            List<ExpenseInvoiceDTO> list = new ArrayList<>(serialnos.length);
            List<String> serialList = new ArrayList<String>(serialnos.length);
            for (String serialNo : serialnos) {
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(serialNo);
                serialList.add(serialNo);
                list.add(invoiceDto);
            }
            // The log entry is written before the save, so it exists even when the save below
            // fails.
            InvoiceLog.insert("expense", serialList, dto.getExpenseNum());
            dto.setInvoiceList(list);
            // 执行
            ExpenseService service = new ExpenseService();
            try {
                service.save(dto);
            } catch (MsgException e) {
                // On a MsgException the message is shown and the method returns, leaving the
                // selection and the list unchanged.
                this.plugin.getView().showErrorNotification("操作失败:" + e.getMessage());
                return;
            }
            // The selection is cleared and the billlistap list reloaded only after a successful
            // save.
            BillList billlist = (BillList)this.plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }

}
