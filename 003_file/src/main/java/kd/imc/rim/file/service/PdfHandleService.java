/*
 * Turns an invoice JSON into a PDF by stamping text and a QR code onto template pages. generate
 * validates the code, number and type and writes the invoice face with writeInvoicePage. When the
 * detail rows exceed the face's limit, it adds one writeListPage page per batch of rows and joins
 * the single-page PDFs with merge. Three static maps keyed by invoice type give the face template,
 * the printed title and the QR type code. All drawing goes through text, field and fit, which skip
 * empty values and truncate to a width.
 */
package kd.imc.rim.file.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.constant.ErrorCodeConstant;
import kd.imc.rim.file.constant.PdfMBConfig;
import kd.imc.rim.file.model.qrcode.QrcodeBean;
import kd.imc.rim.file.pdfanalysis.utils.analysis.Coordinate;
import kd.imc.rim.file.utils.QrcodeUtil;
import kd.imc.rim.file.utils.pdf.PDFConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 由发票数据(InvoiceConvertService.convert 的结果)按 PdfMBConfig 的模板生成发票PDF。
 * 明细不超过 PdfMBConfig.mxMaxLen 行时全部印在票面上；否则票面注明“详见销货清单”，另附销货清单页，
 * 每页 PdfMBConfig.detailPageSize 行。票面字段写在 Coordinate 记录的位置上，生成的PDF可由 PdfAnalysisService 读回。
 */
public class PdfHandleService {

    private static final Log LOGGER = LogFactory.getLog(PdfHandleService.class);

    /**
     * Font sizes in points for the title, the header fields and the detail rows.
     */
    private static final float TITLE_SIZE = 14F;
    private static final float FONT_SIZE = 9F;
    private static final float SMALL_SIZE = 7F;
    // 标签与字段值之间的空隙
    private static final float LABEL_GAP = 8F;
    // 票面明细行距
    private static final float ROW_HEIGHT = 11.5F;
    // 票面右上角各行(发票代码、号码、日期、校验码)的行距
    private static final float HEAD_ROW = Coordinate.invoiceNo.getPosY() - Coordinate.invoiceDate.getPosY();
    // 票面明细列：项目名称、规格型号、单位、数量、单价、金额、税率、税额
    private static final String[] ITEM_KEYS = {"goodsName", "specModel", "unit", "num", "unitPrice", "detailAmount", "taxRate", "taxAmount"};
    private static final String[] ITEM_TITLES = {"项目名称", "规格型号", "单位", "数量", "单价", "金额", "税率", "税额"};
    /**
     * Column x positions in ITEM_KEYS order, some taken from Coordinate so the reader can find the
     * values again. writeItem takes each column's width as the gap to the next entry, so moving
     * one entry changes its neighbour's truncation.
     */
    private static final float[] ITEM_X = {Coordinate.goodsName.getPosX(), 110F, Coordinate.unit.getPosX(), 290F, 345F,
            Coordinate.invoiceAmount.getPosX(), Coordinate.taxRate.getPosX(), Coordinate.totalTaxAmount.getPosX()};
    // 销货清单列：序号在前
    private static final float[] LIST_X = {30F, 60F, 200F, 280F, 320F, 370F, 430F, 490F, 530F};
    /**
     * Row pitch in points on list pages, wider than the face's ROW_HEIGHT.
     */
    private static final float LIST_ROW = 22F;

    // 发票类型 -> 模板序号(PdfMBConfig 的 fpfile 键)
    private static final Map<String, String> TEMPLATE_KEYS = new HashMap<>(8);
    // 发票类型 -> 票面标题
    private static final Map<String, String> TITLES = new HashMap<>(8);
    // 发票类型 -> 二维码中的发票种类代码
    private static final Map<String, String> QR_TYPES = new HashMap<>(8);

