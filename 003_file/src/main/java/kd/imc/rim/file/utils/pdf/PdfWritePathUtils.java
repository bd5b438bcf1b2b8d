/*
 * Draws an SVG path element onto a PDF content layer. setPathValue splits the d attribute into
 * commands, picks fill or stroke styling, applies an optional translate or matrix transform,
 * traces the commands with writePath and then fills or strokes, all between saveState and
 * restoreState so the styling and transform end with the element. Path coordinates are SVG pixels
 * converted to points, unlike the millimetre values used for text and images.
 */
package kd.imc.rim.file.utils.pdf;

import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.awt.geom.AffineTransform;

import kd.imc.rim.file.model.RgbBean;
import kd.imc.rim.file.utils.StrUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class PdfWritePathUtils {

    public static void setPathValue(Element detailElement, PdfContentByte under,
            float fileHeight) {
        String strokeColor = detailElement.attributeValue("stroke");
        String fillColor = detailElement.attributeValue("fill");
        String dStr = detailElement.attributeValue(PDFConstants.D_STR);
        // Splitting before a command letter needs a space in front of it, so 'ZM' is spaced out
        // first; e.g. 'M 1 2 L 3 4 Z M 5 6' becomes 'M 1 2', 'L 3 4 Z' and 'M 5 6'. The d
        // attribute must be present.
        dStr = dStr.replaceAll("ZM", "Z M");
        String[] pathArr = dStr.split(" (?=[SMLQBAC])");
        String transform = detailElement.attributeValue("transform");
        under.saveState();
        boolean fillFlag = false;
        // A fill other than 'none' selects filling; otherwise the path is stroked, with the stroke
        // colour falling back to the fill value when stroke is empty.
        if (!StrUtil.isEmpty(fillColor) && !"none".equals(fillColor)) {
            // 填充颜色
            fillFlag = true;
            setFillColor(fillColor, under);
        } else {
            if (StrUtil.isEmpty(strokeColor)) {
                strokeColor = fillColor;
            }
            setStrokeColor(detailElement, strokeColor, under);
        }
        // 变换
        execTransForm(under, transform, fileHeight);
        writePath(under, pathArr, fileHeight);
        if (fillFlag) {
            under.fill();
        } else if (dStr.contains("Z") || dStr.contains("z")) {
            under.closePathStroke();
        } else {
            under.stroke();
        }
        under.restoreState();
    }

    private static void setFillColor(String fillColor, PdfContentByte under) {
        RgbBean colorArr = RgbUtils.hexToRGB(fillColor);
        Color baseColor = new Color(colorArr.getRed(), colorArr.getGreen(),
                colorArr.getBlue());
        under.setColorFill(baseColor);
    }

    private static void setStrokeColor(Element detailElement, String strokeColor,
            PdfContentByte under) {
        RgbBean colorArr = RgbUtils.hexToRGB(strokeColor);
        Color baseColor = new Color(colorArr.getRed(), colorArr.getGreen(),
                colorArr.getBlue());
        // 描边相关
        String stokeWidthStr = detailElement.attributeValue("stroke-width");
        // Default width is 0.25 pt; a given stroke-width is read as millimetres, e.g. '0.5' gives
        // 1.42 pt.
        float strokeWidth = 0.25f;
        if (!StringUtils.isEmpty(stokeWidthStr)) {
            strokeWidth = PdfUtils.getFloatPxByStr(stokeWidthStr);
        }
        under.setColorStroke(baseColor);
        under.setLineWidth(strokeWidth);
    }


    private static void execTransForm(PdfContentByte under, String transform,
            float fileHeight) {
        // translate(x,y) takes comma-separated px values and is checked before matrix; e.g.
        // translate(96,48) moves by 72 pt and -36 pt.
        if (!StringUtils.isEmpty(transform)) {
            AffineTransform affineTransform = new AffineTransform();
            if (transform.contains(PDFConstants.TRANSLATE_STR)) {
                String[] translateArr = transform.replace("translate(", "").replace(")", "")
                        .split(",");
                float translateX = PdfUtils.getNormalPxBySvgStrPx(translateArr[0]);
                float translateY = PdfUtils.getNormalPxBySvgStrPx(translateArr[1]);
                // pdf的y轴方向与svg相反，translateY取负
                affineTransform.translate(translateX, -translateY);
                under.transform(affineTransform);
            } else if (transform.contains(PDFConstants.MATRIX_STR)) {
                String[] ctmStrArr = transform.replace("matrix(", "").replace(")", "")
                        .split(PDFConstants.BLANK_STR);
                // Passing x and y of 0 leaves only the matrix's translation mapped into PDF space,
                // e.g. '1 0 0 1 96 0' gives an offset of 72 pt and 0.
                float[] matrixArr = PdfUtils.ctmCalPoint(0, 0, fileHeight, ctmStrArr);
                affineTransform.setTransform(matrixArr[0], matrixArr[2], matrixArr[1],
                        matrixArr[3], matrixArr[4], matrixArr[5]);
                under.transform(affineTransform);
            }
        }
    }

    private static void writePath(PdfContentByte under, String[] pathArr, float fileHeight) {
        for (String pathStr : pathArr) {
            String[] pathSplitArr = pathStr.split(PDFConstants.BLANK_STR);
            // Only M, L and C segments are drawn; S, Q, B and A segments are skipped, and tokens
            // after the coordinates, such as a trailing Z, are ignored. Tokens are split on single
            // spaces, so coordinates must be space-separated.
            switch (pathSplitArr[0]) {
                case "M":
                    writeLinePath(under, pathSplitArr, fileHeight, true);
                    break;
                case "C":
                    writeCurvePath(under, pathSplitArr, fileHeight);
                    break;
                case "L":
                    writeLinePath(under, pathSplitArr, fileHeight, false);
                    break;
                default:
                    break;
            }
        }
    }

    private static void writeLinePath(PdfContentByte under, String[] pathSplitArr,
            float fileHeight,
            boolean startFlag) {
        float pathX = getPointPx(pathSplitArr[1], fileHeight, false);
        float pathY = getPointPx(pathSplitArr[2], fileHeight, true);
        if (startFlag) {
            under.moveTo(pathX, pathY);
        } else {
            under.lineTo(pathX, pathY);
        }
    }

    private static void writeCurvePath(PdfContentByte under, String[] pointSplitArr,
            float fileHeight) {
        // A cubic C carries two control points and an end point, six numbers at indexes 1 to 6.
        float pathCx1 = getPointPx(pointSplitArr[1], fileHeight, false);
        float pathCy1 = getPointPx(pointSplitArr[2], fileHeight, true);
        float pathCx2 = getPointPx(pointSplitArr[3], fileHeight, false);
        float pathCy2 = getPointPx(pointSplitArr[4], fileHeight, true);
        float pathCx3 = getPointPx(pointSplitArr[5], fileHeight, false);
        float pathCy3 = getPointPx(pointSplitArr[6], fileHeight, true);

        under.curveTo(pathCx1, pathCy1, pathCx2, pathCy2, pathCx3, pathCy3);
    }

    private static float getPointPx(String pointStr, float fileHeight, boolean yFlag) {
        float pointPx = PdfUtils.getNormalPxBySvgStrPx(pointStr);
        if (yFlag) {
            // pdf坐标原点在左下角，y值需用fileHeight翻转
            pointPx = fileHeight - pointPx;
        }
        return pointPx;
    }
}
