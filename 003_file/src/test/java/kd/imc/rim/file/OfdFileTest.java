/*
 * Builds a one-page OFD invoice in memory and runs it through OfdUtil, FileConvertUtils and
 * SignatureUtils. ofdFiles lays out the package files in a LinkedHashMap and zip packs them. The
 * signature parts chain three checks: Signature.xml holds the SM3 digest of the page content, the
 * signed value holds the SM3 digest of Signature.xml, and an SM2 signature covers that signed
 * structure. One lazily created key pair and self-signed certificate, kept in static fields, serve
 * every signature. The tests alter one link at a time, namely page content, Signature.xml bytes or
 * the signature, and expect verification to fail.
 */
package kd.imc.rim.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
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
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * OFD 发票：转图片(含其中的二维码)/PDF、取票面数据、验签
 */
class OfdFileTest {

    private static final String NS = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";
    /**
     * %s takes the invoice number after NO.; the text uses font 2 from PublicRes.xml, the path
     * draws the frame in 156 82 35, and ResourceID 7 points at MultiMedia 7 in DocumentRes.xml,
     * the QR image.
     */
    private static final String CONTENT = "<ofd:Page" + NS + "><ofd:Content><ofd:Layer ID=\"3\">"
            + "<ofd:TextObject ID=\"4\" Boundary=\"20 20 150 10\" Font=\"2\" Size=\"4\"><ofd:FillColor Value=\"0 0 0\"/>"
            + "<ofd:TextCode X=\"0\" Y=\"5\" DeltaX=\"g 2 4\">购买方</ofd:TextCode>"
            + "<ofd:TextCode X=\"30\" Y=\"5\">NO.%s</ofd:TextCode></ofd:TextObject>"
            + "<ofd:PathObject ID=\"5\" Boundary=\"10 10 190 120\" LineWidth=\"0.5\"><ofd:StrokeColor Value=\"156 82 35\"/>"
            + "<ofd:AbbreviatedData>M 0 0 L 190 0 L 190 120 B 100 130 90 130 0 120 C</ofd:AbbreviatedData></ofd:PathObject>"
            + "<ofd:ImageObject ID=\"8\" Boundary=\"150 80 40 40\" CTM=\"40 0 0 40 0 0\" ResourceID=\"7\"/>"
            + "</ofd:Layer></ofd:Content></ofd:Page>";
    private static final String QRCODE = "01,10,044001900111,12345678,100.00,20230506,12345678901234567890,";
    /**
     * key and cert are filled once by signer() and then shared, so the certificate inside every
     * signed value matches the private key that signed it.
     */
    private static KeyPair key;
    private static byte[] cert;

