/*
 * Triple-DES in ECB mode with PKCS5 padding. Encryption takes raw key and data bytes. Decryption
 * takes Base64 text, decrypts it with the UTF-8 bytes of a string key, and can also gunzip the
 * result before decoding it as UTF-8 text. All decode paths share decode and doFinal.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES（DESede/ECB/PKCS5Padding）加解密，用于航信接口报文
 */
public class DES3Util {

    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    /**
     * 加密，密钥取前24字节
     */
    public static byte[] des3EncodeECB(byte[] key, byte[] data) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, key, data);
    }

    /**
     * 解密 Base64 报文，返回 UTF-8 文本
     */
    public static String ees3DecodeECB(String key, String content) throws Exception {
        return new String(decode(key, content), StandardCharsets.UTF_8);
    }

    /**
     * 解密 Base64 报文后再按 GZIP 解压，返回 UTF-8 文本
     */
    public static String ees3DecodeECBzip(String key, String content) throws Exception {
        return new String(gunzip(decode(key, content)), StandardCharsets.UTF_8);
    }

    private static byte[] decode(String key, String content) throws Exception {
        // The MIME decoder ignores line breaks inside the Base64 text, so wrapped payloads still
        // decode.
        byte[] data = Base64.getMimeDecoder().decode(content);
        return doFinal(Cipher.DECRYPT_MODE, key.getBytes(StandardCharsets.UTF_8), data);
    }

    private static byte[] doFinal(int mode, byte[] key, byte[] data) throws Exception {
        // DESedeKeySpec uses the first 24 key bytes and throws InvalidKeyException when fewer are
        // given.
        DESedeKeySpec keySpec = new DESedeKeySpec(key);
        // ECB takes no IV, so the key alone is enough to reverse the data.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec));
        return cipher.doFinal(data);
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        // Data without a GZIP header makes this constructor throw a ZipException, which is an
        // IOException.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }
}
