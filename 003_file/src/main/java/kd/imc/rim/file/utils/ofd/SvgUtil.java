/*
 * Stateless static helper whose one method hands its argument unchanged to the PDF utility's
 * conversion.
 */
package kd.imc.rim.file.utils.ofd;

import kd.imc.rim.file.utils.pdf.PdfUtils;

/**
 * svg工具
 */
public class SvgUtil {

    /**
     * 毫米转像素(pt)，与 PdfUtils.getPxByMm 相同
     */
    public static float getPxByMM(float mmValue) {
        return PdfUtils.getPxByMm(mmValue);
    }
}
