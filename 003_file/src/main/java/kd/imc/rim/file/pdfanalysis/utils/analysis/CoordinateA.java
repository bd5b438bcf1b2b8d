/*
 * Holds a second table of twelve named positions, each constant storing two x/y points as floats
 * that callers read through getters or public fields. In every constant posY equals posLastY and
 * posLastX is greater than posX. Because the fields are mutable enum state, a setter call affects
 * every later reader of that constant.
 */
package kd.imc.rim.file.pdfanalysis.utils.analysis;

public enum CoordinateA {
    invoiceType(418.360F, 793.940F, 171.360F, 793.940F),
    drawer(131.75F, 440.07F, 56.75F, 440.07F),
    remark(94.320F, 516.710F, 31.320F, 516.710F),
    totalAmount(500.260F, 535.130F, 438.660F, 535.130F),
    totalTaxAmount(580.41F, 555.04F, 534.51F, 555.04F),
    invoiceAmount(464.270F, 555.040F, 413.870F, 555.040F),
    invoiceDate(552.030F, 772.150F, 489.030F, 772.150F),
    invoiceNo(579.030F, 795.890F,489.030F, 795.890F),
    BUYERNAME(230.660F, 716.090F, 59.660F, 716.090F),
    SALERNAME(427.6300F, 716.090F, 346.6300F, 716.090F),
    GMFSH(291.8501F, 701.070F, 173.050F, 701.070F),
    SSFSH(578.81976F, 701.070F, 460.02F, 701.070F);

    /**
     * The first argument becomes posLastX and the third posX; for totalAmount that stores posX
     * 438.66 and posLastX 500.26, a gap of 61.6.
     */
    CoordinateA(float posLastX, float posLastY, float posX, float posY){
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
