/*
 * Encodes a byte array as standard Base64 text, then strips any CRLF pairs and lone newlines from
 * the result.
 */
package kd.imc.rim.file.utils;

import java.util.Base64;

public class Base64Util {
	/**
	 * 字节数组转化成base64字符串(去掉换行)
	 */
	@SuppressWarnings("restriction")
	public static String base64encoder(byte[] imgData) {
		String base64 = "";
		base64 = Base64.getEncoder().encodeToString(imgData).replaceAll("\r\n", "");// 返回Base64编码过的字节数组字符串

		base64 = base64.replaceAll("\n", "");
		return base64;
	}
	

}
