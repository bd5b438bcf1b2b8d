/*
 * Extracts invoice fields from a PDF by position. readChars collects every glyph in the page range
 * set by SpacingConstant and sorts them by x, and readField takes, for one CoordinateBean, the run
 * of glyphs on its baseline that begins inside its x range. readInvoice applies readField to each
 * bean in a coordinate set and normalises dates and invoice types. readReceiptPdfByAllDP probes
 * set 1's invoiceNo1 position to choose between set 2 and a search over sets 1, 3 and 4.
 */
package kd.imc.rim.file.pdfanalysis.utils.analysis;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.pdfanalysis.model.CoordinateBean;
import kd.imc.rim.file.pdfanalysis.utils.CoordinateUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * 按坐标读取PDF发票：全电发票(type=2)按 CoordinateA 取字段，其他发票(type=1)按 Coordinate、CoordinateB、CoordinateC
 * 中能读到发票号码的一套取字段。坐标单位pt，原点在页面左下角，y为文字基线。
 */
public class PDFAnalysisUtil {

    private static final Log LOGGER = LogFactory.getLog(PDFAnalysisUtil.class);

    // 同一行文字基线的容差(pt)
    private static final float LINE_TOLERANCE = 2F;
    // 字段起止位置的横向容差(pt)
    private static final float X_TOLERANCE = 3F;
    /**
     * Allows spaces around the year, month and day markers, and one-digit months and days.
     */
    private static final Pattern CN_DATE = Pattern.compile("(\\d{4})\\s*年\\s*(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日");

    public static JSONObject readReceiptPdfByAllDP(PDDocument document) {
        List<TextPosition> chars = readChars(document);
        Map<Integer, Map<String, CoordinateBean>> coordinateMap = CoordinateUtils.getCoordinateMap();
        JSONObject result = new JSONObject();
        // 全电发票的发票号码在 Coordinate.invoiceNo1 处
        if (!readField(chars, coordinateMap.get(1).get(Coordinate.invoiceNo1.name())).isEmpty()) {
            // Only the presence of text at the probe position is tested; the probe's text is not
            // kept.
            result.put("type", "2");
            result.put("invoice", readInvoice(chars, coordinateMap.get(2), true));
            return result;
        }
        JSONObject invoice = new JSONObject();
        // Sets are tried in the order 1, 3, 4, and the first to yield an invoiceNo stops the loop;
        // if none does, the fields read with set 4 are returned.
        for (int key : new int[]{1, 3, 4}) {
            invoice = readInvoice(chars, coordinateMap.get(key), false);
            if (invoice.containsKey("invoiceNo")) {
                break;
            }
        }
        result.put("type", "1");
        result.put("invoice", invoice);
        return result;
    }

    private static JSONObject readInvoice(List<TextPosition> chars, Map<String, CoordinateBean> beanMap, boolean electric) {
        JSONObject invoice = new JSONObject();
        for (Map.Entry<String, CoordinateBean> entry : beanMap.entrySet()) {
            // invoiceNo1 serves only as the probe position, so its value is never copied into the
            // result.
            if (Coordinate.invoiceNo1.name().equals(entry.getKey())) {
                continue;
            }
            String value = readField(chars, entry.getValue());
            // Fields that read empty are left out, so a missing field is absent from the JSON
            // rather than an empty string.
            if (value.isEmpty()) {
                continue;
            }
            String fieldKey = entry.getValue().getFieldKey();
            // Result keys come from the bean's fieldKey, not from the map key.
            if ("invoiceDate".equals(fieldKey)) {
                value = toDate(value);
            } else if ("invoiceType".equals(fieldKey)) {
                value = toInvoiceType(value, electric);
            }
            invoice.put(fieldKey, value);
        }
        return invoice;
    }

    /**
     * 读取第一页全部字符
     */
    private static List<TextPosition> readChars(PDDocument document) {
        List<TextPosition> chars = new ArrayList<>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void processTextPosition(TextPosition text) {
                    chars.add(text);
                }
            };
            // Glyphs are gathered in processTextPosition, so the text that getText returns is
            // discarded.
            stripper.setStartPage(SpacingConstant.STARTPAGE);
            stripper.setEndPage(SpacingConstant.ENDPAGE);
            stripper.getText(document);
        } catch (IOException e) {
            LOGGER.info("读取pdf文字失败", e);
        }
        // Sorting by x lets readField read each line left to right whatever order the content
        // stream draws in. All lines stay mixed in one list, and the baseline filter in readField
        // separates them; the sort is stable, so glyphs at equal x keep stream order.
        chars.sort(Comparator.comparingDouble(TextPosition::getXDirAdj));
        return chars;
    }

    /**
     * 取字段：与字段同一行、从字段起点之后开始、落在字段范围内的第一个字起，连续(字距不超过一个字宽)的文字
     */
    private static String readField(List<TextPosition> chars, CoordinateBean bean) {
        StringBuilder value = new StringBuilder();
        float lastEnd = 0;
        float lastWidth = 0;
        for (TextPosition tp : chars) {
            float x = tp.getXDirAdj();
            // PDFBox's adjusted y is measured from the top of the page, so it is flipped to the
            // bottom-left origin the beans use.
            float y = tp.getPageHeight() - tp.getYDirAdj();
            // Glyphs more than 2pt off the baseline, or starting more than 3pt left of posX, are
            // ignored.
            if (Math.abs(y - bean.getPosY()) > LINE_TOLERANCE || x < bean.getPosX() - X_TOLERANCE) {
                continue;
            }
            if (value.length() == SpacingConstant.ZERO) {
                // Glyphs arrive in x order, so the first glyph on the line past posLastX means the
                // field is empty, and scanning stops.
                if (x > bean.getPosLastX() + X_TOLERANCE) {
                    break;
                }
            } else if (x - lastEnd > Math.max(lastWidth, tp.getWidthDirAdj()) + SpacingConstant.ONE) {
                break;
            }
            value.append(tp.getUnicode());
            lastEnd = x + tp.getWidthDirAdj();
            lastWidth = tp.getWidthDirAdj();
        }
        return value.toString().trim();
    }

    /**
     * 2023年01月05日 -> 2023-01-05
     */
    private static String toDate(String value) {
        Matcher matcher = CN_DATE.matcher(value);
        if (!matcher.find()) {
            return value;
        }
        // find() lets other text surround the date; month and day are zero-padded to two digits,
        // and text without the pattern is returned unchanged by the check above.
        return String.format("%s-%02d-%02d", matcher.group(1), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)));
    }

    /**
     * 票面标题转发票类型：全电专票27、全电普票26；电子普票1、电子专票2、纸质普票3、纸质专票4、通行费15
     */
    private static String toInvoiceType(String title, boolean electric) {
        // Checks run in order: electronic mode never reaches the toll check, a toll title gives 15
        // even if it also contains 电子, and "special" decides only between the general and special
        // codes.
        boolean special = title.contains("专用");
        if (electric) {
            return special ? "27" : "26";
        }
        if (title.contains("通行费")) {
            return "15";
        }
        if (title.contains("电子")) {
            return special ? "2" : "1";
        }
        return special ? "4" : "3";
    }
}
