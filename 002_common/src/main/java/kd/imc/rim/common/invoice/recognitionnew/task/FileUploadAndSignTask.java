/*
 * Builds, on a worker thread, a JSON description of one uploaded file: an optional signature
 * check, the URLs of its PDF, OFD, image and snapshot forms, and a fileType code. With no bytes,
 * call returns the local URL as image and snapshot with code "2" and checks nothing. Otherwise it
 * runs SignatureUtils.isOriginal when signFlag is set. It then either uploads the raw bytes once,
 * when totalPage exceeds 1, or lets convert derive the other forms from the type. All settings
 * must be in place before call, and ctx must be non-null whenever bytes are present, since it
 * feeds the timing logs.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.SignatureUtils;

/**
 * 文件上传验签任务
 */
public class FileUploadAndSignTask implements Callable<JSONObject> {
    private static final Log logger = LogFactory.getLog(FileUploadAndSignTask.class);

    private String localUrl;
    private byte[] fileContent;
    private String fileType;
    /**
     * When false, call skips verification and reports isOriginal as false.
     */
    boolean signFlag = false;
    private RequestContext ctx;
    /**
     * Starts at 1, which routes call through convert; only setTotalPage can raise it.
     */
    private int totalPage = 1;

    public FileUploadAndSignTask(String localUrl, byte[] fileContent, String fileType, boolean signFlag, RequestContext ctx) {
        this.localUrl = localUrl;
        this.fileContent = fileContent;
        this.fileType = fileType;
        this.signFlag = signFlag;
        this.ctx = ctx;
    }

    @Override
    public JSONObject call() throws Exception {
        JSONObject result = new JSONObject();

        // With no bytes there is nothing to verify or convert, so the local URL stands in for both
        // pictures and isOriginal is left out of the result.
        if (fileContent == null) {
            result.put("fileType", "2");
            result.put("imageUrl", localUrl);
            result.put("snapshotUrl", localUrl);
            return result;
        }

        boolean isOriginal = false;
        if (signFlag) {
            long start = System.currentTimeMillis();
            try {
                isOriginal = SignatureUtils.isOriginal(fileContent, fileType);
            } catch (Throwable t) {
                isOriginal = false;
                logger.info("SignatureUtils.isOriginal error:{}", t);
            }
            logger.info("验签耗时:{},{},{}", fileType, ctx.getTraceId(), System.currentTimeMillis() - start);
        }
        result.put("isOriginal", isOriginal);
        // The timer restarts here so the snapshot log covers the conversion alone.
        long start = System.currentTimeMillis();

        FileConvertResult convertResult = null;
        // Multi-page files are not converted: the uploaded URL serves as image and snapshot, the
        // local URL as pdfUrl, ofdUrl stays null, and the code is "1" whatever the type.
        if (totalPage > 1) {
            convertResult = new FileConvertResult();
            String url = FileConvertUtils.upload(fileContent, fileType);

            convertResult.setImageUrl(url);
            convertResult.setSnapshotUrl(url);
            convertResult.setPdfUrl(localUrl);
            result.put("fileType", "1");
        } else {
            convertResult = convert(fileContent, localUrl, fileType);
            // These matches are case-sensitive while convert ignores case, so a type of "PDF" is
            // converted as a PDF yet gets code "2".
            if ("ofd".equals(fileType)) {
                result.put("fileType", "4");
            } else if ("pdf".equals(fileType)) {
                result.put("fileType", "1");
            } else {
                result.put("fileType", "2");
            }
        }

        result.put("ofdUrl", convertResult.getOfdUrl());
        result.put("pdfUrl", convertResult.getPdfUrl());
        //存放图片
        result.put("imageUrl", convertResult.getImageUrl());
        result.put("snapshotUrl", convertResult.getSnapshotUrl());

        logger.info("生成快照耗时:{},{},{},{}", fileType, ctx.getTraceId(), System.currentTimeMillis() - start, result);
        return result;
    }



    /**
     * Every branch marks the result successful. For PDF the local URL becomes pdfUrl; for OFD it
     * becomes ofdUrl and a PDF and an image are made from the bytes; any other type reuses the
     * local URL as image and snapshot.
     */
    private FileConvertResult convert(byte[] fileContent, String localUrl, String type) {
        FileConvertResult result = new FileConvertResult();

        long start = System.currentTimeMillis();
        if ("pdf".equalsIgnoreCase(type)) {
            result.setPdfUrl(localUrl);
            logger.info("文件处理耗时1{},{}", type, System.currentTimeMillis() - start);
            String image = FileConvertUtils.pdf2image(fileContent, "jpg");
            result.setImageUrl(image);
            result.setSnapshotUrl(image);
            result.setSuccess(true);

        } else if ("ofd".equalsIgnoreCase(type)) {
            result.setOfdUrl(localUrl);

            logger.info("文件处理耗时1{},{}", type, System.currentTimeMillis() - start);
            result.setPdfUrl(FileConvertUtils.ofd2pdf(fileContent));
            logger.info("文件处理耗时2{},{}", type, System.currentTimeMillis() - start);
            String image = FileConvertUtils.ofd2image(fileContent, 0);
            logger.info("文件处理耗时3{},{}", type, System.currentTimeMillis() - start);
            result.setImageUrl(image);
            result.setSnapshotUrl(image);
            result.setSuccess(true);
        } else {
            result.setImageUrl(localUrl);
            result.setSnapshotUrl(result.getImageUrl());
            result.setSuccess(true);
        }
        return result;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public RequestContext getCtx() {
        return ctx;
    }

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public boolean isSignFlag() {
        return signFlag;
    }

    public void setSignFlag(boolean signFlag) {
        this.signFlag = signFlag;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
