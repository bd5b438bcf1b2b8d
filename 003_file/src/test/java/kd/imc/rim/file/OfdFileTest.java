/*
 * Builds a one-page OFD package in memory and tests OfdUtil and related utilities on it. The
 * package holds page text, a bordered path, a QR code image, an invoice XML attachment and one
 * signature. The tests check conversion to PNG and PDF, FileConvertUtils storing all outputs,
 * reading the attachment as JSON, and the signature checks. ofdFiles must add entries in this
 * order because Signature.xml embeds the page's SM3 digest and SignedValue.dat embeds
 * Signature.xml's digest. zip packs the entries, and the tamper cases each break one link of that
 * chain.
 */
package kd.imc.rim.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.QrcodeUtil;
import kd.imc.rim.file.utils.SM3Util;
import kd.imc.rim.file.utils.SignatureUtils;
import kd.imc.rim.file.utils.ofd.OfdUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.jupiter.api.Test;

/**
 * OFD 发票：转图片(含其中的二维码)/PDF、取票面数据、验签
 */
class OfdFileTest {

    /**
     * Each root element declares the ofd namespace so its prefixed names resolve.
     */
    private static final String NS = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";
    /**
     * %s takes the invoice number, so two builds differ only in that text. Font 2 and ResourceID 7
     * point to entries in PublicRes.xml and DocumentRes.xml, and the stroke color 156 82 35 is
     * what the brown-pixel count looks for.
     */
    private static final String CONTENT = "<ofd:Page" + NS + "><ofd:Content><ofd:Layer ID=\"3\">"
            + "<ofd:TextObject ID=\"4\" Boundary=\"20 20 150 10\" Font=\"2\" Size=\"4\"><ofd:FillColor Value=\"0 0 0\"/>"
            + "<ofd:TextCode X=\"0\" Y=\"5\" DeltaX=\"g 2 4\">购买方</ofd:TextCode>"
            + "<ofd:TextCode X=\"30\" Y=\"5\">NO.%s</ofd:TextCode></ofd:TextObject>"
            + "<ofd:PathObject ID=\"5\" Boundary=\"10 10 190 120\" LineWidth=\"0.5\"><ofd:StrokeColor Value=\"156 82 35\"/>"
            + "<ofd:AbbreviatedData>M 0 0 L 190 0 L 190 120 B 100 130 90 130 0 120 C</ofd:AbbreviatedData></ofd:PathObject>"
            + "<ofd:ImageObject ID=\"8\" Boundary=\"150 80 40 40\" CTM=\"40 0 0 40 0 0\" ResourceID=\"7\"/>"
            + "</ofd:Layer></ofd:Content></ofd:Page>";
    /**
     * The QR code encodes this payload, and the decoded text must equal it exactly.
     */
    private static final String QRCODE = "01,10,044001900111,12345678,100.00,20230506,12345678901234567890,";

