/*
 * Collects string constants for invoice verification: result-type and scope codes, status flags,
 * field names used in verification result data, the fixed keys naming each check, two entity names
 * and two value-source prefixes. needVerify is the only method and classifies an error level
 * string. VerifyNameEnum builds its entries from the KEY_ constants, so changing a key value here
 * changes what its lookups match.
 */
package kd.imc.rim.common.constant;

public class VerifyConstant {
	/** verifytype：批量查重状态：0表示黑名单，1表示红名单，2表示黄色，3表示正常发票；
	 */
	public static final String VERIFYTYPE_FILTER= "0";
	public static final String VERIFYTYPE_RED = "1";
	public static final String VERIFYTYPE_YELLOW = "2";
	public static final String VERIFYTYPE_ALLOW = "3";
	
	/**
	 * 查询范围，1表示全局，2表示组织；
	 */
	public static final String SCOPE_GLOBAL="1"; 
	public static final String SCOPE_ORG="2";

	/** status：状态，0表示无效，1表示有效；
	 */
	public static final String STATUS_ENABLE="1"; 
	public static final String STATUS_DISABLE="0";
	
	// 查重返回数据中固定字段名称
	
	public static final String VERIFY_LEVEL = "errorLevel";
	public static final String VERIFY_RESULT = "validateMessage";
	public static final String VERIFY_RESULT_LIST = "verifyResult";
	public static final String VERIFY_CONFIG = "config";
	public static final String VERIFY_RESULT_HTML = "validateMessage_html";
	
	/**
	 * Returns true only for the exact strings "0", "1" or "2"; "3", " 1" or any other value gives
	 * false. Calling equals on the literal means a null argument gives false with no exception,
	 * and the boxed result is never null.
	 */
	public static Boolean needVerify(String errorLevel) {
		return "0".equals(errorLevel) || "1".equals(errorLevel) || "2".equals(errorLevel);
	}

	/** 固定key定义 */
	// 增值税发票查验
	public static final String KEY_CHECK_STATUS= "check_status";
	// 发票重复报销校验
	public static final String KEY_REPEAT_EXPENSE= "repeat_expense";
	// 电子发票源文件校验
	public static final String KEY_ORIGINAL_STATE= "original_state";
	// 增值税发票购方抬头校验
	public static final String KEY_BUYER_NAME= "buyer_name";
	// 增值税发票购方税号校验
	public static final String KEY_BUYER_TAX_NO= "buyer_tax_no";
	// 购方名称+购方纳税人识别号
	public static final String KEY_BUYER_NAME_AND_TAX_NO= "buyer_name_and_tax_no";
	// 发票作废校验
	public static final String KEY_INVALID_INVOICE= "invalid_invoice";
	// 发票红冲校验
	public static final String KEY_RED_INVOICE= "red_invoice";
	// 发票信息手工修改校验
	public static final String KEY_MODIFY_INVOICE= "modify_invoice";
	// 出租车发票校验
	public static final String KEY_TAXI_SEAL= "taxi_seal"; 
	// 敏感词校验
	public static final String KEY_SENSITIVE_WORD= "sensitive_word";
	// 敏感词校验值
	public static final String KEY_SENSITIVE_WORD_VALUE= "sensitive_word_value";
	// 自定义黑名单
	public static final String KEY_BLACK_LIST= "black_list";
	// 涉税黑名单校验
    public static final String KEY_TAX_BLACKLIST= "tax_blacklist";
    // 自定义黑名单值
    public static final String KEY_BLACK_LIST_VALUE= "black_list_value";

	// 报销期限校验
	public static final String KEY_EXPENSE_DEADLINE= "expense_deadline";
	//报销期限校验-报销期限日期
	public static final String KEY_EXPENSE_DATE= "deadline_date";
	// 超过跨年期限校验
	public static final String KEY_EXPENSE_NEXT_YEAR= "expense_next_year";
	//超过跨年期限校验-跨年期限月份
	public static final String KEY_EXPENSE_NEXT_YEAR_MON= "next_year_month";
	// 个人抬头发票
	public static final String KEY_PERSION_INVOICE="person_invoice";
	// 发票专用章校验
	public static final String KEY_COMPANY_SEAL= "company_seal";
	// 发票串号校验
	public static final String KEY_CONTINUOUS_NO= "continuous_no";
	// 发票连号校验
    public static final String KEY_SEQUENCE_NO= "sequence_no";
    // 连号类型
    public static final String KEY_SEQUENCE_TYPE= "sequence_type";
    // 连号张数
    public static final String KEY_SEQUENCE_SIZE= "sequence_size";
    // 自定义校验项
    public static final String KEY_CUSTOM_CONFIG = "custom_config";      
    
    /**
     * The VALUE_SOURCE_ prefixes end in a colon, so appending a key gives a value like
     * "VERIFY_CONFIG:black_list".
     */
    public static final String BLACK_LIST_ENTITY = "bdm_blacklist_config";
    public static final String SENSITIVE_WORD_ENTITY = "bdm_sensitive_wordlist";
    public static final String VALUE_SOURCE_CONFIG = "VERIFY_CONFIG:";
    public static final String VALUE_SOURCE_PARAM = "VERIFY_PARAM:";
}
