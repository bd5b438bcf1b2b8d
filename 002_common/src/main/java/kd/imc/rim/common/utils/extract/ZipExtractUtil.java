/*
 * Unpacks an in-memory zip into a map from file name to bytes, then either decodes every file as
 * UTF-8 text or picks the voucher file by extension. The private unzip first reads entry names as
 * UTF-8 and rereads the whole archive with GBK names when that pass throws
 * IllegalArgumentException. An IOException from either pass is logged and yields an empty map.
 */
package kd.imc.rim.common.utils.extract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * zip 文件（电子会计凭证包）解析
 */
public class ZipExtractUtil {

    private static final Log LOGGER = LogFactory.getLog(ZipExtractUtil.class);

    /**
     * 解出 zip 中所有文件：文件名 -> UTF-8 文本内容
     */
    public static Map<String, String> extractFile(byte[] zipBytes) {
        // LinkedHashMap keeps the archive's entry order.
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : unzip(zipBytes).entrySet()) {
            // Every entry is decoded as UTF-8, whatever its content.
            result.put(entry.getKey(), new String(entry.getValue(), StandardCharsets.UTF_8));
        }
        return result;
    }

    /**
     * 取 zip 中的 xbrl 凭证文件（.xbrl，没有时取 .xml），没有返回 null
     */
    public static byte[] extractXbrl(byte[] zipBytes) {
        Map<String, byte[]> files = unzip(zipBytes);
        // Every .xbrl entry is checked before any .xml entry, and within a suffix the first entry
        // in archive order wins; matching ignores case, so "A.XBRL" counts.
        for (String suffix : new String[] {".xbrl", ".xml"}) {
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                if (entry.getKey().toLowerCase(Locale.ROOT).endsWith(suffix)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    // 文件名先按 UTF-8 读，不合法时按 GBK 重读
    private static Map<String, byte[]> unzip(byte[] zipBytes) {
        // Null or empty input returns at once, without opening a ZipInputStream.
        if (zipBytes == null || zipBytes.length == 0) {
            return new LinkedHashMap<>();
        }
        try {
            return unzip(zipBytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            try {
                return unzip(zipBytes, Charset.forName("GBK"));
            } catch (IOException ex) {
                LOGGER.info("zip解析失败：" + ex.getMessage());
            }
        } catch (IOException e) {
            LOGGER.info("zip解析失败：" + e.getMessage());
        }
        return new LinkedHashMap<>();
    }

    private static Map<String, byte[]> unzip(byte[] zipBytes, Charset charset) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes), charset)) {
            ZipEntry entry;
            byte[] buffer = new byte[4096];
            // Directory entries are skipped, and each file is read until read returns -1 at the
            // end of its entry.
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                while ((len = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                String name = entry.getName();
                // Only the part after the last '/' is kept, so "a/x.xml" and "b/x.xml" collide and
                // the later entry replaces the earlier one.
                files.put(name.substring(name.lastIndexOf('/') + 1), out.toByteArray());
            }
        }
        return files;
    }
}
