/*
 * Shared string keys for the SVG-to-PDF converter: SVG element and attribute names read from each
 * parsed page, and the font file paths loaded as the three base fonts.
 */
package kd.imc.rim.file.utils.pdf;

public class PDFConstants {

    public static final String FONT_TYPE = "font";
    /**
     * 字体大小
     */
    public static final String FONT_SIZE = "font-size";
    /**
     * 位置
     */
    public static final String FONT_ALIGN = "fontAlign";
    /**
     * 文字放置位置
     */
    public static final String TEXT_LOCATION = "textLocation";

    /**
     * 字体：CourierNew,楷体,宋体
     */
    public static final String FONT_FAMILY = "font-family";

    /**
     * Lowercase substrings that getFontName looks for in a lowercased font-family value; courier
     * is checked before kai.
     */
    public static final String FONT_NAME_COUR = "courier";
    public static final String FONT_NAME_KAI = "kai";

    /**
     * The ',0' suffix picks the first face inside the TrueType collection file.
     */
    public static final String FONT_RES_SONG = "fonts/simsun.ttc,0";
    public static final String FONT_RES_KAI = "fonts/simkai.ttf";
    public static final String FONT_RES_COUR = "fonts/cour.ttf";

    public static final String WIDTH_STR = "width";
    public static final String HEIGHT_STR = "height";
    public static final String TEXT_STR = "text";
    public static final String PATH_STR = "path";
    public static final String IMAGE_STR = "image";
    public static final String FILL_STR = "fill";
    public static final String X_STR = "x";
    public static final String Y_STR = "y";
    public static final String D_STR = "d";
    public static final String DX_STR = "dx";
    public static final String TRANSFORM_STR = "transform";
    public static final String TRANSLATE_STR = "translate";
    public static final String MATRIX_STR = "matrix";
    /**
     * Separator for matrix values and path tokens, and also the text of the placeholder paragraph
     * on each blank page.
     */
    public static final String BLANK_STR = " ";

}
