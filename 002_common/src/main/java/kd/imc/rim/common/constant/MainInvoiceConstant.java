/*
 * Names the field keys of the invoice relation entity. It covers the reimbursement-document group
 * (reim_ prefix) and the accounting-voucher group (vouch_ prefix). The keys are plain strings used
 * when reading or writing that entity.
 */
package kd.imc.rim.common.constant;

public class MainInvoiceConstant {
	//流水号
    public static final String SERIAL_NO = "serial_no";

	/**
	 * Entity key; the field constants below belong to it.
	 */
	public static final String ENTITY_REIMVOUCHRELATION = "reimvouchrelation";
	/**
	 * Reimbursement document fields: source, bill id, entry id, invoice count, fetch time, status
	 * and expense type.
	 */
	public static final String ENTITY_REIM_RESOURCE = "reim_resource";//单据来源
	public static final String ENTITY_REIM_ENTITYID = "reim_entityid";//单据ID
	public static final String ENTITY_REIM_EXPENSE_ID = "reim_expense_id";//单据体ID
	public static final String ENTITY_REIM_EXPENSE_NUM = "reim_expense_num";//发票数量
	public static final String ENTITY_REIM_CREATE_TIME = "reim_create_time";//获取时间
	public static final String ENTITY_REIM_STATUS = "reim_status";//发票状态
	public static final String ENTITY_REIM_EXPENSE_TYPE = "reim_expense_type";//费用类型

	/**
	 * Voucher fields: id, number, source, accounting period and posting time.
	 */
	public static final String ENTITY_VOUCH_VOUCHID = "vouch_vouchid";//凭证ID
	public static final String ENTITY_VOUCH_VOUCH_NO = "vouch_vouch_no";//凭证号
	public static final String ENTITY_VOUCH_RESOURCE = "vouch_resource";//凭证来源
	public static final String ENTITY_VOUCH_ACCOUNT_DATE = "vouch_account_date";//账期
	public static final String ENTITY_VOUCH_ACCOUNT_TIME = "vouch_account_time";//记账时间
}