    /**
     * 一页的OFD：票面文字、边框与二维码图片、发票数据附件、一个落地签名(签名值记录Signature.xml的SM3摘要，Signature.xml记录页面摘要)
     */
    static Map<String, byte[]> ofdFiles(String invoiceNo) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // OFD.xml names the document root and the signature list, and the remaining paths are
        // resolved from the files it points to.
        put(files, "OFD.xml", "<ofd:OFD" + NS + " Version=\"1.1\" DocType=\"OFD\"><ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot>"
                + "<ofd:Signatures>Doc_0/Signs/Signatures.xml</ofd:Signatures></ofd:DocBody></ofd:OFD>");
        // The 210 by 140 physical box is wider than it is tall, which the landscape assertion on
        // the PNG relies on.
        put(files, "Doc_0/Document.xml", "<ofd:Document" + NS + "><ofd:CommonData><ofd:PageArea><ofd:PhysicalBox>0 0 210 140</ofd:PhysicalBox>"
                + "</ofd:PageArea><ofd:PublicRes>PublicRes.xml</ofd:PublicRes><ofd:DocumentRes>DocumentRes.xml</ofd:DocumentRes></ofd:CommonData><ofd:Pages>"
                + "<ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/></ofd:Pages><ofd:Attachments>Attachs/Attachments.xml</ofd:Attachments></ofd:Document>");
        put(files, "Doc_0/PublicRes.xml", "<ofd:Res" + NS + " BaseLoc=\"Res\"><ofd:Fonts><ofd:Font ID=\"2\" FontName=\"宋体\" FamilyName=\"宋体\"/></ofd:Fonts></ofd:Res>");
        put(files, "Doc_0/DocumentRes.xml", "<ofd:Res" + NS + " BaseLoc=\"Res\"><ofd:MultiMedias><ofd:MultiMedia ID=\"7\" Type=\"Image\">"
                + "<ofd:MediaFile>qrcode.png</ofd:MediaFile></ofd:MultiMedia></ofd:MultiMedias></ofd:Res>");
        // The image is stored raw rather than through put because it is not XML. It is found
        // through DocumentRes's BaseLoc Res as Doc_0/Res/qrcode.png.
        files.put("Doc_0/Res/qrcode.png", QrcodeUtil.encode(QRCODE, 200, 200));
        put(files, "Doc_0/Pages/Page_0/Content.xml", String.format(CONTENT, invoiceNo));
        put(files, "Doc_0/Attachs/Attachments.xml", "<ofd:Attachments" + NS + "><ofd:Attachment ID=\"6\" Name=\"original_invoice\">"
                + "<ofd:FileLoc>original_invoice.xml</ofd:FileLoc></ofd:Attachment></ofd:Attachments>");
        put(files, "Doc_0/Attachs/original_invoice.xml", "<eInvoice><InvoiceNo>" + invoiceNo + "</InvoiceNo><TotalAmount>106.00</TotalAmount></eInvoice>");
        put(files, "Doc_0/Signs/Signatures.xml", "<ofd:Signatures" + NS + "><ofd:MaxSignId>1</ofd:MaxSignId>"
                + "<ofd:Signature ID=\"1\" BaseLoc=\"/Doc_0/Signs/Sign_0/Signature.xml\"/></ofd:Signatures>");
        // CheckValue is the base64 SM3 digest of the stored page bytes, XML declaration included,
        // so Content.xml must already be in the map at this point.
        put(files, "Doc_0/Signs/Sign_0/Signature.xml", "<ofd:Signature" + NS + "><ofd:SignedInfo><ofd:References CheckMethod=\"1.2.156.10197.1.401\">"
                + "<ofd:Reference FileRef=\"/Doc_0/Pages/Page_0/Content.xml\"><ofd:CheckValue>"
                + SM3Util.doDigestToBase64Str(files.get("Doc_0/Pages/Page_0/Content.xml")) + "</ofd:CheckValue></ofd:Reference>"
                + "</ofd:References></ofd:SignedInfo><ofd:SignedValue>/Doc_0/Signs/Sign_0/SignedValue.dat</ofd:SignedValue></ofd:Signature>");
        // The signed value is a sequence holding a seal sequence and an octet string. The seal's
        // bit string carries the SM3 digest of Signature.xml, which ties the signature to that
        // file's exact bytes.
        ASN1EncodableVector seal = new ASN1EncodableVector();
        seal.add(new ASN1Integer(1));
        seal.add(new ASN1Integer(2));
        seal.add(new ASN1Integer(3));
        seal.add(new DERBitString(SM3Util.doDigest(files.get("Doc_0/Signs/Sign_0/Signature.xml"))));
        ASN1EncodableVector signed = new ASN1EncodableVector();
        signed.add(new DERSequence(seal));
        signed.add(new DEROctetString(new DERSequence(new DERSequence(new ASN1Integer(1))).getEncoded()));
        files.put("Doc_0/Signs/Sign_0/SignedValue.dat", new DERSequence(signed).getEncoded());
        return files;
    }

    /**
     * Entries are zipped in map insertion order, so OFD.xml comes first.
     */
    static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void put(Map<String, byte[]> files, String name, String xml) {
        // The declaration is prepended and the text encoded as UTF-8 here, so the digested bytes
        // are exactly the bytes that get zipped.
        files.put(name, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void convertsToImageAndPdf() throws Exception {
        byte[] ofd = zip(ofdFiles("12345678"));

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(OfdUtil.convertToPng(ofd)));
        assertTrue(image.getWidth() > image.getHeight());
        // 边框是 156 82 35 的棕色
        int brown = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                // A color range is used instead of an exact match, so edge pixels blended with the
                // background still count toward the border.
                if (((rgb >> 16) & 0xff) > 120 && ((rgb >> 8) & 0xff) < 110 && (rgb & 0xff) < 70) {
                    brown++;
                }
            }
        }
        assertTrue(brown > 100, "边框未画出");
        // The QR code is decoded from the rendered image with the same decoder the PDF tests use.
        assertEquals(QRCODE, PdfInvoiceTest.readQrcode(image));

        // The text of convertToPdfNew's output must be extractable, while convertToPdf's output is
        // checked only for its page count.
        try (PDDocument pdf = PDDocument.load(OfdUtil.convertToPdfNew(ofd))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("购买方"), text);
            assertTrue(text.contains("NO.12345678"), text);
        }
        try (PDDocument pdf = PDDocument.load(OfdUtil.convertToPdf(ofd))) {
            assertEquals(1, pdf.getNumberOfPages());
        }

        // With type ofd, conversion stores the original, a PDF and an image, and each URL must
        // exist in the attachment file service.
        FileConvertResult result = FileConvertUtils.convert(ofd, "ofd");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        assertTrue(result.isSuccess());
        assertTrue(fileService.exists(result.getOfdUrl()));
        assertTrue(fileService.exists(result.getPdfUrl()));
        assertTrue(fileService.exists(result.getImageUrl()));
    }

    @Test
    void readsInvoiceDataAndChecksSignature() throws Exception {
        Map<String, byte[]> files = ofdFiles("12345678");
        // The invoice JSON comes from the original_invoice.xml attachment, keyed by the element
        // name InvoiceNo as written.
        assertEquals("12345678", OfdUtil.getInvoiceJSON(zip(files)).getString("InvoiceNo"));
        // Each check gets freshly zipped bytes.
        assertTrue(SignatureUtils.isOriginal(zip(files), "ofd"));
        assertTrue(OfdUtil.verifySign(zip(files)));

        // 页面内容被改过：摘要对不上
        Map<String, byte[]> tampered = new LinkedHashMap<>(files);
        // The page built for 87654321 differs only in the number text, so the CheckValue in
        // Signature.xml no longer matches it.
        tampered.put("Doc_0/Pages/Page_0/Content.xml", ofdFiles("87654321").get("Doc_0/Pages/Page_0/Content.xml"));
        assertFalse(SignatureUtils.isOriginal(zip(tampered), "ofd"));
        // 签名描述被改过：签名值中的摘要对不上
        tampered = new LinkedHashMap<>(files);
        // The added space leaves the XML's meaning and the page digest unchanged but alters the
        // bytes, so only the digest held in SignedValue.dat fails.
        tampered.put("Doc_0/Signs/Sign_0/Signature.xml", new String(files.get("Doc_0/Signs/Sign_0/Signature.xml"),
                StandardCharsets.UTF_8).replace("SignedInfo>", "SignedInfo >").getBytes(StandardCharsets.UTF_8));
        assertFalse(SignatureUtils.isOriginal(zip(tampered), "ofd"));
    }
}
