/*
 * Gathers everything one PDF render needs into a single mutable bean: JQBH, the RESPONSE_FPKJ
 * result, the COMMON_FPKJ_FPT header, the COMMON_FPKJ_XMXX line list, a template path, an image
 * and several String flags. Fields are filled through the setters and read back through the
 * getters, with no validation and no defaults, so anything unset reads as null.
 */
package kd.imc.rim.file.model.protocol;

import com.lowagie.text.Image;

import java.util.List;

public class PdfProduceBean {

	/**
	 * 机器编号
	 */
	private String JQBH;
	/**
	 * 开票结果
	 */
	private RESPONSE_FPKJ RESPONSE_FPKJ;
	/**
	 * 发票头
	 */
	private COMMON_FPKJ_FPT COMMON_FPKJ_FPT;
	/**
	 * 明细行
	 */
	private List<COMMON_FPKJ_XMXX> COMMON_FPKJ_XMXXS;

	/**
	 * Only stored and returned here, with no check that the path exists.
	 */
	private String templatePath;

	/**
	 * Uses the OpenPDF/iText Image type, so any image set here must already be loaded into that
	 * form.
	 */
	private Image image;

	private String invoiceType;

	private String tag;

	private String blockchain;

	private String inventoryFlag;

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public String getJQBH() {
		return JQBH;
	}

	public void setJQBH(String jQBH) {
		JQBH = jQBH;
	}

	public RESPONSE_FPKJ getRESPONSE_FPKJ() {
		return RESPONSE_FPKJ;
	}

	public void setRESPONSE_FPKJ(RESPONSE_FPKJ rESPONSE_FPKJ) {
		RESPONSE_FPKJ = rESPONSE_FPKJ;
	}

	public COMMON_FPKJ_FPT getCOMMON_FPKJ_FPT() {
		return COMMON_FPKJ_FPT;
	}

	public void setCOMMON_FPKJ_FPT(COMMON_FPKJ_FPT cOMMON_FPKJ_FPT) {
		COMMON_FPKJ_FPT = cOMMON_FPKJ_FPT;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that changes it also changes what
	 * this bean holds.
	 */
	public List<COMMON_FPKJ_XMXX> getCOMMON_FPKJ_XMXXS() {
		return COMMON_FPKJ_XMXXS;
	}

	public void setCOMMON_FPKJ_XMXXS(List<COMMON_FPKJ_XMXX> cOMMON_FPKJ_XMXXS) {
		COMMON_FPKJ_XMXXS = cOMMON_FPKJ_XMXXS;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getBlockchain() {
		return blockchain;
	}

	public void setBlockchain(String blockchain) {
		this.blockchain = blockchain;
	}

	public String getInventoryFlag() {
		return inventoryFlag;
	}

	public void setInventoryFlag(String inventoryFlag) {
		this.inventoryFlag = inventoryFlag;
	}

	@Override
	public String toString() {
		// Prints only JQBH and the three nested protocol objects, using their own toString output,
		// with unset ones shown as null; templatePath, image, invoiceType, tag, blockchain and
		// inventoryFlag never appear in the text.
		return "PdfProduceBean{" +
				"JQBH='" + JQBH + '\'' +
				", RESPONSE_FPKJ=" + RESPONSE_FPKJ +
				", COMMON_FPKJ_FPT=" + COMMON_FPKJ_FPT +
				", COMMON_FPKJ_XMXXS=" + COMMON_FPKJ_XMXXS +
				'}';
	}
}
