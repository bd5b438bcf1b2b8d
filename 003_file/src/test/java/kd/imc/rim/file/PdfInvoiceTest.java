/*
 * Tests PdfHandleService generating invoice PDFs from converted invoice JSON, and
 * PdfAnalysisService and PdfUtil reading fields back from page coordinates. Generated PDFs are
 * checked through extracted text, through coordinate reading, and by decoding the rendered QR code
 * and checking its CRC. electric writes fields directly at CoordinateA positions with OpenPDF, so
 * the reader is also tested on a file it did not produce. The rejection cases each change one
 * field of an otherwise valid invoice.
 */
package kd.imc.rim.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.KDException;
import kd.imc.rim.file.pdfanalysis.PdfAnalysisService;
import kd.imc.rim.file.pdfanalysis.PdfUtil;
import kd.imc.rim.file.pdfanalysis.utils.analysis.CoordinateA;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.common.CRCUtil;
import kd.imc.rim.file.utils.pdf.PDFConstants;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * 发票PDF：由发票数据生成(PdfHandleService)、按坐标读取(PdfAnalysisService)
 */
class PdfInvoiceTest {

    /**
     * InvoiceConvertService.convert 给出的增值税电子普通发票数据
     */
    private static JSONObject invoice(int itemCount) {
        // The totals agree, 100.00 + 6.00 = 106.00, but items are not summed: every item is 10.00
        // whatever the count.
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", "1");
        invoice.put("invoiceCode", "044001900111");
        invoice.put("invoiceNo", "12345678");
        invoice.put("invoiceDate", "2023-05-06");
        invoice.put("checkCode", "12345678901234567890");
        invoice.put("buyerName", "北京测试科技有限公司");
        invoice.put("buyerTaxNo", "91110000MA00ABCD1X");
        invoice.put("salerName", "上海样例贸易有限公司");
        invoice.put("salerTaxNo", "91310000MA1FL0XY2Z");
        invoice.put("invoiceAmount", "100.00");
        invoice.put("totalTaxAmount", "6.00");
        invoice.put("totalAmount", "106.00");
        // itemCount drives pagination, and the numbered goods names let the last item be found.
        JSONArray items = new JSONArray();
        for (int i = 1; i <= itemCount; i++) {
            JSONObject item = new JSONObject();
            item.put("goodsName", "*信息技术服务*软件服务" + i);
            item.put("unit", "次");
            item.put("num", "1");
            item.put("detailAmount", "10.00");
            item.put("taxRate", "0.06");
            item.put("taxAmount", "0.60");
            items.add(item);
        }
        invoice.put("items", items);
        return invoice;
    }

