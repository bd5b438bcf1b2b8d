/*
 * Stores invoice files (PDF, OFD or anything else) in the attachment file service, along with a
 * rendered first-page image. convert picks a branch by type. The pdf and ofd helpers render or
 * convert the bytes and hand them to upload, which saves them under a daily directory, named by
 * their SHA-256 hash. Fonts are loaded once in a static initializer before any conversion runs.
 * pdf2image, pdf2imageByte and upload log their failures and return null, while convert catches
 * any Throwable and reports it through the result's success flag.
 */
package kd.imc.rim.file.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;
import kd.imc.rim.file.utils.ofd.OfdUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class FileConvertUtils {

	/**
	 * Scale factor passed to PDFBox renderImage; at PDFBox's 72 dpi base, 1.6 gives about 115 dpi.
	 */
	private static final float RENDER_IMAGE_SCALE = 1.6f;

	private static final Log logger = LogFactory.getLog(FileConvertUtils.class);

	static {
		// Runs once, when the class is first loaded, before any static method can be called.
		LoadFontUtils.init();
	}

	public static FileConvertResult convert(byte[] fileContent, String type) {

		FileConvertResult result = new FileConvertResult();
		long start = System.currentTimeMillis();
		try {
			if ("pdf".equalsIgnoreCase(type)) {
				// The PDF branch stores the original plus one JPEG of page 0, and that JPEG's URL
				// is used for both the image and the snapshot.
				result.setPdfUrl(upload(fileContent, "pdf"));
				logger.info("文件处理耗时1{},{}", type, System.currentTimeMillis() - start);
				String image = FileConvertUtils.pdf2image(fileContent, "jpg");
				result.setImageUrl(image);
				result.setSnapshotUrl(image);
				result.setSuccess(true);
			} else if ("ofd".equalsIgnoreCase(type)) {
				result.setOfdUrl(FileConvertUtils.upload(fileContent, "ofd"));
				logger.info("文件处理耗时1{},{}", type, System.currentTimeMillis() - start);
				// The OFD branch makes three uploads: the original, its PDF conversion and an
				// image of page 0.
				result.setPdfUrl(FileConvertUtils.ofd2pdf(fileContent));
				logger.info("文件处理耗时2{},{}", type, System.currentTimeMillis() - start);
				String image = FileConvertUtils.ofd2image(fileContent, 0);
				logger.info("文件处理耗时3{},{}", type, System.currentTimeMillis() - start);
				result.setImageUrl(image);
				result.setSnapshotUrl(image);
				result.setSuccess(true);

			} else {
				// 其他格式全当作图片处理
				result.setImageUrl(FileConvertUtils.upload(fileContent, "jpg"));
				// Any other type is stored unchanged under a .jpg name, whatever its real format,
				// and the same URL doubles as the snapshot.
				result.setSnapshotUrl(result.getImageUrl());
				result.setSuccess(true);
			}
		} catch (Throwable e) {// 文件转换报错只记录日志，不影响主流程
			// Every Throwable, Errors included, ends here, and URLs set before the failure, such
			// as the stored original, stay on the result.
			logger.info("文件转换报错：" + type, e);
			result.setSuccess(false);
		}

		logger.info("文件处理耗时{},{}", type, System.currentTimeMillis() - start);

		return result;
	}

	public static String pdf2image(byte[] byteArray, String type) {
		return pdf2image(byteArray, type, RENDER_IMAGE_SCALE);
	}

	/**
	 * pdf 转换为 img
	 *
	 * @param byteArray
	 * @return
	 */
	public static String pdf2image(byte[] byteArray, String type, float imageScale) {
		try {
			try (PDDocument doc = PDDocument.load(byteArray)) {
				PDFRenderer renderer = new PDFRenderer(doc);
				// Only page 0 is rendered; a document without pages throws, and the method yields
				// null.
				BufferedImage image = renderer.renderImage(0, imageScale);
				try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
					ImageIO.write(image, type, os);
					return upload(os.toByteArray(), type);
				}
			}
		} catch (Exception ex) {
			logger.error("pdf2image-error", ex);
		}
		return null;
	}

	/**
	 * Same rendering as pdf2image at the default scale, but the encoded bytes are returned instead
	 * of being uploaded.
	 */
	public static byte[] pdf2imageByte(byte[] byteArray, String type) {

		try {
			try (PDDocument doc = PDDocument.load(byteArray)) {
				PDFRenderer renderer = new PDFRenderer(doc);
				BufferedImage image = renderer.renderImage(0, RENDER_IMAGE_SCALE);
				try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
					ImageIO.write(image, type, os);
					return os.toByteArray();
				}
			}
		} catch (Exception ex) {
			logger.error("pdf2image-error", ex);
		}
		return null;
	}

	public static String ofd2pdf(byte[] byteArray) {

		byte[] pdfByte = OfdUtil.convertToPdfNew(byteArray);
		return upload(pdfByte, "pdf");
	}

	/**
	 * byte转换为img
	 * @param byteArray
	 * @param pageNo 第几页，从0开始
	 * @return
	 */
	public static String ofd2image(byte[] byteArray, int pageNo) {
		// The bytes returned by OfdConvertUtil are stored under a .jpg name without re-encoding.
		byte[] pngByte = OfdConvertUtil.convertToImage(byteArray, 1.0f, 2, pageNo);

		return upload(pngByte, "jpg");

	}

	/**
	 * byte转换为img
	 * @param byteArray
	 * @return
	 */
	public static String ofd2image(byte[] byteArray) {
		byte[] pngByte = OfdUtil.convertToImage(byteArray, 2);
		return upload(pngByte, "jpg");
	}

	public static String upload(byte[] byteArray, String fileType) {

		try (ByteArrayInputStream stream = new ByteArrayInputStream(byteArray)) {
			// Hash naming maps identical bytes uploaded on the same day to the same path, such as
			// /rim/inv/yyyyMMdd/<hash>.pdf.
			String fileName = getSHA256(byteArray) + "." + fileType;
			String storePath = getInvoiceDir() + fileName;
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			// When the path already exists, the store path itself is returned instead of the URL
			// from fileService.upload, so callers may get either form.
			if (!fileService.exists(storePath)) {
				FileItem fileItem = new FileItem(fileName, storePath, stream);
				// A second check, just before the upload, deletes a file that appeared at this
				// path after the first check.
				if (fileService.exists(storePath)) {
					fileService.delete(storePath);
				}

				String fileUrl = fileService.upload(fileItem);
				return fileUrl;
			}
			return storePath;
		} catch (Exception ex) {
			logger.error("upload-error", ex);
		}
		return null;
	}

	public static String getInvoiceDir() {
		return "/rim/inv/" + DateUtil.formatDate("yyyyMMdd", new Date()) + '/';
	}

	/**
	 * Returns 64 lowercase hex characters; the UUID fallback returns 32 hex digits plus a trailing
	 * 0, 33 characters in all.
	 */
	public static String getSHA256(byte[] byteArray) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(byteArray, 0, byteArray.length);
			return new String(Hex.encodeHex(messageDigest.digest()));
		} catch (NoSuchAlgorithmException e) {
			// 无SHA-256算法时退回随机UUID
		}
		return randomUUID();
	}

	private static synchronized String randomUUID() {
		String uuid = UUID.randomUUID().toString();
		// 去掉-号
		uuid = uuid.replace("-", "") + "0";
		return uuid;
	}

}
