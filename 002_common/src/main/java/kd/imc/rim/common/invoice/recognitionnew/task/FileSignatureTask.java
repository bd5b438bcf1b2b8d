/*
 * Checks in a pooled task whether a file's bytes are an original signed document, and reports the
 * answer as isOriginal in a JSON result.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.utils.SignatureUtils;

/**
 * @see 多线程执行任务
 * 
 *
 */
public class FileSignatureTask implements Callable<JSONObject> {
	private static final Log logger = LogFactory.getLog(FileSignatureTask.class);
	private byte[] streamByte;
	private String fileType;
	private Boolean signatureFlag;
	
	public FileSignatureTask(byte[] streamByte, String fileType, Boolean signatureFlag) {
        this.streamByte = streamByte;
		this.fileType = fileType;
		this.signatureFlag = signatureFlag;
    }

	@Override
	public JSONObject call() throws Exception {
		
		JSONObject result = new JSONObject();
        logger.info("验签任务开始");
		
		// Null or empty input returns an empty object with no errcode.
		if (streamByte == null || streamByte.length == 0) {
			return result;
		}
		result.put("errcode", "0000");
		result.put("description", "操作成功");

		Boolean isOriginal = Boolean.FALSE;
		// A null flag counts as true, so the check runs unless the flag is explicitly false. Any
		// error is logged and isOriginal stays false.
		if (signatureFlag == null || signatureFlag == true) {
			try{
				isOriginal = SignatureUtils.isOriginal(streamByte, fileType);
			}catch (Throwable t){
				logger.info("SignatureUtils.isOriginal error:{}", t);
			}
		}
		result.put("isOriginal", isOriginal);
		return result;
	}
	
}
