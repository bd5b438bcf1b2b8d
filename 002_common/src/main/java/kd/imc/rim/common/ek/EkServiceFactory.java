/*
 * Supplies three extension services by the same steps: read a class name from config section
 * "rim_ek", create it by reflection if one is set, and otherwise fall back to the built-in
 * implementation. Each call builds a new instance, with no caching.
 */
package kd.imc.rim.common.ek;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.ek.service.impl.InvoiceQueryEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSaveEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSelectServiceImpl;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class EkServiceFactory {

    private static Log logger = LogFactory.getLog(EkServiceFactory.class);

    /**
     * 获取勾选后的操作类，可通过配置指定实现类
     */
    public static InvoiceSelectService getInvoiceSelectService() {
        String className = RimConfigUtils.getConfig("rim_ek","after_select");

        // A null or empty name skips reflection. The named class needs an accessible no-arg
        // constructor. A failure to load, construct or cast it, such as a class that does not
        // implement the interface, is logged and the default is returned instead of throwing.
        if (StringUtils.isNotEmpty(className)) {
            try {
                return (InvoiceSelectService) Class.forName(className).newInstance();
            } catch (Exception t) {
                logger.error("init class " + className + " error:", t);
            }
        }

        return new InvoiceSelectServiceImpl();
    }

    /**
     * 获取发票查询扩展服务，可通过配置指定实现类
     */
    public static InvoiceQueryEkService getInvoiceQueryEkService() {
        String className = RimConfigUtils.getConfig("rim_ek","invoice_query");

        if (StringUtils.isNotEmpty(className)) {
            try {
                return (InvoiceQueryEkService) Class.forName(className).newInstance();
            } catch (Exception t) {
                logger.error("init class " + className + " error:", t);
            }
        }

        return new InvoiceQueryEkServiceImpl();
    }
    
    /**
     * 获取发票保存扩展服务，可通过配置指定实现类
     */
    public static InvoiceSaveEkService getInvoiceSaveEkService() {
        String className = RimConfigUtils.getConfig("rim_ek","invoice_save");

        if (StringUtils.isNotEmpty(className)) {
            try {
                return (InvoiceSaveEkService) Class.forName(className).newInstance();
            } catch (Exception t) {
                logger.error("init class " + className + " error:", t);
            }
        }
        return new InvoiceSaveEkServiceImpl();
    }
}
