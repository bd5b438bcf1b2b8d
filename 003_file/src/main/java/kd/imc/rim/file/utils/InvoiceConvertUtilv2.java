/*
 * Maps the strings fpdm and fphm to a type code string, using the length of fpdm and the
 * characters at fixed positions. Both methods share the same ordered rules; checkInvoiceTypeNew
 * first tries two extra cases for a 12-character fpdm paired with an 8-character fphm. Input
 * judged empty by Handle.isEmpty gives "5", and an fpdm that is neither 12 nor 10 characters long
 * gives "3".
 */
package kd.imc.rim.file.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class InvoiceConvertUtilv2 {

	private static final Log logger = LogFactory.getLog(InvoiceConvertUtilv2.class);

	public static String checkInvoiceType(String fpdm, String fphm) { 
		logger.info("开始判断发票类型：invoiceCode:" + fpdm + ",invoiceNo:" + fphm);
		// Both values must be non-empty; otherwise "5" is returned before any length is read.
		if (Handle.isEmpty(fphm) || Handle.isEmpty(fpdm)) {
			return "5";
		}
		int fpdmlength = fpdm.length();
		if (fpdmlength == 12) {
			// Rules are tried in order and the first match wins, so a first character 1 with an
			// eighth character 2 beats any suffix: 144031920011 gives "12" even though it ends in
			// 11.
			String endparam = fpdm.substring(fpdm.length() - 2);
			String startparam = fpdm.substring(0, 1);
			String eighth = fpdm.substring(7, 8);
			if (startparam.equals("1") && eighth.equals("2")) {
				return "12";
			} else if (endparam.equals("11") && startparam.equals("0")) {
				return "1";
			} else if (endparam.equals("12") && startparam.equals("0")) {
				return "15";
			} else if (endparam.equals("04") || endparam.equals("05")) {
				return "3";
			} else if (endparam.equals("06") || endparam.equals("07")) {
				return "5";
			} else if (endparam.equals("17") && startparam.equals("0")) {
				return "13";
			} else {
				// A 12-character code that matches no rule falls back to "3", the same value as
				// the suffixes 04 and 05.
				return "3";
			}
		} else if (fpdmlength == 10) {
			// For 10-character codes only the last three characters count, so 1100153130 ends in
			// 130 and gives "4".
			String endStr = fpdm.substring(fpdm.length() - 3);
			if (endStr.equals("130") || endStr.equals("140") || endStr.equals("160") || endStr.equals("170")) {
				return "4";
			} else {
				return "3";
			}
		} else {
			return "3";
		}

	}

	public static String checkInvoiceTypeNew(String fpdm, String fphm) {
		logger.info("开始判断发票类型：invoiceCode:" + fpdm + ",invoiceNo:" + fphm);
		if (Handle.isEmpty(fphm) || Handle.isEmpty(fpdm)) {
			return "5";
		}
		int fpdmlength = fpdm.length();
		if (fpdmlength == 12) {
			String endparam = fpdm.substring(fpdm.length() - 2);
			String startparam = fpdm.substring(0, 1);
			String eighth = fpdm.substring(7, 8);
			// 12位发票代码且8位发票号码时的特殊分类
			if (fpdm.length() == 12 && fphm.length() == 8) {
				// For example, 144031929011 has prefix 14403 and ninth character 9, so it gives
				// "1" here, although the shared rules would give "12".
				if ("14403".equals(fpdm.substring(0, 5)) && "9".equals(fpdm.substring(8, 9))) {
					return "1";
				} else if (fpdm.startsWith("0") && fpdm.endsWith("13")) {
					return "2";
				}
			}

			if (startparam.equals("1") && eighth.equals("2")) {
				return "12";
			} else if (endparam.equals("11") && startparam.equals("0")) {
				return "1";
			} else if (endparam.equals("12") && startparam.equals("0")) {
				return "15";
			} else if (endparam.equals("04") || endparam.equals("05")) {
				return "3";
			} else if (endparam.equals("06") || endparam.equals("07")) {
				return "5";
			} else if (endparam.equals("17") && startparam.equals("0")) {
				return "13";
			} else {
				return "3";
			}
		} else if (fpdmlength == 10) {
			String endStr = fpdm.substring(fpdm.length() - 3);
			if (endStr.equals("130") || endStr.equals("140") || endStr.equals("160") || endStr.equals("170")) {
				return "4";
			} else {
				return "3";
			}
		} else {
			return "3";
		}
	}
}
