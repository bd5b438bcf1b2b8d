/*
 * Turns a stored PDF attachment into a FormFileEntity for invoice recognition. extractpdf reads
 * the file through UrlServiceUtils' decode step, hashes the bytes and returns a cached result when
 * one exists. Otherwise a small file is classified by its second page or parsed as an e-invoice by
 * analysis. If neither applies, every page is rendered to a JPG, uploaded and attached as a
 * sub-file. Results from the classified and rendered paths are cached under the hash, at a DPI
 * read by getSplitPdfDpi, so the same file is not processed twice within the cache lifetime.
 */
package kd.imc.rim.common.utils.itextpdf;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.pdfanalysis.PdfAnalysisService;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

public class ItextPdfUtils {

    private static Log logger = LogFactory.getLog(ItextPdfUtils.class);

    /**
     * Formatted once when the class loads, so every log line from every call carries that same
     * timestamp, not the time of the call.
     */
    private static String id = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");

    /**
     * 分割pdf文件并转换为图片
     *
     * @param fileUrl
     */
    public static FormFileEntity extractpdf(String fileUrl, String fileName) throws IOException {
        logger.info("pdf处理{},{}", id, fileName);
        FormFileEntity fileInfo = new FormFileEntity(fileUrl, fileName);
        // The stored stream is passed through the decode service before reading, and the decoded
        // stream is closed by try-with-resources when the method leaves.
        try (InputStream inputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            byte[] bytes = FileUtils.getByte(inputStream);
            // No bytes (null or length 0) ends here with success false and an empty message,
            // before any hashing or caching.
            if (bytes == null || bytes.length == 0) {
                fileInfo.setSuccess(Boolean.FALSE);
                fileInfo.setMessage("");
                return fileInfo;
            }
            // The SHA-256 of the decoded bytes is the cache key, so an identical file seen within
            // the cache lifetime gets the earlier entity back without any parsing.
            String sha256 = FileConvertUtils.getSHA256(bytes);
            FormFileEntity resultCache = getSplitResultCache(sha256);
            if (resultCache != null) {
                return resultCache;
            }
            fileInfo.setFileHash(sha256);

            try (PDDocument document = PDDocument.load(bytes)) {
                //开始时间
                long start = System.currentTimeMillis();
                //获取总页数
                int numberOfPages = document.getNumberOfPages();
                // A zero-page document returns null rather than a failed entity, so callers must
                // handle a null result.
                if (numberOfPages == 0) {
                    //文件页数为零
                    return null;
                }

                //文件大小
                int fileSize = bytes.length;
                //标记是否是合版pdf
                boolean markPdf = false;
                //分析结果
                JSONObject pdfInvoice = null;

                //合规判断:pdf文件大小限制2M(2*1024*1024=2097152)
                if (fileSize < (2 * 1024 * 1024)) {
                    //进行解析
                    boolean nextFlag = true;
                    // Only files under 2 MB reach this classification; larger files keep markPdf
                    // false and pdfInvoice null and go straight to rendering. A one-page file is
                    // marked but still analysed, and analysis clears the mark if it finds an
                    // e-invoice.
                    if (numberOfPages == 1) {
                        markPdf = true;
                    } else if (numberOfPages > 1) {
                        PDFTextStripper stripper = new PDFTextStripper();
                        // 设置开始页
                        stripper.setStartPage(2);
                        // 结束页
                        stripper.setEndPage(2);
                        String text = stripper.getText(document);
                        // Only page 2 is read; a 清单 match counts only from index 2 onward, and the
                        // second rule needs all five phrases, each past index 0.
                        if (text.indexOf("清单") > 1) {
                            nextFlag = false;
                            markPdf = true;
                        } else if (text.indexOf("所属增值税") > 0
                                && text.indexOf("发票代码") > 0
                                && text.indexOf("页") > 0
                                && text.indexOf("第") > 0
                                && text.indexOf("者提") > 0
                        ) {
                            nextFlag = false;
                            markPdf = true;
                        }
                    }

                    // Analysis runs for one-page files and for multi-page files whose second page
                    // matched neither rule.
                    if (nextFlag) {
                        //进行PDF发票解析
                        pdfInvoice = analysis(document);
                        if (pdfInvoice != null) {
                            //电子发票，不是合版
                            markPdf = false;
                        }
                    }
                }

                // Either outcome is final: a recognised e-invoice carries its parsed data with
                // signatureFlag false, while a marked file carries true and null invoice info.
                if (markPdf || pdfInvoice != null) {
                    fileInfo.setFileType("pdf");
                    fileInfo.setInvoiceInfo(pdfInvoice);
                    fileInfo.setSignatureFlag(markPdf);
                    fileInfo.setSuccess(Boolean.TRUE);
                    logger.info("pdf文件处理{}页,{}kb,耗时{}", numberOfPages, fileSize / 1024, System.currentTimeMillis() - start);

                    cacheSplitResult(sha256,fileInfo);
                    return fileInfo;
                }

                // The page limit applies only to files that fall through to rendering;
                // MsgException is rethrown below instead of becoming a failed entity.
                if (numberOfPages > 100) {
                    throw new MsgException("0300", "解析失败,多页pdf超过100页");
                }

                fileInfo.setFileType("pdf");
                fileInfo.setSignatureFlag(Boolean.FALSE);

                PDFRenderer pdfRenderer = new PDFRenderer(document);

                //pdf pic 精度控制
                float dpi = getSplitPdfDpi();

                // Page indexes are 0-based; each page is rendered in RGB, JPEG-encoded in memory,
                // uploaded, and added as a sub-file with signatureFlag false.
                for (int currentPage = 0; currentPage < numberOfPages; ++currentPage) {
                    BufferedImage srcImage = pdfRenderer.renderImageWithDPI(currentPage, dpi, ImageType.RGB);

                    // For "a.pdf", page 0 becomes "a_0.jpg"; a name with no dot makes substring
                    // throw, which the generic catch below turns into success false.
                    String picName = fileName.substring(0, fileName.lastIndexOf('.')) + '_' + currentPage + ".jpg";

                    try (ByteArrayOutputStream imgOs = new ByteArrayOutputStream()) {
                        ImageIO.write(srcImage, "jpg", imgOs);
                        byte[] imageBytes = imgOs.toByteArray();
                        String url = FileConvertUtils.upload(imageBytes, "jpg");
                        FormFileEntity subformFileEntity = new FormFileEntity(url, picName);
                        subformFileEntity.setFileType("jpg");
                        subformFileEntity.setSignatureFlag(Boolean.FALSE);
                        fileInfo.addSubFile(subformFileEntity);
                    }
                }

                logger.info("pdf切割与提取图片{}页,{}kb,耗时{}", numberOfPages, fileSize / 1024, System.currentTimeMillis() - start);
                // The rendered result is cached under the same hash key, so a repeat file reuses
                // the uploaded image URLs instead of rendering again.
                cacheSplitResult(sha256,fileInfo);
            } catch (MsgException e) {
                throw e;
            } catch (Exception e) {
                // Any other failure, including one mid-render, returns the entity with success
                // false, keeps sub-files already added, and leaves nothing cached.
                fileInfo.setSuccess(Boolean.FALSE);
                logger.error("校验源文件异常异常:" + e.getMessage(), e);
            }
        }
        return fileInfo;
    }

