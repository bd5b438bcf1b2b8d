// 替身自有：表单之外的运行方式，像平台一样按类名加载并调用：调度任务 execute(RequestContext, Map)、
// web-API 插件 doCustomService(Map)、HTTP 动作 方法(request, response)、升级服务 afterExecuteSqlWithResult、
// 业务服务 DispatchServiceHelper.invokeBizService("imc", "rim", ...)、操作插件的校验器、websocket 监听。
package standin;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Stands in for the platform's scheduler, web-API, HTTP, upgrade, service, operation and websocket
 * runtimes. It loads the named class by reflection through its no-argument constructor and calls
 * the entry point once, on the calling thread. Whatever that run produces is returned.
 */
public final class Runs {

    private Runs() {
    }

    /** 脚本的 run 是否为表单之外的运行方式。 */
    public static boolean handles(JSONObject run) {
        return run.containsKey("task") || run.containsKey("api") || run.containsKey("action")
            || run.containsKey("upgrade") || run.containsKey("service") || run.containsKey("operation")
            || run.containsKey("websocket");
    }

    /** 运行并返回其结果（放在输出的 "return" 下）。 */
    public static Object run(JSONObject run) {
        Map<String, Object> params = run.getJSONObject("params") == null ? new LinkedHashMap<>()
            : new LinkedHashMap<>(run.getJSONObject("params"));
        if (run.containsKey("task")) {
            ((AbstractTask) instance(run.getString("task"))).execute(RequestContext.get(), params);
            return null;
        }
        if (run.containsKey("api")) {
            ApiResult r = ((IBillWebApiPlugin) instance(run.getString("api"))).doCustomService(params);
            return r == null ? null : ApiResult.toMap(r);
        }
        if (run.containsKey("action")) {
            return action(run.getString("action"), run.getString("method"), params, run.getString("body"));
        }
        if (run.containsKey("upgrade")) {
            JSONArray a = run.getJSONArray("args") == null ? new JSONArray() : run.getJSONArray("args");
            UpgradeResult r = ((IUpgradeService) instance(run.getString("upgrade")))
                .afterExecuteSqlWithResult(a.getString(0), a.getString(1), a.getString(2), a.getString(3));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("success", r.isSuccess());
            out.put("log", r.getLog());
            return out;
        }
        if (run.containsKey("service")) {
            JSONArray a = run.getJSONArray("args") == null ? new JSONArray() : run.getJSONArray("args");
            return DispatchServiceHelper.invokeBizService("imc", "rim", run.getString("service"),
                run.getString("method"), a.toArray());
        }
        if (run.containsKey("operation")) {
            return operation(run.getString("plugin"), run.getString("entity"), run.getJSONArray("ids"));
        }
        // The listener gets one connect, then each scripted message in order, then close. All of
        // these use a fresh WebSocketObject with no real connection behind it.
        WebSocketListener l = (WebSocketListener) instance(run.getString("websocket"));
        WebSocketObject ws = new WebSocketObject();
        l.onConnect(ws);
        JSONArray msgs = run.getJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.size(); i++) {
            l.onMessage(ws, msgs.getString(i));
        }
        l.onClose(ws);
        return l.getType();
    }

    private static Object instance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("无法加载 " + cls, e);
        }
    }

    /** HTTP 动作：请求参数与请求体交给动作的方法，返回写进响应的内容。 */
    private static Object action(String cls, String method, Map<String, Object> params, String body) {
        StringWriter written = new StringWriter();
        PrintWriter writer = new PrintWriter(written);
        // Unlike a servlet container, this request proxy answers only getParameter,
        // getParameterNames, getReader and getCharacterEncoding, which is always UTF-8. Headers,
        // method, path and every other call return null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Runs.class.getClassLoader(),
            new Class<?>[]{HttpServletRequest.class}, (p, m, args) -> {
                switch (m.getName()) {
                    case "getParameter":
                        Object v = params.get((String) args[0]);
                        return v == null ? null : String.valueOf(v);
                    case "getParameterNames":
                        return Collections.enumeration(params.keySet());
                    case "getReader":
                        return new BufferedReader(new StringReader(body == null ? "" : body));
                    case "getCharacterEncoding":
                        return "UTF-8";
                    default:
                        return null;
                }
            });
        // Every response call except getWriter is ignored, so any status, headers or content type
        // the action sets are lost. Only the written text is returned.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(Runs.class.getClassLoader(),
            new Class<?>[]{HttpServletResponse.class}, (p, m, args) -> "getWriter".equals(m.getName()) ? writer : null);
        try {
            Object target = instance(cls);
            target.getClass().getMethod(method, HttpServletRequest.class, HttpServletResponse.class)
                .invoke(target, request, response);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("无法调用动作 " + cls + "." + method, e);
        }
        writer.flush();
        return written.toString();
    }

    /** 操作插件：对存储中的单据运行其校验器，返回校验消息与通过的单据。 */
    private static Object operation(String plugin, String entity, JSONArray ids) {
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            DynamicObject obj = Store.find(entity, ids.get(i));
            if (obj == null) {
                throw new IllegalArgumentException("存储中没有单据 " + entity + " " + ids.get(i));
            }
            entities.add(new ExtendedDataEntity(obj));
        }
        AddValidatorsEventArgs e = new AddValidatorsEventArgs();
        ((AbstractOperationServicePlugIn) instance(plugin)).onAddValidators(e);
        List<Map<String, Object>> messages = new ArrayList<>();
        for (AbstractValidator v : e.getValidators()) {
            v.setDataEntities(entities.toArray(new ExtendedDataEntity[0]));
            v.validate();
            messages.addAll(v.messages());
        }
        List<Object> passed = new ArrayList<>();
        for (ExtendedDataEntity d : entities) {
            if (messages.stream().noneMatch(m -> String.valueOf(d.getBillPkId()).equals(String.valueOf(m.get("pkValue"))))) {
                passed.add(d.getBillPkId());
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("messages", messages);
        out.put("passed", passed);
        return out;
    }
}
