/*
 * Helpers that act on the view of a form plugin. They open a modal form or a list page, push
 * summary data to a list control, hide toolbar buttons and show messages. When openDialog and
 * openListPage get a callback key, they register a CloseCallBack on the plugin, so the plugin's
 * close handler receives that key when the opened form closes. showMessage picks between a tip and
 * an operation-result dialog by counting lines.
 */
package kd.imc.rim.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ViewUtil {

    /**
     * The server JVM's line separator; showMessage splits on it to tell one-line messages from
     * multi-line ones.
     */
    public final static String LINE_SEPARATOR = System.getProperty("line.separator");

    public static void openDialog(AbstractFormPlugin plugin, String titleName, Map<String, Object> customParams,
                                  String formId, String callBackKey) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // A caption is set only for a non-empty title; otherwise the form keeps its own caption.
        if(!StringUtils.isEmpty(titleName)) {
            formShowParameter.setCaption(titleName);
        }
        // Always opened modal; custom params are attached only when the map is not null.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if(customParams != null){
            formShowParameter.setCustomParams(customParams);
        }
        if (StringUtils.isNotBlank(callBackKey)) {
            CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackKey);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        plugin.getView().showForm(formShowParameter);
    }

    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackKey,
                                    boolean lookUp, boolean isMultiSelect, Object[] pkIds){
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        parameter.setLookUp(lookUp);
        // Rows are preselected only when ids are given.
        if(pkIds != null && pkIds.length > 0){
            parameter.setSelectedRows(pkIds);
        }

        if(qFilter != null){
            // Adds to the list's own filter collection, so the given filter combines with any
            // filters already there.
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }

        if(StringUtils.isNotBlank(callBackKey)){
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        }

        plugin.getView().showForm(parameter);
    }
    // 单据列表设置合计数据
    @SuppressWarnings({"unchecked"})
    public static void setSummaryData(AbstractFormPlugin plugin, String entryentity, Map<String, Object> map) {
        IClientViewProxy clientViewProxy = (IClientViewProxy)plugin.getView().getService(IClientViewProxy.class);
        // Passes the whole map to the client method setFloatButtomData of the control named by
        // entryentity.
        clientViewProxy.invokeControlMethod(entryentity, "setFloatButtomData", new Object[]{map});
    }

    public static void hideToolbar(AbstractFormPlugin plugin, String... button) {
        IFormView mainView = plugin.getView().getMainView();
        // Buttons are hidden only when the view has no main view; otherwise nothing changes.
        if(mainView == null) {
            plugin.getView().setVisible(Boolean.FALSE, button);
        }
    }

    public static void showMessage(AbstractFormPlugin plugin, String message) {
        // One line gives a tip notification. More lines give an operation-result dialog that is
        // marked as failed and carries the full text.
        String[] messages = message.split(LINE_SEPARATOR);
        if (messages.length == 1) {
            plugin.getView().showTipNotification(message);
        } else {
            // Changes the show type on this view's own show parameter to modal before the result
            // is shown.
            plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(message);
            plugin.getView().showOperationResult(operationResult);
        }
    }
}
