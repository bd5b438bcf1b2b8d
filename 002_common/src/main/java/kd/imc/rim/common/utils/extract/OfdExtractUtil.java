/*
 * Returns OFD extraction output either as a field map or as XBRL text, chosen by the extracted
 * file_type, and passes signature checking through to OfdSignUtil with false as its second
 * argument.
 */
package kd.imc.rim.common.utils.extract;

import java.util.Map;

import kd.imc.rim.file.utils.ofd.OfdReadUtil;
import kd.imc.rim.file.utils.ofd.OfdSignUtil;

/**
 * ofd文件解析
 */
public class OfdExtractUtil {

    /**
     * Each getter runs the full extraction again; for XBRL content this one yields null while
     * getXbrlStr yields the file_data string.
     */
    public static Map<String, Object> getInvoiceMap(byte[] bytes) {
        Map<String, Object> map = OfdReadUtil.extractData(bytes);
        if ("xbrl".equals(map.get("file_type"))) {
            map = null;
        }
        return map;
    }

    public static String getXbrlStr(byte[] bytes) {
        String xml = null;
        Map<String, Object> map = OfdReadUtil.extractData(bytes);
        if ("xbrl".equals(map.get("file_type"))) {
            xml = String.valueOf(map.get("file_data"));
        }
        return xml;
    }


    public static boolean verifySign(byte[] bytes) {
        return OfdSignUtil.verifySign(bytes, false);

    }

}
