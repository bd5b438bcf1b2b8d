/*
 * Verifies SM2 signatures against a public key given as encoded bytes. verify builds an SM2 signer
 * with SM3 as its digest, converts the key bytes through toPublicParams and generatePublicKey,
 * hashes the whole source data and checks the signature. Key-parsing errors become a KDException,
 * while a signature that does not match gives false. Each call creates its own signer, key factory
 * and provider, so calls share no state.
 */
package kd.imc.rim.file.utils;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.constant.ErrorCodeConstant;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM2Util {
    private static final Log LOGGER = LogFactory.getLog(SM2Util.class);

    private static final String ALGORITHM_EC = "EC";

    /**
     * 验签
     *
     * @param pubKey    公钥
     * @param srcData   原文数据
     * @param signBytes 签名数据
     * @return 是否合法
     */
    public static boolean verify(byte[] pubKey, byte[] srcData, byte[] signBytes) {
        // 创建验签对象，使用标准数字签名编码算法StandardDSAEncoding
        // 摘要算法使用SM3
        SM2Signer signer = new SM2Signer(StandardDSAEncoding.INSTANCE, new SM3Digest());
        // 拿到公钥
        CipherParameters param = toPublicParams(pubKey);
        // 初始化，false: 验签   true:签名
        signer.init(false, param);
        // 需要使用的数据（原文）用于验证
        signer.update(srcData, 0, srcData.length);
        // 验证签名
        return signer.verifySignature(signBytes);
    }

    /**
     * 从公钥字节，转CipherParameters
     *
     * @param publicKeyBytes 公钥字节
     * @return CipherParameters
     */
    private static ECPublicKeyParameters toPublicParams(byte[] publicKeyBytes) {
        ECPublicKeyParameters params;
        try {
            PublicKey publicKey = generatePublicKey(publicKeyBytes);
            // Any failure, including a cast error when the key is not an EC public key, is logged
            // and rethrown as KDException with PUBLIC_KEY_ERROR.
            params = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(publicKey);
        } catch (Exception e) {
            LOGGER.error("获取签名公钥出现错误", e);
            throw new KDException(e, ErrorCodeConstant.PUBLIC_KEY_ERROR);
        }
        return params;
    }

    private static PublicKey generatePublicKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The bytes must be an X.509 SubjectPublicKeyInfo structure; the provider is passed
        // directly instead of being registered, so the JVM's provider list is unchanged.
        KeySpec keySpec = new X509EncodedKeySpec(key);
        Provider provider = new BouncyCastleProvider();
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_EC, provider);
        // EC算法(椭圆曲线密码)(ECC)
        return keyFactory.generatePublic(keySpec);
    }
}