    static {
        // put fills all three maps for each type, so they share the same keys, and the containsKey
        // check in generate also guarantees TITLES and QR_TYPES hits.
        put("1", "0", "增值税电子普通发票", "10");
        put("2", "5", "增值税电子专用发票", "08");
        put("3", "3", "增值税普通发票", "04");
        put("4", "4", "增值税专用发票", "01");
        put("15", "15", "增值税电子普通发票（通行费）", "14");
        // 查验结果中的发票种类为收票的发票类型主键（FileGenerateTask 未取到明细时直接传入查验结果）
        put("961634333825754112", "0", "增值税电子普通发票", "10");
        put("961639304377984000", "5", "增值税电子专用发票", "08");
        put("961639799666521088", "3", "增值税普通发票", "04");
        put("961640097369875456", "4", "增值税专用发票", "01");
        put("961642468384760832", "15", "增值税电子普通发票（通行费）", "14");
    }

    private static void put(String invoiceType, String templateKey, String title, String qrType) {
        TEMPLATE_KEYS.put(invoiceType, templateKey);
        TITLES.put(invoiceType, title);
        QR_TYPES.put(invoiceType, qrType);
    }

    /**
     * A face with no list pages is returned as it is; otherwise the face and list pages are merged
     * into one document.
     */
    public byte[] generate(JSONObject invoice) {
        if (invoice == null || invoice.isEmpty()) {
            throw new KDException(ErrorCodeConstant.INVOICE_DATA_NULL);
        }
        String invoiceNo = invoice.getString("invoiceNo");
        if (StringUtils.isEmpty(invoice.getString("invoiceCode")) || StringUtils.isEmpty(invoiceNo)) {
            throw new KDException(ErrorCodeConstant.INVOICE_CODE_NULL);
        }
        // The number must be exactly 8 characters long; only its length is checked.
        if (invoiceNo.length() != 8) {
            throw new KDException(ErrorCodeConstant.INVOICE_CODE_LENGTH_ERROR);
        }
        String invoiceType = invoice.getString("invoiceType");
        if (!TEMPLATE_KEYS.containsKey(invoiceType)) {
            throw new KDException(ErrorCodeConstant.INVOICE_TYPE_ERROR);
        }
        JSONArray items = invoice.getJSONArray("items");
        // A missing items array gives a face with an empty detail block rather than an error.
        if (items == null) {
            items = new JSONArray();
        }
        List<byte[]> pages = new ArrayList<>(4);
        try {
            BaseFont font = BaseFont.createFont(PDFConstants.FONT_RES_SONG, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            // The face holds at most PdfMBConfig.mxMaxLen rows; with more, it gets null items and
            // prints the see-list note, and every row goes to the list pages.
            boolean withList = items.size() > PdfMBConfig.mxMaxLen;
            pages.add(writeInvoicePage(invoice, withList ? null : items, font));
            if (!withList) {
                return pages.get(0);
            }
            // The list template is looked up once for the full row count and reused for every list
            // page.
            String listTemplate = PdfMBConfig.getQzMap(items.size()).get("fpfile");
            // Ceiling division: with a page size of 10, 25 rows give 3 pages, the last holding 5.
            int pageCount = (items.size() + PdfMBConfig.detailPageSize - 1) / PdfMBConfig.detailPageSize;
            for (int i = 0; i < pageCount; i++) {
                pages.add(writeListPage(invoice, items, i, pageCount, listTemplate, font));
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("生成发票PDF失败", e);
            throw new KDException(e, ErrorCodeConstant.FAIL);
        }
        // Reached only when list pages were added.
        return merge(pages);
    }

    /**
     * 票面，items 为null时明细处注明“详见销货清单”
     */
    private byte[] writeInvoicePage(JSONObject invoice, JSONArray items, BaseFont font) throws Exception {
        String invoiceType = invoice.getString("invoiceType");
        // When the rows go to list pages, row count 0 is passed here.
        Map<String, String> qzMap = PdfMBConfig.getQzMap(items == null ? 0 : items.size());
        // The template key is "fpfile" plus the type's template key, so type "1" uses "fpfile0".
        PdfReader reader = new PdfReader(qzMap.get("fpfile" + TEMPLATE_KEYS.get(invoiceType)));
        // The page height is kept so writeQrcode can place the image measured from the top.
        float height = reader.getPageSize(1).getHeight();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Text goes onto page 1's over-content layer, so it draws above the template's own
            // graphics.
            PdfStamper stamper = new PdfStamper(reader, out);
            PdfContentByte cb = stamper.getOverContent(1);
            text(cb, font, TITLE_SIZE, TITLES.get(invoiceType), Coordinate.invoiceType.getPosX(), Coordinate.invoiceType.getPosY(), Element.ALIGN_LEFT);
            float headX = Coordinate.invoiceNo.getPosX();
            // The code sits one HEAD_ROW above the number and the check code one below the date,
            // so the four header lines keep the spacing between invoiceNo and invoiceDate.
            field(cb, font, FONT_SIZE, "发票代码：", invoice.getString("invoiceCode"), headX, Coordinate.invoiceNo.getPosY() + HEAD_ROW);
            field(cb, font, FONT_SIZE, "发票号码：", invoice.getString("invoiceNo"), headX, Coordinate.invoiceNo.getPosY());
            field(cb, font, FONT_SIZE, "开票日期：", invoice.getString("invoiceDate"), headX, Coordinate.invoiceDate.getPosY());
            field(cb, font, FONT_SIZE, "校验码：", invoice.getString("checkCode"), headX, Coordinate.invoiceDate.getPosY() - HEAD_ROW);
            // The machine number uses the buyer's x and a fixed y of 308pt.
            field(cb, font, FONT_SIZE, "机器编号：", invoice.getString("machineNo"), Coordinate.BUYERNAME.getPosX(), 308F);
            writeQrcode(cb, invoice, qzMap, height);

            // 购买方、销售方
            writeParty(cb, font, invoice, "购买方", "buyer", Coordinate.BUYERNAME, Coordinate.GMFSH, Coordinate.SALERNAME.getPosX());
            // Seller fields may run to the page's right edge, while buyer fields stop at the
            // seller's x.
            writeParty(cb, font, invoice, "销售方", "saler", Coordinate.SALERNAME, Coordinate.SSFSH, reader.getPageSize(1).getWidth());

            // 明细
            float itemY = Coordinate.goodsName.getPosY();
            for (int i = 0; i < ITEM_TITLES.length; i++) {
                // Column headings sit one row above the first detail row.
                text(cb, font, SMALL_SIZE, ITEM_TITLES[i], ITEM_X[i], itemY + ROW_HEIGHT, Element.ALIGN_LEFT);
            }
            if (items == null) {
                text(cb, font, SMALL_SIZE, "（详见销货清单）", ITEM_X[0], itemY, Element.ALIGN_LEFT);
            } else {
                for (int row = 0; row < items.size(); row++) {
                    // Rows step downward by ROW_HEIGHT from goodsName's y.
                    writeItem(cb, font, items.getJSONObject(row), ITEM_X, 0, itemY - row * ROW_HEIGHT);
                }
            }

            // 合计、价税合计、备注
            text(cb, font, FONT_SIZE, "合    计", ITEM_X[0], Coordinate.detailAmount.getPosY(), Element.ALIGN_LEFT);
            text(cb, font, FONT_SIZE, money(invoice.getString("invoiceAmount")), Coordinate.detailAmount.getPosX(), Coordinate.detailAmount.getPosY(), Element.ALIGN_LEFT);
            text(cb, font, FONT_SIZE, money(taxAmount(invoice)), Coordinate.taxAmount.getPosX(), Coordinate.taxAmount.getPosY(), Element.ALIGN_LEFT);
            text(cb, font, FONT_SIZE, "价税合计（大写）", ITEM_X[0], Coordinate.totalAmount.getPosY(), Element.ALIGN_LEFT);
            text(cb, font, FONT_SIZE, invoice.getString("totalAmountCn"), 110F, Coordinate.totalAmount.getPosY(), Element.ALIGN_LEFT);
            field(cb, font, FONT_SIZE, "（小写）", money(invoice.getString("totalAmount")), Coordinate.totalAmount.getPosX(), Coordinate.totalAmount.getPosY());
            // The remark is cut to 600pt wide.
            field(cb, font, FONT_SIZE, "备注", fit(font, FONT_SIZE, invoice.getString("remark"), 600F), Coordinate.remark.getPosX(), Coordinate.remark.getPosY());

            // 收款人、复核、开票人、销售方章
            float bottomY = 20F;
            field(cb, font, FONT_SIZE, "收款人：", invoice.getString("payee"), 60F, bottomY);
            field(cb, font, FONT_SIZE, "复核：", invoice.getString("reviewer"), 210F, bottomY);
            field(cb, font, FONT_SIZE, "开票人：", invoice.getString("drawer"), 360F, bottomY);
            // The seal caption is placed from the template entries qzleft and qzbottom; a missing
            // or non-numeric entry throws, and generate reports that as FAIL.
            text(cb, font, FONT_SIZE, "销售方：（章）", Float.parseFloat(qzMap.get("qzleft")), Float.parseFloat(qzMap.get("qzbottom")), Element.ALIGN_LEFT);
            // Closing the stamper is what writes the finished page into out, so it must come
            // before toByteArray.
            stamper.close();
            reader.close();
            return out.toByteArray();
        }
    }

    /**
     * 销货清单页，pageIndex 从0开始
     */
    private byte[] writeListPage(JSONObject invoice, JSONArray items, int pageIndex, int pageCount, String template,
            BaseFont font) throws Exception {
        PdfReader reader = new PdfReader(template);
        float width = reader.getPageSize(1).getWidth();
        // The list page's top line sits 42pt below the top edge.
        float top = reader.getPageSize(1).getHeight() - 42F;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PdfStamper stamper = new PdfStamper(reader, out);
            PdfContentByte cb = stamper.getOverContent(1);
            text(cb, font, TITLE_SIZE, "销售货物或者提供应税劳务、服务清单", width / 2, top, Element.ALIGN_CENTER);
            text(cb, font, FONT_SIZE, "购买方名称：" + StringUtils.defaultString(invoice.getString("buyerName")), LIST_X[0], top - 30, Element.ALIGN_LEFT);
            text(cb, font, FONT_SIZE, "销售方名称：" + StringUtils.defaultString(invoice.getString("salerName")), LIST_X[0], top - 45, Element.ALIGN_LEFT);
            text(cb, font, FONT_SIZE, "所属" + TITLES.get(invoice.getString("invoiceType")) + "代码：" + invoice.getString("invoiceCode")
                    + "  号码：" + invoice.getString("invoiceNo"), LIST_X[0], top - 60, Element.ALIGN_LEFT);
            // Right-aligned so the page counter ends at the same margin as the left text starts.
            text(cb, font, FONT_SIZE, "共" + pageCount + "页 第" + (pageIndex + 1) + "页", width - LIST_X[0], top - 60, Element.ALIGN_RIGHT);
            float rowY = top - 85;
            text(cb, font, SMALL_SIZE, "序号", LIST_X[0], rowY, Element.ALIGN_LEFT);
            for (int i = 0; i < ITEM_TITLES.length; i++) {
                text(cb, font, SMALL_SIZE, ITEM_TITLES[i], LIST_X[i + 1], rowY, Element.ALIGN_LEFT);
            }
            // Page index 1 with a page size of 10 covers rows 10 to 19, printed as numbers 11 to
            // 20.
            int from = pageIndex * PdfMBConfig.detailPageSize;
            int to = Math.min(items.size(), from + PdfMBConfig.detailPageSize);
            for (int row = from; row < to; row++) {
                rowY -= LIST_ROW;
                text(cb, font, SMALL_SIZE, String.valueOf(row + 1), LIST_X[0], rowY, Element.ALIGN_LEFT);
                writeItem(cb, font, items.getJSONObject(row), LIST_X, 1, rowY);
            }
            // Totals appear only on the last list page.
            if (pageIndex == pageCount - 1) {
                rowY -= LIST_ROW;
                text(cb, font, SMALL_SIZE, "总计", LIST_X[1], rowY, Element.ALIGN_LEFT);
                // LIST_X is shifted one place by the serial column, so the amount (ITEM_KEYS index
                // 5) is at 6 and the tax amount (index 7) at 8.
                text(cb, font, SMALL_SIZE, money(invoice.getString("invoiceAmount")), LIST_X[6], rowY, Element.ALIGN_LEFT);
                text(cb, font, SMALL_SIZE, money(taxAmount(invoice)), LIST_X[8], rowY, Element.ALIGN_LEFT);
            }
            stamper.close();
            reader.close();
            return out.toByteArray();
        }
    }

