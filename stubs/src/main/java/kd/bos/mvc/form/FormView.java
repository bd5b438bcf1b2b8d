// 苍穹平台(Cosmic)的替身：表单视图的实现。记下插件对视图做的一切（消息、打开的表单、控件属性、返回数据、关闭、打开的链接），
// 控件按调用处期望的类型给出（standin.CastSite），控件的监听登记在视图上，由 standin.Host 派发事件。
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;
import standin.CastSite;
import standin.DataModel;
import standin.FormLayout;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private final FormShowParameter parameter;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final DataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
    private final Map<String, Map<String, Set<Object>>> listeners = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private Object returnData;
    private boolean returned;
    private boolean closed;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.model = new DataModel(getEntityId(), plugins);
        VIEWS.put(parameter.getPageId(), this);
    }

    /** 替身自有：按页面号找已打开的视图，没有时为 null。 */
    public static FormView find(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** 替身自有：挂上插件（平台按表单配置的插件类名加载）。 */
    public void addPlugin(IFormPlugin plugin) {
        plugins.add(plugin);
        if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            ((kd.bos.form.plugin.AbstractFormPlugin) plugin).setView(this);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return parameter.getFormId();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    /** 控件，其类型为调用处转成的类型（没有表单布局，见 standin.CastSite）；表单布局说不在表单上的控件为 null。 */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (FormLayout.absent(parameter.getFormId(), key)) {
            return null;
        }
        Class<?> wanted = CastSite.expected();
        return (T) control(key, wanted != null && Control.class.isAssignableFrom(wanted)
            ? wanted.asSubclass(Control.class) : null);
    }

    /** 替身自有：给出控件；已给出的控件不是所要的类型时换成该类型（属性与监听都记在视图上，不会丢）。type 为 null 时不限类型。 */
    public synchronized Control control(String key, Class<? extends Control> type) {
        Control c = controls.get(key);
        if (c == null || type != null && !type.isInstance(c)) {
            c = newControl(type == null ? Control.class : type);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return c;
    }

    /** 替身自有：已给出的控件，没有为 null。 */
    public synchronized Control existingControl(String key) {
        return controls.get(key);
    }

    private static Control newControl(Class<? extends Control> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return new Control();
        }
    }

    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : VIEWS.get(parameter.getParentPageId());
    }

    public IFormView getViewNoPlugin(String pageId) {
        return find(pageId);
    }

    /** 替身自有：记下设到控件（或字段）上的属性。 */
    public synchronized void record(String key, String property, Object value) {
        controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(property, value);
    }

    /** 替身自有：设到控件（或字段）上的某个属性，没设过为 null。 */
    public synchronized Object recorded(String key, String property) {
        Map<String, Object> state = controlStates.get(key);
        return state == null ? null : state.get(property);
    }

    /** 替身自有：登记控件的监听（click、itemClick、upload、hyperLink ...）。 */
    public synchronized void listen(String key, String kind, Object listener) {
        listeners.computeIfAbsent(kind, k -> new LinkedHashMap<>()).computeIfAbsent(key, k -> new LinkedHashSet<>())
            .add(listener);
    }

    /** 替身自有：某类监听，按控件标识。 */
    public synchronized Map<String, Set<Object>> listeners(String kind) {
        return new LinkedHashMap<>(listeners.getOrDefault(kind, new LinkedHashMap<>()));
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            record(k, "visible", visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            record(k, "enable", enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            record(k, "enable[" + row + "]", enable);
        }
    }

    /**
     * Empty here; on the platform it sends the model's current values to the client.
     */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record(key, "metadata", metadata);
    }

    private synchronized void message(String type, String text, Object extra) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("text", text);
        if (extra != null) {
            m.put("callBackId", extra);
        }
        messages.add(m);
    }

    public void showTipNotification(String message) {
        message("tip", message, null);
    }

    /**
     * duration is ignored here, as in the other timed notifications; the platform uses it for how
     * long the notice is shown.
     */
    public void showTipNotification(String message, Integer duration) {
        message("tip", message, null);
    }

    public void showSuccessNotification(String message) {
        message("success", message, null);
    }

    public void showSuccessNotification(String message, Integer duration) {
        message("success", message, null);
    }

    public void showErrorNotification(String message) {
        message("error", message, null);
    }

    public void showMessage(String message) {
        message("message", message, null);
    }

    public void showErrMessage(String message, String title) {
        message("errMessage", title + ": " + message, null);
    }

    /** 操作结果：成功或失败的消息，随后是结果中的每条提示（级别: 消息）。 */
    public void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String title) {
        showOperationResult(result);
        for (kd.bos.entity.operate.result.OperateErrorInfo info : result.getAllErrorInfo()) {
            message(info.getLevel().name(), title + ": " + info.getMessage(), null);
        }
    }

    public void showOperationResult(kd.bos.entity.operate.result.OperationResult result) {
        message(result.isSuccess() ? "success" : "error", result.getMessage(), null);
    }

    /**
     * showLoading and hideLoading have empty bodies here; the platform shows and hides a loading
     * mask on the page.
     */
    public void showLoading(LocaleString text) {
    }

    public void hideLoading() {
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only records the message with its callback id; no dialog opens and the listener's
        // callback never runs, whereas the platform later calls the plugins' confirmCallBack with
        // the user's answer.
        message("confirm", message, listener == null ? null : listener.getCallBackId());
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener) {
        // These overloads drop the confirm type, button names, detail and custom value that the
        // platform passes to the dialog.
        showConfirm(message, options, listener);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(message, options, listener);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(message, options, listener);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        showConfirm(message, options, listener);
    }

    /** 打开表单：记下参数（不真的打开）；子表单的上级页面为本页面。平台经 JSON 传自定义参数：映射、集合到打开的表单是
     *  JSONObject、JSONArray，日期是 yyyy-MM-dd HH:mm:ss 文本，数字不变。 */
    public synchronized void showForm(FormShowParameter p) {
        p.getCustomParams().replaceAll((k, v) -> v instanceof Map || v instanceof Collection || v instanceof Date
            ? JSON.parse(JSON.toJSONStringWithDateFormat(v, "yyyy-MM-dd HH:mm:ss")) : v);
        p.setParentPageId(getPageId());
        p.setParentFormId(parameter.getFormId());
        shownForms.add(p);
    }

    public synchronized void openUrl(String url) {
        urls.add(url);
    }

    public synchronized void returnDataToParent(Object data) {
        returnData = data;
        returned = true;
    }

    public synchronized void close() {
        closed = true;
    }

    public boolean existView(String pageId) {
        return VIEWS.containsKey(pageId);
    }

    /** 主页面视图：这里没有门户主页面。 */
    public IFormView getMainView() {
        return null;
    }

    /**
     * activate and sendFormAction do nothing here; on the platform both act on the client page.
     */
    public void activate() {
    }

    public void sendFormAction(IFormView view) {
    }

    public void addClientCallBack(String id, int milliseconds) {
        // Recorded only; the platform fires the plugins' clientCallBack after the delay, which
        // never happens here.
        message("clientCallBack", id, null);
    }

    public void executeClientCommand(String command, Object... args) {
        // args are dropped here, while the platform sends them with the command to the client.
        message("clientCommand", command, null);
    }

    /** 执行操作：各插件的 beforeDoOperation（可取消），操作本身，再各插件的 afterDoOperation。 */
    public OperationResult invokeOperation(String operateKey) {
        FormOperate op = FormOperate.of(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        OperationResult result = new OperationResult();
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).beforeDoOperation(before);
            }
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        op.execute(this, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).afterDoOperation(after);
            }
        }
        return result;
    }

    /** 单据状态（查看、修改...），记在以表单标识为键的属性里。 */
    public void setStatus(OperationStatus status) {
        record(getEntityId(), "status", status);
    }

    /** 替身自有：消息（提示、成功、错误、确认框...），按出现的先后。 */
    public synchronized List<Map<String, Object>> messages() {
        return new ArrayList<>(messages);
    }

    /** 替身自有：打开过的表单。 */
    public synchronized List<FormShowParameter> shownForms() {
        return new ArrayList<>(shownForms);
    }

    /** 替身自有：设到控件上的属性，按控件标识。 */
    public synchronized Map<String, Map<String, Object>> controlStates() {
        return new LinkedHashMap<>(controlStates);
    }

    public synchronized List<String> openedUrls() {
        return new ArrayList<>(urls);
    }

    public synchronized boolean isReturned() {
        return returned;
    }

    public synchronized Object returnedData() {
        return returnData;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public kd.bos.form.IClientViewProxy getClientProxy() {
        return new ClientViewProxy(this);
    }

    /** 视图提供的服务：向前端发指令的代理（IClientViewProxy）；其余没有。 */
    public <T> T getService(Class<T> type) {
        return type == kd.bos.form.IClientViewProxy.class ? type.cast(new ClientViewProxy(this)) : null;
    }
}
