/*
 * Maps tax-disk invoice type codes to the numeric invoice types taken from InputInvoiceTypeEnum.
 * Through that enum it also converts to and from aws type strings. Every lookup scans values() in
 * declaration order and returns the first match.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;

public enum HolytaxInvoiceTypeEnum {

	ORDINARY_ELECTRON("10", InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()),	//普通电子
	ELECTRIC_ORDINARY("10xdp", InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()),	//数电普通电子
	SPECIAL_ELECTRON("08", InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()),	//专用电子
	ELECTRIC_SPECIAL("08xdp", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()),	//数电专用电子
	ORDINARY_PAPER("04", InputInvoiceTypeEnum.ORDINARY_PAPER.getCode()),	//普通纸质
	SPECIAL_PAPER("01", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()),	//专用纸质
	ORDINARY_ROLL("11", InputInvoiceTypeEnum.ORDINARY_ROLL.getCode()),	//卷式
	MOTOR_INVOICE("03", InputInvoiceTypeEnum.MOTOR_INVOICE.getCode()),	//机动车
	USEDCAR_INVOICE("15", InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode()), //二手车
	HGJKS("17", InputInvoiceTypeEnum.HGJKS.getCode()), //海关缴款书
	TOLL_ELECTRON("14", InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()); //过路费

	private String code;
	private Long invoicType;


	/**
	 * Collects all eleven codes into a set, with no order guaranteed.
	 */
	public static Set<String> getAllHolytaxTypes() {
		return Arrays.stream(values()).map(HolytaxInvoiceTypeEnum::getCode).collect(Collectors.toSet());
	}

	/**
	 * 通过税盘类型获取系统类型
	 */
	public static Long getInvoiceTypeByHolytaxType(String holytaxType) {
		// Both an empty code and an unmatched code give 0L, never null, so callers test for 0
		// rather than null.
		if (StringUtils.isEmpty(holytaxType)) {
			return 0L;
		}
		for (HolytaxInvoiceTypeEnum invoiceType : HolytaxInvoiceTypeEnum.values()) {
			if (invoiceType.getCode().equals(holytaxType)) {
				return invoiceType.getInvoicType();
			}
		}
		return 0L;
	}

	/**
	 * 通过税盘类型获取aws发票类型
	 */
	public static String getAwsTypeByHolytaxType(String holytaxType){
		// An unknown code reaches getAwsType as 0L, so the result depends on how
		// InputInvoiceTypeEnum treats 0.
		return InputInvoiceTypeEnum.getAwsType(getInvoiceTypeByHolytaxType(holytaxType));
	}

	public static String getHolytaxTypeByAwsType(String awsType){
		// The reverse direction: aws type to system type, then system type to code, with null when
		// nothing matches.
		return getHolytaxType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
	}

	/**
	 * 根据发票类型获取税盘类型
	 *
	 * @param invoiceType 发票类型
	 * @return 税盘类型
	 */
	public static String getHolytaxType(Long invoiceType) {
		// Unlike the forward lookup, a null or unmatched type gives null here, not a default code.
		if (null == invoiceType) {
			return null;
		}
		for (HolytaxInvoiceTypeEnum holytaxType : HolytaxInvoiceTypeEnum.values()) {
			// Long.equals compares boxed values by value; if several constants share one system
			// type, the first declared wins.
			if (holytaxType.getInvoicType().equals(invoiceType)) {
				return holytaxType.getCode();
			}
		}
		return null;
	}

	HolytaxInvoiceTypeEnum(String code, Long invoicType) {
		this.code = code;
		this.invoicType = invoicType;
	}

	public String getCode() {
		return code;
	}

	public Long getInvoicType() {
		return invoicType;
	}

}
