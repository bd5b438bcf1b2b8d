/*
 * Tests the signature checks. An SM2/SM3 signature made with Bouncy Castle's low-level signer must
 * pass SM2Util.verify, and must fail once one byte of the signed data changes. pdf() builds an
 * unsigned PDF through PdfHandleService, and isOriginal must reject it, as it must reject plain
 * text labelled "ofd". The same PDF, signed through OpenPDF's PdfStamper with a new RSA key and a
 * self-signed certificate, must then count as original.
 */
package kd.imc.rim.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.SM2Util;
import kd.imc.rim.file.utils.SignatureUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

/**
 * 签名校验：SM2验签，未签名的PDF不算原件
 */
class SignatureTest {

    @Test
    void sm2AcceptsSignedDataAndRejectsTampered() throws Exception {
        // Passing the provider instance lets the sm2p256v1 curve be found without registering
        // Bouncy Castle globally.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair keyPair = generator.generateKeyPair();
        byte[] data = "01,10,044001900111,12345678,100.00,20230506".getBytes(StandardCharsets.UTF_8);
        // The signature is DER-encoded (r, s) with SM3 as the digest, so verify has to read that
        // encoding for the first assertion to hold.
        SM2Signer signer = new SM2Signer(StandardDSAEncoding.INSTANCE, new SM3Digest());
        // true selects signing. ECUtil turns the JCA private key into the parameters the low-level
        // signer needs, and ParametersWithRandom adds a default random source for SM2's
        // per-signature nonce.
        signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(keyPair.getPrivate())));
        signer.update(data, 0, data.length);
        byte[] sign = signer.generateSignature();

        // getEncoded gives the X.509 SubjectPublicKeyInfo DER form, so verify receives the encoded
        // key rather than raw curve points.
        byte[] publicKey = keyPair.getPublic().getEncoded();
        assertTrue(SM2Util.verify(publicKey, data, sign));
        // The final '6' becomes '7', so exactly one byte differs while the signature is reused.
        data[data.length - 1] = '7';
        assertFalse(SM2Util.verify(publicKey, data, sign));
    }

    /** 按票面生成的（未签名的）PDF */
    private static byte[] pdf() {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", "3");
        invoice.put("invoiceCode", "044001900111");
        invoice.put("invoiceNo", "12345678");
        return new PdfHandleService().generate(invoice);
    }

    @Test
    void unsignedPdfIsNotOriginal() {
        // Bytes that are not an OFD file must give false; if isOriginal threw here, the test would
        // fail.
        assertFalse(SignatureUtils.isOriginal(pdf(), "pdf"));
        assertFalse(SignatureUtils.isOriginal("not a file".getBytes(StandardCharsets.UTF_8), "ofd"));
    }

    /** 签了名的PDF是原件：OpenPDF 读签名要用 bcpkix */
    @Test
    void signedPdfIsOriginal() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        X500Name name = new X500Name("CN=测试销售有限公司");
        // The certificate is self-signed, with subject and issuer the same name and serial 1. It
        // is valid from now for 86400000 ms (24 hours) and signed with SHA256withRSA.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, key.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // createSignature adds a signature to the generated PDF, and '\0' keeps the input's PDF
        // version.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf()), out, '\0');
        // No CRLs are passed. WINCER_SIGNED makes OpenPDF embed a PKCS#7 signature built from this
        // key and the one-certificate chain.
        stamper.getSignatureAppearance().setCrypto(key.getPrivate(), new Certificate[]{cert}, null, PdfSignatureAppearance.WINCER_SIGNED);
        // close() computes and writes the signature, so out holds the complete signed file only
        // after this call.
        stamper.close();
        assertTrue(SignatureUtils.isOriginal(out.toByteArray(), "pdf"));
    }
}
