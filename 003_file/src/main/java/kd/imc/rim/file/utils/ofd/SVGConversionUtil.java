/*
 * Renders SVG markup into raster images or PDF with the Apache Batik and FOP transcoders; the
 * markup is either one SVG document or a root that wraps several child svg pages. svgSplit turns
 * that wrapper into standalone page documents. convertSvgBytes2MulImage sizes each page from its
 * millimetre width and height and passes it to convert2Image. convertSvgStr2Pdf transcodes each
 * page into a one-page PDF and joins the pages with PdfCopy. Failures are logged and rethrown as
 * KDException with an OfdErrorType, and oversized or out-of-memory rendering is reported as
 * CONVERT_PNG_TOO_LARGE.
 */
package kd.imc.rim.file.utils.ofd;

import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.utils.Base64Util;
import kd.imc.rim.file.utils.XmlUtil;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SVGConversionUtil {

    private final static Log LOGGER = LogFactory.getLog(SVGConversionUtil.class);

    /**
     * Only direct children of the root named svg become pages, in document order, so a root with
     * none yields an empty list. Each child gets the SVG and XLink namespace declarations and a
     * version attribute, so its asXML output can be parsed by itself.
     */
    public static List<String> svgSplit(String svgStr) throws Exception {
        List<String> strList = new ArrayList<>(8);
        Document svgDocument = XmlUtil.loadXML(svgStr);
        Element rootElement = svgDocument.getRootElement();
        List<Element> elementList = rootElement.elements("svg");
        for (int i = 0; i < elementList.size(); i++) {
            Element elementI = elementList.get(i);
            elementI.addAttribute("xmlns", "http://www.w3.org/2000/svg");
            elementI.addAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
            elementI.addAttribute("version", "1.1");
            strList.add(elementI.asXML());
        }
        return strList;
    }

    public static List<Object> convertSvgBytes2MulImage(String svgStr, float zoomScale, boolean strFlag, int imageType) {
        try {
            List<Object> imageList = new ArrayList<>();
            List<String> svgList = svgSplit(svgStr);
            for (int i = 0; i < svgList.size(); i++) {
                String svgElementStr = svgList.get(i);
                Document document = DocumentHelper.parseText(svgElementStr);
                // The width and height attributes must exist and be numbers once every "mm" is
                // removed. A missing attribute or text such as "auto" throws inside the try and
                // ends as KDException CONVERT_PNG_ERROR.
                String widthStr = document.getRootElement().attributeValue("width").replace("mm", "");
                String heightStr = document.getRootElement().attributeValue("height").replace("mm", "");
                // Scaling happens in millimetres before SvgUtil.getPxByMM converts to pixels; for
                // example "210mm" with zoomScale 2.0f is passed as 420.
                float width = SvgUtil.getPxByMM(Float.parseFloat(widthStr) * zoomScale);
                float height = SvgUtil.getPxByMM(Float.parseFloat(heightStr) * zoomScale);
                byte[] svgIBytes = XmlUtil.toByteArray(document);
                try (InputStream in = new ByteArrayInputStream(svgIBytes);
                     ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();) {
                    byte[] imageBytes = convert2Image(in, byteArrayOutputStream, width, height, imageType);
                    // With strFlag true each page is added as a Base64 string, otherwise as raw
                    // bytes, so callers must know which flag they passed before casting entries.
                    if (strFlag) {
                        imageList.add(Base64Util.base64encoder(imageBytes));
                    } else {
                        imageList.add(imageBytes);
                    }
                } catch (Exception ex) {
                    LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), ex);
                    throw new KDException(OfdErrorType.CONVERT_PNG_ERROR);
                }
            }
            return imageList;
        } catch (Exception ex) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), ex);
            throw new KDException(OfdErrorType.CONVERT_PNG_ERROR);
        }
    }

    /**
     * Types 0 and 1 both give PNG, 2 gives JPEG and 3 gives TIFF. Any other value, negatives
     * included, falls back to PNG instead of failing.
     */
    private static Transcoder getTranscoderByType(int imageType) {
        switch (imageType) {
            case 0: {
                return new PNGTranscoder();
            }
            case 1: {
                return new PNGTranscoder();
            }
            case 2: {
                return new JPEGTranscoder();
            }
            case 3: {
                return new TIFFTranscoder();
            }
            default:
                return new PNGTranscoder();
        }
    }


    /**
     * Takes width and height already in pixels, unlike convertSvgBytes2MulImage, which derives
     * them from millimetre attributes.
     */
    public static byte[] convertSvgBytes2Image(byte[] svgBytes, float width, float height, int imageType) {
        try {
            try (InputStream in = new ByteArrayInputStream(svgBytes);
                 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();) {
                return convert2Image(in, byteArrayOutputStream, width, height, imageType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), ex);
            throw new KDException(OfdErrorType.CONVERT_PNG_ERROR);
        }
    }

    /**
     * Fills the caller's out stream and returns its bytes, so a reused stream would carry earlier
     * output into the result.
     */
    public static byte[] convert2Image(InputStream in, ByteArrayOutputStream out, float width, float height, int imageType) throws TranscoderException {
        Transcoder transcoder = getTranscoderByType(imageType);
        TranscoderInput input = new TranscoderInput(in);
        TranscoderOutput output = new TranscoderOutput(out);
        // The area check uses the width and height before the doubling below; for example 50000 by
        // 50000 gives 2.5e9, which is above Integer.MAX_VALUE and is rejected before any
        // rendering.
        float size = width * height;
        if (size > Integer.MAX_VALUE) {
            throw new KDException(OfdErrorType.CONVERT_PNG_TOO_LARGE);
        }
        // The hint keys are inherited by the JPEG and TIFF transcoders as well, so every type
        // renders at twice the requested size, e.g. 300 by 200 becomes a 600 by 400 image.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, width * 2);
        transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, height * 2);
        // A white background fills transparent areas. This matters most for JPEG, which has no
        // alpha channel.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_BACKGROUND_COLOR, Color.WHITE);
        try {
            transcoder.transcode(input, output);
        } catch (OutOfMemoryError error) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), error);
            throw new KDException(OfdErrorType.CONVERT_PNG_TOO_LARGE);
        }
        return out.toByteArray();
    }

    public static byte[] convertSvgStr2Pdf(String svgStr) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            List<String> svgList = svgSplit(svgStr);
            com.lowagie.text.Document doc = new com.lowagie.text.Document();
            PdfCopy pdfCopy = new PdfCopy(doc, bos);
            // Full compression is set before doc.open so that it applies to the whole output.
            pdfCopy.setFullCompression();
            doc.open();
            for (int i = 0; i < svgList.size(); i++) {
                String svgElementStr = svgList.get(i);
                Document document = DocumentHelper.parseText(svgElementStr);
                byte[] svgIBytes = XmlUtil.toByteArray(document);
                byte[] pdfIBytes = convertSvgBytes2Pdf(svgIBytes);
                // Each page's SVG becomes its own PDF, and only its first page is imported, so a
                // page that transcodes to several PDF pages loses the rest.
                PdfImportedPage impPage = pdfCopy.getImportedPage(new PdfReader(pdfIBytes), 1);
                pdfCopy.addPage(impPage);
            }
            // The document must be closed before bos.toByteArray, because closing is what writes
            // the finished PDF into the stream.
            doc.close();
            return bos.toByteArray();
        } catch (Exception ex) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), ex);
            throw new KDException(OfdErrorType.CONVERT_PDF_ERROR);
        }
    }


    /**
     * Failures here surface as CONVERT_PNG_ERROR, and convertSvgStr2Pdf catches them and replaces
     * them with CONVERT_PDF_ERROR.
     */
    public static byte[] convertSvgBytes2Pdf(byte[] svgBytes) {
        try {
            try (InputStream in = new ByteArrayInputStream(svgBytes);
                 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();) {
                return convert2Pdf(in, byteArrayOutputStream);
            }
        } catch (Exception ex) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), ex);
            throw new KDException(OfdErrorType.CONVERT_PNG_ERROR);
        }
    }

    /**
     * The FOP PDFTranscoder gets no size hints, so the page size comes from the SVG's own
     * dimensions.
     */
    public static byte[] convert2Pdf(InputStream in, ByteArrayOutputStream out) throws TranscoderException {
        Transcoder transcoder = new PDFTranscoder();
        TranscoderInput input = new TranscoderInput(in);
        TranscoderOutput output = new TranscoderOutput(out);
        transcoder.transcode(input, output);
        return out.toByteArray();
    }
}
