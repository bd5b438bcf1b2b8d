/*
 * Maps verification keys from VerifyConstant to a display name and a risk grade string, with two
 * linear lookups by key. getRiskGradeByCode falls back to "3" for an unknown key, while
 * getVerifyNameByCode returns null, so callers must handle a missing name but always get a grade.
 */
package kd.imc.rim.common.constant;

/**
 * 查重校验项名称及风险等级
 */
public enum VerifyNameEnum {
    CHECKSTATUS_ERROR_LEVEL(VerifyConstant.KEY_CHECK_STATUS,  "增值税发票查验", "3"),
    REPEAT_ERROR_LEVEL(VerifyConstant.KEY_REPEAT_EXPENSE,  "发票重复报销校验", "3"),
    WITHOUTFILE_ERROR_LEVEL(VerifyConstant.KEY_ORIGINAL_STATE,  "电子发票源文件校验", "3"),
    VERIFYBUYSERNAME_ERROR_LEVEL(VerifyConstant.KEY_BUYER_NAME,  "增值税发票购方抬头校验", "3"),
    VERIFYBUYERTAXNO_ERROR_LEVEL(VerifyConstant.KEY_BUYER_TAX_NO, "增值税发票购方税号校验", "3"),
    PERSONINVOICE_ERROR_LEVEL(VerifyConstant.KEY_PERSION_INVOICE, "个人抬头发票", "2"),
    INVALIDINVOICE_ERROR_LEVEL(VerifyConstant.KEY_INVALID_INVOICE, "发票作废校验", "3"),
    REDINVOICE_ERROR_LEVEL(VerifyConstant.KEY_RED_INVOICE, "发票红冲校验", "3"),
    CHANGE_ERROR_LEVEL(VerifyConstant.KEY_MODIFY_INVOICE, "发票信息手工修改校验", "2"),
    ERRORNUMBER_ERROR_LEVEL(VerifyConstant.KEY_CONTINUOUS_NO, "发票串号校验", "3"),
    WITHOUTSEAL_ERROR_LEVEL(VerifyConstant.KEY_COMPANY_SEAL, "发票专用章校验", "3"),
    VERIFYKEY_ERROR_LEVEL(VerifyConstant.KEY_SENSITIVE_WORD,  "发票敏感词校验", "3"),
    FILTERSALERNAME_ERROR_LEVEL(VerifyConstant.KEY_BLACK_LIST,  "自定义黑名单", "3"),
    /**
     * Uses KEY_EXPENSE_DATE ("deadline_date"), not KEY_EXPENSE_DEADLINE, so a lookup with
     * "expense_deadline" matches no entry.
     */
    VERIFYTIMELIMIT_ERROR_LEVEL(VerifyConstant.KEY_EXPENSE_DATE,  "报销期限校验", "3"),
    EXPENSETWOYEAR_ERROR_LEVEL(VerifyConstant.KEY_EXPENSE_NEXT_YEAR,  "超过跨年期限校验", "3"),
    SEQUENCENUM_ERROR_LEVEL(VerifyConstant.KEY_SEQUENCE_NO,  "发票连号校验", "2"),
    KEY_CUSTOM_CONFIG(VerifyConstant.KEY_CUSTOM_CONFIG,  "自定义校验项", "3"),
    VERIFYCOMPANYBLACKLIST_ERROR_LEVEL(VerifyConstant.KEY_TAX_BLACKLIST, "涉税黑名单校验", "3");

    private String code;
    private String name;
    //风险等级
    private String riskGrade;

    VerifyNameEnum(String code, String name, String riskGrade){
        this.code = code;
        this.name = name;
        this.riskGrade = riskGrade;
    }
    public String getCode() {
        return code;
    }
    public String getName() {
        return name;
    }
    
	public String getRiskGrade() {
		return riskGrade;
	}

	/**
	 * Scans values() in declaration order and returns the first match. A null key fails every
	 * equals check and yields "3". For example, "person_invoice" gives "2".
	 */
	public static String getRiskGradeByCode(String key) {
		for (VerifyNameEnum verifyName:VerifyNameEnum.values()) {
			if(verifyName.getCode().equals(key)) {
				return verifyName.getRiskGrade();
			}
		}
		return "3";
	}
	
	/**
	 * Same scan as getRiskGradeByCode, but returns null when nothing matches.
	 */
	public static String getVerifyNameByCode(String key) {
		for (VerifyNameEnum verifyName:VerifyNameEnum.values()) {
			if(verifyName.getCode().equals(key)) {
				return verifyName.getName();
			}
		}
		return null;
	}

}
