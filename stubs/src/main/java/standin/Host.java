// 替身自有：启动器。Host <script.json> 读脚本，按脚本的数据填充存储、设请求上下文，像平台一样按类名加载插件打开表单
// （先 preOpenForm，插件取消时打印取消原因并结束；否则 initialize、registerListener、createNewData/afterCreateNewData、
// beforeBindData/afterBindData，再依次触发脚本的事件），最后把结果以 JSON 打印到标准输出。
// 脚本 "cloud": true 时启动外部服务的本地替代（standin.cloud.CloudServer，发票库取脚本的 "registry"）；
// 运行 {"call": 类名, "method", "args"} 直接调用一个方法（如不经 ServiceFactory 的查验、识别服务），打印其返回值；
// 任务、web-API、HTTP 动作、升级服务、业务服务、操作校验、websocket 见 standin.Runs。
// 每一步都是公开的静态方法，测试可以自己建视图、直接触发事件。
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BizDataEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.threads.ThreadPools;
import standin.cloud.CloudServer;
import standin.cloud.FpzsCollect;
import standin.cloud.MobileCollect;
import standin.cloud.TaxSide;

public final class Host {
    private static final Log LOG = LogFactory.getLog(Host.class);
    private static final String LIST_FORM = "bos_list";
    private static final Pattern SOCKET = Pattern.compile("identifytype=([^&]+)");
    /** 本次运行打开的页面，及各页面的 websocket 控件已收到的消息条数。 */
    private static final List<FormView> OPENED = new ArrayList<>();
    private static final Map<String, Integer> RECEIVED = new LinkedHashMap<>();
    /** 本次运行打开过的子表单的结果。 */
    private static final List<JSONObject> CHILDREN = new ArrayList<>();

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("用法: Host <script.json>");
            System.exit(2);
        }
        // 第三方库（POI）经 log4j-api 写日志：用其简单实现写到标准错误，标准输出只留结果
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Path script = Paths.get(args[0]);
        // 项目代码的 System.out.println 写到标准错误：标准输出只留结果
        PrintStream stdout = System.out;
        System.setOut(System.err);
        JSONObject result;
        int code = 0;
        try {
            result = run(JSON.parseObject(new String(Files.readAllBytes(script), StandardCharsets.UTF_8),
                Feature.OrderedField), script.toAbsolutePath().getParent());
        } catch (RuntimeException e) {
            LOG.error("运行失败", e);
            result = new JSONObject(true);
            result.put("error", String.valueOf(e));
            code = 1;
        }
        stdout.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
            SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
        System.exit(code);
    }

    /**
     * 运行一个脚本（文件路径相对于 baseDir），返回结果。"run" 为数组时依次运行其中各项（同一存储、缓存、文件与外部服务），
     * 结果按序在 "runs" 下，各自只记本次运行保存、删除、写下与推送的。
     */
    public static JSONObject run(JSONObject script, Path baseDir) {
        prepare(script, baseDir);
        if (!(script.get("run") instanceof JSONArray)) {
            return run(script, script.getJSONObject("run"), baseDir);
        }
        JSONArray runs = new JSONArray();
        for (Object run : script.getJSONArray("run")) {
            runs.add(run(script, (JSONObject) run, baseDir));
            nextRun();
        }
        JSONObject out = new JSONObject(true);
        out.put("runs", runs);
        return out;
    }

    private static JSONObject run(JSONObject script, JSONObject run, Path baseDir) {
        if (run == null) {
            return result(null);
        }
        if (run.containsKey("call") || Runs.handles(run)) {
            Object ret = run.containsKey("call")
                ? call(run.getString("call"), run.getJSONArray("new"), run.getString("method"), run.getJSONArray("args"), baseDir)
                : Runs.run(run);
            ThreadPools.awaitAll();
            JSONObject out = new JSONObject(true);
            out.put("return", toJson(ret));
            out.putAll(result(null));
            JSONArray select = script.getJSONArray("select");
            for (int i = 0; select != null && i < select.size(); i++) {
                out.computeIfAbsent("selected", k -> new JSONObject(true));
                out.getJSONObject("selected").put(select.getString(i), toJson(Database.select(select.getString(i))));
            }
            return out;
        }
        return open(createView(showParameter(run), plugins(run)), run, baseDir);
    }

    /**
     * 像平台一样打开视图并依次触发 spec 的 events（字段按 spec 的 "entries"、"basedata" 声明），返回结果；
     * 插件在 preOpenForm 中取消时只有取消原因。
     */
    private static JSONObject open(FormView view, JSONObject spec, Path baseDir) {
        declare(view, spec);
        PreOpenFormEventArgs pre = preOpenForm(view);
        if (pre.isCancel()) {
            JSONObject out = new JSONObject(true);
            out.put("form", view.getFormShowParameter().getFormId());
            out.put("cancelled", true);
            out.put("cancelMessage", pre.getCancelMessage());
            return out;
        }
        openForm(view);
        JSONArray events = spec.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            fire(view, events.getJSONObject(i), baseDir);
        }
        return result(view);
    }

    /** 运行前的准备：清空后按脚本设上下文、填充数据、执行 sql、放附件，"cloud" 时启动外部服务的本地替代。 */
    public static void prepare(JSONObject script, Path baseDir) {
        reset();
        context(script.getJSONObject("context"));
        seed(script.getJSONObject("data"));
        attachments(script.getJSONObject("attachments"), baseDir);
        JSONArray sql = script.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            Database.execute(sql.getString(i));
        }
        if (script.getBooleanValue("cloud")) {
            CloudServer.open(script.getJSONArray("registry"));
            TaxSide.open(script.getJSONObject("taxSide"));
            MobileCollect.seed(script, baseDir);
        }
    }

    /** 脚本声明的表单字段（没有表单元数据）："entries" 分录的字段，"basedata" 基础资料字段所引用的实体。 */
    private static void declare(FormView view, JSONObject spec) {
        DataModel model = (DataModel) view.getModel();
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((entry, fields) -> model.declareEntry(entry, ((JSONArray) fields).toJavaList(String.class)));
        }
        JSONObject basedata = spec.getJSONObject("basedata");
        if (basedata != null) {
            basedata.forEach((field, entity) -> model.declareBasedata(field, (String) entity));
        }
    }

    /**
     * 直接调用一个类的方法（静态方法，或以无参构造、给出 init 时以其为构造参数的实例调用），按参数个数与可转换的类型选方法。
     * 参数为 JSON 值，另有 {"new": 类名, "args": [...]}（构造一个对象）与 {"file": 相对 baseDir 的路径}（文件的字节）。
     */
    public static Object call(String className, JSONArray init, String method, JSONArray args, Path baseDir) {
        JSONArray a = args == null ? new JSONArray() : args;
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                Object[] values = m.getName().equals(method) ? convert(m.getGenericParameterTypes(), a, baseDir) : null;
                if (values != null) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : init == null ? cls.getDeclaredConstructor().newInstance()
                        : construct(new JSONObject().fluentPut("new", className).fluentPut("args", init), baseDir);
                    return m.invoke(target, values);
                }
            }
            throw new IllegalArgumentException("找不到可调用的方法 " + className + "." + method + "/" + a.size());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("无法调用 " + className + "." + method, e);
        }
    }

    /** 参数逐个转为所需类型；个数不符或不能转换时 null。 */
    private static Object[] convert(Type[] types, JSONArray args, Path baseDir) throws ReflectiveOperationException {
        if (types.length != args.size()) {
            return null;
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object v = args.get(i);
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("new")) {
                v = construct((JSONObject) v, baseDir);
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("file")) {
                try {
                    v = Files.readAllBytes(baseDir.resolve(((JSONObject) v).getString("file")));
                } catch (IOException e) {
                    throw new IllegalArgumentException("读不到文件 " + v, e);
                }
            }
            try {
                values[i] = v == null ? null : TypeUtils.cast(v, types[i], ParserConfig.getGlobalInstance());
            } catch (RuntimeException e) {
                return null;
            }
            if (values[i] == null && v != null) {
                return null;
            }
        }
        return values;
    }

    private static Object construct(JSONObject spec, Path baseDir) throws ReflectiveOperationException {
        JSONArray a = spec.getJSONArray("args") == null ? new JSONArray() : spec.getJSONArray("args");
        for (Constructor<?> c : Class.forName(spec.getString("new")).getConstructors()) {
            Object[] values = convert(c.getGenericParameterTypes(), a, baseDir);
            if (values != null) {
                return c.newInstance(values);
            }
        }
        throw new IllegalArgumentException("找不到可用的构造方法 " + spec);
    }

    /** 清空存储、缓存的文件记录等，开始新的一次运行。 */
    public static void reset() {
        nextRun();
        Store.clear();
        Database.reset();
        RequestContext.set(new RequestContext());
    }

    /** 同一脚本的下一个运行：存储与内存库留着，打开的页面、子表单结果、保存删除的记录、写下的文件与推送的消息从头记。 */
    private static void nextRun() {
        CHILDREN.clear();
        OPENED.clear();
        RECEIVED.clear();
        Store.clearJournal();
        WrittenFiles.clear();
        MsgSendFactory.getSender().clear();
    }

    /** 请求上下文：{"tenant", "account", "user", "userName", "org"}。 */
    public static void context(JSONObject ctx) {
        RequestContext rc = new RequestContext();
        if (ctx != null) {
            rc.setTenantId(ctx.getString("tenant") != null ? ctx.getString("tenant") : rc.getTenantId());
            rc.setAccountId(ctx.getString("account") != null ? ctx.getString("account") : rc.getAccountId());
            rc.setUserId(ctx.getString("user") != null ? ctx.getString("user") : rc.getUserId());
            rc.setUserName(ctx.getString("userName") != null ? ctx.getString("userName") : rc.getUserName());
            rc.setOrgId(ctx.getLongValue("org"));
        }
        RequestContext.set(rc);
    }

    /** 按实体填充存储：{"实体": [记录, ...]}。 */
    public static void seed(JSONObject data) {
        if (data == null) {
            return;
        }
        data.forEach((entity, records) -> {
            for (Object r : (JSONArray) records) {
                Store.put(entity, toObject(EntityMetadataCache.getDataEntityType(entity), (JSONObject) r), false);
            }
        });
    }

    /** 附件文件服务中已有的文件：{"存放路径": 相对 baseDir 的文件}（如发票文件表记下的 pdf_url）。 */
    public static void attachments(JSONObject files, Path baseDir) {
        if (files == null) {
            return;
        }
        files.forEach((path, file) -> {
            try (InputStream in = Files.newInputStream(baseDir.resolve(String.valueOf(file)))) {
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(String.valueOf(file), path, in));
            } catch (IOException e) {
                throw new IllegalArgumentException("读不到附件 " + file, e);
            }
        });
        WrittenFiles.clear();
    }

    /**
     * 脚本中的一条记录转为 DynamicObject：{"date": ...} 为日期，其余嵌套对象是引用的基础资料（"_entity" 指明其实体时，只存主键的同名属性也能读到它），
     * 对象数组是分录的行，整数为 Long。
     */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        json.forEach((k, v) -> {
            if ("_entity".equals(k)) {
                return;
            }
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                for (Object row : (JSONArray) v) {
                    rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) row));
                }
            } else if (v instanceof JSONObject && !isDate(v)) {
                String ref = ((JSONObject) v).getString("_entity");
                obj.set(k, toObject(ref != null ? EntityMetadataCache.getDataEntityType(ref) : new DynamicObjectType(k),
                    (JSONObject) v));
            } else {
                obj.set(k, toValue(v));
            }
        });
        return obj;
    }

    /** 脚本的值：整数为 Long，{"date": "yyyy-MM-dd[ HH:mm:ss]"} 为日期（"today" 为运行当天零点）。 */
    private static Object toValue(Object v) {
        if (isDate(v)) {
            String d = ((JSONObject) v).getString("date");
            return "today".equals(d) ? Values.toDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) : Values.toDate(d);
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    private static boolean isDate(Object v) {
        return v instanceof JSONObject && ((JSONObject) v).size() == 1 && ((JSONObject) v).containsKey("date");
    }

    /** 打开参数：{"form"|"list"|"mobile"|"report": 表单, "caption", "params": {...}}；列表的单据为 "list"，表单为 bos_list。 */
    public static FormShowParameter showParameter(JSONObject run) {
        FormShowParameter p;
        if (run.containsKey("list")) {
            ListShowParameter lp = new ListShowParameter();
            lp.setFormId(run.getString("form") != null ? run.getString("form") : LIST_FORM);
            lp.setBillFormId(run.getString("list"));
            p = lp;
        } else if (run.containsKey("mobile")) {
            p = new MobileFormShowParameter();
            p.setFormId(run.getString("mobile"));
        } else if (run.containsKey("report")) {
            p = new ReportShowParameter();
            p.setFormId(run.getString("report"));
        } else if (run.containsKey("form")) {
            p = new FormShowParameter();
            p.setFormId(run.getString("form"));
        } else {
            throw new UnsupportedOperationException("尚不支持的运行: " + run.keySet());
        }
        p.setCaption(run.getString("caption"));
        JSONObject params = run.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> p.setCustomParam(k, toValue(v)));
        }
        return p;
    }

    private static String[] plugins(JSONObject run) {
        if (run.containsKey("plugins")) {
            return run.getJSONArray("plugins").toArray(new String[0]);
        }
        return new String[]{run.getString("plugin")};
    }

    /** 建视图并按类名加载插件。 */
    public static FormView createView(FormShowParameter parameter, String... pluginClasses) {
        FormView view = parameter instanceof ReportShowParameter ? new ReportView(parameter)
            : parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter) : new FormView(parameter);
        for (String cls : pluginClasses) {
            try {
                view.addPlugin((IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("无法加载插件 " + cls, e);
            }
        }
        return view;
    }

    private static List<AbstractFormPlugin> formPlugins(FormView view) {
        List<AbstractFormPlugin> list = new ArrayList<>();
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractFormPlugin) {
                list.add((AbstractFormPlugin) p);
            }
        }
        return list;
    }

    /** 打开前：各插件的 preOpenForm；取消与否看返回的参数。 */
    public static PreOpenFormEventArgs preOpenForm(FormView view) {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(view.getFormShowParameter());
        for (AbstractFormPlugin p : formPlugins(view)) {
            p.preOpenForm(e);
            if (e.isCancel()) {
                break;
            }
        }
        return e;
    }

    /** 打开：initialize、registerListener、createNewData/afterCreateNewData、beforeBindData/afterBindData。 */
    public static void openForm(FormView view) {
        OPENED.add(view);
        List<AbstractFormPlugin> plugins = formPlugins(view);
        EventObject e = new EventObject(view);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        BizDataEventArgs data = new BizDataEventArgs(view);
        plugins.forEach(p -> p.createNewData(data));
        DataModel model = (DataModel) view.getModel();
        model.createNewData(data.getDataEntity());
        // 平台在新建数据期间不发值改变事件：afterCreateNewData 里给字段赋值不触发 propertyChanged
        model.beginInit();
        plugins.forEach(p -> p.afterCreateNewData(e));
        model.endInit();
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        ThreadPools.awaitAll();
        socketMessages();
    }

    /** 一个脚本事件；插件抛出的异常像平台一样作为错误提示记下，继续后面的事件。 */
    public static void fire(FormView view, JSONObject ev, Path baseDir) {
        String name = ev.getString("event");
        try {
            switch (name) {
                case "itemClick":
                    itemClick(view, ev.getString("key"), ev.getString("operationKey"));
                    break;
                case "click":
                    click(view, ev.getString("key"));
                    break;
                case "chartClick":
                    chartClick(view, ev.getString("key"), ev.getString("name"));
                    break;
                case "propertyChanged":
                    if (ev.containsKey("row")) {
                        view.getModel().setValue(ev.getString("field"), toValue(ev.get("value")), ev.getIntValue("row"));
                    } else {
                        view.getModel().setValue(ev.getString("field"), toValue(ev.get("value")));
                    }
                    break;
                case "upload":
                    List<Path> files = new ArrayList<>();
                    ev.getJSONArray("files").forEach(f -> files.add(baseDir.resolve(f.toString())));
                    upload(view, ev.getString("key"), ev.getString("callbackKey"), files);
                    break;
                case "customEvent":
                    if (ev.containsKey("files")) {
                        for (Object f : ev.getJSONArray("files")) {
                            customUpload(view, ev.getString("key"), ev.getString("eventName"),
                                ev.getJSONObject("eventArgs"), ev.getString("into"), baseDir.resolve(f.toString()));
                        }
                    } else {
                        customEvent(view, ev.getString("key"), ev.getString("eventName"), ev.getString("eventArgs"));
                    }
                    break;
                case "entryRowClick":
                    entryRowClick(view, ev.getString("key"), ev.getIntValue("row"));
                    break;
                case "selectRows":
                    selectRows(view, ev.getString("key"), ev.getJSONArray("rows"));
                    break;
                case "child":
                    child(view, ev, baseDir);
                    break;
                case "phone":
                    phone(view, ev.getString("key"), ev.getJSONArray("invoices"));
                    break;
                case "hyperLinkClick":
                    hyperLinkClick(view, ev.getString("field"), ev.getIntValue("row"));
                    break;
                case "closedCallBack":
                    closedCallBack(view, ev.getString("actionId"), ev.containsKey("returnRows")
                        ? rows(ev.getJSONArray("returnRows"))
                        : ev.getBooleanValue("plain") ? plain(ev.get("returnData")) : toValue(ev.get("returnData")));
                    break;
                case "loadCustomControlMetas":
                    loadCustomControlMetas(view);
                    break;
                case "listData":
                    listData(view);
                    break;
                case "billListHyperLinkClick":
                    billListHyperLinkClick(view, ev.getString("field"), ev.get("pk"));
                    break;
                case "beforeF7Select":
                    beforeF7Select(view, ev.getString("key"));
                    break;
                case "treeNodeClick":
                    ((TreeView) view.control(ev.getString("key"), TreeView.class)).treeNodeClick(null, ev.getString("nodeId"));
                    break;
                case "query":
                    query(view, ev.getString("plugin"));
                    break;
                case "confirmCallBack":
                    confirmCallBack(view, ev.getString("callBackId"), ev.getString("result"));
                    break;
                case "close":
                    close(view);
                    break;
                case "tabSelected":
                    tabSelected(view, ev.getString("key"), ev.getString("tab"));
                    break;
                default:
                    throw new UnsupportedOperationException("尚不支持的事件: " + name);
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (RuntimeException e) {
            LOG.error("事件 {} 出错", name, e);
            view.showErrorNotification(String.valueOf(e.getMessage()));
        }
        ThreadPools.awaitAll();
        socketMessages();
    }

    /**
     * 子表单：插件打开过的表单（formId，最近的一个）像平台一样打开（先 preOpenForm），挂上 plugin(s)，依次触发其 events；
     * 子表单关闭时，上级按打开时的 CloseCallBack 收到 closedCallBack（带子表单返回的数据）。子表单的结果记在上级结果的 children 下。
     */
    public static void child(FormView parent, JSONObject ev, Path baseDir) {
        FormShowParameter p = null;
        for (FormShowParameter shown : parent.shownForms()) {
            if (shown.getFormId().equals(ev.getString("formId"))) {
                p = shown;
            }
        }
        if (p == null) {
            throw new IllegalStateException("没有打开过表单 " + ev.getString("formId"));
        }
        FormView view = createView(p, plugins(ev));
        JSONObject out = open(view, ev, baseDir);
        // 保存、删除与写下的文件记在整个运行的结果里
        out.remove("saved");
        out.remove("deleted");
        out.remove("files");
        CHILDREN.add(out);
        if (view.isClosed() && p.getCloseCallBack() != null) {
            closedCallBack(parent, p.getCloseCallBack().getActionId(), view.isReturned() ? view.returnedData() : null);
        }
    }

    /** 选中行：表格为行号（首个为焦点行、分录的当前行）；单据列表（billlistap 或列表控件）为单据主键。 */
    public static void selectRows(FormView view, String key, JSONArray rows) {
        if (view.existingControl(key) instanceof BillList || view instanceof ListView && "billlistap".equals(key)) {
            view.record(key, "selectedRows", rows(rows));
            return;
        }
        int[] r = rows.stream().mapToInt(o -> ((Number) o).intValue()).toArray();
        Control grid = view.existingControl(key);
        ((AbstractGrid) (grid instanceof AbstractGrid ? grid : view.control(key, EntryGrid.class)))
            .selectRows(r, r.length > 0 ? r[0] : -1);
        if (r.length > 0) {
            ((DataModel) view.getModel()).setEntryCurrentRowIndex(key, r[0]);
        }
    }

    /**
     * 手机扫码提交：手机扫页面上图片控件 key 显示的二维码（发票云的提交地址），提交 invoices（要交的票的查验要素），
     * 发票云的应答记为该控件的 "phoneAnswer"。
     */
    public static void phone(FormView view, String key, JSONArray invoices) {
        view.record(key, "phoneAnswer", FpzsCollect.phoneSubmit((String) view.recorded(key, "url"), invoices));
    }

    /**
     * 前端的 websocket：本次运行打开的页面上，自定义控件以 socketUrl（identifytype=键）订阅了推送的，
     * 把推给该键而尚未收到的消息作为该控件的 onMessage 事件发给页面。
     */
    public static void socketMessages() {
        boolean more = true;
        while (more) {
            more = false;
            for (FormView view : new ArrayList<>(OPENED)) {
                for (Map.Entry<String, Map<String, Object>> c : view.controlStates().entrySet()) {
                    Object data = c.getValue().get("data");
                    Matcher m = SOCKET.matcher(data instanceof Map ? String.valueOf(((Map<?, ?>) data).get("socketUrl")) : "");
                    if (view.isClosed() || !m.find()) {
                        continue;
                    }
                    List<String> sent = MsgSendFactory.getSender().sent(m.group(1));
                    String seen = view.getPageId() + "/" + c.getKey();
                    for (int i = RECEIVED.getOrDefault(seen, 0); i < sent.size(); i++) {
                        RECEIVED.put(seen, i + 1);
                        customEvent(view, c.getKey(), "onMessage", sent.get(i));
                        ThreadPools.awaitAll();
                        more = true;
                    }
                }
            }
        }
    }

    private static Set<Object> listeners(FormView view, String kind) {
        Set<Object> all = new LinkedHashSet<>();
        view.listeners(kind).values().forEach(all::addAll);
        return all;
    }

    /** 控件 key 上登记的某类监听；无人登记时为各插件（由调用处挑出实现了该监听的）。 */
    private static Collection<Object> listeners(FormView view, String kind, String key) {
        Collection<Object> ls = view.listeners(kind).get(key);
        return ls != null ? ls : new ArrayList<>(view.getPlugins());
    }

    /** 工具栏按钮项点击：发给登记了按钮项点击的监听；无人登记时发给各插件（表单自己的工具栏）。按钮项绑定了操作时随后执行该操作。 */
    public static void itemClick(FormView view, String itemKey, String operationKey) {
        Map<String, Set<Object>> byBar = view.listeners("itemClick");
        if (byBar.isEmpty()) {
            byBar = new LinkedHashMap<>();
            byBar.put("tbmain", new LinkedHashSet<>(formPlugins(view)));
        }
        Set<Object> done = new LinkedHashSet<>();
        byBar.forEach((bar, ls) -> {
            ItemClickEvent e = new ItemClickEvent(view.control(bar, Toolbar.class), itemKey, operationKey);
            for (Object l : ls) {
                if (done.add(l)) {
                    ((ItemClickListener) l).itemClick(e);
                }
            }
        });
        if (operationKey != null) {
            view.invokeOperation(operationKey);
        }
    }

    /** 按钮点击：发给该控件的点击监听；无人登记时发给各插件。 */
    public static void click(FormView view, String key) {
        Control existing = view.existingControl(key);
        // 同一标识也登记了按钮项点击时，这里被当作过工具栏；被点的是按钮
        Control source = existing != null && !(existing instanceof Toolbar) ? existing : view.control(key, Button.class);
        EventObject e = new EventObject(source);
        for (Object l : listeners(view, "click", key)) {
            if (l instanceof ClickListener) {
                ((ClickListener) l).click(e);
            }
        }
    }

    /** 图表点击：点中名为 name 的数据项（如柱状图的一根柱），发给该图表的点击监听；无人登记时发给各插件。 */
    public static void chartClick(FormView view, String key, String name) {
        ChartClickEvent e = new ChartClickEvent(view.control(key, null), name);
        for (Object l : listeners(view, "click", key)) {
            if (l instanceof ClickListener) {
                ((ClickListener) l).click(e);
            }
        }
    }

    /**
     * 上传：像平台一样，按钮、工具栏等上传控件把文件存进附件文件服务（地址为文件服务路径 /upload/<编号>/<文件名>），
     * 附件面板把文件放进临时文件缓存（http 地址）并收进面板的附件数据；地址交给该控件的上传监听（无人登记时给实现了
     * 上传监听的插件）：先 upload 后 afterUpload。
     */
    public static void upload(FormView view, String key, String callbackKey, List<Path> files) {
        Object[] urls = new Object[files.size()];
        Control control = view.existingControl(key);
        for (int i = 0; i < urls.length; i++) {
            String name = files.get(i).getFileName().toString();
            try (InputStream in = Files.newInputStream(files.get(i))) {
                if (control instanceof AttachmentPanel) {
                    urls[i] = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 3600);
                    ((AttachmentPanel) control).uploaded(name, (String) urls[i], Files.size(files.get(i)));
                } else {
                    urls[i] = FileServiceFactory.getAttachmentFileService()
                        .upload(new FileItem(name, uploadPath(name), in));
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("读不到上传的文件 " + files.get(i), e);
            }
        }
        UploadEvent e = new UploadEvent(view.control(key, null), urls, callbackKey);
        for (Object l : listeners(view, "upload", key)) {
            if (l instanceof UploadListener) {
                ((UploadListener) l).upload(e);
                ((UploadListener) l).afterUpload(e);
            }
        }
    }

    /** 上传的文件在附件文件服务中的存放路径 /upload/<编号>/<文件名>。 */
    private static String uploadPath(String name) {
        return "/upload/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
    }

    public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(view.control(key, null), key, eventName, eventArgs);
        formPlugins(view).forEach(p -> p.customEvent(e));
    }

    /**
     * 自定义上传控件（上传、扫描仪）：文件先经 attachment/upload.do 存进附件文件服务，控件再发事件，参数为脚本的
     * eventArgs 加上文件名 name 与存放地址 url（into 给出时加在 eventArgs 的该对象里）。
     */
    public static void customUpload(FormView view, String key, String eventName, JSONObject eventArgs, String into,
                                    Path file) {
        String name = file.getFileName().toString();
        String url = uploadPath(name);
        try (InputStream in = Files.newInputStream(file)) {
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, url, in));
        } catch (IOException e) {
            throw new IllegalArgumentException("读不到上传的文件 " + file, e);
        }
        JSONObject args = eventArgs == null ? new JSONObject(true) : JSON.parseObject(eventArgs.toJSONString());
        JSONObject target = into == null ? args : args.getJSONObject(into);
        target.put("name", name);
        target.put("url", url);
        customEvent(view, key, eventName, args.toJSONString());
    }

    /** 分录（表格）行点击：点中的行成为该分录的当前行，发给该表格的行点击监听，无人登记时发给实现了该监听的插件。 */
    public static void entryRowClick(FormView view, String key, int row) {
        ((DataModel) view.getModel()).setEntryCurrentRowIndex(key, row);
        RowClickEvent e = new RowClickEvent(view.control(key, null), row);
        for (Object l : listeners(view, "rowClick", key)) {
            if (l instanceof RowClickEventListener) {
                ((RowClickEventListener) l).entryRowClick(e);
            }
        }
    }

    /** 超链接点击：分录字段所在的行成为当前行，发给登记了超链接监听的，无人登记时发给实现了该监听的插件。 */
    public static void hyperLinkClick(FormView view, String field, int row) {
        String entry = ((DataModel) view.getModel()).entryOf(field);
        if (entry != null) {
            ((DataModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
        }
        Set<Object> ls = listeners(view, "hyperLink");
        if (ls.isEmpty()) {
            ls.addAll(view.getPlugins());
        }
        HyperLinkClickEvent e = view instanceof ReportView
            ? new HyperLinkClickEvent(view, field, row, ((ReportView) view).row(row)) : new HyperLinkClickEvent(view, field, row);
        for (Object l : ls) {
            if (l instanceof HyperLinkClickListener) {
                ((HyperLinkClickListener) l).hyperLinkClick(e);
            }
        }
    }

    /**
     * 报表查询：各报表插件 verifyQuery（有一个不通过即止）与 beforeQuery；取数插件（报表元数据所配，由脚本给出类名）
     * 收到查询参数与页面后 getColumns、query，数据集成为报表的行；再 afterQuery。
     */
    public static void query(FormView view, String dataPlugin) {
        ReportView report = (ReportView) view;
        ReportQueryParam param = report.getQueryParam();
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        formPlugins(view).stream().filter(p -> p instanceof AbstractReportFormPlugin)
            .forEach(p -> plugins.add((AbstractReportFormPlugin) p));
        for (AbstractReportFormPlugin p : plugins) {
            if (!p.verifyQuery(param)) {
                return;
            }
        }
        plugins.forEach(p -> p.beforeQuery(param));
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(dataPlugin)
                .getDeclaredConstructor().newInstance();
            data.init(param, view.getPageId());
            // 每次查询从报表设计的列开始（替身没有报表元数据，没有设计的列），不接着上次查询加过的列
            view.record(ReportView.REPORT_LIST, "columns", data.getColumns(new ArrayList<>()));
            report.showRows(data.query(param, null));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("报表取数失败 " + dataPlugin, e);
        }
        plugins.forEach(p -> p.afterQuery(param));
    }

    /** 基础资料字段的 F7：选择列表打开前发给该字段登记的监听（无人登记时给实现了该监听的插件），再打开选择列表。 */
    public static void beforeF7Select(FormView view, String key) {
        BasedataEdit edit = (BasedataEdit) view.control(key, BasedataEdit.class);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(FormLayout.basedata(view.getFormShowParameter().getFormId(), key));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p);
        for (Object l : listeners(view, "beforeF7Select", key)) {
            if (l instanceof BeforeF7SelectListener) {
                ((BeforeF7SelectListener) l).beforeF7Select(e);
            }
        }
        view.showForm(p);
    }

    /** 子表单关闭后的回调（子表单返回的数据由脚本给出）。 */
    public static void closedCallBack(FormView view, String actionId, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, actionId, returnData);
        formPlugins(view).forEach(p -> p.closedCallBack(e));
    }

    /** 脚本的 JSON 值转为插件自己返回时的普通集合（LinkedHashMap、ArrayList），整数为 Long。 */
    public static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return toValue(v);
    }

    /** 加载动态控件：各插件往参数里放控件元数据，记在视图上（以表单标识为键的 customControlMetas）。 */
    public static void loadCustomControlMetas(FormView view) {
        LoadCustomControlMetasArgs e = new LoadCustomControlMetasArgs(view.getFormShowParameter());
        formPlugins(view).forEach(p -> p.loadCustomControlMetas(e));
        view.record(view.getFormShowParameter().getFormId(), "customControlMetas", e.getItems());
    }

    /**
     * 列表取数：打开参数的过滤条件加上各列表插件 setFilter 给出的，与插件设在单据列表控件（billlistap）上的条件、排序
     * 一起作为其过滤参数并刷新，列出的主键记在控件的 "rows" 上。
     */
    public static void listData(FormView view) {
        List<QFilter> filters = new ArrayList<>();
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        SetFilterEvent e = new SetFilterEvent(view, filters);
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        BillList list = (BillList) view.control("billlistap", BillList.class);
        FilterParameter parameter = list.getFilterParameter();
        parameter.setQFilters(e.getQFilters());
        list.setFilterParameter(parameter);
        list.refresh();
    }

    /** 列表单元格的超链接：主键为 pk 的行成为当前行，各列表插件收到 billListHyperLinkClick。 */
    public static void billListHyperLinkClick(FormView view, String field, Object pk) {
        view.record("billlistap", "currentRow", new ListSelectedRow(toValue(pk)));
        HyperLinkClickArgs args = new HyperLinkClickArgs(
            new HyperLinkClickEvent(view.control("billlistap", BillList.class), field, 0));
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
    }

    /** 主键为 pks 的列表行（列表选择子页面返回的行：脚本的 closedCallBack 给出 "returnRows"）。 */
    public static ListSelectedRowCollection rows(List<?> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(toValue(pk)));
        }
        return rows;
    }

    /** 确认框关闭：result 为 Yes、No 或 Cancel。 */
    public static void confirmCallBack(FormView view, String callBackId, String result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, callBackId, MessageBoxResult.valueOf(result), null);
        formPlugins(view).forEach(p -> p.confirmCallBack(e));
    }

    /** 用户关闭页面：先发各插件的 beforeClosed（可取消），未取消时关闭。 */
    public static void close(FormView view) {
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        formPlugins(view).forEach(p -> p.beforeClosed(e));
        if (!e.isCancel()) {
            view.close();
        }
    }

    /** 页签切换：页签控件的当前页签改为 tab，发给该页签的切换监听。 */
    public static void tabSelected(FormView view, String key, String tab) {
        Tab control = (Tab) view.control(key, Tab.class);
        control.activeTab(tab);
        Collection<Object> ls = view.listeners("tabSelect").get(key);
        TabSelectEvent e = new TabSelectEvent(control, tab);
        for (Object l : ls != null ? ls : new ArrayList<>()) {
            ((TabSelectListener) l).tabSelected(e);
        }
    }

    /** 运行的结果：消息、打开的表单、模型的值与分录行、控件属性、返回的数据、保存与删除的记录、写下的文件。 */
    public static JSONObject result(FormView view) {
        JSONObject out = new JSONObject(true);
        if (view != null) {
            out.put("form", view.getFormShowParameter().getFormId());
            if (view.getFormShowParameter() instanceof ListShowParameter) {
                out.put("billFormId", ((ListShowParameter) view.getFormShowParameter()).getBillFormId());
            }
            out.put("messages", toJson(view.messages()));
            List<Object> forms = new ArrayList<>();
            for (FormShowParameter p : view.shownForms()) {
                JSONObject f = new JSONObject(true);
                f.put("formId", p.getFormId());
                if (p instanceof ListShowParameter) {
                    f.put("billFormId", ((ListShowParameter) p).getBillFormId());
                }
                f.put("caption", p.getCaption());
                f.put("showType", p.getOpenStyle().getShowType());
                f.put("params", toJson(p.getCustomParams()));
                f.put("closeCallBack", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
                if (p instanceof ListShowParameter && !((ListShowParameter) p).getListFilterParameter().getQFilters().isEmpty()) {
                    f.put("filters", toJson(((ListShowParameter) p).getListFilterParameter().getQFilters()));
                }
                forms.add(f);
            }
            out.put("formsShown", forms);
            JSONObject model = new JSONObject(true);
            JSONObject entries = new JSONObject(true);
            view.getModel().getDataEntity(true).values().forEach((k, v) -> {
                if (v instanceof DynamicObjectCollection) {
                    entries.put(k, toJson(v));
                } else {
                    model.put(k, toJson(v));
                }
            });
            out.put("model", model);
            out.put("entries", entries);
            out.put("controls", toJson(view.controlStates()));
            if (view.isReturned()) {
                out.put("returnData", toJson(view.returnedData()));
            }
            out.put("closed", view.isClosed());
            out.put("urls", view.openedUrls());
            if (!CHILDREN.isEmpty() && view.getParentView() == null) {
                out.put("children", new ArrayList<>(CHILDREN));
            }
        }
        out.put("saved", toJson(Store.saved()));
        out.put("deleted", toJson(Store.deleted()));
        out.put("files", WrittenFiles.list());
        if (!MsgSendFactory.getSender().all().isEmpty()) {
            out.put("pushed", MsgSendFactory.getSender().all());
        }
        return out;
    }

    /** 值转为可打印的 JSON：实体为其属性表，分录为行的列表，日期为 "yyyy-MM-dd HH:mm:ss"。 */
    public static Object toJson(Object v) {
        if (v instanceof DynamicObject) {
            return toJson(((DynamicObject) v).values());
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject(true);
            ((Map<?, ?>) v).forEach((k, x) -> o.put(String.valueOf(k), toJson(x)));
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            ((Collection<?>) v).forEach(x -> a.add(toJson(x)));
            return a;
        }
        if (v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object x : (Object[]) v) {
                a.add(toJson(x));
            }
            return a;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof LocaleString || v instanceof Enum) {
            return v.toString();
        }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        return JSON.toJSON(v);
    }
}
