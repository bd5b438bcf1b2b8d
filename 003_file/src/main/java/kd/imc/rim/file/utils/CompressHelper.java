/*
 * Unpacks a ZIP archive held in memory into a map from each entry name to that entry's
 * uncompressed bytes. decompress walks the entries with a ZipInputStream and hands each one to
 * getByte, which drains the stream up to the end of the current entry. Read errors are logged and
 * become a null result instead of an exception.
 */
package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 压缩包，解压缩
 */
public class CompressHelper {

    private static final Log logger = LogFactory.getLog(CompressHelper.class);

    public static Map<String, byte[]> decompress(byte[] data) {

        // Null or empty input gives null, the same value returned after a read failure, so callers
        // can't tell the two apart.
        if (data == null || data.length == 0) {
            return null;
        }

        Map<String, byte[]> sources = new HashMap<>();

        ByteArrayInputStream bis = null;
        ZipInputStream zip = null;
        try {
            bis = new ByteArrayInputStream(data);
            zip = new ZipInputStream(bis);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                byte[] bb = getByte(sources, zip, entry);
                // A later entry with a duplicate name replaces the earlier one in the map, and
                // directory entries are stored as well.
                sources.put(entry.getName(), bb);
            }
            return sources;
        } catch (Exception e) {
            logger.error("decompress-error", e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ex) {
                    //ignore
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ex) {
                    //ignore
                }
            }
        }

        return null;
    }

    private static byte[] getByte(Map<String, byte[]> sources, ZipInputStream zip, ZipEntry entry) throws IOException {

        byte[] buf = new byte[1024];
        // buf数组存在输入流的write方法中
        int num = -1;

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // read returns -1 at the end of the current entry, not of the whole archive, so each
            // call collects exactly one entry.
            while ((num = zip.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, num);

            }
            bos.close();
            return bos.toByteArray();
        }

    }
}
