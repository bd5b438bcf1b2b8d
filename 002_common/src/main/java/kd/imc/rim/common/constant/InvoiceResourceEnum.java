/*
 * Enumerates the channels an invoice can arrive through. Each constant has a two-digit code and a
 * display name. The code's first digit follows the channel group noted above each block.
 */
package kd.imc.rim.common.constant;

/**
 * 
 * 发票来源枚举<br>
 */
public enum InvoiceResourceEnum {
	// 网页查验 10
	pc_upload("10", "文件上传"),
	pc_input("11", "手工录入"),
	pc_scanner("12", "扫描仪"),
	pc_scan_gun("13", "扫码枪"),
	pc_excel("14", "excel上传"),
	
	// 发票助手 20
	fpzs_upload("20", "文件上传"),
	fpzs_input("21", "手工录入"),
	fpzs_scanner("22", "扫描仪"),
	fpzs_scan_gun("23", "扫码枪"),
	fpzs_excel("24", "excel上传"),
	
	// 微信 30
	wx_upload("30", "文件上传"),
    wx_input("31", "手工录入"),
    wx_scan_gun("33", "文件上传"),
	wx_kb("36", "微信卡包"),
	
	// 税盘 40
	shuipan("45", "税盘采集"),

	// 商家开票
	didi("51", "滴滴"),
	// 商家开票
	yunpiaoer("52", "云票儿"),
	//邮箱
	email("53", "邮箱收票");
	
	/**
	 * Code string such as "14" for pc_excel; several constants share a display name, so only code
	 * tells them apart.
	 */
	private String code;
	private String name;
	InvoiceResourceEnum(String code, String name) {
		this.code = code;
		this.name = name;
	}
	
	public String getCode() {
		return code;
	}
	public String getName() {
		return name;
	}
}
