/*
 * Holds the request parameter keys and query type values for invoice list pages. getInvoiceType
 * maps a query type to the invoice type options that list should offer. Deduction queries get
 * special and toll-style types. Tax-deduction queries get ordinary electronic and travel tickets.
 * Any other value gets every type.
 */
package kd.imc.rim.common.constant;

public class InvoiceListConstant {
	/**
	 * Keys under which a caller passes query type, main form id and invoice type.
	 */
	public static final String PARAM_QUERY_TYPE = "querytype";
	public static final String PARAM_MAIN_FORM_ID = "mainformid";
	public static final String PARAM_INVOICE_TYPE = "invoicetype";
	/**
	 * Query type values compared by getInvoiceType; the readyselect_ variants map exactly like
	 * their plain counterparts.
	 */
	public static final String QUERY_TYPE_TICKETPOOL = "ticket_pool";
	public static final String QUERY_TYPE_DEDUCTION = "deduction";
	public static final String QUERY_TYPE_UNDEDUCTION = "undeduction";
	public static final String QUERY_TYPE_TAXDEDUCTION = "taxdeduction";
	public static final String QUERY_TYPE_READYDEDUCTION = "readyselect_deduction";
	public static final String QUERY_TYPE_READYUNDEDUCTION = "readyselect_undeduction";
	public static final String QUERY_TYPE_READYTAXDEDUCTION = "readyselect_taxdeduction";
	public static final String QUERY_TYPE_CURRENT_PERIOD = "current_period";
	//操作类型
	public static final String OPERATE_TYPE_SELECT = "deduction_select";//勾选
	public static final String OPERATE_TYPE_UNSELECT = "deduction_unselect";//撤销勾选

	/**
	 * Parameter is Object, so a non-String or null simply matches nothing and falls through to all
	 * types.
	 */
	public static InputInvoiceTypeEnum[] getInvoiceType(Object quertyType){
		if(QUERY_TYPE_DEDUCTION.equals(quertyType) || QUERY_TYPE_UNDEDUCTION.equals(quertyType)
				|| QUERY_TYPE_READYDEDUCTION.equals(quertyType) || QUERY_TYPE_READYUNDEDUCTION.equals(quertyType)){
			// Example: "readyselect_undeduction" returns this five-element array, which starts
			// with ALL_INVOICE.
			return new InputInvoiceTypeEnum[] { InputInvoiceTypeEnum.ALL_INVOICE, InputInvoiceTypeEnum.SPECIAL_PAPER,
					InputInvoiceTypeEnum.SPECIAL_ELECTRON, InputInvoiceTypeEnum.TOLL_ELECTRON,
					InputInvoiceTypeEnum.MOTOR_INVOICE};
		}else if(QUERY_TYPE_TAXDEDUCTION.equals(quertyType) || QUERY_TYPE_READYTAXDEDUCTION.equals(quertyType)){
			// This list has no ALL_INVOICE entry, unlike the deduction list.
			return new InputInvoiceTypeEnum[] { InputInvoiceTypeEnum.ORDINARY_ELECTRON, InputInvoiceTypeEnum.AIR_INVOICE,
					InputInvoiceTypeEnum.TRAIN_INVOICE, InputInvoiceTypeEnum.TRANSPORT_INVOICE,
					InputInvoiceTypeEnum.BOAT_INVOICE};
		}
		// Reached for "ticket_pool", "current_period", null or any unknown value.
		return InputInvoiceTypeEnum.values();
	}
}
