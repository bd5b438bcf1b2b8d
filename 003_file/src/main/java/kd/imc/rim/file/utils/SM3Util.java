/*
 * Computes SM3 hashes with the Bouncy Castle provider, returning either the raw digest or its text
 * form from Base64Util.base64encoder. Every call builds a fresh provider and MessageDigest, so
 * calls share no state, and failures surface as KDException.
 */
package kd.imc.rim.file.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.constant.ErrorCodeConstant;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM3Util {
    private static final Log LOGGER = LogFactory.getLog(SM3Util.class);
    private static final String ALGORITHM_NAME = "SM3";

    /**
     * 获取Base64格式摘要值
     *
     * @param bytes 需计算摘要的byte[]
     * @return base64字符串
     */
    public static String doDigestToBase64Str(byte[] bytes) {
        return Base64Util.base64encoder(doDigest(bytes));
    }

    /**
     * 获取摘要值
     *
     * @param bytes 需计算摘要的byte[]
     * @return 摘要byte[]
     */
    public static byte[] doDigest(byte[] bytes) {
        MessageDigest messageDigest = createMessageDigest();
        try {
            // A null input hashes nothing, so it yields the digest of empty input instead of
            // failing.
            if (null != bytes) {
                messageDigest.update(bytes);
            }
            // SM3 output is 32 bytes (256 bits).
            return messageDigest.digest();
        } catch (Exception e) {
            LOGGER.error(ErrorCodeConstant.HASH_ERROR.getMessage(), e);
            throw new KDException(e, ErrorCodeConstant.HASH_ERROR);
        }
    }

    /**
     * 使用BouncyCastleProvider新建SM3 MessageDigest实例
     */
    private static MessageDigest createMessageDigest() {
        // The provider is handed to getInstance rather than registered, so the JVM's provider list
        // is not changed.
        Provider provider = new BouncyCastleProvider();
        try {
            return MessageDigest.getInstance(ALGORITHM_NAME, provider);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(ErrorCodeConstant.HASH_IDENTIFIES_ERROR.getMessage(), e);
            throw new KDException(e, ErrorCodeConstant.HASH_IDENTIFIES_ERROR);
        }
    }

}
