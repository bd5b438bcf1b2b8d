/*
 * Turns an SVG string holding one or more pages into one PDF. convertToPdf splits the input into
 * page SVGs, makes a blank page of each page's size with generateBlankPdf, stamps that page's
 * text, path and image children onto it, then joins the first page of every stamped PDF with
 * PdfCopy. Text and path drawing are in PdfWriteDataUtils and PdfWritePathUtils, which call back
 * into the unit helpers and ctmCalPoint here. SVG y grows downward and PDF y grows upward, so
 * placements are flipped against the page height.
 */
package kd.imc.rim.file.utils.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.imc.rim.file.utils.XmlUtil;
import kd.imc.rim.file.utils.ofd.SVGConversionUtil;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @Description pdf工具类
 **/
public class PdfUtils {


    /**
     * The three fonts are created once per call and passed down as an array whose order (Song,
     * Courier, Kai) matches the indexes used by getFontName.
     */
    public static byte[] convertToPdf(String svgStr) throws Exception {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // 添加字体
            BaseFont courierFont = BaseFont.createFont(PDFConstants.FONT_RES_COUR,
                    BaseFont.IDENTITY_H, false);
            BaseFont kaiFont = BaseFont.createFont(PDFConstants.FONT_RES_KAI, BaseFont.IDENTITY_H,
                    false);
            BaseFont songFont = BaseFont.createFont(PDFConstants.FONT_RES_SONG,
                    BaseFont.IDENTITY_H, false);
            BaseFont[] fonts = {songFont, courierFont, kaiFont};
            List<String> strList = SVGConversionUtil.svgSplit(svgStr);
            List<byte[]> bytesList = new ArrayList<>(strList.size());
            for (int i = 0; i < strList.size(); i++) {
                String svgDetailStr = strList.get(i);

                try(ByteArrayOutputStream bao = new ByteArrayOutputStream()) {
                    //获取dom树
                    Document document = XmlUtil.loadXML(svgDetailStr);
                    Element rootElement = document.getRootElement();
                    // Root width and height are read as millimetre values; a missing attribute
                    // makes parsing throw.
                    float width = getFloatPxByStr(rootElement.attributeValue(PDFConstants.WIDTH_STR));
                    float height = getFloatPxByStr(
                            rootElement.attributeValue(PDFConstants.HEIGHT_STR));

                    //生成空pdf
                    byte[] blankBytes = generateBlankPdf(width, height);

                    // 读入pdf模板
                    PdfReader reader = new PdfReader(blankBytes);

                    // 处理模板内容
                    PdfStamper stamp = new PdfStamper(reader, bao);
                    // Page 1 is the only page of the blank template; drawing goes to the layer
                    // above its existing content.
                    PdfContentByte under = stamp.getOverContent(1);
                    List<Element> elements = rootElement.elements();
                    // Only direct children of the root are drawn, in document order, so later
                    // elements paint over earlier ones; other element names are skipped.
                    for (Element detailElement : elements) {
                        String name = detailElement.getName();

                        if (PDFConstants.TEXT_STR.equals(name)) {
                            PdfWriteDataUtils.setTextValue(detailElement, height, under, fonts);
                        } else if (PDFConstants.PATH_STR.equals(name)) {
                            PdfWritePathUtils.setPathValue(detailElement, under, height);
                        } else if (PDFConstants.IMAGE_STR.equals(name)) {
                            setImageValue(detailElement, under, height);
                        }
                    }
                    if (stamp != null) {
                        //覆盖原始内容
                        stamp.setFormFlattening(true);
                        // 关闭stamp
                        stamp.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    bytesList.add(bao.toByteArray());
                }
            }
            // 创建文档对象和PDF复制器
            com.lowagie.text.Document doc = new com.lowagie.text.Document();
            PdfCopy pdfCopy = new PdfCopy(doc, bos);
            pdfCopy.setFullCompression();

            // 打开文档
            doc.open();
            // Only page 1 of each stamped PDF is imported, so the output has one page per split
            // SVG, in split order.
            for (int i = 0; i < bytesList.size(); i++) {
                // 读取每个PDF的内容并添加到新文件中
                PdfReader reader = new PdfReader(bytesList.get(i));
                PdfImportedPage impPage = pdfCopy.getImportedPage(reader, 1);
                pdfCopy.addPage(impPage);
            }

            // 关闭文档
            doc.close();
            return bos.toByteArray();
        }
    }

