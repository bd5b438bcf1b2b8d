/*
 * Builds the standard upload result JSON objects. Each object has an "errcode" and a "description"
 * taken from one enum constant. Only the success result also carries "data" and "attach" arrays.
 * Callers pick the factory matching the failed stage: split, recognition, check or save.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public enum InvoiceUploadErrorType {

	SUCCESS("0000", "识别查验成功"),
	FAIL("9999", "未识别出发票"),
	BASEERROR("3001", "程序错误"),
	SPLITERROR("3002", "文件切割失败"),
	RECOGNITIONERROR("3003", "识别程序错误"),
	CHECKERROR("3004", "查验程序错误"),
	SAVEERROR("3005", "发票入库失败")
	;
	
	
	/**
	 * Read directly by the static factories below, so the setters change what every later result
	 * contains.
	 */
	private String code;
	private String name;
	
	InvoiceUploadErrorType(String code, String name){
		this.code = code;
		this.name = name;
	}
	
	/**
	 * SUCCESS's code "0000" equals ResultContant.success, so ResultContant.isSuccess returns true
	 * for this object; other factories return false there.
	 */
	public static JSONObject getSuccessResult(JSONArray invoiceData, JSONArray attachData) {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.SUCCESS.code);
		result.put("description", InvoiceUploadErrorType.SUCCESS.name);
		result.put("data", invoiceData);
		result.put("attach", attachData);
		return result;
	}
	
	/**
	 * Means no invoice was found, as opposed to a program error in a stage.
	 */
	public static JSONObject getFailResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.FAIL.code);
		result.put("description", InvoiceUploadErrorType.FAIL.name);
		return result;
	}
	
	public static JSONObject getBaseErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.BASEERROR.code);
		result.put("description", InvoiceUploadErrorType.BASEERROR.name);
		return result;
	}
	
	public static JSONObject getSplitErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.SPLITERROR.code);
		result.put("description", InvoiceUploadErrorType.SPLITERROR.name);
		return result;
	}
	
	public static JSONObject getSaveErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.SAVEERROR.code);
		result.put("description", InvoiceUploadErrorType.SAVEERROR.name);
		return result;
	}
	
	public static JSONObject getRecognitionErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.RECOGNITIONERROR.code);
		result.put("description", InvoiceUploadErrorType.RECOGNITIONERROR.name);
		return result;
	}
	
	public static JSONObject getCheckErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.CHECKERROR.code);
		result.put("description", InvoiceUploadErrorType.CHECKERROR.name);
		return result;
	}
	
	public String getCode() {
		return code;
	}

	/**
	 * Mutates the shared enum constant for the whole JVM, not a copy.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
