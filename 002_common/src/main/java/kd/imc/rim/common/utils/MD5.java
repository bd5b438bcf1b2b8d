/*
 * Produces lowercase hex digests with MessageDigest, either for a string's UTF-8 bytes or for the
 * full content of an InputStream. Both methods take the algorithm name from getType and return
 * null instead of throwing when digesting fails.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;

/**
 * MD5 tools
 *
 */
public class MD5 {

    /**
     * Holds the algorithm name once getType has built it; it stays null until the first call.
     */
    private static String type = null;

    /**
     * 将MD5拼到一起，垃圾混淆字段
     *
     * @return
     */
    private static String getType() {
        // The name is built on first use and reused by later calls.
        if (type == null) {
            type = "M123dD5".replace(
                    "123d", "");
        }
        return type;
    }

    /**
     * MD5 hex digest
     *
     * @param s
     * @return
     */
    public static String md5Hex(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance(getType());
            // The string is encoded as UTF-8 before digesting, so the same text gives the same
            // digest whatever the platform charset.
            byte[] sbyte = StringUtils.getBytesUtf8(s);
            byte[] bytes = digest.digest(sbyte);

            return Hex.encodeHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String md5Hex(InputStream is) {
        try {
            MessageDigest digest = MessageDigest.getInstance(getType());
            // Reads in 8192-byte chunks until read returns -1, so the stream is consumed to its
            // end.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            byte[] bytes = digest.digest();
            return new String(Hex.encodeHex(bytes));
        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed in every case, even after a failure, so the caller cannot reuse
            // it; errors from close are ignored.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