    /** 签章人的 SM2 密钥与证书(带签发者密钥标识扩展项) */
    private static synchronized void signer() throws Exception {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            key = generator.generateKeyPair();
            X500Name name = new X500Name("CN=测试签章");
            // Issuer and subject are the same name and the certificate is signed with its own
            // private key, so it is self-signed; it is valid for 86400000 ms, 24 hours from
            // creation.
            cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                    name, key.getPublic()).addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(new byte[20]))
                    .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(new BouncyCastleProvider()).build(key.getPrivate()))
                    .getEncoded();
        }
    }

    static byte[] sign(ASN1Encodable toSign) throws Exception {
        signer();
        // The object is DER-encoded so the signed bytes are the canonical form;
        // StandardDSAEncoding writes r and s as a DER sequence, and ParametersWithRandom adds
        // randomness, so two signatures over the same data differ.
        byte[] data = toSign.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        SM2Signer signer = new SM2Signer(StandardDSAEncoding.INSTANCE, new SM3Digest());
        signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(key.getPrivate())));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    /**
     * 一页的OFD：票面文字、边框与二维码图片、发票数据附件、一个落地签名(签名值记录Signature.xml的SM3摘要，Signature.xml记录页面摘要，
     * 签名值对 TBS_Sign 签名)
     */
    static Map<String, byte[]> ofdFiles(String invoiceNo) throws Exception {
        // Order of insertion matters: CheckValue in Signature.xml is computed from Content.xml as
        // stored in the map, and SignedValue.dat from Signature.xml, so each is put after what it
        // depends on; the LinkedHashMap also fixes the zip entry order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        put(files, "OFD.xml", "<ofd:OFD" + NS + " Version=\"1.1\" DocType=\"OFD\"><ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot>"
                + "<ofd:Signatures>Doc_0/Signs/Signatures.xml</ofd:Signatures></ofd:DocBody></ofd:OFD>");
        // The physical box is 210 by 140, wider than tall, which the image test checks; the page,
        // resources and attachment list are paths relative to Doc_0.
        put(files, "Doc_0/Document.xml", "<ofd:Document" + NS + "><ofd:CommonData><ofd:PageArea><ofd:PhysicalBox>0 0 210 140</ofd:PhysicalBox>"
                + "</ofd:PageArea><ofd:PublicRes>PublicRes.xml</ofd:PublicRes><ofd:DocumentRes>DocumentRes.xml</ofd:DocumentRes></ofd:CommonData><ofd:Pages>"
                + "<ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/></ofd:Pages><ofd:Attachments>Attachs/Attachments.xml</ofd:Attachments></ofd:Document>");
        put(files, "Doc_0/PublicRes.xml", "<ofd:Res" + NS + " BaseLoc=\"Res\"><ofd:Fonts><ofd:Font ID=\"2\" FontName=\"宋体\" FamilyName=\"宋体\"/></ofd:Fonts></ofd:Res>");
        // The media file resolves under the Res BaseLoc to Doc_0/Res/qrcode.png, so the PNG is
        // stored at that path as raw bytes, without the XML header that put adds.
        put(files, "Doc_0/DocumentRes.xml", "<ofd:Res" + NS + " BaseLoc=\"Res\"><ofd:MultiMedias><ofd:MultiMedia ID=\"7\" Type=\"Image\">"
                + "<ofd:MediaFile>qrcode.png</ofd:MediaFile></ofd:MultiMedia></ofd:MultiMedias></ofd:Res>");
        files.put("Doc_0/Res/qrcode.png", QrcodeUtil.encode(QRCODE, 200, 200));
        put(files, "Doc_0/Pages/Page_0/Content.xml", String.format(CONTENT, invoiceNo));
        put(files, "Doc_0/Attachs/Attachments.xml", "<ofd:Attachments" + NS + "><ofd:Attachment ID=\"6\" Name=\"original_invoice\">"
                + "<ofd:FileLoc>original_invoice.xml</ofd:FileLoc></ofd:Attachment></ofd:Attachments>");
        put(files, "Doc_0/Attachs/original_invoice.xml", "<eInvoice><InvoiceNo>" + invoiceNo + "</InvoiceNo><TotalAmount>106.00</TotalAmount></eInvoice>");
        put(files, "Doc_0/Signs/Signatures.xml", "<ofd:Signatures" + NS + "><ofd:MaxSignId>1</ofd:MaxSignId>"
                + "<ofd:Signature ID=\"1\" BaseLoc=\"/Doc_0/Signs/Sign_0/Signature.xml\"/></ofd:Signatures>");
        // CheckValue is the Base64 SM3 digest of the exact Content.xml bytes, XML declaration
        // included, so any change to those bytes breaks this reference.
        put(files, "Doc_0/Signs/Sign_0/Signature.xml", "<ofd:Signature" + NS + "><ofd:SignedInfo><ofd:References CheckMethod=\"1.2.156.10197.1.401\">"
                + "<ofd:Reference FileRef=\"/Doc_0/Pages/Page_0/Content.xml\"><ofd:CheckValue>"
                + SM3Util.doDigestToBase64Str(files.get("Doc_0/Pages/Page_0/Content.xml")) + "</ofd:CheckValue></ofd:Reference>"
                + "</ofd:References></ofd:SignedInfo><ofd:SignedValue>/Doc_0/Signs/Sign_0/SignedValue.dat</ofd:SignedValue></ofd:Signature>");
        files.put("Doc_0/Signs/Sign_0/SignedValue.dat", sealSignedValue(files.get("Doc_0/Signs/Sign_0/Signature.xml"), false));
        return files;
    }

    /** 落地签名的签名值：签章信息记 Signature.xml 的摘要，签名值对签章信息签名(forged 时对别的内容签名) */
    static byte[] sealSignedValue(byte[] signatureXml, boolean forged) throws Exception {
        ASN1EncodableVector seal = new ASN1EncodableVector();
        seal.add(new ASN1Integer(1));
        seal.add(new ASN1Integer(2));
        seal.add(new ASN1Integer(3));
        seal.add(new DERBitString(SM3Util.doDigest(signatureXml)));
        // When forged, the signature covers a sequence holding only 9 while the stored seal keeps
        // the correct digest, so the digests still match and only the signature check can fail.
        byte[] signature = sign(forged ? new DERSequence(new ASN1Integer(9)) : new DERSequence(seal));
        ASN1EncodableVector signed = new ASN1EncodableVector();
        signed.add(new DERSequence(seal));
        signed.add(new DEROctetString(cert));
        signed.add(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
        signed.add(new DERBitString(signature));
        return new DERSequence(signed).getEncoded();
    }

    /** 标准格式的签名值(SignedData)：签名属性的第三项是 Signature.xml 的摘要，签名值对签名属性签名(forged 时对别的内容签名) */
    static byte[] standardSignedValue(byte[] signatureXml, boolean forged) throws Exception {
        // Each attribute is an identifier with a one-element set; the last one added carries the
        // SM3 digest of Signature.xml, the value checked against the file.
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.840.113549.1.9.3"),
            new DERSet(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"))}));
        attributes.add(new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"),
            new DERSet(new DERUTCTime(new Date()))}));
        attributes.add(new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"),
            new DERSet(new DEROctetString(SM3Util.doDigest(signatureXml)))}));
        // DERSet sorts its elements by their encoding, so the stored order can differ from the
        // order in which they were added.
        DERSet signedAttributes = new DERSet(attributes);
        // The signature is taken over the DER SET encoding of the attributes, while signerInfo
        // carries them under implicit tag 0, as CMS does with signed attributes.
        byte[] signature = sign(forged ? new DERSequence(new ASN1Integer(9)) : signedAttributes);
        DERSequence signerInfo = new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new DERSequence(new ASN1Integer(1)),
            new DERSequence(new ASN1ObjectIdentifier("1.2.156.10197.1.401")), new DERTaggedObject(false, 0, signedAttributes),
            new DERSequence(new ASN1ObjectIdentifier("1.2.156.10197.1.301.1")), new DEROctetString(signature)});
        DERSequence signedData = new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new DERSet(),
            new DERSequence(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1")),
            new DERTaggedObject(false, 0, new DERSet(Certificate.getInstance(cert))), new DERSet(signerInfo)});
        return new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"),
            new DERTaggedObject(true, 0, signedData)}).getEncoded();
    }

    /**
     * Each entry is closed before the next, and out is read only after the try block closes the
     * zip, which writes the central directory a reader needs.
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
                // A pixel counts as brown when red is above 120, green below 110 and blue below
                // 70, a window around 156, 82, 35 rather than an exact match; more than 100 such
                // pixels means the frame was drawn.
                if (((rgb >> 16) & 0xff) > 120 && ((rgb >> 8) & 0xff) < 110 && (rgb & 0xff) < 70) {
                    brown++;
                }
            }
        }
        assertTrue(brown > 100, "边框未画出");
        // Reading the QR code back from the rendered image shows that image object 8 was drawn
        // from resource 7.
        assertEquals(QRCODE, PdfInvoiceTest.readQrcode(image));

        // The text extracted from convertToPdfNew must include the number put into the page
        // template; convertToPdf is checked only for its single page.
        try (PDDocument pdf = PDDocument.load(OfdUtil.convertToPdfNew(ofd))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("购买方"), text);
            assertTrue(text.contains("NO.12345678"), text);
        }
        try (PDDocument pdf = PDDocument.load(OfdUtil.convertToPdf(ofd))) {
            assertEquals(1, pdf.getNumberOfPages());
        }

        // convert stores the OFD and its PDF and image forms in the attachment file service and
        // returns their URLs, each of which must exist there.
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
        assertEquals("12345678", OfdUtil.getInvoiceJSON(zip(files)).getString("InvoiceNo"));
        assertTrue(SignatureUtils.isOriginal(zip(files), "ofd"));
        assertTrue(OfdUtil.verifySign(zip(files)));

        // 页面内容被改过：摘要对不上
        Map<String, byte[]> tampered = new LinkedHashMap<>(files);
        // Content.xml is swapped for one made for another number while Signature.xml and the
        // signed value stay as they were, so only the page digest in CheckValue fails.
        tampered.put("Doc_0/Pages/Page_0/Content.xml", ofdFiles("87654321").get("Doc_0/Pages/Page_0/Content.xml"));
        assertFalse(SignatureUtils.isOriginal(zip(tampered), "ofd"));
        // 签名描述被改过：签名值中的摘要对不上
        tampered = new LinkedHashMap<>(files);
        // A space before > in both the opening and closing SignedInfo tags leaves the page
        // reference intact but changes the bytes of Signature.xml, so its SM3 digest no longer
        // matches the one in the signed value.
        tampered.put("Doc_0/Signs/Sign_0/Signature.xml", new String(files.get("Doc_0/Signs/Sign_0/Signature.xml"),
                StandardCharsets.UTF_8).replace("SignedInfo>", "SignedInfo >").getBytes(StandardCharsets.UTF_8));
        assertFalse(SignatureUtils.isOriginal(zip(tampered), "ofd"));
        // 摘要都对得上，签名值却不是对签章信息的签名
        byte[] signatureXml = files.get("Doc_0/Signs/Sign_0/Signature.xml");
        tampered = new LinkedHashMap<>(files);
        // A forged value keeps both digests right, so only the SM2 signature check can reject it.
        tampered.put("Doc_0/Signs/Sign_0/SignedValue.dat", sealSignedValue(signatureXml, true));
        assertFalse(SignatureUtils.isOriginal(zip(tampered), "ofd"));
    }

    @Test
    void checksStandardFormatSignature() throws Exception {
        Map<String, byte[]> files = ofdFiles("12345678");
        byte[] signatureXml = files.get("Doc_0/Signs/Sign_0/Signature.xml");
        // files is the map from ofdFiles and is changed in place, so the page and Signature.xml
        // stay the same and only the format of the signed value changes.
        files.put("Doc_0/Signs/Sign_0/SignedValue.dat", standardSignedValue(signatureXml, false));
        assertTrue(SignatureUtils.isOriginal(zip(files), "ofd"));
        // 摘要对得上，签名值却不是对签名属性的签名
        files.put("Doc_0/Signs/Sign_0/SignedValue.dat", standardSignedValue(signatureXml, true));
        assertFalse(SignatureUtils.isOriginal(zip(files), "ofd"));
    }
}
