/*
 * Converts an in-memory file of a given type with FileConvertUtils and returns the
 * FileConvertResult under data in a JSON reply with errcode 0000, running under the request
 * context captured at construction.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 转换文件字节流并获取相关信息
 */
public class FileByteUploadTask implements Callable<JSONObject> {

    private static final Log logger = LogFactory.getLog(FileByteUploadTask.class);

    /**
     * 需要处理的文件流
     */
    private byte[] streamByte;
    /**
     * 文件类型
     */
    private String fileType;

    private RequestContext ctx;

    public FileByteUploadTask(RequestContext ctx, byte[] streamByte, String fileType) {
        this.ctx = ctx;
        this.streamByte = streamByte;
        this.fileType = fileType;
    }

    @Override
    public JSONObject call() throws Exception {
        // Installs the creator's context on the thread that runs call, since a Callable may run on
        // a pool thread that lacks it.
        RequestContext.copyAndSet(ctx);
        JSONObject result = new JSONObject();
        logger.info("文件上传任务开始");
        // Null or empty input returns an empty JSON object with no errcode, description or data.
        if (streamByte == null || streamByte.length == 0) {
            return result;
        }
        result.put("errcode", "0000");
        result.put("description", "操作成功");
        // 进行文件转换
        FileConvertResult fileConvertResult = FileConvertUtils.convert(streamByte, fileType);
        result.put("data", fileConvertResult);
        logger.info("文件上传任务结束" + fileConvertResult);
        return result;
    }


}
