/*
 * Copies bundled font files from the classpath into a per-user font directory on disk. init picks
 * the target directory from the operating system name, builds the set of relative font paths from
 * config/font_list.xml plus a fixed built-in list, and calls loadFont for each path. loadFont
 * reads the matching resource under fonts/ and writes it under the target directory, keeping
 * subfolders. Failures are logged per file and never thrown, so one bad font does not stop the
 * rest.
 */
package kd.imc.rim.file.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 字体加载工具类
 *
 */
public class LoadFontUtils {
    private static Log LOGGER = LogFactory.getLog(LoadFontUtils.class);
    /**
     * Null until init first finishes; any non-null value makes later init calls skip the copy
     * step.
     */
    private static String flag = null;

    /**
     * 初始化获取配置文件中配置的字体并加载
     */
    public static void init() {
        if (flag == null) {
            //获取字体目录
            String baseDir = getFontDir();
            LOGGER.info("加载字体目录-" + baseDir);
            if (baseDir != null) {
                Set<String> list = getFontList();
                for (String fontPath : list) {
                    loadFont(baseDir, fontPath);
                }
            }
        }
        // Set after the first pass whatever its outcome, so fonts that failed to copy are not
        // retried by later init calls.
        flag = "load";
    }

    /**
     * 获取字体目录
     *
     * @return 字体目录
     */
    private static String getFontDir() {
        String osName = System.getProperty("os.name");
        // Windows and every other non-Mac system share home/.fonts/, and names starting with Mac
        // get home/Library/. The trailing separator matters because loadFont joins this directory
        // and the relative font path by plain concatenation.
        String deaultDir = StringUtils.cleanPath(System.getProperty("user.home") + File.separator + ".fonts" + File.separator);
        if (osName.startsWith("Windows")) {
            return deaultDir;
        } else if (osName.startsWith("Mac")) {
            return StringUtils.cleanPath(System.getProperty("user.home") + File.separator + "Library" + File.separator);
        } else {
            return deaultDir;
        }
    }

    /**
     * 读取配置文件中配置的字体
     *
     * @return 配置文件中配置的字体
     */
    private static Set<String> getFontListConfig() {
        // Insertion order keeps configured fonts first, in file order, and a repeated entry is
        // copied once.
        Set<String> list = new LinkedHashSet<>(32);
        try (InputStream inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("config/font_list.xml")) {
            SAXReader sax = new SAXReader();
            Document document = sax.read(inStream);
            Element root = document.getRootElement();
            // Only direct children of the root named font are read, and each text is taken as a
            // path relative to both fonts/ and the target directory.
            List<Element> listMeta = root.elements("font");
            for (Element elem : listMeta) {
                list.add(elem.getText());
            }
            LOGGER.info("加载字体配置成功{}", list.size());
        } catch (Exception e) {
            LOGGER.error("加载字体配置失败", e);
        }
        return list;
    }

    private static Set<String> getFontList() {
        // The fixed entries are added after the configured ones; an entry already configured keeps
        // its position and is not added twice.
        Set<String> list = getFontListConfig();
        list.add(".uuid");
        list.add("arialuni.ttf");
        list.add("cour.ttf");
        list.add("dejavu/.uuid");
        list.add("dejavu/DejaVuSans-Bold.ttf");
        list.add("dejavu/DejaVuSans-BoldOblique.ttf");
        list.add("dejavu/DejaVuSans-ExtraLight.ttf");
        list.add("dejavu/DejaVuSans-Oblique.ttf");
        list.add("dejavu/DejaVuSans.ttf");
        list.add("dejavu/DejaVuSansCondensed-Bold.ttf");
        list.add("dejavu/DejaVuSansCondensed-BoldOblique.ttf");
        list.add("dejavu/DejaVuSansCondensed-Oblique.ttf");
        list.add("dejavu/DejaVuSansCondensed.ttf");
        list.add("fonts.dir");
        list.add("fonts.scale");
        list.add("lyx/cmex10.ttf");
        list.add("lyx/cmmi10.ttf");
        list.add("lyx/cmr10.ttf");
        list.add("lyx/cmsy10.ttf");
        list.add("lyx/esint10.ttf");
        list.add("lyx/eufm10.ttf");
        list.add("lyx/msam10.ttf");
        list.add("lyx/msbm10.ttf");
        list.add("lyx/rsfs10.ttf");
        list.add("lyx/stmary10.ttf");
        list.add("lyx/wasy10.ttf");
        list.add("normal/arial.ttf");
        list.add("normal/arialbd.ttf");
        list.add("normal/arialbi.ttf");
        list.add("normal/ariali.ttf");
        list.add("normal/ARIALN.TTF");
        list.add("normal/ARIALNB.TTF");
        list.add("normal/ARIALNBI.TTF");
        list.add("normal/ARIALNI.TTF");
        list.add("normal/ARIALUNI.TTF");
        list.add("normal/fonts.dir");
        list.add("normal/fonts.scale");
        list.add("simkai.ttf");
        list.add("simsun.ttc");
        list.add("stix/STIX-Bold.otf");
        list.add("stix/STIX-BoldItalic.otf");
        list.add("stix/STIX-Italic.otf");
        list.add("stix/STIX-Regular.otf");
        return list;
    }

    public static void loadFont(String basePath, String template) {
        // Rebuilds the path from its directory part and file name, which drops a prefix such as a
        // leading slash; with base /home/u/.fonts/, dejavu/DejaVuSans.ttf is written to
        // /home/u/.fonts/dejavu/DejaVuSans.ttf.
        String templatePath = FilenameUtils.getPath(template) + FilenameUtils.getName(template);
        String fileName = StringUtils.cleanPath(basePath + templatePath);
        File file = new File(fileName);
        // mkdirs returns false when the folder already exists, so the logged flag is false on
        // every run after the first.
        boolean dirCreated = file.getParentFile().mkdirs();
        LOGGER.info("加载字体创建目录{}-{}", fileName, dirCreated);
        // The output file is opened, and so created or truncated, before the resource is checked;
        // when nothing exists under fonts/ for this path the target is left empty and no success
        // line is logged.
        try (InputStream inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("fonts/" + templatePath);
             FileOutputStream fos = new FileOutputStream(fileName)) {
            if (inStream != null) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                LOGGER.info("加载字体创建目录{}成功", fileName);
            }
        } catch (Exception e) {
            LOGGER.error("加载字体-" + template + "失败", e);
        }
    }
}