    private static void writeParty(PdfContentByte cb, BaseFont font, JSONObject invoice, String caption, String prefix,
            Coordinate name, Coordinate taxNo, float rightEdge) {
        // The width left after the label area: with the 9pt font, 3 × 9 + 2 × 8 = 43pt is taken
        // from the span between the name's x and rightEdge.
        float maxWidth = rightEdge - name.getPosX() - 3 * FONT_SIZE - 2 * LABEL_GAP;
        // The caption sits left of the label area, one row plus 2pt above the name line.
        text(cb, font, SMALL_SIZE, caption, name.getPosX() - LABEL_GAP - 3 * FONT_SIZE, name.getPosY() + ROW_HEIGHT + 2, Element.ALIGN_LEFT);
        field(cb, font, FONT_SIZE, "名称：", fit(font, FONT_SIZE, invoice.getString(prefix + "Name"), maxWidth), name.getPosX(), name.getPosY());
        field(cb, font, FONT_SIZE, "纳税人识别号：", invoice.getString(prefix + "TaxNo"), taxNo.getPosX(), taxNo.getPosY());
        // Address-phone and account are joined by two spaces; trimToEmpty drops the gap when
        // either part is missing, because it is then at the start or end.
        String address = StringUtils.trimToEmpty(StringUtils.defaultString(invoice.getString(prefix + "AddressPhone"))
                + "  " + StringUtils.defaultString(invoice.getString(prefix + "Account")));
        field(cb, font, SMALL_SIZE, "地址、电话：", fit(font, SMALL_SIZE, address, maxWidth), name.getPosX(), taxNo.getPosY() - ROW_HEIGHT - 2);
    }

