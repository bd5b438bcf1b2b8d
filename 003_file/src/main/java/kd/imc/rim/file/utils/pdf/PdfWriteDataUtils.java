/*
 * Draws an SVG text element onto a PDF content layer. The public setTextValue reads position, font
 * size and dx offsets as millimetres, plus an optional matrix transform, the fill colour and the
 * font family, then writes either the element's own text or each child element's text. The private
 * overload splits the text per character when dx is present, and writePdfData does the drawing
 * inside a saved graphics state so colour and font changes do not leak to later elements.
 */
package kd.imc.rim.file.utils.pdf;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;

import java.util.List;

import kd.imc.rim.file.model.RgbBean;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class PdfWriteDataUtils {


    public static void setTextValue(Element detailElement, float height, PdfContentByte under,
            BaseFont[] fonts) {
        float x = PdfUtils.getFloatPxByStr(detailElement.attributeValue(PDFConstants.X_STR));
        float y = height - PdfUtils.getFloatPxByStr(detailElement.attributeValue(PDFConstants.Y_STR));
        String dx = detailElement.attributeValue(PDFConstants.DX_STR);
        String transform = detailElement.attributeValue(PDFConstants.TRANSFORM_STR);
        String[] ctmStrArr = null;
        // Only a transform containing 'matrix' is used; its six values must be separated by single
        // spaces, as the split expects.
        if (transform != null && transform.contains(PDFConstants.MATRIX_STR)) {
            String ctmStr = transform.replace("matrix(", "").replace(")", "");
            ctmStrArr = ctmStr.split(PDFConstants.BLANK_STR);
        }
        String fontFamilyStr = detailElement.attributeValue(PDFConstants.FONT_FAMILY);
        float fontSize = PdfUtils.getFloatPxByStr(
                detailElement.attributeValue(PDFConstants.FONT_SIZE));
        String fillStr = detailElement.attributeValue(PDFConstants.FILL_STR);
        RgbBean colorArr = RgbUtils.hexToRGB(fillStr);
        List<Element> spanElements = detailElement.elements();
        if (spanElements != null && !spanElements.isEmpty()) {
            for (int i = 0; i < spanElements.size(); i++) {
                Element spanElement = spanElements.get(i);
                String textStr = spanElement.getTextTrim();
                // The first child keeps the parent's x and y; each later child must carry its own
                // x and y attributes, which are read as millimetres and flipped.
                if (i > 0) {
                    x = PdfUtils.getFloatPxByStr(spanElement.attributeValue(PDFConstants.X_STR));
                    y = height
                            - PdfUtils.getFloatPxByStr(spanElement.attributeValue(PDFConstants.Y_STR));
                }
                setTextValue(textStr, under, getFontName(fontFamilyStr, fonts), fontSize, colorArr,
                        x, y, dx, ctmStrArr, height);
            }
        } else {
            String textStr = detailElement.getTextTrim();
            setTextValue(textStr, under, getFontName(fontFamilyStr, fonts), fontSize, colorArr, x, y,
                    dx, ctmStrArr, height);
        }
    }

    private static void setTextValue(String textStr, PdfContentByte under, BaseFont font,
            Float fontSize, RgbBean colorArr, float x, float y, String dx, String[] ctmStrArr,
            float fileHeight) {
        // With dx, each character is drawn separately: dx[0] is ignored and every later character
        // moves right by its dx plus the font size, e.g. x 10, font size 3 and dx values of 1 give
        // characters at 10, 14 and 18. Characters beyond the number of dx entries are not drawn.
        if (!StringUtils.isEmpty(dx)) {
            String[] dxArr = dx.split(",");
            for (int i = 0; i < dxArr.length && i < textStr.length(); i++) {
                String dxStr = dxArr[i];
                String textCurrentStr = textStr.substring(i, i + 1);
                float dxValue = PdfUtils.getFloatPxByStr(dxStr);
                if (i > 0) {
                    x = x + dxValue + fontSize;
                }
                // The position travels as an 'x,y' string and is parsed back in writePdfData.
                writePdfData(textCurrentStr, under, font, fontSize, x + "," + y,
                        colorArr, ctmStrArr, fileHeight);
            }
        } else {
            writePdfData(textStr, under, font, fontSize, x + "," + y, colorArr,
                    ctmStrArr, fileHeight);
        }
    }


    public static void writePdfData(String value, PdfContentByte under, BaseFont font, Float fontSize,
            String locStr, RgbBean colorArr, String[] ctmStrArr, float fileHeight) {
        if (value == null) {
            value = "";
        }
        // saveState and restoreState bracket the text object so fill colour and font do not carry
        // over to the next element.
        under.saveState();
        int align = 0;
        String[] loc = StringUtils.split(locStr, ",");
        // 每次beginText都会重置文本状态，写完后在endText结束
        under.beginText();

        // 设置文字的颜色和字体
        float x = Float.parseFloat(loc[0]);
        float y = Float.parseFloat(loc[1]);
        under.resetRGBColorFill();
        under.setRGBColorFill(colorArr.getRed(), colorArr.getGreen(), colorArr.getBlue());
        under.setFontAndSize(font, fontSize);
        // With a matrix the text is placed by the text matrix from ctmCalPoint and shown at its
        // origin; otherwise it is shown left-aligned (0) at x, y with no rotation.
        if (ctmStrArr != null && ctmStrArr.length > 0) {
            float[] matrixArr = PdfUtils.ctmCalPoint(x, y, fileHeight, ctmStrArr);
            under.setTextMatrix(matrixArr[0], matrixArr[2], matrixArr[1], matrixArr[3], matrixArr[4],
                    matrixArr[5]);
            under.showText(value);
        } else {
            under.showTextAligned(align, value, x, y, 0);
        }
        under.endText();
        under.restoreState();
    }

    /**
     * Maps a font-family value to one of the three loaded fonts by case-insensitive substring,
     * e.g. 'KaiTi' picks fonts[2]; null or an unmatched name falls back to fonts[0], the Song
     * font.
     */
    private static BaseFont getFontName(String fontFamilyStr, BaseFont[] fonts) {
        if (fontFamilyStr == null) {
            return fonts[0];
        }
        String fontFamilyStrLow = fontFamilyStr.toLowerCase();
        if (fontFamilyStrLow.contains(PDFConstants.FONT_NAME_COUR)) {
            return fonts[1];
        } else if (fontFamilyStrLow.contains(PDFConstants.FONT_NAME_KAI)) {
            return fonts[2];
        } else {
            return fonts[0];
        }
    }


}
