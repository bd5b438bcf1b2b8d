/*
 * Emptiness checks that judge any object by its string form, and a stream close that logs an
 * IOException instead of throwing it.
 */
package kd.imc.rim.file.utils;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** 
 * 全局处理
 */
public class Handle {
	private static final Log logger = LogFactory.getLog(Handle.class);

	/**
	 * 判断字符串是否为空或者未关联
	 * 
	 * @param object
	 * @return
	 */
	public static boolean isEmpty(Object object) {
		boolean flag = false;
		try {
			// Concatenation turns null into "null", so null, "", "null", "undefined" and "{}" all
			// count as empty, while whitespace such as " " does not.
			String str = object + "";
			if ("".equals(str) || "null".equals(str) || "undefined".equals(str) || "{}".equals(str)) {
				flag = true;
			}
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * 判断字符串是否有内容
	 *
	 * @param object
	 * @return
	 */
	public static boolean isNotEmpty(Object object) {
		boolean flag = !isEmpty(object);
		return flag;
	}

	public static void close(InputStream inStream) {
		if (null != inStream) {
			try {
				inStream.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}
}