    /**
     * 全电发票解析(解析不成功返回null)
     *
     * @param document pdf文档对象
     * @return 解析结果
     */
    private static JSONObject analysis(PDDocument document) {
        long start = System.currentTimeMillis();
        JSONObject pdfInvoice = PdfAnalysisService.analysis(document);
        logger.info("全电票解析结果耗时{}：{}", System.currentTimeMillis() - start, pdfInvoice);

        // Only a result whose type is "2" is accepted. Its nested invoice object is returned with
        // invoiceType replaced by the Long from InputInvoiceTypeEnum.getInvoiceTypeByAwsType; any
        // other type or a null result gives null.
        if (pdfInvoice != null && "2".equals(pdfInvoice.getString("type"))) {
            JSONObject electricInvoice = pdfInvoice.getJSONObject("invoice");
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(electricInvoice.getString("invoiceType"));
            electricInvoice.put("invoiceType", invoiceType);
            return electricInvoice;
        }
        return null;
    }


    //获取pdf图片精度
    private static float getSplitPdfDpi() {
        String dipStr = RimConfigUtils.getConfig("rim_pdf_split", "dpi");
        if (!StringUtils.isEmpty(dipStr)) {
            float dpi = BigDecimalUtil.transDecimal(dipStr).floatValue();
            // The configured DPI is clamped: "500" gives 300 and "150" gives 150. "1", "0.5", a
            // negative value or no value gives the default 100.
            if (dpi >= 300) {
                return 300;
            } else if (dpi > 1) {
                return dpi;
            }
        }
        return 100;
    }

    /**
     * pdf分割提取结果缓存
     */
    private static void cacheSplitResult(String hash,FormFileEntity fileEntity){
        String key = "split_"+hash;
        String value = SerializationUtils.toJsonString(fileEntity);
        // The entity is stored as JSON under "split_" plus the hash, with 3600 as the lifetime
        // argument; getSplitResultCache reads the same key.
        CacheHelper.put(key,value,3600);
    }

    /**
     * 获取pdf分割提取结果缓存
     * @param hash
     * @return
     */
    private static FormFileEntity getSplitResultCache(String hash){
        String key = "split_"+hash;
        String cache = CacheHelper.get(key);
        // A missing or empty entry is a miss; otherwise the JSON is deserialized back into a
        // FormFileEntity.
        if(!StringUtils.isEmpty(cache)){
            FormFileEntity formFileEntity = SerializationUtils.fromJsonString(cache, FormFileEntity.class);
            return formFileEntity;
        }
        return null;
    }

}
