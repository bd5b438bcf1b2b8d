/*
 * Holds a fixed table of named positions, one enum constant per name, each storing two x/y points
 * as floats that callers read through the getters or the public fields. In every constant here
 * posY equals posLastY and posLastX is greater than posX. The fields are mutable enum state, so a
 * setter call changes the one shared constant for all code that later reads it.
 */
package kd.imc.rim.file.pdfanalysis.utils.analysis;

public enum Coordinate {
    invoiceType(393.78354F, 356.9175F, 192.9257F, 356.9175F),
    drawer(121.04027F, -424.13095F, 91.04055F, -424.13095F),
    remark(67.487F, 92.7929F, 31.487587F, 92.7929F),
    totalAmount(485.9268F, 109.99976F, 440.82678F, 109.99976F),
    totalTaxAmount(579.522F, 226.81279F, 552.5225F, 226.81279F),
    invoiceAmount(463.45697F, 226.81279F, 431.95758F, 226.81279F),
    taxAmount(577.93317F, 128.6092F, 544.3336F, 128.6092F),
    taxRate(524.0441F, 227.5628F, 515.0443F, 227.5628F),
    detailAmount(460.13828F, 128.6092F, 435.53857F, 128.6092F),
    unit(255.36203F, 227.5628F, 246.36217F, 227.5628F),
    goodsName(69.589424F, 227.863F, 15.5903F, 227.863F),
    invoiceDate(544.881F, 340.03918F, 481.882F, 340.03918F),
    invoiceNo(571.8802F, 357.33023F, 481.882F, 357.33023F),
    BUYERNAME(164.69023F, 281.39838F, 56.692F, 281.39838F),
    SALERNAME(439.15048F, 281.39838F, 340.152F, 281.39838F),
    GMFSH(282.66522F, 262.95648F, 153.0684F, 262.95648F),
    /**
     * Carries the same four values as invoiceNo in CoordinateA.
     */
    invoiceNo1(579.03F, 795.89F,489.03F, 795.89F),
    SSFSH(567.5425F, 262.95648F, 437.9457F, 262.95648F);

    /**
     * Arguments arrive as posLastX, posLastY, posX, posY, so the larger x comes first; for
     * invoiceType that stores posX 192.9257 and posLastX 393.78354.
     */
    Coordinate(float posLastX, float posLastY, float posX, float posY){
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
