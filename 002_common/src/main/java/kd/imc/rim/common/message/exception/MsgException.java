/*
 * Runtime exception that carries a separate error code and message and renders them as a small
 * JSON-like object in toString. Constructors without a cause skip stack-trace capture.
 * Constructors with a cause keep the normal trace. When a cause is given without a code, the code
 * defaults to 0999.
 */
package kd.imc.rim.common.message.exception;

import kd.imc.rim.common.message.constant.ErrorType;

public class MsgException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String errorCode;

	private String errorMsg;

	public MsgException(ErrorType errorType) {
		// Passing false, false turns off suppression and stack-trace capture, so these cause-less
		// exceptions are cheap to create and have no trace.
		super(errorType.getName(), null, false, false);
		this.errorMsg = errorType.getName();
		this.errorCode = errorType.getCode();
	}

	public MsgException(String errorMsg) {
		// errorCode stays null here, and toString then prints it as the text null.
		super(errorMsg, null, false, false);
		this.errorMsg = errorMsg;
	}

	public MsgException(String errorCode, String errorMsg) {
		super(errorMsg, null, false, false);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public MsgException(Throwable cause, String errorMsg) {
		super(errorMsg, cause);
		this.errorCode = "0999";
		this.errorMsg = errorMsg;
	}

	public MsgException(Throwable cause, String errorCode, String errorMsg) {
		super(errorMsg, cause);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	@Override
	public String toString() {
		// Values are appended as-is, so code 0999 with message x gives
		// {"errcode":"0999","description":"x"}.
		final StringBuilder sb = new StringBuilder("{");
		sb.append("\"errcode\":\"").append(errorCode).append('"');
		sb.append(",\"description\":\"").append(errorMsg).append('"');
		sb.append('}');
		return sb.toString();
	}
}
