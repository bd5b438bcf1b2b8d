/*
 * Unpacks zip archives to disk, trying candidate passwords, and pulls XBRL content out of zip
 * bytes as text. unzip returns true only after a full extraction succeeds. getXbrl returns null
 * when ZipExtractUtil finds nothing.
 */
package kd.imc.rim.common.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zip.ZipFile;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;

public class ZipUtil {

    private static final Log LOGGER = LogFactory.getLog(ZipUtil.class);

    /**
     * 解压文件，依次尝试各个密码，直到解压成功
     * @param zipFile  压缩文件
     * @param encryptKeys 压缩文件的候选解压密码
     * @param destPath 解压路径
     */
    public static boolean unzip(File zipFile, Set<String> encryptKeys, String destPath) {

        boolean flag = false;
        // An archive that fails the validity check is logged and gives false before the target
        // directory is created.
        ZipFile zFile = new ZipFile(zipFile.getAbsolutePath());
        if (!zFile.isValidZipFile()) {
            LOGGER.info(zipFile.getName()+":zip压缩文件已损坏");
            return flag;
        }
        File destDir = new File(destPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // Passwords are tried in the set's iteration order. A password is applied only to an
        // encrypted archive, so a plain archive extracts on the first pass. An empty set gives
        // false without extracting.
        for (String encryptKey : encryptKeys) {
            try {
                if(zFile.isEncrypted()){
                    zFile.setPassword(encryptKey.toCharArray());
                }
                zFile.extractAll(destPath, null);
                flag = true;
                break;
            } catch (Exception e) {
                LOGGER.info("解压失败:" + zipFile.getName() + e.getMessage());
            }
        }

        return flag;
    }

    public static String getXbrl(byte[] fileBytes) {
        // The extracted bytes are decoded as UTF-8.
        byte[] xbrl = ZipExtractUtil.extractXbrl(fileBytes);
        try {
            if (xbrl != null) {
                return new String(xbrl, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return null;
    }

}
