/*
 * Formats and parses dates with SimpleDateFormat patterns, and decodes a packed big-endian integer
 * into a "year-month-day hour:minute" string. Hex2Int builds the integer from the bytes, and
 * hexToDateString then splits it into fields by successive division and remainder.
 */
package kd.imc.rim.file.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间转换工具
 */
public class DateUtil {

	/**
	 * 将字符串转换成日期
	 * 
	 * @param formatStyle
	 * @param dateStr
	 * @return
	 * @throws ParseException 
	 */
	public static Date parseDate(String formatStyle, String dateStr) throws ParseException {

		// A new formatter is created on every call, so no SimpleDateFormat instance is shared
		// between threads.
		SimpleDateFormat sdf = new SimpleDateFormat(formatStyle);
		Date parse = sdf.parse(dateStr);
		return parse;
	}

	/**
	 * 日期格式转换为字符串
	 * 
	 * @param formatStyle
	 * @param date
	 * @return
	 */
	public static String formatDate(String formatStyle, Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(formatStyle);
		return sdf.format(date);
	}
	public static int Hex2Int(byte[] hex) {
		int i = 0;
		int int_answer = 0;
		int length = hex.length;
		for (i = 0; i < length; i++) {
			// Each byte is masked to 0..255 and weighted by its distance from the end, so {0x01,
			// 0x02} gives 1*256 + 2 = 258.
			int_answer += (hex[i] & 0x000000FF) * (1 << (8 * (length - 1 - i))); 
		}
		return int_answer;
	}
	
	public static String hexToDateString(byte[] bytes) {
		
		String value = "";
		int packDateTime = Hex2Int(bytes);
		// Everything above bit 20 is a two-digit year: values below 90 map to 20xx and the rest to
		// 19xx, so 25 becomes 2025 and 95 becomes 1995.
		int    year   = (short) (packDateTime / 1048576);	// 获取年 12bit
		if ( year < 90 )
			year += 2000;
		else
			year += 1900;
		// Below the year, month takes bits 16-19, day bits 11-15, hour bits 6-10 and minute bits
		// 0-5.
		packDateTime = packDateTime % 1048576; 				//2^20

		byte month  = (byte) (packDateTime / 65536);	// 获取月 4bit
		packDateTime = packDateTime % 65536;				//2^16
		
		byte day    = (byte) (packDateTime / 2048);	// 获取日 5bit
		packDateTime = packDateTime % 2048;					//2^11

		byte hour   = (byte) (packDateTime / 64);		// 获取小时 6bit

		byte minute = (byte) (packDateTime % 64);		// 获取分钟 6bit

		// Fields are not zero-padded, for example 2025-3-7 9:5.
		value = year + "-" + month + "-"+day+" "+hour+":"+minute;
		
		return value;
		
	}

	
	
	
}
