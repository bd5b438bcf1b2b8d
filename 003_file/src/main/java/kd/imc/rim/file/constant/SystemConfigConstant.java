/*
 * Holds system-level constants; the only public one is the default invoice type code "10".
 */
package kd.imc.rim.file.constant;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 系统代码常量
 */
public class SystemConfigConstant {
	
	private static Log logger = LogFactory.getLog(SystemConfigConstant.class);
	
    // 默认发票类型
    public static final String INVOICE_TYPE = "10";
}
