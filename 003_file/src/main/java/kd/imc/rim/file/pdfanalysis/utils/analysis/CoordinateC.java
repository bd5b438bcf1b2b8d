/*
 * Holds a fourth table of twelve named positions, each constant storing two x/y points as floats
 * read through getters or public fields. In every constant posLastX is greater than posX. The
 * fields are mutable enum state, so a setter changes the shared constant for all callers.
 */
package kd.imc.rim.file.pdfanalysis.utils.analysis;

public enum CoordinateC {
    invoiceType(422.391F, 413.6095F, 161.74512F, 413.6095F),
    /**
     * Unlike every other constant here, posLastY and posY differ, being -21.213295 and 21.213295,
     * so code comparing the two y values sees them as unequal.
     */
    drawer(117.70676F, -21.213295F, 55.34982F, 21.213295F),
    remark(71.98693F, 92.72175F, 31.487587F, 92.72175F),
    totalAmount(508.70602F, 110.1928F, 447.106F, 110.1928F),
    totalTaxAmount(582.51013F, 130.84372F, 536.611F, 130.84372F),
    invoiceAmount(435.11093F, 130.84372F, 384.7119F, 130.84372F),
    invoiceDate(547.7156F, 396.7312F, 484.71658F, 396.7312F),
    invoiceNo(574.7148F, 414.02222F, 484.71658F, 414.02222F),
    /**
     * These x values match BUYERNAME in Coordinate, while the y value differs.
     */
    BUYERNAME(164.69023F, 340.925F, 56.692F, 340.925F),
    SALERNAME(448.15036F, 340.925F, 340.152F, 340.925F),
    GMFSH(282.66522F, 319.6485F, 153.0684F, 319.6485F),
    SSFSH(567.5425F, 319.6485F, 437.9457F, 319.6485F);

    /**
     * The first argument becomes posLastX and the third posX; for invoiceDate that stores posX
     * 484.71658 and posLastX 547.7156.
     */
    CoordinateC(float posLastX, float posLastY, float posX, float posY){
        this.posLastY = posLastY;
        this.posLastX = posLastX;
        this.posX = posX;
        this.posY = posY;
    }

    public float getPosLastX() {
        return posLastX;
    }

    public void setPosLastX(float posLastX) {
        this.posLastX = posLastX;
    }

    public float getPosLastY() {
        return posLastY;
    }

    public void setPosLastY(float posLastY) {
        this.posLastY = posLastY;
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public float posLastX, posLastY, posX, posY;
}