    /**
     * 一行明细，columns 自 firstColumn 起依次为 ITEM_KEYS 各列的横坐标
     */
    private static void writeItem(PdfContentByte cb, BaseFont font, JSONObject item, float[] columns, int firstColumn, float y) {
        for (int i = 0; i < ITEM_KEYS.length; i++) {
            String value = item.getString(ITEM_KEYS[i]);
            if ("taxRate".equals(ITEM_KEYS[i])) {
                // Tax rates are printed as percentages.
                value = rate(value);
            }
            int column = firstColumn + i;
            // Width is the gap to the next column minus LABEL_GAP, and the last column gets 60pt.
            // On list pages, the name column at 60 and the next at 200 give 132pt.
            float maxWidth = column + 1 < columns.length ? columns[column + 1] - columns[column] - LABEL_GAP : 60F;
            text(cb, font, SMALL_SIZE, fit(font, SMALL_SIZE, value, maxWidth), columns[column], y, Element.ALIGN_LEFT);
        }
    }

    /**
     * 左上角二维码：01,种类,代码,号码,金额,日期,校验码,CRC；位置取模板配置的左、右边缘，上边距与左边距相同
     */
    private static void writeQrcode(PdfContentByte cb, JSONObject invoice, Map<String, String> qzMap, float height) throws Exception {
        QrcodeBean bean = new QrcodeBean();
        bean.setEXPRESS_eInvoiceType(QR_TYPES.get(invoice.getString("invoiceType")));
        bean.setEXPRESS_eInvoiceCode(invoice.getString("invoiceCode"));
        bean.setEXPRESS_EInvoiceNo(invoice.getString("invoiceNo"));
        bean.setEXPRESS_billingAmount(invoice.getString("invoiceAmount"));
        // Keeps the first ten characters and removes dashes, so a yyyy-MM-dd value becomes
        // yyyyMMdd.
        bean.setEXPRESS_billingDate(StringUtils.left(StringUtils.defaultString(invoice.getString("invoiceDate")), 10).replace("-", ""));
        bean.setEXPRESS_checkCode(StringUtils.defaultString(invoice.getString("checkCode")));
        String base64;
        try {
            base64 = QrcodeUtil.generationQrcode(bean);
        } catch (IllegalArgumentException e) {
            LOGGER.info("发票二维码参数不完整，不生成二维码：{}", e.getMessage());
            return;
        }
        float left = Float.parseFloat(qzMap.get("twmleft"));
        // The square's side is the span between twmleft and twmright. PDF y counts from the
        // bottom, so height - left - size leaves a top margin equal to the left margin.
        float size = Float.parseFloat(qzMap.get("twmright")) - left;
        Image image = Image.getInstance(QrcodeUtil.decode(base64));
        image.scaleAbsolute(size, size);
        image.setAbsolutePosition(left, height - left - size);
        cb.addImage(image);
    }