    /**
     * Builds a one-page PDF of the given size in points; the single-space paragraph gives the page
     * content so it is written out and can be stamped as page 1.
     */
    public static byte[] generateBlankPdf(float width, float height)
            throws IOException, DocumentException {
        try (ByteArrayOutputStream bao = new ByteArrayOutputStream()){
            // 创建一个新的PDF文档
            com.lowagie.text.Document document = new com.lowagie.text.Document(
                    new Rectangle(width, height));

            // 设置PDF的输出流
            PdfWriter writer = PdfWriter.getInstance(document, bao);

            // 打开PDF文档
            document.open();

            // 添加一个空白段落
            document.add(new Paragraph(PDFConstants.BLANK_STR));

            // 关闭PDF文档和写入器
            document.close();
            writer.close();
            return bao.toByteArray();
        }
    }

    /**
     * 设置图片
     */
    private static void setImageValue(Element detailElement, PdfContentByte under,
            float fileHeight) throws IOException, DocumentException {
        float width = getFloatPxByStr(detailElement.attributeValue(PDFConstants.WIDTH_STR));
        float height = getFloatPxByStr(detailElement.attributeValue(PDFConstants.HEIGHT_STR));
        float x = getFloatPxByStr(detailElement.attributeValue(PDFConstants.X_STR));
        // The SVG y marks the image's top edge while setAbsolutePosition wants the lower-left
        // corner, so the height is subtracted too; e.g. page 841.89 pt, y 10mm (28.35 pt) and
        // height 20mm (56.69 pt) give 756.85.
        float y = fileHeight - getFloatPxByStr(detailElement.attributeValue(PDFConstants.Y_STR))
                - height;
        // Only the PNG data-URI prefix is removed; any other prefix stays in the string and the
        // Base64 decoder rejects it with an IllegalArgumentException.
        String imageData = detailElement.attributeValue("href").replace("data:image/png;base64,",
                "");
        Image image = Image.getInstance(Base64.getDecoder().decode(imageData));
        image.setAbsolutePosition(x, y);
        image.scaleAbsolute(width, height);
        under.addImage(image);
    }


    /**
     * 获取以pt为单位的长度大小
     */
    public static float getFloatPxByStr(String str) {
        // Only a literal 'mm' suffix is removed and the number is taken as millimetres, e.g.
        // '10mm' gives 10 * 72 / 25.4 = 28.35 pt.
        float mm = Float.parseFloat(str.replace("mm", "").trim());
        return getPxByMm(mm);
    }


    /**
     * 获取以pt为单位的长度大小
     * 毫米转pt
     */
    public static float getPxByMm(float mmValue) {
        float ptValue = mmValue * 72 / 25.4F;
        return ptValue;
    }

    /**
     * svg中px转pdf中的pt
     */
    public static float getNormalPxBySvgPx(float pxValue) {
        // 96 px per inch against 72 pt per inch, so 96 px becomes 72 pt.
        return pxValue * 72 / 96;
    }

    /**
     * svg中px转pdf中的pt
     */
    public static float getNormalPxBySvgStrPx(String pxValueStr) {
        return getNormalPxBySvgPx(Float.parseFloat(pxValueStr));
    }


    /**
     * 计算ctm矩阵变化后文字位置
     */
    public static float[] ctmCalPoint(float x, float y, float fileHeight, String[] ctmStrArr) {
        // Callers pass y already flipped into PDF space, so it is flipped back to SVG space before
        // the SVG matrix is applied and the result is flipped again; e.g. matrix '1 0 0 1 96 0', x
        // 10, y 90 and height 100 give x 82 and y 90.
        float svgY = fileHeight - y;
        float a = Float.parseFloat(ctmStrArr[0]);
        float b = Float.parseFloat(ctmStrArr[1]);
        float c = Float.parseFloat(ctmStrArr[2]);
        float d = Float.parseFloat(ctmStrArr[3]);
        // Only the translation parts e and f are converted from px to pt; a through d are unitless
        // scale and skew factors.
        float e = getNormalPxBySvgStrPx(ctmStrArr[4]);
        float f = getNormalPxBySvgStrPx(ctmStrArr[5]);
        float ctmX = x * a + svgY * c + 1 * e;
        float ctmY = x * b + svgY * d + 1 * f;
        return new float[]{a, b, c, d, ctmX, fileHeight - ctmY};
    }

}
