/*
 * Immutable position of one PDF field, read by PDFAnalysisUtil.readField. posY selects the text
 * line, posX marks where the value may start, and posLastX is the rightmost point at which its
 * first character may begin.
 */
package kd.imc.rim.file.pdfanalysis.model;

/**
 * PDF发票中一个字段的位置：起始坐标(posX, posY)与末字坐标(posLastX, posLastY，同一行时与posY相同)，单位pt，原点在页面左下角
 */
public class CoordinateBean {

    // 字段标识，如 buyerName
    private final String fieldKey;
    private final float posLastX;
    private final float posX;
    private final float posY;

    public CoordinateBean(String fieldKey, float posLastX, float posLastY, float posX, float posY) {
        this.fieldKey = fieldKey;
        this.posLastX = posLastX;
        this.posX = posX;
        this.posY = posY;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public float getPosLastX() {
        return posLastX;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }
}
