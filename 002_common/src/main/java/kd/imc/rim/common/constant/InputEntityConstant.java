/*
 * Gathers the string keys, nearly all prefixed "rim_", that name the invoice, file, verification,
 * expense-link, download, authorization, user and log entities used across the program. Any class
 * can read them as InputEntityConstant.X, or inherit the names by implementing the interface.
 */
package kd.imc.rim.common.constant;

/**
 * Fields in an interface are implicitly public static final, so those declared with or without
 * these modifiers behave the same.
 */
public interface InputEntityConstant {

	public String INVOICE_MAIN = "rim_invoice";

	public String INVOICE_HIS = "rim_invoice_his";

	public String INVOICE_UNCHECK = "rim_invoice_uncheck";

	public String INVOICE_FILE = "rim_invoice_file";

	public String INVOICE_SELECT_ACCOUNT = "rim_select_account";

	public String INVOICE_VOUCHER = "rim_invoice_voucher";

	public String INVOICE_SELECT_LOG = "rim_select_log";

	public String SHUIPAN_LOGIN = "rim_shuipan_passwd";

	/**
	 * The keys from here to INVOICE_OVERSEA each name the entity for one invoice kind, such as
	 * ordinary, special, air, toll, train or taxi.
	 */
	public String INVOICE_ORDINARY = "rim_inv_ordinary";

	public String INVOICE_SPECIAL = "rim_inv_special";

	public String INVOICE_AIR = "rim_inv_air";

	public String INVOICE_TOLL = "rim_inv_toll";

	public String INVOICE_MOTOR = "rim_inv_motor";

	public String INVOICE_USEDCAR = "rim_inv_usedcar";

	public String INVOICE_GENERAL = "rim_inv_general";

	public String INVOICE_TRAIN = "rim_inv_train";

	public String INVOICE_TRANSPORT = "rim_inv_transport";

	public String INVOICE_TAXI = "rim_inv_taxi";

	public String INVOICE_QUOTA = "rim_inv_quota";

	public String INVOICE_OTHER = "rim_inv_other";

	public String INVOICE_TAX_PROOF = "rim_inv_tax_proof";

	public String INVOICE_CUSTOM = "rim_inv_custom";

	public String TRAIN_REFUND = "rim_inv_train_refund";

	public String FINANCIAL_INVOICE = "rim_inv_financial";

	public String INVOICE_ELECTRIC = "rim_inv_electric";

   	public String INVOICE_OVERSEA = "rim_inv_oversea";

    public String INVOICE_SERIAL = "rim_invoice_serial";

	public static final String VERIFY = "rim_verify";

	/**
	 * Expense, cover, attachment and vouch each come as a main entity plus a relation entity.
	 */
	public static final String INVOICE_EXPENSE = "rim_expense";

	public static final String INVOICE_EXPENSE_RELATION = "rim_expense_relation";

	public static final String COVER_EXPENSE_RELATION = "rim_cover_relation";

	public static final String COVER = "rim_cover";

	public static final String ATTACH_EXPENSE_RELATION = "rim_attach_relation";

	public static final String ATTACH = "rim_attach";

	public static final String VOUCH = "rim_vouch";

	public static final String VOUCH_RELATION = "rim_vouch_relation";

	public static final String VERIFY_STATISTICS = "rim_verify_statistics";

    public static final String EXPENSE_STATUS_LOG = "rim_expense_status_log";

	public static final String DOWN_INIT = "rim_down_init";

	public static final String DOWN_ACCOUNT = "rim_down_account";

	public static final String DOWN_LOG = "rim_down_log";

	public static final String DOWN_INPUT = "rim_down_input";

	public static final String APP_AUTHORIZATION = "rim_app_authorization";

	//用户登录信息
	public static final String RIM_USER = "rim_user";

	/**
	 * The only key here without the "rim_" prefix.
	 */
	public static final String DOWNLOAD_CENTER = "bdm_download_center";

	public static final String INVOICE_FILE_AWS = "rim_invoice_file_aws";

	//对接报销日志
	public static final String EXPENSE_LOG = "rim_expense_log";

}
