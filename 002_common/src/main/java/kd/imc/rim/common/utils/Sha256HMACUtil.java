/*
 * Computes an HMAC-SHA256 of a message under a secret, both encoded as UTF-8, and returns the
 * digest as lowercase hex.
 */
package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * HmacSHA256 签名
 */
public class Sha256HMACUtil {

    /**
     * 返回小写十六进制签名
     */
    public static String sha256HMAC(String message, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The digest is 32 bytes, so the result is always 64 hex characters. Any failure,
            // including a null argument, is rethrown as IllegalStateException.
            return Hex.encodeHexString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256签名失败", e);
        }
    }
}
