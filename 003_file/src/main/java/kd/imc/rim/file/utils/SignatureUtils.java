/*
 * Decides whether PDF or OFD invoice bytes still carry a valid digital signature. isOriginal
 * dispatches on the file type: OFD passes when OfdSignUtil.verifySignAndGetCerInfo returns without
 * throwing, and PDF goes to isPdfOriginal. isPdfOriginal verifies one signature through the
 * BouncyCastle provider registered at class load and reads the signer subject via getSubject.
 * getMessage and getContainsStr turn a verification exception into text and test it for known
 * substrings.
 */
package kd.imc.rim.file.utils;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.model.X500Name;
import kd.imc.rim.file.utils.ofd.OfdSignUtil;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <h4>底票文件签名校验</h4>
 *
 */
public class SignatureUtils {
    private static Log logger = LogFactory.getLog(SignatureUtils.class);

    static {
        // Runs once at class load; verifySignature below names the provider "BC", which resolves
        // only after this registration.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 文件类型： pdf & ofd
     */
    public static Boolean isOriginal(byte[] byteArray, String fileType) {
        // Null or empty bytes, and any type other than pdf or ofd in any letter case, yield FALSE;
        // any exception from OFD verification also gives FALSE.
        if (byteArray == null || byteArray.length < 1) {
            return Boolean.FALSE;
        }
        if ("pdf".equalsIgnoreCase(fileType)) {
            return isPdfOriginal(byteArray);
        } else if ("ofd".equalsIgnoreCase(fileType)) {
            try {
                long start = System.currentTimeMillis();
                // 验签不抛异常即视为原文件
                OfdSignUtil.verifySignAndGetCerInfo(byteArray, false, false);
                logger.info("ofd验签耗时{}", System.currentTimeMillis() - start);
                return Boolean.TRUE;
            } catch (Exception e) {
                return Boolean.FALSE;
            }
        }
        return Boolean.FALSE;
    }

    public static Boolean isPdfOriginal(byte[] byteArray) {
        if (byteArray == null || byteArray.length < 1) {
            return Boolean.FALSE;
        }
        long start = System.currentTimeMillis();
        try {
            PdfReader reader = new PdfReader(byteArray);
            int pageNumber = reader.getNumberOfPages();
            AcroFields fields = reader.getAcroFields();
            List<String> names = fields.getSignatureNames();
            List<String> signList = new ArrayList<>(names.size());
            Iterator<String> iterator = names.iterator();
            String signName;
            while (iterator.hasNext()) {
                signName = iterator.next();
                boolean cover = fields.signatureCoversWholeDocument(signName);
                // Only a signature covering the whole file, or any signature of a one-page file,
                // is checked, and the method returns on the first one found. For example, a
                // two-page file whose only signature does not cover the whole document skips this
                // body and ends in FALSE.
                if (cover || pageNumber == 1) {
                    try {
                        PdfDictionary v = fields.getSignatureDictionary(signName);
                        v.getAsName(PdfName.SUBFILTER);
                        v.getAsString(PdfName.CONTENTS);
                        PdfPKCS7 pdfPKCS7 = fields.verifySignature(signName, "BC");
                        if (!pdfPKCS7.verify()) {
                            return Boolean.FALSE;
                        }
                        X509Certificate certificate = pdfPKCS7.getSigningCertificate();
                        ASN1Sequence seq = (ASN1Sequence) getSubject(certificate.getTBSCertificate());
                        X500Name x500Name = new X500Name(seq);
                        signList.add(x500Name.toString());
                    } catch (CertificateEncodingException e) {
                        return Boolean.FALSE;
                    } catch (Exception ex) {
                        String rootCauseMessage = getMessage(ex);
                        // Only the outer exception's class name and message are matched, not its
                        // cause. A listed substring makes the result TRUE, while any other
                        // exception falls through with signList still empty, giving FALSE.
                        if (null != getContainsStr(rootCauseMessage, "PKCS#7", "Unknown named curve", "NoSuchAlgorithmException", "ExceptionConverter", "org.bouncycastle.asn1.DLSequence cannot be cast to org.bouncycastle.asn1.ASN1ObjectIdentifier")) {
                            return Boolean.TRUE;
                        }
                    }
                    logger.info("Pdf验签耗时{}", System.currentTimeMillis() - start);
                    return !signList.isEmpty();
                }
            }
        } catch (IOException e) {
            logger.error("Pdf验签-error", e);
        }
        logger.info("Pdf验签耗时{}", System.currentTimeMillis() - start);
        return Boolean.FALSE;

    }

    public static String getMessage(Throwable e) {
        if (e == null) {
            return null;
        }
        // No separator is added, and a null message appends the text null, so a bare IOException
        // gives java.io.IOExceptionnull.
        return e.getClass().getName() + e.getMessage();
    }

    public static String getContainsStr(final CharSequence str, final CharSequence... testStrs) {
        if (str == null || str.length() == 0 || testStrs == null || testStrs.length < 1) {
            return null;
        }
        // Tests are tried in order and the first contained one is returned; for example, "x PKCS#7
        // y" with ("PKCS#7", "y") gives "PKCS#7". Null means no match or empty input.
        for (final CharSequence checkStr : testStrs) {
            if (str.toString().contains(checkStr)) {
                return checkStr.toString();
            }
        }
        return null;
    }


    public static ASN1Primitive getSubject(byte[] enc) throws IOException {
        try (ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(enc))) {
            // enc is the DER TBSCertificate, whose fields before subject are serialNumber,
            // signature, issuer and validity, after the optional version. An IOException passes
            // through unchanged once the stream is closed.
            ASN1Sequence seq = (ASN1Sequence) in.readObject();
            // 有版本号(显式标签)时subject位于第6项，否则位于第5项
            return (ASN1Primitive) seq.getObjectAt(seq.getObjectAt(0) instanceof ASN1TaggedObject ? 5 : 4);
        } catch (IOException e) {
            throw e;
        }
    }

}
