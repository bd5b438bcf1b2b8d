/*
 * Produces QR code images as PNG data. encode and generateQrBlockc URL-decode arbitrary text and
 * return raw PNG bytes, or null on empty input or any failure; generateQrBlockc also sets a
 * one-module margin and the high error-correction level. generationQrcode validates an invoice
 * bean, joins its fields into a comma-separated line ending in a CRC16 hex checksum, renders it as
 * a 75 by 75 image and returns it Base64-encoded, throwing instead of returning null. decode turns
 * such a Base64 string back into PNG bytes.
 */
package kd.imc.rim.file.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.constant.ErrorCodeConstant;
import kd.imc.rim.file.model.qrcode.QrcodeBean;
import kd.imc.rim.file.utils.common.CRCUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class QrcodeUtil {


    private static final Log logger = LogFactory.getLog(QrcodeUtil.class);

    /**
     * 生成二维码
     *
     * @param content 字符串信息
     * @param width   二维码宽度
     * @param height  二维码高度
     * @return 图片的字节流
     */
    public static byte[] encode(String content, int width, int height) {
        if (content == null || "".equals(content)) {
            return null;
        }

        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // URL解码
            content = URLDecoder.decode(content, "UTF-8");
            // 创建二维码写入器
            QRCodeWriter writer = new QRCodeWriter();
            // 写入
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height);
            // 返回图片文件
            MatrixToImageWriter.writeToStream(matrix, "png", os);
            return os.toByteArray();
        } catch (Exception e) {
            // Every failure, including a negative width or height, is logged and answered with
            // null rather than thrown.
            logger.error("生成二维码失败", e);
        }
        return null;
    }

    /**
     * 生成二维码
     *
     * @param content 字符串信息
     * @param width   二维码宽度
     * @param height  二维码高度
     * @return 图片的字节流数组
     */
    public static byte[] generateQrBlockc(String content, int width, int height) {

        if (StringUtils.isEmpty(content)) {
            return null;
        }

        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // URL解码
            content = URLDecoder.decode(content, "UTF-8");
            // 创建二维码写入器
            QRCodeWriter writer = new QRCodeWriter();
            // 二维码输出参数设置
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // 留白
            hints.put(EncodeHintType.MARGIN, 1);
            // 设置纠错等级 (高)
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // 写入
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // 返回图片文件
            MatrixToImageWriter.writeToStream(matrix, "png", os);
            return os.toByteArray();
        } catch (Exception e) {
            logger.error("生成二维码失败", e);
        }
        return null;
    }

    /**
     * 生成二维码base64字符串
     */
    public static String generationQrcode(QrcodeBean qrcodeBean) {
        // 二维码参数核查
        checkIsNotEmpty(qrcodeBean);
        StringBuilder sb = new StringBuilder();
        // The payload is 01 followed by type, code, number, amount, date and check code, each
        // followed by a comma, with amount before date. The check code is not validated, so a null
        // one is appended as the text null.
        sb.append("01").append(',');
        sb.append(qrcodeBean.getEXPRESS_eInvoiceType()).append(',');
        sb.append(qrcodeBean.getEXPRESS_eInvoiceCode()).append(',');
        sb.append(qrcodeBean.getEXPRESS_EInvoiceNo()).append(',');
        sb.append(qrcodeBean.getEXPRESS_billingAmount()).append(',');
        sb.append(qrcodeBean.getEXPRESS_billingDate()).append(',');
        sb.append(qrcodeBean.getEXPRESS_checkCode()).append(',');
        try {
            // The checksum covers everything built so far, trailing comma included, and its hex
            // digits end the payload.
            sb.append(getCrc(sb.toString()));
            String qrCodeStr = sb.toString();
            // 创建二维码写入器
            QRCodeWriter writer = new QRCodeWriter();
            // 写入
            BarcodeFormat format = BarcodeFormat.QR_CODE;
            // 二维码像素
            BitMatrix matrix = writer.encode(qrCodeStr, format, 75, 75);
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                // 返回图片文件
                MatrixToImageWriter.writeToStream(matrix, "png", os);
                return encode(os.toByteArray());
            }
        } catch (Exception e) {
            logger.error("生成二维码失败", e);
            // Any failure in the checksum, rendering or Base64 step becomes a KDException with
            // QR_CODE_FAIL.
            throw new KDException(e, ErrorCodeConstant.QR_CODE_FAIL);
        }
    }

    /**
     * Checked in order, stopping at the first failure: a null bean, then type of exactly 2
     * characters, code of 1 to 12, number of 1 to 8, date of exactly 8 and amount of 1 to 15;
     * whitespace counts as content.
     */
    private static void checkIsNotEmpty(QrcodeBean qrcodeBean) {
        if (qrcodeBean == null) {
            throw new IllegalArgumentException("QrcodeBean is not null");
        }
        // 校验二维码生成参数
        if (!checkStrIsNotEmpty(qrcodeBean.getEXPRESS_eInvoiceType())
                || qrcodeBean.getEXPRESS_eInvoiceType().length() != 2) {
            throw new IllegalArgumentException("EXPRESS_eInvoiceType is required or EXPRESS_eInvoiceType is Illegal");
        }
        if (!checkStrIsNotEmpty(qrcodeBean.getEXPRESS_eInvoiceCode())
                || qrcodeBean.getEXPRESS_eInvoiceCode().length() > 12) {
            throw new IllegalArgumentException("EXPRESS_eInvoiceCode is required or EXPRESS_eInvoiceCode length to long");
        }
        if (!checkStrIsNotEmpty(qrcodeBean.getEXPRESS_EInvoiceNo())
                || qrcodeBean.getEXPRESS_EInvoiceNo().length() > 8) {
            throw new IllegalArgumentException("EXPRESS_EInvoiceNo is required or EXPRESS_EInvoiceNo length to long");
        }
        if (!checkStrIsNotEmpty(qrcodeBean.getEXPRESS_billingDate())
                || qrcodeBean.getEXPRESS_billingDate().length() != 8) {
            throw new IllegalArgumentException("EXPRESS_billingDate is required or EXPRESS_billingDate is Illegal");
        }
        if (!checkStrIsNotEmpty(qrcodeBean.getEXPRESS_billingAmount())
                || qrcodeBean.getEXPRESS_billingAmount().length() > 15) {
            throw new IllegalArgumentException("EXPRESS_billingAmount is required or EXPRESS_billingAmount length to long");
        }
    }

    /**
     * 获取crc16校验码
     *
     * @param orgData crc16校验原始数据
     * @return crc16校验码
     * @throws UnsupportedEncodingException java.lang.UnsupportedEncodingException
     */
    private static String getCrc(String orgData) throws UnsupportedEncodingException {
        // The checksum is taken over the UTF-8 bytes of the payload.
        byte[] crcByte = CRCUtil.crc16(orgData.getBytes("UTF-8"));
        StringBuilder crc = new StringBuilder();
        int len = crcByte.length;
        for (int i = 0; i < len; i++) {
            String hex;
            // Masking with 0xFF maps a negative byte into 0 to 255, and a single digit gets a
            // leading zero, so each byte gives exactly two uppercase hex digits: byte -1 gives FF
            // and byte 10 gives 0A.
            hex = Integer.toHexString(crcByte[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            crc.append(hex.toUpperCase());
        }
        return crc.toString();
    }

    /**
     * 二维码数据校验
     *
     * @param str 二维码参数
     * @return 参数合法性
     */
    private static boolean checkStrIsNotEmpty(String str) {
        // True only for a non-null string of at least one character.
        return str != null && !StringUtils.isEmpty(str);
    }

    /**
     * 返回二维码base64
     *
     * @param qrCodeByte 二维码byte数据
     * @return 二维码base64字符串
     * @throws UnsupportedEncodingException java.lang.UnsupportedEncodingException
     */
    private static String encode(byte[] qrCodeByte) throws UnsupportedEncodingException {
        // Standard Base64 without line breaks, turned into a String.
        return new String(Base64.encodeBase64(qrCodeByte), "UTF-8");
    }

    /**
     * 解析base64二维码字符串
     *
     * @param qrCodeStr 二维码base64字符串
     * @return 二维码byte数据
     * @throws UnsupportedEncodingException java.lang.UnsupportedEncodingException
     */
    public static byte[] decode(String qrCodeStr) throws UnsupportedEncodingException {
        // Reverses the Base64 step of generationQrcode; a null argument throws
        // NullPointerException from getBytes.
        return Base64.decodeBase64(qrCodeStr.getBytes("UTF-8"));
    }
}
