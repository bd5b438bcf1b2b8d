/*
 * Holds shared integer constants; FIRSTPAGE, STARTPAGE and ENDPAGE all equal 1, and WS is 50.
 */
package kd.imc.rim.file.pdfanalysis.utils.analysis;

public class SpacingConstant {
    public final static int ZERO = 0;
    public final static int ONE = 1;
    public final static int WS = 50;
    public final static int FIRSTPAGE = 1;
    public final static int STARTPAGE = 1;
    public final static int ENDPAGE = 1;
}