    /**
     * Shared with OfdFileTest. decode throws when no code is found, which fails the calling test.
     */
    static String readQrcode(BufferedImage image) throws Exception {
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(image)))).getText();
    }

    @Test
    void generatesInvoicePdfThatReadsBack() throws Exception {
        // Two items fit on a single page.
        try (PDDocument pdf = PDDocument.load(new PdfHandleService().generate(invoice(2)))) {
            assertEquals(1, pdf.getNumberOfPages());
            String text = new PDFTextStripper().getText(pdf);
            // The tax rate 0.06 must print as 6%, and the amounts must print with a ¥ prefix.
            for (String expected : new String[]{"增值税电子普通发票", "044001900111", "12345678", "北京测试科技有限公司",
                    "91310000MA1FL0XY2Z", "¥100.00", "¥6.00", "¥106.00", "软件服务2", "6%"}) {
                assertTrue(text.contains(expected), expected + " 不在 " + text);
            }
            // 票面字段写在 Coordinate 的位置上，按坐标读得回
            JSONObject read = PdfAnalysisService.analysis(pdf);
            assertEquals("1", read.getString("type"));
            JSONObject fields = read.getJSONObject("invoice");
            assertEquals("12345678", fields.getString("invoiceNo"));
            assertEquals("2023-05-06", fields.getString("invoiceDate"));
            assertEquals("1", fields.getString("invoiceType"));
            assertEquals("北京测试科技有限公司", fields.getString("buyerName"));
            assertEquals("91310000MA1FL0XY2Z", fields.getString("salerTaxNo"));
            assertEquals("¥106.00", fields.getString("totalAmount"));

            // 左上角二维码：01,种类,代码,号码,金额,日期,校验码,CRC
            String qrcode = readQrcode(new PDFRenderer(pdf).renderImageWithDPI(0, 200));
            // The date is compacted to 20230506, and the amount is the pre-tax 100.00, not the
            // total. The part after the last comma is the CRC checked next.
            assertTrue(qrcode.startsWith("01,10,044001900111,12345678,100.00,20230506,12345678901234567890,"), qrcode);
            assertTrue(CRCUtil.checkCRC(qrcode.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Test
    void moreThanEightItemsGoToSalesList() throws Exception {
        // 30 items give three pages. Page 1 only refers to the sales list, which spans pages 2 and
        // 3 and numbers itself as 2 pages, so page 3 shows 共2页 第2页.
        try (PDDocument pdf = PDDocument.load(new PdfHandleService().generate(invoice(30)))) {
            assertEquals(3, pdf.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            // setEndPage(1) limits extraction to the first page, then start and end are both moved
            // to page 3.
            stripper.setEndPage(1);
            assertTrue(stripper.getText(pdf).contains("详见销货清单"));
            stripper.setStartPage(3);
            stripper.setEndPage(3);
            String last = stripper.getText(pdf);
            assertTrue(last.contains("共2页 第2页") && last.contains("软件服务30") && last.contains("总计"), last);
        }
    }

    @Test
    void rejectsInvoiceItCannotPrint() {
        // A 20-digit number expects error code 3104, type "9" expects 3105, and a missing
        // invoiceCode expects 3103. Each is read through getErrorCode().getCode().
        JSONObject allElectric = invoice(1);
        allElectric.put("invoiceNo", "23442000000012345678");
        assertEquals("3104", assertThrows(KDException.class, () -> new PdfHandleService().generate(allElectric)).getErrorCode().getCode());
        JSONObject train = invoice(1);
        train.put("invoiceType", "9");
        assertEquals("3105", assertThrows(KDException.class, () -> new PdfHandleService().generate(train)).getErrorCode().getCode());
        JSONObject noCode = invoice(1);
        noCode.remove("invoiceCode");
        assertEquals("3103", assertThrows(KDException.class, () -> new PdfHandleService().generate(noCode)).getErrorCode().getCode());
    }

    /** 按坐标写出的全电发票；date 为空时没有开票日期 */
    private static ByteArrayOutputStream electric(String date) throws Exception {
        // Direct content on an A4 page lets text be placed at absolute coordinates.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        PdfContentByte cb = writer.getDirectContent();
        // An embedded font with Identity-H encoding writes Chinese text that PDFBox can extract.
        BaseFont font = BaseFont.createFont(PDFConstants.FONT_RES_SONG, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        write(cb, font, CoordinateA.invoiceType, "电子发票（增值税专用发票）");
        write(cb, font, CoordinateA.invoiceNo, "23442000000012345678");
        // A null date leaves the field unwritten, which is the incomplete case tested below.
        if (date != null) {
            write(cb, font, CoordinateA.invoiceDate, date);
        }
        write(cb, font, CoordinateA.BUYERNAME, "北京测试科技有限公司");
        write(cb, font, CoordinateA.GMFSH, "91110000MA00ABCD1X");
        write(cb, font, CoordinateA.SALERNAME, "上海样例贸易有限公司");
        write(cb, font, CoordinateA.invoiceAmount, "¥100.00");
        write(cb, font, CoordinateA.totalTaxAmount, "¥6.00");
        write(cb, font, CoordinateA.totalAmount, "¥106.00");
        // 字段前的标签不算入字段
        cb.beginText();
        cb.setFontAndSize(font, 9);
        // The label is right-aligned to end 2 units left of invoiceNo's X at the same Y, so it
        // sits right next to the field.
        cb.showTextAligned(PdfContentByte.ALIGN_RIGHT, "发票号码：", CoordinateA.invoiceNo.getPosX() - 2, CoordinateA.invoiceNo.getPosY(), 0);
        cb.endText();
        document.close();
        return out;
    }

    @Test
    void readsElectricInvoiceByCoordinates() throws Exception {
        ByteArrayOutputStream out = electric("2023年05月06日");
        // PdfUtil reports type "2" for this file, unlike the "1" returned for a generated invoice.
        JSONObject read = PdfUtil.getInvoiceJSON(out.toByteArray());
        assertEquals("2", read.getString("type"));
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            JSONObject invoice = PdfAnalysisService.analysis(pdf).getJSONObject("invoice");
            // The title maps to invoiceType 27, the 年月日 date is normalized to 2023-05-06, and the
            // ¥ sign is stripped from the amounts.
            assertEquals("27", invoice.getString("invoiceType"));
            assertEquals("23442000000012345678", invoice.getString("invoiceNo"));
            assertEquals("2023-05-06", invoice.getString("invoiceDate"));
            assertEquals("北京测试科技有限公司", invoice.getString("buyerName"));
            assertEquals("91110000MA00ABCD1X", invoice.getString("buyerTaxNo"));
            assertEquals("上海样例贸易有限公司", invoice.getString("salerName"));
            assertEquals("100.00", invoice.getString("invoiceAmount"));
            assertEquals("6.00", invoice.getString("totalTaxAmount"));
            assertEquals("106.00", invoice.getString("totalAmount"));
        }
        // 读不全（缺开票日期）时同读不出全电发票：结果不是全电发票，不抛出
        try (PDDocument pdf = PDDocument.load(electric(null).toByteArray())) {
            assertNull(PdfAnalysisService.analysis(pdf).getString("type"));
        }
    }

    /**
     * Each field is written left-aligned at its coordinate in size 9 with no rotation. OpenPDF
     * requires text operators inside a beginText/endText pair.
     */
    private static void write(PdfContentByte cb, BaseFont font, CoordinateA field, String text) {
        cb.beginText();
        cb.setFontAndSize(font, 9);
        cb.showTextAligned(PdfContentByte.ALIGN_LEFT, text, field.getPosX(), field.getPosY(), 0);
        cb.endText();
    }
}