    private static byte[] merge(List<byte[]> pdfs) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Document doc = new Document();
            // Only page 1 of each part is copied, in list order.
            PdfCopy copy = new PdfCopy(doc, out);
            doc.open();
            for (byte[] pdf : pdfs) {
                PdfReader reader = new PdfReader(pdf);
                copy.addPage(copy.getImportedPage(reader, 1));
            }
            // Closing the document finishes the PDF before the bytes are taken.
            doc.close();
            return out.toByteArray();
        } catch (Exception e) {
            LOGGER.error(ErrorCodeConstant.MERGEPDF_ERROR.getMessage(), e);
            throw new KDException(e, ErrorCodeConstant.MERGEPDF_ERROR);
        }
    }

    /**
     * 标签右对齐写在字段起点左侧，字段值从起点写起
     */
    private static void field(PdfContentByte cb, BaseFont font, float size, String label, String value, float x, float y) {
        // The label is right-aligned to end LABEL_GAP left of x, so labels of any length finish at
        // the same point.
        text(cb, font, size, label, x - LABEL_GAP, y, Element.ALIGN_RIGHT);
        text(cb, font, size, value, x, y, Element.ALIGN_LEFT);
    }

    private static void text(PdfContentByte cb, BaseFont font, float size, String text, float x, float y, int align) {
        // Null or empty text draws nothing, which is how missing fields, such as a null from
        // money, leave blanks.
        if (StringUtils.isEmpty(text)) {
            return;
        }
        cb.beginText();
        cb.setFontAndSize(font, size);
        cb.showTextAligned(align, text, x, y, 0);
        cb.endText();
    }

    /**
     * 截断到给定宽度以内
     */
    private static String fit(BaseFont font, float size, String text, float maxWidth) {
        String value = StringUtils.defaultString(text);
        // Drops one character from the end until the width fits; if nothing fits, the result is
        // empty.
        while (!value.isEmpty() && font.getWidthPoint(value, size) > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private static String money(String amount) {
        // An empty amount gives null, which text then skips instead of printing a bare "¥".
        return StringUtils.isEmpty(amount) ? null : "¥" + amount;
    }

    private static String taxAmount(JSONObject invoice) {
        String taxAmount = invoice.getString("totalTaxAmount");
        // totalTaxAmount is preferred, and taxAmount is used when it is empty.
        return StringUtils.isEmpty(taxAmount) ? invoice.getString("taxAmount") : taxAmount;
    }

    /**
     * 税率 0.06 -> 6%，已带%或非数字(如免税)的原样
     */
    private static String rate(String value) {
        if (StringUtils.isEmpty(value) || value.endsWith("%")) {
            return value;
        }
        try {
            BigDecimal rate = new BigDecimal(value);
            // Values below 1 are read as fractions: 0.06 becomes "6%" and 0.065 becomes "6.5%",
            // while 13 stays "13%" and 1 stays "1%".
            if (rate.compareTo(BigDecimal.ONE) < 0) {
                rate = rate.movePointRight(2);
            }
            return rate.stripTrailingZeros().toPlainString() + '%';
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
