/*
 * Holds one auxiliary line item of a financial document: related code and name, item code and
 * name, quantity, unit, charge standard, amount and remark. Access is through plain getters and
 * setters that neither validate nor convert. Quantity and amount are BigDecimal so counts and
 * money keep exact decimal values; the rest are strings. Most fields carry a RecognitionConvert
 * annotation naming the field itself plus one snake_case key.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

public class FinancialAuxItems {
	@RecognitionConvert(keys = { "auxItemRelatedCode", "project_code" })
	private String auxItemRelatedCode; // 关联代码
	@RecognitionConvert(keys = { "auxItemRelatedName", "project_name" })
	private String auxItemRelatedName; // 关联名称
	/**
	 * auxItemCode and auxItemName have no RecognitionConvert keys, so, unlike the related code and
	 * name above, the annotation links them to no key.
	 */
	private String auxItemCode;
	private String auxItemName;
	/**
	 * The trailing comma inside the keys array is legal Java and adds no third key.
	 */
	@RecognitionConvert(keys = { "auxItemQuantity", "quantity", })
	private BigDecimal auxItemQuantity; // 数量
	@RecognitionConvert(keys = { "auxItemUnit", "uom" })
	private String auxItemUnit; // 单位
	@RecognitionConvert(keys = { "auxItemStd", "standard_of_charge" })
	private String auxItemStd; // 收费标准
	/**
	 * No default is set, so an amount that is never assigned stays null rather than zero.
	 */
	@RecognitionConvert(keys = { "auxItemAmount", "amount" })
	private BigDecimal auxItemAmount; // 金额
	@RecognitionConvert(keys = { "auxItemRemark", "comment" })
	private String auxItemRemark; // 备注
	
	public String getAuxItemRelatedCode() {
		return auxItemRelatedCode;
	}

	public void setAuxItemRelatedCode(String auxItemRelatedCode) {
		this.auxItemRelatedCode = auxItemRelatedCode;
	}

	public String getAuxItemRelatedName() {
		return auxItemRelatedName;
	}

	public void setAuxItemRelatedName(String auxItemRelatedName) {
		this.auxItemRelatedName = auxItemRelatedName;
	}

	public String getAuxItemCode() {
		return auxItemCode;
	}

	public void setAuxItemCode(String auxItemCode) {
		this.auxItemCode = auxItemCode;
	}

	public String getAuxItemName() {
		return auxItemName;
	}

	public void setAuxItemName(String auxItemName) {
		this.auxItemName = auxItemName;
	}

	public BigDecimal getAuxItemQuantity() {
		return auxItemQuantity;
	}

	public void setAuxItemQuantity(BigDecimal auxItemQuantity) {
		this.auxItemQuantity = auxItemQuantity;
	}

	public String getAuxItemUnit() {
		return auxItemUnit;
	}

	public void setAuxItemUnit(String auxItemUnit) {
		this.auxItemUnit = auxItemUnit;
	}

	public String getAuxItemStd() {
		return auxItemStd;
	}

	public void setAuxItemStd(String auxItemStd) {
		this.auxItemStd = auxItemStd;
	}

	public BigDecimal getAuxItemAmount() {
		return auxItemAmount;
	}

	public void setAuxItemAmount(BigDecimal auxItemAmount) {
		this.auxItemAmount = auxItemAmount;
	}

	public String getAuxItemRemark() {
		return auxItemRemark;
	}

	public void setAuxItemRemark(String auxItemRemark) {
		this.auxItemRemark = auxItemRemark;
	}
}
