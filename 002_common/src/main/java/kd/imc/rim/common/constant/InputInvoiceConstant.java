/*
 * Holds code values for yes/no flags, delete flags, the international flag, invoice status, file
 * type, original-file state and sale-list completeness. It also has two helpers: one turns a
 * status code into its display name, the other checks whether a delete flag is one of the three
 * allowed values.
 */
package kd.imc.rim.common.constant;

public class InputInvoiceConstant {
	/**
	是否
	 */
	public static final String YES = "1";
	/**
	 * Several constants share a value: YES and ERROR are both "1", and GENERATE and WARNING are
	 * both "2", so the value alone does not show which one was meant.
	 */
	public static final String NO = "0";
	public static final String GENERATE = "2";
	public static final String ERROR = "1";
	public static final String WARNING = "2";
	/**
	 * @see  启用
	 */
	public static final String DELETE_FLAG_ENABLE = "1";
	/**
	 * @see  停用
	 */
	public static final String DELETE_FLAG_DISABLE = "2";
	/**
	 * @see  删除
	 */
	public static final String DELETE_FLAG_DELETE = "3";
	/**
	 * 不更新
	 */
	public static final String DELETE_FLAG_NOT_UPDATE = "99";

	/**
	 * 是否境外
	 */
	public static final String INTERNATIONAL_FLAG_1 = "1";
	public static final String INTERNATIONAL_FLAG_2 = "2";
	
	/**
	 * 发票状态为正常
	 */
	public static final String INVOICE_STATUS_NORMAL = "0";
	/**
	 * 发票状态为失控
	 */
	public static final String INVOICE_STATUS_NOCONTROL = "1";
	/**
	 * 发票状态为作废
	 */
	public static final String INVOICE_STATUS_INVALID = "2";
	/**
	 * 发票状态为红冲
	 */
	public static final String INVOICE_STATUS_RED = "3";
	/**
	 * 发票状态为全额红冲
	 */
	public static final String INVOICE_STATUS_RED_ALL = "8";
	/**
	 * 发票状态为部分红冲
	 */
	public static final String INVOICE_STATUS_RED_PART = "7";
	/**
	 * 发票状态为异常
	 */
	public static final String INVOICE_STATUS_ABNORMAL = "4";
	
	/**
	 * 文件类型为PDF
	 */
	public static final String FILE_TYPE_PDF = "1";
	/**
	 * 文件类型为图片
	 */
	public static final String FILE_TYPE_IMAGE = "2";
	/**
	 * 文件类型为视频
	 */
	public static final String FILE_TYPE_VEDIO = "3";

	/**
	 * 文件类型为OFD
	 */
	public static final String FILE_TYPE_OFD = "4";
	/**
	 * 文件状态为原始文件
	 */
	public static final String ORIGINAL_STATE_0 = "0";
	/**
	 * 文件状态为可下载文件
	 */
	public static final String ORIGINAL_STATE_1 = "1";
	

	/**
	 * 本地缓存中报销单的存储key
	 */
	public static final String EVENT_CODE = "rim_event_code:";

	public static final String CONFIG_TYPE = "dim_imc_config_fpy";

	/**
	 * Only five statuses get a name. Red-all "8", red-part "7", null and unknown codes all give
	 * "". Calling equals on the constant keeps null input from throwing.
	 */
	public static String getInvoiceStatusName(String status){
		if (INVOICE_STATUS_NORMAL.equals(status)) {
			return "正常";
		}
		else if(INVOICE_STATUS_NOCONTROL.equals(status)) {
			return "失控";
		}
		else if(INVOICE_STATUS_INVALID.equals(status)) {
			return "作废";
		}
		else if(INVOICE_STATUS_RED.equals(status)) {
			return "红冲";
		}
		else if(INVOICE_STATUS_ABNORMAL.equals(status)) {
			return "异常";
		}
		return "";
	}

	/**
	 * True only for "1", "2" or "3". DELETE_FLAG_NOT_UPDATE ("99"), null and any other value give
	 * false.
	 */
	public static boolean checkDeleteValidity(String delete){
		if(DELETE_FLAG_ENABLE.equals(delete)
				||DELETE_FLAG_DISABLE.equals(delete)
				||DELETE_FLAG_DELETE.equals(delete)){
			return true;
		}
		return false;
	}

	/**
	 * 销售清单完整性
	 */
	public static final String SALE_LIST_COMPLETE0 = "0";
	/**
	 * Codes "0" to "3"; only "3" has its meaning noted, blank invoice.
	 */
	public static final String SALE_LIST_COMPLETE1 = "1";
	public static final String SALE_LIST_COMPLETE2 = "2";
	public static final String SALE_LIST_COMPLETE3 = "3";//空白发票


}
