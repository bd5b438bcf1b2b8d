// 苍穹平台(Cosmic)的替身：表单视图。
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showErrMessage(String message, String title);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String title);

    <T> T getService(Class<T> type);

    void showLoading(LocaleString text);

    void hideLoading();

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void returnDataToParent(Object data);

    void close();

    boolean existView(String pageId);

    IFormView getMainView();

    void activate();

    void sendFormAction(IFormView view);

    void addClientCallBack(String id, int milliseconds);

    void executeClientCommand(String command, Object... args);

    void setStatus(OperationStatus status);

    OperationResult invokeOperation(String operateKey);
}
