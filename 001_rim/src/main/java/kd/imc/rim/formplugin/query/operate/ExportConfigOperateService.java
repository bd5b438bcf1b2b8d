/*
 * Opens the modal rim_query_export_config form and passes it the list's own invoicetype and
 * querytype custom parameters. A close callback tagged with this action's type is attached to the
 * form, so the plugin hears back when it closes.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExportConfigOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(ExpenseOperateService.class);

    public ExportConfigOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // 弹出导出配置界面
        FormShowParameter showParameter = new FormShowParameter();
        // 需要传递的参数
        Map<String, Object> customParams = new HashMap<>(8);
        // Both values are passed on as they are, which means null when the list was opened without
        // them.
        Map<String, Object> param = plugin.getView().getFormShowParameter().getCustomParams();
        Object queryType = param.get("querytype");
        Object invoiceType = param.get("invoicetype");
        customParams.put("invoicetype", invoiceType);
        customParams.put("querytype", queryType);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_query_export_config");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }
}
