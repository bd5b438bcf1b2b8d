/*
 * Maps fixed service names to implementation class names and resolves them to instances through
 * TypesContainer; both overloads go through the map filled in the static block.
 */
package kd.imc.rim.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {


    /**
     * Keys are simple class names, so the Class overload can look up the same entries as the
     * String overload.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {

        serviceMap.put("FpzsService", "kd.imc.rim.common.invoice.fpzs.FpzsService");
        serviceMap.put("FpzsAwsService", "kd.imc.rim.common.invoice.fpzs.FpzsAwsService");
        serviceMap.put("InputService", "kd.imc.rim.formplugin.message.InputService");
        serviceMap.put("InvoiceUpgradeService", "kd.imc.rim.upgrade.InvoiceUpgradeService");
        serviceMap.put("BlackSenseUpgradeService", "kd.imc.rim.upgrade.BlackSenseUpgradeService");
        serviceMap.put("DownConfigUpgradeService", "kd.imc.rim.upgrade.DownConfigUpgradeService");
    }

    /**
     * 获取服务
     * @param clazz 服务类型，按其简单类名查找
     */
    public static <T> T getService(Class<T> clazz) {
        // The cast is unchecked, so a mapped class that is not a T fails with a ClassCastException
        // at the caller.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 获取服务
     * @param serviceName 服务名称
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // An unregistered name fails at once rather than returning null.
            throw new RuntimeException(serviceName + "对应的服务实现未找到");
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
