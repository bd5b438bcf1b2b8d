/*
 * Holds the string codes for expense status, resource, voucher type and attachment relation, plus
 * three helpers. isUsed and getUsedStatus both describe the same four "used" statuses (30, 60, 65,
 * 70) and must be kept in step. getExpenseEntityId recovers an entity id from the prefix of an
 * expense id, and getExpenseReimbursingid strips that entity id back out.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.utils.StringUtils;

public class ExpenseConstant {

	public static final String EXPENS_STATUS_1 = "1";
	public static final String EXPENS_STATUS_30 = "30";
	public static final String EXPENS_STATUS_60 = "60";
	public static final String EXPENS_STATUS_65 = "65";
	public static final String EXPENS_STATUS_70 = "70";

	//是否是已经使用过的状态
	public static final String[] getUsedStatus() {
		return new String[] { EXPENS_STATUS_30, EXPENS_STATUS_60, EXPENS_STATUS_65, EXPENS_STATUS_70 };
	}

	/**
	 * The status is compared by its toString, so an Integer 30 counts as used just like "30"; null
	 * gives false.
	 */
	public static final Boolean isUsed(Object status) {
		if (status == null) {
			return false;
		}
		String statusStr = status.toString();
		return EXPENS_STATUS_30.equals(statusStr) || EXPENS_STATUS_60.equals(statusStr)
				|| EXPENS_STATUS_65.equals(statusStr) || EXPENS_STATUS_70.equals(statusStr);

	}

	//单据类型
	public static final String RESOURCE_1 = "1";

	public final static String RESOURCE_2 = "2";
	public final static String RESOURCE_6 = "6";
	public static final String VOUCHER_RESOURCE_2 = "2";
	public static final String VOUCHER_RESOURCE_9 = "9";
	public static final String VOUCHER_RESOURCE_10 = "10";

	//没有费用来源
	public static final String default_resurce = " ";

	/**
	 * A non-empty entityId is returned as is; otherwise the prefixes are tried in order, e.g.
	 * "er_tripreimbursebill-88" gives "er_tripreimbursebill", while null or an unknown prefix
	 * gives "".
	 */
	public static final String getExpenseEntityId(String expenseId, String entityId) {
		if (!StringUtils.isEmpty(entityId)) {
			return entityId;
		}
		if (null != expenseId) {
			if (expenseId.startsWith("ap_invoice")) {
				return"ap_invoice" ;
			}
			if (expenseId.startsWith("ap_finapbill")) {
				return"ap_finapbill" ;
			}
			if (expenseId.startsWith("er_dailyreimbursebill")) {
				return"er_dailyreimbursebill" ;
			}
			if (expenseId.startsWith("er_publicreimbursebill")) {
				return"er_publicreimbursebill" ;
			}
			if (expenseId.startsWith("er_tripreimbursebill")) {
				return"er_tripreimbursebill" ;
			}
			if (expenseId.startsWith("er_checkingpaybill")) {
				return"er_checkingpaybill" ;
			}
		}
		return "";

	}

	/**
	 * If either argument is empty, expenseId comes back unchanged. Otherwise, e.g.
	 * ("ap_invoice-123", "ap_invoice") gives "123". Every "-" and "_" is removed, not just the
	 * separator.
	 */
	public static final String getExpenseReimbursingid(String expenseId, String entityId) {
		if (StringUtils.isEmpty(expenseId) || StringUtils.isEmpty(entityId)) {
			return expenseId;
		}
		return expenseId.replace(entityId, "").replace("-", "").replace("_", "");
	}

	/**
	 * 来源类型
	 */
	public static final String BILL_TYPE_1 = "1";
	public static final String BILL_TYPE_2 = "2";

	/**
	 * 凭证类型
	 */
	public static final String TYPE_COVER = "1";// 报销单
	public static final String TYPE_ELECTRONIC_INVOICE = "2";// 数电发票
	public static final String TYPE_PAPER_INVOICE = "3";// 纸质发票
	public static final String TYPE_ATTACHMENT = "4";// 附件
	/**
	 * 拆分报销单档标识
	 */
	public static final String TYPE_ATTACHMENT_RELATION_1 = "1";//覆盖原始报销单
	public static final String TYPE_ATTACHMENT_RELATION_2 = "2";//覆盖拆分报销单档
}
