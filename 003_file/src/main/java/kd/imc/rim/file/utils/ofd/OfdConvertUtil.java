/*
 * Unzips an OFD package, reads the document root and its shared resources, and draws each selected
 * page as an SVG child element under one root svg, which callers then return as bytes or pass to
 * SVGConversionUtil or PdfUtils for images or PDF. toSvg drives the walk: a page's templates are
 * drawn first and then its own layers, with drawBlock dispatching text, path, image and nested
 * block objects. A Resources instance built per call holds the font, media and draw-parameter
 * lookups, plus the unzipped file map that drawImage reads from. Font families are resolved once,
 * when the class loads, by registering bundled fonts with AWT.
 */
package kd.imc.rim.file.utils.ofd;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.utils.CompressHelper;
import kd.imc.rim.file.utils.ExportQrCode;
import kd.imc.rim.file.utils.StrUtil;
import kd.imc.rim.file.utils.pdf.PdfUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * OFD版式文件转换：先把OFD页面绘制为SVG(每页一个svg子元素)，再由 SVGConversionUtil / PdfUtils 转成图片或PDF。
 * SVG(命名空间 http://www.w3.org/2000/svg)约定：页面宽高与文字的坐标、字号、线宽用mm，路径坐标与变换矩阵平移量用px(96dpi)。
 */
public class OfdConvertUtil {

    private static final Log LOGGER = LogFactory.getLog(OfdConvertUtil.class);

    // 1mm 对应的svg像素
    private static final float PX_PER_MM = 96 / 25.4F;
    private static final String SVG_NS = "http://www.w3.org/2000/svg";
    /**
     * Declared on the root svg so that image elements can carry an xlink href holding the embedded
     * image data.
     */
    private static final Namespace XLINK = Namespace.get("xlink", "http://www.w3.org/1999/xlink");
    /**
     * Indexed directly by imageType; indexes 0 and 1 both give png, and convertToImage falls back
     * to index 1 for any out-of-range value.
     */
    private static final String[] IMAGE_FORMATS = {"png", "png", "jpg", "tiff"};
    // 宋体、楷体、Courier 的 font-family：常用名后接随附字体(classpath 下 fonts/)注册到AWT后的族名，供batik绘制
    private static final String FAMILY_SONG = OfdConstants.FONT_FAMILY_SONGTI + registerFont("simsun.ttc");
    /**
     * Each of these initialisers calls registerFont during class initialisation; when a font file
     * is absent, the family string is only the common name with nothing appended.
     */
    private static final String FAMILY_KAI = OfdConstants.FONT_FAMILY_KAITI + registerFont("simkai.ttf");
    private static final String FAMILY_COURIER = "Courier New" + registerFont("cour.ttf");

    /**
     * Renders all pages and encodes the root svg markup as UTF-8 bytes.
     */
    public static byte[] convertToSvg(byte[] ofdBytes) {
        return toSvg(ofdBytes, OfdConstants.PAGE_NO_ALL).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 转图片，多页时纵向拼接成一张
     *
     * @param imageType 1 png，2 jpeg，3 tiff
     * @param pageNo    页码，从0开始，-1为全部页
     */
    public static byte[] convertToImage(byte[] ofdBytes, float zoom, int imageType, int pageNo) {
        // Items are byte arrays here because strFlag is false, which is what makes the casts below
        // valid.
        List<Object> images = convertToMultImage(ofdBytes, zoom, false, imageType, pageNo);
        // An empty result from the converter is returned as null rather than as an empty image.
        if (images.isEmpty()) {
            return null;
        }
        // A single page is returned as produced, without being decoded and encoded again.
        if (images.size() == 1) {
            return (byte[]) images.get(0);
        }
        try {
            List<BufferedImage> pages = new ArrayList<>(images.size());
            // The canvas is as wide as the widest page and as tall as all pages added together;
            // e.g. pages of 800x600 and 700x500 give 800x1100.
            int width = 0;
            int height = 0;
            for (Object image : images) {
                BufferedImage page = ImageIO.read(new ByteArrayInputStream((byte[]) image));
                pages.add(page);
                width = Math.max(width, page.getWidth());
                height += page.getHeight();
            }
            // TYPE_INT_RGB has no alpha, so the white fill shows beside narrower pages and through
            // transparent areas.
            BufferedImage all = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = all.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            int y = 0;
            for (BufferedImage page : pages) {
                // Pages are stacked top to bottom in list order, left aligned, each starting where
                // the previous one ended.
                g.drawImage(page, 0, y, null);
                y += page.getHeight();
            }
            g.dispose();
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // E.g. imageType 3 writes tiff, while 5 or -1 falls back to index 1, which is png.
                ImageIO.write(all, IMAGE_FORMATS[imageType >= 0 && imageType < IMAGE_FORMATS.length ? imageType : 1], out);
                return out.toByteArray();
            }
        } catch (IOException e) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), e);
            throw new KDException(e, OfdErrorType.CONVERT_PNG_ERROR);
        }
    }

    /**
     * 逐页转图片
     *
     * @param strFlag true 返回base64字符串，false 返回字节数组
     */
    public static List<Object> convertToMultImage(byte[] ofdBytes, float zoom, boolean strFlag, int imageType,
            int pageNo) {
        // pageNo is applied while the SVG is built, so the converter only receives the selected
        // pages.
        return SVGConversionUtil.convertSvgBytes2MulImage(toSvg(ofdBytes, pageNo), zoom, strFlag, imageType);
    }

    /**
     * 经batik/fop转PDF
     */
    public static byte[] convertToPdf(byte[] ofdBytes) {
        return SVGConversionUtil.convertSvgStr2Pdf(toSvg(ofdBytes, OfdConstants.PAGE_NO_ALL));
    }

    /**
     * 经itext转PDF(内嵌宋体、楷体、Courier字体，文字可提取)
     */
    public static byte[] convertToPdfNew(byte[] ofdBytes) {
        // The SVG is built outside the try block, so OFD loading errors reach the caller as toSvg
        // throws them rather than as CONVERT_PDF_ERROR.
        String svg = toSvg(ofdBytes, OfdConstants.PAGE_NO_ALL);
        try {
            return PdfUtils.convertToPdf(svg);
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.CONVERT_PDF_ERROR.toString(), e);
            throw new KDException(e, OfdErrorType.CONVERT_PDF_ERROR);
        }
    }

    /**
     * Reads any format ImageIO can decode and writes it back as PNG; ImageIO.read returns null for
     * an unrecognised format, and that case becomes an IOException.
     */
    public static byte[] imageToPng(byte[] imageBytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
        if (image == null) {
            throw new IOException("无法识别的图片格式");
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, OfdConstants.FILE_TYPE_PNG, out);
            return out.toByteArray();
        }
    }

    /**
     * 向AWT注册随附字体，返回 ", 族名"，取不到时返回空串
     */
    private static String registerFont(String fileName) {
        // Fonts are read from the classpath under fonts/; a missing resource gives an empty
        // suffix, so the family list keeps only the common name.
        try (InputStream in = OfdConvertUtil.class.getClassLoader().getResourceAsStream("fonts/" + fileName)) {
            if (in == null) {
                return "";
            }
            // For a collection file such as a .ttc, only the first font in it is registered.
            Font font = Font.createFonts(in)[0];
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            // The family name is requested in Locale.ROOT so that the result does not depend on
            // the JVM's default locale.
            return ", " + font.getFamily(Locale.ROOT);
        } catch (Exception e) {
            // Any failure is logged at info level and reduced to an empty suffix, so a bad font
            // file does not stop the class from initialising.
            LOGGER.info("注册字体{}失败", fileName, e);
            return "";
        }
    }

    /**
     * OFD转SVG字符串：根svg下每页一个svg子元素
     */
    private static String toSvg(byte[] ofdBytes, int pageNo) {
        // The decompressed map is keyed by entry path, and the package's root entry must be
        // present for loading to go on.
        Map<String, byte[]> files = CompressHelper.decompress(ofdBytes);
        if (files == null || files.get(OfdConstants.NOTE_ROOT) == null) {
            throw new KDException(OfdErrorType.LOAD_ERROR);
        }
        // The root file names the document XML, and paths found inside that document are resolved
        // relative to docPath.
        String docPath = OfdReadUtil.getTextByPath(files.get(OfdConstants.NOTE_ROOT), OfdConstants.NOTE_DOC_ROOT);
        Element document = OfdReadUtil.getElementByPath(files, docPath);
        Element common = document.element(OfdConstants.NOTE_DOC_COMMON);
        // The document-wide page area is the fallback size for any page that has no Area of its
        // own.
        float[] defaultBox = box(common.element(OfdConstants.NOTE_PAGE_PAGE_AREA));
        Resources res = new Resources();
        // Public and document resource files are both loaded into the same Resources, so when IDs
        // collide the file loaded later wins.
        for (Element resEle : common.elements()) {
            String name = resEle.getName();
            if (OfdConstants.NOTE_DOC_PUBLIC_RES.equals(name) || OfdConstants.NOTE_DOC_DOCUMENT_RES.equals(name)) {
                res.load(files, OfdReadUtil.getDirPath(resEle.getTextTrim(), docPath));
            }
        }
        // Maps each template ID to its resolved file path so that pages can refer to templates by
        // TemplateID.
        Map<String, String> templates = new HashMap<>(4);
        for (Element template : common.elements(OfdConstants.NOTE_TEMPLATE_PAGE)) {
            templates.put(template.attributeValue(OfdConstants.NOTE_ATTRIBUTE_ID),
                    OfdReadUtil.getDirPath(template.attributeValue(OfdConstants.NOTE_ATTRIBUTE_BASE_LOC), docPath));
        }

        Element root = DocumentHelper.createElement(QName.get("svg", SVG_NS));
        root.add(XLINK);
        List<Element> pages = document.element(OfdConstants.NOTE_PAGES).elements(OfdConstants.NOTE_PAGE);
        // Index i is zero-based to match pageNo, and PAGE_NO_ALL keeps every page.
        for (int i = 0; i < pages.size(); i++) {
            if (pageNo != OfdConstants.PAGE_NO_ALL && pageNo != i) {
                continue;
            }
            String pagePath = OfdReadUtil.getDirPath(pages.get(i).attributeValue(OfdConstants.NOTE_ATTRIBUTE_BASE_LOC), docPath);
            Element page = OfdReadUtil.getElementByPath(files, pagePath);
            Element area = page.element(OfdConstants.NOTE_AREA);
            // box returns x, y, width and height in mm; e.g. a box of "0 0 210 140" gives a width
            // attribute of "210.0mm".
            float[] pageBox = area != null ? box(area) : defaultBox;
            Element svg = root.addElement("svg", SVG_NS);
            svg.addAttribute("width", pageBox[2] + "mm");
            svg.addAttribute("height", pageBox[3] + "mm");
            // 先画模板页，再画页面内容
            for (Element template : page.elements("Template")) {
                // A TemplateID with no matching template is skipped without an error.
                String templatePath = templates.get(template.attributeValue("TemplateID"));
                if (templatePath != null) {
                    drawContent(svg, OfdReadUtil.getElementByPath(files, templatePath), res);
                }
            }
            drawContent(svg, page, res);
        }
        // The page svg elements sit side by side under the root and carry no position attributes.
        return root.asXML();
    }

    /**
     * Only Layer children of Content are drawn, in document order, so later layers paint over
     * earlier ones.
     */
    private static void drawContent(Element svg, Element page, Resources res) {
        Element content = page.element(OfdConstants.NOTE_CONTENT);
        if (content != null) {
            for (Element layer : content.elements(OfdConstants.NOTE_LAYER)) {
                drawBlock(svg, layer, res);
            }
        }
    }

    /**
     * Recurses into nested PageBlock elements; any element with another name is ignored.
     */
    private static void drawBlock(Element svg, Element block, Resources res) {
        for (Element obj : block.elements()) {
            String name = obj.getName();
            if (OfdConstants.NOTE_TEXT_OBJECT.equals(name)) {
                drawText(svg, obj, res);
            } else if (OfdConstants.NOTE_PATH_OBJECT.equals(name)) {
                drawPath(svg, obj, res);
            } else if (OfdConstants.NOTE_IMAGE_OBJECT.equals(name)) {
                drawImage(svg, obj, res);
            } else if (OfdConstants.NOTE_PAGE_BLOCK.equals(name)) {
                drawBlock(svg, obj, res);
            }
        }
    }

    /**
     * Each TextCode becomes one svg text element sharing the object's font, size, fill colour and
     * transform.
     */
    private static void drawText(Element svg, Element obj, Resources res) {
        float[] boundary = floats(obj.attributeValue(OfdConstants.NOTE_STAMP_BOUNDARY));
        float[] ctm = floats(obj.attributeValue("CTM"));
        // The DrawParam supplies the fill colour when the object has no FillColor element of its
        // own.
        Element drawParam = res.drawParams.get(obj.attributeValue("DrawParam"));
        String fill = color(obj.element("FillColor"), drawParam, "FillColor", OfdConstants.BLACK_COLOR_HEX);
        // An unknown or missing Font ID falls back to the Song family.
        String family = res.fonts.getOrDefault(obj.attributeValue("Font"), FAMILY_SONG);
        // 有CTM时坐标取对象内坐标，由matrix平移到页面；否则直接加上外接框原点
        float offsetX = ctm.length == 6 ? 0 : boundary[0];
        float offsetY = ctm.length == 6 ? 0 : boundary[1];
        // x and y carry over from one TextCode to the next, so a code without X or Y continues
        // from the last position, including any advance added by deltas.
        float x = 0;
        float y = 0;
        for (Element code : obj.elements(OfdConstants.NOTE_TEXT_CODE)) {
            String text = code.getText();
            x = code.attributeValue("X") != null ? Float.parseFloat(code.attributeValue("X")) : x;
            y = code.attributeValue("Y") != null ? Float.parseFloat(code.attributeValue("Y")) : y;
            Element textEle = svg.addElement("text", SVG_NS);
            // Without a CTM, a Boundary of "10 20 50 5" with X=2 and Y=4 gives x="12.000mm" and
            // y="24.000mm".
            textEle.addAttribute("x", mm(offsetX + x));
            textEle.addAttribute("y", mm(offsetY + y));
            textEle.addAttribute("font-family", family);
            // The object's Size attribute is required, because Float.parseFloat throws on null.
            textEle.addAttribute("font-size", mm(Float.parseFloat(obj.attributeValue(OfdConstants.NOTE_ATTRIBUTE_SIZE))));
            textEle.addAttribute("fill", fill);
            if (ctm.length == 6) {
                // The scale and rotation terms stay unitless, while the translation, shifted by
                // the boundary origin, is converted from mm to px; e.g. a boundary x of 10 with
                // ctm[4] of 0 gives 37.795.
                textEle.addAttribute("transform", "matrix(" + ctm[0] + ' ' + ctm[1] + ' ' + ctm[2] + ' ' + ctm[3] + ' '
                        + px(boundary[0] + ctm[4]) + ' ' + px(boundary[1] + ctm[5]) + ')');
            }
            List<Float> deltaX = deltas(code.attributeValue("DeltaX"));
            List<Float> deltaY = deltas(code.attributeValue("DeltaY"));
            // Without DeltaX or DeltaY, the whole string is placed at a single position.
            if (deltaX.isEmpty() && deltaY.isEmpty()) {
                textEle.setText(text);
                continue;
            }
            // 有字间距时逐字定位
            int[] codePoints = text.codePoints().toArray();
            for (int i = 0; i < codePoints.length; i++) {
                if (i > 0) {
                    // Delta i-1 is the advance from glyph i-1 to glyph i, and glyphs past the end
                    // of the list get no advance; e.g. X=0 with DeltaX "3 4" for "abc" puts the
                    // glyphs at 0, 3 and 7.
                    x += i - 1 < deltaX.size() ? deltaX.get(i - 1) : 0;
                    y += i - 1 < deltaY.size() ? deltaY.get(i - 1) : 0;
                }
                // Each glyph gets its own tspan with absolute x and y, so the offsets do not
                // depend on font metrics.
                Element span = textEle.addElement("tspan", SVG_NS);
                span.addAttribute("x", mm(offsetX + x));
                span.addAttribute("y", mm(offsetY + y));
                span.setText(new String(codePoints, i, 1));
            }
        }
    }

    /**
     * Converts AbbreviatedData into an SVG path d string, mapping each point through the CTM and
     * the boundary origin into px.
     */
    private static void drawPath(Element svg, Element obj, Resources res) {
        float[] boundary = floats(obj.attributeValue(OfdConstants.NOTE_STAMP_BOUNDARY));
        float[] ctm = floats(obj.attributeValue("CTM"));
        Element drawParam = res.drawParams.get(obj.attributeValue("DrawParam"));
        // A LineWidth on the object takes precedence over the DrawParam's; with neither, the
        // default STROKE_WIDTH is used.
        String lineWidth = obj.attributeValue("LineWidth");
        if (lineWidth == null && drawParam != null) {
            lineWidth = drawParam.attributeValue("LineWidth");
        }
        // Stroke stays on unless it is explicitly "false", and fill stays off unless it is
        // explicitly "true".
        boolean stroke = !"false".equals(obj.attributeValue("Stroke"));
        boolean fill = "true".equals(obj.attributeValue("Fill"));
        // Tokens are operators followed by their operands, and each case moves i past the operands
        // it consumes.
        String[] tokens = obj.elementTextTrim("AbbreviatedData").split("\\s+");
        StringBuilder d = new StringBuilder();
        // current holds the last end point in object coordinates, which a quadratic segment needs
        // as its start.
        float[] current = {0, 0};
        for (int i = 0; i < tokens.length; i++) {
            String op = tokens[i];
            switch (op) {
                case "S":
                // S is treated like M and starts a new subpath at the next point.
                case "M":
                    current = point(tokens, i + 1);
                    appendPoints(d.append(" M"), boundary, ctm, current);
                    i += 2;
                    break;
                case "L":
                    current = point(tokens, i + 1);
                    appendPoints(d.append(" L"), boundary, ctm, current);
                    i += 2;
                    break;
                case "B":
                    // B takes two control points and an end point, six numbers in all.
                    float[] c1 = point(tokens, i + 1);
                    float[] c2 = point(tokens, i + 3);
                    current = point(tokens, i + 5);
                    appendPoints(d.append(" C"), boundary, ctm, c1, c2, current);
                    i += 6;
                    break;
                case "Q":
                    // 二次贝塞尔转三次
                    float[] q = point(tokens, i + 1);
                    float[] end = point(tokens, i + 3);
                    // Each cubic control point lies two thirds of the way from one end point
                    // toward the quadratic control; e.g. from (0,0) with control (3,3) to (6,0)
                    // this gives (2,2) and (4,2).
                    float[] q1 = {current[0] + 2 * (q[0] - current[0]) / 3, current[1] + 2 * (q[1] - current[1]) / 3};
                    float[] q2 = {end[0] + 2 * (q[0] - end[0]) / 3, end[1] + 2 * (q[1] - end[1]) / 3};
                    current = end;
                    appendPoints(d.append(" C"), boundary, ctm, q1, q2, current);
                    i += 4;
                    break;
                case "A":
                    // 圆弧按到终点的直线近似
                    current = point(tokens, i + 6);
                    appendPoints(d.append(" L"), boundary, ctm, current);
                    i += 7;
                    break;
                case "C":
                    // C closes the current subpath and takes no operands.
                    d.append(" Z");
                    break;
                // Unrecognised tokens are skipped one at a time.
                default:
                    break;
            }
        }
        Element path = svg.addElement("path", SVG_NS);
        // Trims the leading space left by the first append.
        path.addAttribute("d", d.toString().trim());
        path.addAttribute("stroke", stroke ? color(obj.element("StrokeColor"), drawParam, "StrokeColor",
                OfdConstants.BLACK_COLOR_HEX) : "none");
        // The stroke width is written in mm, while the path points are written in px.
        path.addAttribute("stroke-width", lineWidth == null ? mm(OfdConstants.STROKE_WIDTH) : mm(Float.parseFloat(lineWidth)));
        path.addAttribute("fill", fill ? color(obj.element("FillColor"), drawParam, "FillColor",
                OfdConstants.BLACK_COLOR_HEX) : "none");
    }

    /**
     * An image whose ResourceID is not in the media map is not drawn.
     */
    private static void drawImage(Element svg, Element obj, Resources res) {
        String[] media = res.medias.get(obj.attributeValue("ResourceID"));
        if (media == null) {
            return;
        }
        float[] boundary = floats(obj.attributeValue(OfdConstants.NOTE_STAMP_BOUNDARY));
        // media[0] is the resolved file path inside the package and media[1] is the format; the
        // encoded bytes are embedded as a data URI.
        String base64 = ExportQrCode.getImageBase64(res.files.get(media[0]), media[1]);
        Element image = svg.addElement("image", SVG_NS);
        image.addAttribute("x", mm(boundary[0]));
        image.addAttribute("y", mm(boundary[1]));
        image.addAttribute("width", mm(boundary[2]));
        image.addAttribute("height", mm(boundary[3]));
        // The image fills the whole Boundary box given in mm, and "none" lets it stretch to that
        // box regardless of its own proportions.
        image.addAttribute("preserveAspectRatio", "none");
        image.addAttribute(QName.get("href", XLINK), "data:image/png;base64," + base64);
    }

    /**
     * 点坐标(对象内mm)经CTM与外接框原点换算到页面后以px输出
     */
    private static void appendPoints(StringBuilder d, float[] boundary, float[] ctm, float[]... points) {
        for (float[] p : points) {
            float x = p[0];
            float y = p[1];
            // A six-value CTM maps the point as an affine transform; e.g. "2 0 0 2 1 1" maps (3,4)
            // to (7,9), and a boundary origin of (10,20) then gives 17 and 29 mm, written as
            // 64.252 and 109.606.
            if (ctm.length == 6) {
                x = ctm[0] * p[0] + ctm[2] * p[1] + ctm[4];
                y = ctm[1] * p[0] + ctm[3] * p[1] + ctm[5];
            }
            d.append(' ').append(px(boundary[0] + x)).append(' ').append(px(boundary[1] + y));
        }
    }

    /**
     * Reads two consecutive tokens as x and y; if too few tokens remain, this throws
     * ArrayIndexOutOfBoundsException.
     */
    private static float[] point(String[] tokens, int index) {
        return new float[]{Float.parseFloat(tokens[index]), Float.parseFloat(tokens[index + 1])};
    }

    /**
     * 颜色 "r g b" 转 #rrggbb，对象上未设时取绘制参数上的
     */
    private static String color(Element colorEle, Element drawParam, String name, String defaultColor) {
        // The object's own colour element wins, and the DrawParam child of the same name is
        // consulted only when it is absent.
        if (colorEle == null && drawParam != null) {
            colorEle = drawParam.element(name);
        }
        String value = colorEle == null ? null : colorEle.attributeValue("Value");
        if (StrUtil.isEmpty(value)) {
            return defaultColor;
        }
        float[] rgb = floats(value);
        // Fewer than three components falls back to the default colour.
        if (rgb.length < 3) {
            return defaultColor;
        }
        // Each component is truncated to an int; e.g. "255 128 0" becomes #ff8000.
        return String.format(Locale.ROOT, "#%02x%02x%02x", (int) rgb[0], (int) rgb[1], (int) rgb[2]);
    }

    /**
     * 字间距，支持 "g 次数 值" 的缩写
     */
    private static List<Float> deltas(String value) {
        List<Float> list = new ArrayList<>();
        if (StrUtil.isEmpty(value)) {
            return list;
        }
        String[] tokens = value.trim().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            // E.g. "1 g 3 2.5 4" expands to [1, 2.5, 2.5, 2.5, 4].
            if ("g".equals(tokens[i])) {
                int count = Integer.parseInt(tokens[i + 1]);
                float delta = Float.parseFloat(tokens[i + 2]);
                for (int j = 0; j < count; j++) {
                    list.add(delta);
                }
                // Skips the count and value tokens that the g form consumed.
                i += 2;
            } else {
                list.add(Float.parseFloat(tokens[i]));
            }
        }
        return list;
    }

    /**
     * A missing Area or PhysicalBox falls back to the default width and first-page height at
     * origin 0,0.
     */
    private static float[] box(Element area) {
        Element physicalBox = area == null ? null : area.element(OfdConstants.NOTE_PAGE_PHYSICAL_BOX);
        if (physicalBox == null) {
            return new float[]{0, 0, OfdConstants.OFD_DEFAULT_WIDTH, OfdConstants.OFD_DEFAULT_FIRST_HEIGHT};
        }
        return floats(physicalBox.getTextTrim());
    }

    private static float[] floats(String value) {
        // Blank or missing values give an empty array, which the CTM checks elsewhere read as
        // having no transform.
        if (StrUtil.isEmpty(value) || value.trim().isEmpty()) {
            return new float[0];
        }
        String[] tokens = value.trim().split("\\s+");
        float[] result = new float[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            result[i] = Float.parseFloat(tokens[i]);
        }
        return result;
    }

    private static String mm(float value) {
        // Locale.ROOT keeps a dot as the decimal separator; e.g. 12 becomes "12.000mm".
        return String.format(Locale.ROOT, "%.3fmm", value);
    }

    private static String px(float mmValue) {
        // E.g. 25.4 mm becomes "96.000".
        return String.format(Locale.ROOT, "%.3f", mmValue * PX_PER_MM);
    }

    /**
     * 文档资源：字体、多媒体(图片)、绘制参数
     */
    private static class Resources {
        /**
         * Each load call sets this to the package map, and drawImage reads media bytes from it.
         */
        private Map<String, byte[]> files;
        /**
         * Maps a font ID to the SVG font-family list chosen for it.
         */
        private final Map<String, String> fonts = new HashMap<>(8);
        // 资源ID -> {文件路径, 格式}
        private final Map<String, String[]> medias = new HashMap<>(8);
        /**
         * DrawParam elements are kept whole so that colours and line width can be read for each
         * object.
         */
        private final Map<String, Element> drawParams = new HashMap<>(8);

        private void load(Map<String, byte[]> ofdFiles, String resPath) {
            this.files = ofdFiles;
            Element res = OfdReadUtil.getElementByPath(ofdFiles, resPath);
            String baseLoc = res.attributeValue(OfdConstants.NOTE_ATTRIBUTE_BASE_LOC);
            // resDir is the resource file's directory plus its BaseLoc; e.g. Doc_0/PublicRes.xml
            // with BaseLoc Res gives Doc_0/Res/, and media files resolve against it.
            String resDir = resPath.substring(0, resPath.lastIndexOf('/') + 1)
                    + (StrUtil.isEmpty(baseLoc) ? "" : baseLoc + '/');
            Element fontsEle = res.element(OfdConstants.NOTE_FONTS);
            if (fontsEle != null) {
                for (Element font : fontsEle.elements(OfdConstants.NOTE_FONT)) {
                    // Font name and family name are joined and lower-cased so matching ignores
                    // case; anything not matched as Kai or Courier maps to Song.
                    String name = (font.attributeValue(OfdConstants.NOTE_ATTRIBUTE_FONT_NAME) + ' '
                            + font.attributeValue(OfdConstants.NOTE_ATTRIBUTE_FAMILY_NAME)).toLowerCase(Locale.ROOT);
                    String family = FAMILY_SONG;
                    if (name.contains("楷") || name.contains("kai")) {
                        family = FAMILY_KAI;
                    } else if (name.contains("courier")) {
                        family = FAMILY_COURIER;
                    }
                    fonts.put(font.attributeValue(OfdConstants.NOTE_ATTRIBUTE_ID), family);
                }
            }
            Element mediasEle = res.element(OfdConstants.NOTE_MULTI_MEDIAS);
            if (mediasEle != null) {
                for (Element media : mediasEle.elements(OfdConstants.NOTE_MULTI_MEDIA)) {
                    String file = media.elementTextTrim(OfdConstants.NOTE_MEDIA_FILE);
                    String format = media.attributeValue("Format");
                    if (StrUtil.isEmpty(format)) {
                        // Without a Format attribute, the file's extension is used; e.g. image.png
                        // gives png.
                        format = file.substring(file.lastIndexOf('.') + 1);
                    }
                    medias.put(media.attributeValue(OfdConstants.NOTE_ATTRIBUTE_ID),
                            new String[]{OfdReadUtil.getDirPath(file, resDir), format.toLowerCase(Locale.ROOT)});
                }
            }
            Element drawParamsEle = res.element(OfdConstants.NOTE_DRAWPARAMS);
            if (drawParamsEle != null) {
                for (Element drawParam : drawParamsEle.elements(OfdConstants.NOTE_DRAWPARAM)) {
                    // An ID that repeats replaces the earlier DrawParam with that ID.
                    drawParams.put(drawParam.attributeValue(OfdConstants.NOTE_ATTRIBUTE_ID), drawParam);
                }
            }
        }
    }
}
