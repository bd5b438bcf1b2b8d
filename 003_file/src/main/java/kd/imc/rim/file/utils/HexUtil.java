/*
 * Wraps commons-codec Hex to turn a byte array into a lowercase hexadecimal string.
 */
package kd.imc.rim.file.utils;

import org.apache.commons.codec.binary.Hex;

/**
 * 十六进制工具
 */
public class HexUtil {

    /**
     * 字节数组转小写十六进制字符串
     */
    public static String encodeHexStr(byte[] data) {
        return Hex.encodeHexString(data);
    }
}
