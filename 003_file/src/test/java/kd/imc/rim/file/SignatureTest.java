package kd.imc.rim.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.SM2Util;
import kd.imc.rim.file.utils.SignatureUtils;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * 签名校验：SM2验签，未签名的PDF不算原件
 */
class SignatureTest {

    @Test
    void sm2AcceptsSignedDataAndRejectsTampered() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair keyPair = generator.generateKeyPair();
        byte[] data = "01,10,044001900111,12345678,100.00,20230506".getBytes(StandardCharsets.UTF_8);
        SM2Signer signer = new SM2Signer(StandardDSAEncoding.INSTANCE, new SM3Digest());
        signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(keyPair.getPrivate())));
        signer.update(data, 0, data.length);
        byte[] sign = signer.generateSignature();

        byte[] publicKey = keyPair.getPublic().getEncoded();
        assertTrue(SM2Util.verify(publicKey, data, sign));
        data[data.length - 1] = '7';
        assertFalse(SM2Util.verify(publicKey, data, sign));
    }

    @Test
    void unsignedPdfIsNotOriginal() {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", "3");
        invoice.put("invoiceCode", "044001900111");
        invoice.put("invoiceNo", "12345678");
        assertFalse(SignatureUtils.isOriginal(new PdfHandleService().generate(invoice), "pdf"));
        assertFalse(SignatureUtils.isOriginal("not a file".getBytes(StandardCharsets.UTF_8), "ofd"));
    }
}
