/*
 * Holds a third table of twelve named positions, each constant storing two x/y points as floats
 * read through getters or public fields. In every constant posY equals posLastY and posLastX is
 * greater than posX. The fields are mutable enum state, so a setter changes the one shared
 * constant for all callers.
 */
package kd.imc.rim.file.pdfanalysis.utils.analysis;

public enum CoordinateB {
    invoiceType(452.63892F, 375.223F, 192.6F, 375.223F),
    drawer(138.18001F, 40.780003F, 113.48F, 40.780003F),
    /**
     * The x range here runs from 53.55 to 551.11816, far wider than any other constant in this
     * table.
     */
    remark(551.11816F, 107.55F, 53.55F, 107.55F),
    totalAmount(498.85995F, 126.04F, 459.13F, 126.04F),
    totalTaxAmount(599.3296F, 146.96F, 579.22003F, 146.96F),
    invoiceAmount(484.4231F, 146.77F, 456.21F, 146.77F),
    invoiceDate(590.0156F, 353.13F, 507.32F, 353.13F),
    invoiceNo(610.5316F, 376.83F, 508.06F, 376.83F),
    BUYERNAME(243.07997F, 302.12F, 78.86F, 302.12F),
    SALERNAME(551.81995F, 302.12F, 364.14F, 302.12F),
    GMFSH(315.66058F, 285.06F, 201.68F, 285.06F),
    SSFSH(595.1205F, 284.83F, 488.33F,  284.83F);

    /**
     * Arguments arrive as posLastX, posLastY, posX, posY; for invoiceNo that stores posX 508.06
     * and posLastX 610.5316, a gap of 102.4716.
     */
    CoordinateB(float posLastX, float posLastY, float posX, float posY){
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
