/*
 * Mutable result holder with FPQQLSH, a result map keyed by Integer and kpxmLen.
 */
package kd.imc.rim.file.model.protocol;

import java.util.Map;

/**
 * pdf返回结果
 */
public class PdfReturnBean {
	
	/**
	 * 开票流水号
	 */
	private String FPQQLSH;

	/**
	 * 开票结果
	 */
	private Map<Integer, Object> resultMap;
	
	/**
	 * Kept as a String, not a number, so callers must parse it before any numeric use.
	 */
	private String kpxmLen;
	
	public String getFPQQLSH() {
		return FPQQLSH;
	}

	public void setFPQQLSH(String fPQQLSH) {
		FPQQLSH = fPQQLSH;
	}

	public Map<Integer, Object> getResultMap() {
		return resultMap;
	}

	public void setResultMap(Map<Integer, Object> resultMap) {
		this.resultMap = resultMap;
	}

	public String getKpxmLen() {
		return kpxmLen;
	}

	public void setKpxmLen(String kpxmLen) {
		this.kpxmLen = kpxmLen;
	}
}
