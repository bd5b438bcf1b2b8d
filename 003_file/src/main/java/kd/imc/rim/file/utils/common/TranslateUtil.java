/*
 * Converts raw byte fields into strings by the encoding named in transformat's type argument,
 * matched ignoring case; an unknown type gives null. TaxCtrCode2Str reuses transformat's HEX
 * branch for its two halves.
 */
package kd.imc.rim.file.utils.common;

import java.nio.charset.StandardCharsets;

import kd.imc.rim.file.utils.DateUtil;

public class TranslateUtil {

    public static String transformat(byte[] bytes, String type) throws Exception {
        if (type.equalsIgnoreCase("BCD"))
            return bcd2Str(bytes);
        else if (type.equalsIgnoreCase("ASC"))
            return new String(bytes, StandardCharsets.UTF_8);
        else if (type.equalsIgnoreCase("HEX"))
            return Hex2Str(bytes);
        else if (type.equalsIgnoreCase("CN"))
            return SinoChar2Str(bytes);
        else if (type.equalsIgnoreCase("DECIMAL"))
            return Decimal2Str(bytes);
        else if (type.equalsIgnoreCase("HEXSTR"))
            return HexStr2Str(bytes);
        else if (type.equalsIgnoreCase("DATESTRING"))
            return DateFormat2Str(bytes);
        else if (type.equalsIgnoreCase("TAXCTRCODE"))
            return TaxCtrCode2Str(bytes);
        else
            return null;
    }

    public static String TaxCtrCode2Str(byte bytes[]) throws Exception {
        byte[] temp = new byte[4];
        // Needs at least 8 bytes: each 4-byte half becomes an unsigned decimal padded to 10
        // digits, so 00 00 00 01 00 00 00 02 gives 00000000010000000002.
        System.arraycopy(bytes, 0, temp, 0, temp.length);
        String skm1 = transformat(temp, "HEX");
        System.arraycopy(bytes, 4, temp, 0, temp.length);
        String skm2 = transformat(temp, "HEX");
        for (int n = skm1.length(); n < 10; n++) {
            skm1 = "0" + skm1;
        }
        for (int m = skm2.length(); m < 10; m++) {
            skm2 = "0" + skm2;
        }
        return skm1 + skm2;
    }

    public static String DateFormat2Str(byte bytes[]) throws Exception {
        return DateUtil.hexToDateString(bytes);
    }

    public static String HexStr2Str(byte bytes[]) throws Exception {
        String temp = "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Every byte gives two lowercase hex digits, so {0x0A, 0xFF} gives 0aff.
            temp = Integer.toHexString(bytes[i] & 0xFF);
            while (temp.length() < 2) {
                temp = "0" + temp;
            }
            sb.append(temp);
        }
        return sb.toString();
    }

    public static String SinoChar2Str(byte bytes[]) throws Exception {
        // Decodes GB18030 text and trims the surrounding whitespace.
        return new String(bytes, "gb18030").trim();
    }


    public static String bcd2Str(byte bytes[]) throws Exception {
        char temp[] = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            char val = (char) (((bytes[i] & 0xf0) >> 4) & 0x0f);
            // Nibbles are written high first, with values above 9 as uppercase letters, so {0x12,
            // 0xAB} gives 12AB.
            temp[i * 2] = (char) (val > 9 ? val + 'A' - 10 : val + '0');
            val = (char) (bytes[i] & 0x0f);
            temp[i * 2 + 1] = (char) (val > 9 ? val + 'A' - 10 : val + '0');
        }
        return new String(temp);
    }

    public static String Hex2Str(byte bytes[]) throws Exception {
        long ll = 0;
        // Reads the bytes as one unsigned big-endian integer and prints it in decimal, so {0x01,
        // 0xFF} gives 511.
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] < 0) {
                ll = ll * 256 + (256 + bytes[i]);
            } else {
                ll = ll * 256 + bytes[i];
            }
        }
        return String.valueOf(ll);
    }

    public static String Decimal2Str(byte bytes[]) throws Exception {
        long ll = 0;
        // The bytes after the first form an unsigned big-endian integer, which is then divided by
        // ten to the power of the first byte, so {0x02, 0x30, 0x39} gives 12345 / 100 = 123.45.
        for (int i = 1; i < bytes.length; i++) {
            if (bytes[i] < 0) {
                ll = ll * 256 + (256 + bytes[i]);
            } else {
                ll = ll * 256 + bytes[i];
            }
        }
        int location = bytes[0] & 0xff; // 获取小数点位置
        double value = (double) ll / Math.pow(10, location);
        return String.valueOf(value);
    }

}
