/*
 * Builds and checks the common result JSON shape with keys errcode, description and optional data.
 * Its factories fill that shape from raw strings, a KDException's ErrorCode, an ErrorType, or the
 * fixed success code. isSuccess reads the same errcode key back, which ties checks to these
 * builders.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ResultContant {
	/**
	 * Key names written by every factory and read by isSuccess.
	 */
	public static final String CODE = "errcode";
	public static final String DESCRIPTION = "description";
	public static final String DATA = "data";

	/** 成功代码 */
	public static final String success = "0000";

	/**
	 * Null result or missing errcode yields false. Example: {"errcode":"0000"} yields true,
	 * {"errcode":"3001"} false.
	 */
	public static Boolean isSuccess(JSONObject result) {
		return null != result && success.equals(result.getString(CODE));
	}

	public static JSONObject createJSONObject(String errorCode, String desc) {
		JSONObject result = new JSONObject();
		result.put(CODE, errorCode);
		result.put(DESCRIPTION, desc);
		return result;
	}

	public static JSONObject createJSONObject(String errorCode, String desc, Object data) {
		JSONObject result = new JSONObject();
		result.put(CODE, errorCode);
		result.put(DESCRIPTION, desc);
		result.put(DATA, data);
		return result;
	}

	/**
	 * Copies code and message from the exception's ErrorCode; no data key is added.
	 */
	public static JSONObject createJSONObject(KDException e) {
		JSONObject result = new JSONObject();
		ErrorCode errocode = e.getErrorCode();
		result.put(CODE, errocode.getCode());
		result.put(DESCRIPTION, errocode.getMessage());
		return result;
	}

	/**
	 * Uses getName as the description, matching how InvoiceUploadErrorType exposes its text.
	 */
	public static JSONObject createJSONObject(ErrorType errorType) {
		JSONObject result = new JSONObject();
		result.put(CODE, errorType.getCode());
		result.put(DESCRIPTION, errorType.getName());
		return result;
	}

	public static JSONObject createSuccessJSONObject() {
		JSONObject result = new JSONObject();
		result.put(CODE, success);
		result.put(DESCRIPTION, "请求成功");
		return result;
	}

	/**
	 * Adds data even when it is null, unlike the no-argument variant, which omits the key.
	 */
	public static JSONObject createSuccessJSONObject(JSONObject data) {
		JSONObject result = new JSONObject();
		result.put(CODE, success);
		result.put(DESCRIPTION, "请求成功");
		result.put(DATA, data);
		return result;
	}
}
