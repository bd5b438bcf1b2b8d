// 苍穹平台(Cosmic)的替身：调用其他应用的业务服务。服务取自应用的 ServiceFactory.getService(服务名)，按方法名与参数个数调用；
// 本项目之外的应用（如 sim）不在此处，回答服务不存在。参数像跨服务传递时一样转换为方法所声明的类型（如整数转 Long），
// 映射与列表里的值也一样：整数为 Long，整数形的键为 Long（脚本的 JSON 只有字符串键，调用方传的是 Map<Long, Long> 之类）。
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        // cloudId and appId only form the package name and the call runs in this process; the
        // platform routes it to the target app's service.
        return invoke("kd." + cloudId + "." + appId + ".servicehelper", serviceName, methodName, args);
    }

    /** factoryPrefix 为 ServiceFactory 所在的包。 */
    public static Object invokeService(String factoryPrefix, String appId, String serviceName, String methodName,
                                       Object... args) {
        // appId is ignored here; the platform uses it to find the app hosting the service.
        return invoke(factoryPrefix, serviceName, methodName, args);
    }

    private static Object invoke(String factoryPackage, String serviceName, String methodName, Object[] args) {
        Object service;
        try {
            Class<?> factory = Class.forName(factoryPackage + ".ServiceFactory");
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new KDException(new ErrorCode("bos.serviceNotFound", "服务不存在：%s.%s"), factoryPackage, serviceName);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
        int n = args == null ? 0 : args.length;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                try {
                    return m.invoke(service, convert(m, args));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                }
            }
        }
        throw new KDException(new ErrorCode("bos.serviceNotFound", "服务方法不存在：%s.%s"), serviceName, methodName);
    }

    private static Object[] convert(Method m, Object[] args) {
        Object[] out = args == null ? new Object[0] : args.clone();
        java.lang.reflect.Type[] types = m.getGenericParameterTypes();
        for (int i = 0; i < out.length; i++) {
            out[i] = typed(out[i]);
            if (out[i] != null && !m.getParameterTypes()[i].isInstance(out[i])) {
                out[i] = com.alibaba.fastjson.util.TypeUtils.cast(out[i], types[i],
                    com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
            }
        }
        return out;
    }

    private static Object typed(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k instanceof String && ((String) k).matches("-?[1-9]\\d{0,17}")
                ? Long.valueOf((String) k) : k, typed(x)));
            return v instanceof JSONObject && m.keySet().stream().allMatch(String.class::isInstance) ? new JSONObject((Map) m) : m;
        }
        if (v instanceof List) {
            List<Object> l = v instanceof JSONArray ? new JSONArray() : new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(typed(x)));
            return l;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        Throwable t = e.getTargetException();
        return t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
    }
}
