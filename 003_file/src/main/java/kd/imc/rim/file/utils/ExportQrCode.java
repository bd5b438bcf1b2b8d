/*
 * Turns a QR code image into a Base64 string of PNG data. The exact, case-sensitive suffix "jb2"
 * sends the bytes through a JBIG2 reader and the ImageIO PNG writer, and any other suffix goes to
 * OfdConvertUtil.imageToPng. Only the JBIG2 path turns a failure into a KDException.
 */
package kd.imc.rim.file.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;
import kd.imc.rim.file.utils.ofd.OfdErrorType;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;
import org.apache.pdfbox.jbig2.io.DefaultInputStreamFactory;

/**
 * 二维码图片转PNG并生成BASE64编码的工具类
 */
public class ExportQrCode {
    private static final Log LOGGER = LogFactory.getLog(ExportQrCode.class);
    private static final String SUFFIX_JB2 = "jb2";

    /**
     * 生成二维码BASE64编码
     */
    public static String getImageBase64(byte[] imageByte, String fileSuffix){
        //获取JB2格式的图片的base64转码
        if (SUFFIX_JB2.equals(fileSuffix)){
            // All three streams close in reverse order when the block ends, which happens after
            // the PNG bytes have been copied into imageByte.
            try (InputStream inputStream = new ByteArrayInputStream(imageByte);
                 ImageInputStream imageInputStream = new DefaultInputStreamFactory().getInputStream(inputStream);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                ImageReader imageReader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
                imageReader.setInput(imageInputStream);
                // Only the first image, at index 0, of the JBIG2 data is decoded.
                BufferedImage bufferedImage = imageReader.read(0, imageReader.getDefaultReadParam());
                ImageIO.write(bufferedImage,"PNG", out);
                imageByte = out.toByteArray();
            } catch (Exception e) {
                LOGGER.error(String.valueOf(OfdErrorType.CREATE_QR_CODE_ERROR), e);
                throw new KDException(OfdErrorType.CREATE_QR_CODE_ERROR);
            }
        } else {
            try {
                imageByte = OfdConvertUtil.imageToPng(imageByte);
            } catch (IOException e) {
               // imageByte keeps its input value here, so the returned string then encodes the
               // unconverted image bytes.
               e.printStackTrace();
            }
        }
        return Base64.getEncoder().encodeToString(imageByte);
    }


}
