/*
 * Holds the fixed names shared by OFD handling. These include element and attribute names and
 * paths for walking the document XML, signature algorithm identifiers, SVG output fragments,
 * colours, fonts, default page sizes and image-type codes. All are compile-time constants, so
 * other classes inline their values and must be recompiled if one changes.
 */
package kd.imc.rim.file.utils.ofd;

/**
 * ofd文件常量
 */
public class OfdConstants {
    /**
     * Algorithm identifiers are kept as dotted OID strings, separate from the short name in
     * IDENTIFIES_SM3.
     */
    public static final String ALGORITHM_IDENTIFIES_SM3 = "1.2.156.10197.1.401";
    public static final String IDENTIFIES_SM3 = "sm3";
    public static final String ALGORITHM_IDENTIFIES_SM2 = "1.2.156.10197.1.501";
    public static final String TAX_CERT_ID = "b8b09a6007ea05b7b0b7e7cb42763129971576b3";
    /**
     * FILE_TYPE_OFD is lower case while FILE_TYPE_PNG is upper case, so comparing either with a
     * file suffix needs to ignore case, as SignatureUtils does for ofd.
     */
    public static final String FILE_TYPE_OFD = "ofd";
    public static final String FILE_TYPE_PNG = "PNG";

    /**
     * OFD.xml is a file name, while the DocBody/... values are slash-separated element paths.
     */
    public static final String NOTE_ROOT = "OFD.xml";
    public static final String NOTE_DOC_ROOT = "DocBody/DocRoot";
    public static final String NOTE_DOC_COMMON = "CommonData";
    public static final String NOTE_DOC_DOCUMENT_RES = "DocumentRes";
    public static final String NOTE_DOC_PUBLIC_RES = "PublicRes";
    public static final String NOTE_SIGNATURE_ROOT = "DocBody/Signatures";
    public static final String NOTE_ATTACHMENTS = "Attachments";
    public static final String NOTE_ATTACHMENT = "Attachment/FileLoc";
    public static final String NOTE_ATTACHMENT_INVOICE = "Attachment|||original_invoice/FileLoc";
    public static final String NOTE_SIGNATURE_MAX_SIGN_ID = "MaxSignId";
    public static final String NOTE_SIGNATURE = "Signature";
    public static final String NOTE_SIGNATURE_SIGNED_INFO = "SignedInfo";
    public static final String NOTE_SIGNATURE_REFERENCES = "References";
    public static final String NOTE_SIGNATURE_REFERENCE = "Reference";
    public static final String NOTE_SIGNATURE_FILE_REF = "FileRef";
    public static final String NOTE_SIGNATURE_CHECK_METHOD = "CheckMethod";
    public static final String NOTE_SIGNATURE_CHECK_VALUE = "CheckValue";
    public static final String NOTE_SIGNATURE_SIGNED_VALUE = "SignedValue";

    public static final String NOTE_ATTRIBUTE_ID = "ID";
    public static final String NOTE_ATTRIBUTE_BASE_LOC = "BaseLoc";
    public static final String NOTE_ATTRIBUTE_FAMILY_NAME = "FamilyName";
    public static final String NOTE_ATTRIBUTE_FONT_NAME = "FontName";
    public static final String NOTE_ATTRIBUTE_SIZE = "Size";
    public static final String NOTE_PAGE_PAGE_AREA = "PageArea";
    public static final String NOTE_PAGE_PHYSICAL_BOX = "PhysicalBox";
    public static final String NOTE_TEMPLATE_PAGE = "TemplatePage";
    public static final String NOTE_PAGES = "Pages";
    public static final String NOTE_PAGE = "Page";

    public static final String NOTE_FONTS = "Fonts";
    public static final String NOTE_FONT = "Font";
    public static final String NOTE_DRAWPARAMS = "DrawParams";
    public static final String NOTE_DRAWPARAM = "DrawParam";
    public static final String NOTE_MULTI_MEDIAS = "MultiMedias";
    public static final String NOTE_MULTI_MEDIA = "MultiMedia";
    public static final String NOTE_MEDIA_FILE = "MediaFile";
    public static final String NOTE_STAMP_ANNOT = "StampAnnot";
    public static final String NOTE_STAMP_BOUNDARY = "Boundary";
    public static final String NOTE_CONTENT = "Content";
    public static final String NOTE_AREA = "Area";
    public static final String NOTE_LAYER = "Layer";
    public static final String NOTE_TEXT_OBJECT = "TextObject";
    public static final String NOTE_PATH_OBJECT = "PathObject";
    public static final String NOTE_IMAGE_OBJECT = "ImageObject";
    public static final String NOTE_PAGE_BLOCK = "PageBlock";
    public static final String NOTE_TEXT_CODE = "TextCode";

    /**
     * Leading and trailing spaces let these attribute strings be spliced between a tag name and
     * other attributes without extra separators.
     */
    public static final String SVG_XMLNS = " xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ";
    public static final String SVG_VERSION = " version=\"1.1\" ";
    /**
     * Each RGB triple matches its hex form: 156, 82 and 35 are 0x9C, 0x52 and 0x23, and 0 0 0 is
     * #000000.
     */
    public static final String TEMPLATE_RGB = "156 82 35";
    public static final String TEMPLATE_HEX = "#9C5223";
    public static final String BLACK_COLOR_RGB = "0 0 0";
    public static final String BLACK_COLOR_HEX = "#000000";
    public static final String FONT_NAME_KAITI = "楷体";
    public static final String FONT_NAME_SONGTI = "宋体";
    /**
     * These are comma-separated font-family lists, with the Chinese name first and Latin fallbacks
     * after it.
     */
    public static final String FONT_FAMILY_KAITI = "楷体, KaiTi, Kai, simkai";
    public static final String FONT_FAMILY_SONGTI = "宋体, SimSun, simsun";
    public static final String FONT_FAMILY_KAITI_PY = "KaiTi";

    public static final String RES_DIR = "Res/";
    public static final float OFD_DEFAULT_WIDTH = 210;
    /**
     * The first-page default height differs from the height used for other pages, while the width
     * is shared.
     */
    public static final float OFD_DEFAULT_FIRST_HEIGHT = 140;
    public static final float OFD_DEFAULT_OTHER_HEIGHT = 297;
    /**
     * Multiply radians by this to get degrees; for example, Math.PI / 2 times RAD2DEG is 90.
     */
    public static final double RAD2DEG = 180 / Math.PI;
    public static final int IMAGE_TYPE_PNG = 1;
    public static final int IMAGE_TYPE_JPEG = 2;
    public static final int IMAGE_TYPE_TIFF = 3;
    /**
     * Negative, so it cannot collide with any page number or index, and it stands for every page.
     */
    public static final int PAGE_NO_ALL = -1;
    public static final String ISSUED_IDENTIFIES = "2.5.29.35";
    /**
     * Both prefixes end in an underscore, ready to have a suffix appended.
     */
    public static final String LINE_WIDTH_PRE = "LINE_WIDTH_";
    public static final String LINE_COLOR_PRE = "LINE_COLOR_";
    public static final String FILE_TYPE_XBRL = "xbrl";

    public static final float STROKE_WIDTH = 0.25f;
}
