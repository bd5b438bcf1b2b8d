/*
 * Checks a frame whose last four bytes are ASCII hex digits of a 16-bit checksum over the
 * preceding bytes. checkSum computes the checksum bit by bit, and evalInt splits it into two
 * bytes.
 */
package kd.imc.rim.file.utils.common;

public class CRCUtil {

    public static boolean checkCRC(byte[] data) throws Exception {
        //1、定位需要被校验的字节
        byte[] temp = new byte[data.length - 4];
        System.arraycopy(data, 0, temp, 0, data.length - 4);
        //2、crc16校验
        byte[] crc = crc16(temp);
        //3、与末尾4字节的十六进制校验值比对
        temp = new byte[2];
        temp[0] = data[data.length - 4];
        temp[1] = data[data.length - 3];
        // Each pair of trailing characters is read as one hex byte, so "1A2B" gives a=0x1A and
        // b=0x2B, compared with crc[0] and crc[1]. Data shorter than four bytes, or non-hex
        // characters, throw.
        int a = Integer.parseInt(TranslateUtil.transformat(temp, "ASC").trim(), 16);
        temp[0] = data[data.length - 2];
        temp[1] = data[data.length - 1];
        int b = Integer.parseInt(TranslateUtil.transformat(temp, "ASC").trim(), 16);
        return (a == (crc[0] & 0xFF)) && (b == (crc[1] & 0xFF));
    }

    public static byte[] crc16(byte[] bytes) {
        byte[] result;
        result = evalInt(checkSum(bytes));
        return result;
    }

    public static int checkSum(byte[] bytes) {
        int flag;
        int kv0 = 0;
        int crc = 0;
        int n;
        if (bytes.length > 0) {
            for (n = 0; n < bytes.length; n++) {
                flag = 0x80;
                for (int i = 0; i < 8; i++) {
                    // The int may grow past bit 15, since the data-bit XOR can set bit 16, which
                    // later shifts upward; only the low 16 bits are used afterwards.
                    kv0 = crc & 0x8000;
                    if (kv0 != 0) {
                        crc *= 2;
                        crc ^= 0x18005;
                    } else {
                        crc *= 2;
                    }
                    if ((bytes[n] & flag) != 0) {
                        crc ^= 0x18005;
                    }
                    flag /= 2;
                }
            }
        }
        return crc;
    }

    public static byte[] evalInt(int data) {
        byte[] bytes = new byte[2];
        String crc = Integer.toHexString(data);
        // Returns the low 16 bits high byte first, so 0x12345 gives {0x23, 0x45} and 0x5 gives
        // {0x00, 0x05}.
        for (int i = 2; i <= 4; i += 2) {
            if (crc.length() + 2 > i) {
                int start = crc.length() - i;
                start = start <= 0 ? 0 : start;
                bytes[2 - i / 2] = (byte) Integer.parseInt(crc.substring(start, crc.length() - i + 2), 16);
            } else {
                bytes[2 - i / 2] = 0;
            }
        }
        return bytes;
    }
}
