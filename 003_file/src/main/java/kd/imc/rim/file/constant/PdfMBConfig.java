/*
 * Prepares the PDF invoice templates and their position settings once, when the class is first
 * loaded, then hands them out by item count. The static initializer first copies each bundled
 * pdf/<name> resource to a file named template_<name> at a relative path. It then reads the
 * position strings from config/PdfMB.properties into static fields. getQzMap chooses the invoice
 * layout or the detail-list layout, and returns the positions together with the template file
 * names the copy step wrote. Failures are only logged, so lookups can later return null values.
 */
package kd.imc.rim.file.constant;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.imc.rim.file.utils.Handle;

/**
 * pdf模板配置文件
 */

public class PdfMBConfig {

    private static final Log LOGGER = LogFactory.getLog(PdfMBConfig.class);

    // 模板文件
    private static String pdfMbUrl0 = "template_einvoice.pdf";
    /**
     * Each name is template_ plus an entry of files, so it matches a file that loadPdfTemplate
     * writes; the numeric suffix becomes the fpfileN key in getQzMap.
     */
    private static String pdfMbUrl3 = "template_ordinary.pdf";
    private static String pdfMbUrl4 = "template_special.pdf";
    private static String pdfMbUrl5 = "template_electronic_special.pdf";
    private static String pdfMbUrl15 = "template_toll_einvoice.pdf";
    private static String pdfMbUrl100 = "template_shenzhen.pdf";
    // 二维码及签章位置
    private static String TWMLEFT;
    /**
     * Kept as raw property strings and not parsed here; each stays null when its key is missing or
     * the properties failed to load.
     */
    private static String TWMRIGHT;
    private static String QZLEFT;
    private static String QZTOP;
    private static String QZRIGHT;
    private static String QZBOTTOM;
    private static String QZPAGEINDEX;
    // 模板文件
    private static String pdfMbUrl_List1 = "template_detail.pdf";
    /**
     * Both detail-list fields name the same file, so the two detail branches of getQzMap return
     * the same template.
     */
    private static String pdfMbUrl_List2 = "template_detail.pdf";
    // 二维码及签章位置
    private static String TWMLEFT_List;
    /**
     * Positions for the detail-list layout, from the same properties file; getQzMap uses them for
     * every count above mxMaxLen.
     */
    private static String TWMRIGHT_List;
    private static String QZLEFT_List;
    private static String QZTOP_List;
    private static String QZRIGHT_List;
    private static String QZBOTTOM_List;
    private static String QZPAGEINDEX_List;


    /**
     * getQzMap compares with <=, so a count of exactly 8 still uses the invoice templates.
     */
    public static final Integer mxMaxLen = 8; // 不超过该长度时使用发票模板
    /**
     * Splits the two detail branches; because both detail names are equal, a count of 12 and a
     * count of 40 get identical maps.
     */
    public static final Integer detailPageSize = 25; // 明细模板长度分界
    /**
     * Resource names under pdf/ that loadPdfTemplate copies out, each becoming template_ plus the
     * entry.
     */
    private final static String[] files = new String[]{"einvoice.pdf", "ordinary.pdf", "electronic_special.pdf", "detail.pdf", "special.pdf", "toll_einvoice.pdf", "shenzhen.pdf"};

    static {
        InputStream io = null;
        Properties properties = new Properties();
        try {
            // The templates are copied first; loadPdfTemplate handles I/O errors per file, so the
            // property reads below still run after a failed copy.
            loadPdfTemplate();
            // 读取配置文件
            io = PdfMBConfig.class.getClassLoader().getResourceAsStream("config/PdfMB.properties");
            // If the resource is missing, io is null and load throws, so the catch below logs it
            // and every position field stays null.
            properties.load(io);
            TWMLEFT = properties.getProperty("TWMLEFT");
            TWMRIGHT = properties.getProperty("TWMRIGHT");
            QZLEFT = properties.getProperty("QZLEFT");
            QZTOP = properties.getProperty("QZTOP");
            QZRIGHT = properties.getProperty("QZRIGHT");
            QZBOTTOM = properties.getProperty("QZBOTTOM");
            QZPAGEINDEX = properties.getProperty("QZPAGEINDEX");
            TWMLEFT_List = properties.getProperty("TWMLEFT_List");
            TWMRIGHT_List = properties.getProperty("TWMRIGHT_List");
            QZLEFT_List = properties.getProperty("QZLEFT_List");
            QZTOP_List = properties.getProperty("QZTOP_List");
            QZRIGHT_List = properties.getProperty("QZRIGHT_List");
            QZBOTTOM_List = properties.getProperty("QZBOTTOM_List");
            QZPAGEINDEX_List = properties.getProperty("QZPAGEINDEX_List");
        } catch (Exception e) {
            // Only logged, so class loading still succeeds with whatever fields were set before
            // the failure.
            LOGGER.error("初始化用户模块失败...." + e.getMessage());
        } finally {
            if (io != null)
                try {
                    io.close();
                } catch (IOException e) {
                    LOGGER.error("初始化用户模块失败...." + e.getMessage());
                }

        }

    }

    /**
     * Copies each bundled template out of the classpath onto disk, overwriting any existing file,
     * since FileOutputStream truncates. A missing resource is skipped without a log entry; an
     * IOException is logged and the loop moves on to the next name.
     */
    private static void loadPdfTemplate() {
        for (String fileName : files) {
            InputStream inStream = null;
            try {
                inStream = PdfMBConfig.class.getClassLoader().getResourceAsStream("pdf/" + fileName);
                // 要生成的文件路径及文件名
                if (null != inStream) {
                    // 创建输出文件流
                    try (FileOutputStream fos = new FileOutputStream(StringUtils.cleanPath("template_" + fileName))) {
                        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                        byte[] b = new byte[1024];
                        int length;
                        while ((length = inStream.read(b)) > 0) {
                            fos.write(b, 0, length);
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.error("加载pdf/{}失败", fileName, e);
            } finally {
                if (inStream != null) {
                    Handle.close(inStream);
                }
            }
        }
    }

    /**
     * Builds a fresh map for a document with len item lines. For example, len 5 (or zero or a
     * negative value) is <= 8, so it gets the invoice positions and the keys fpfile0, 3, 4, 5, 15
     * and 100. A len of 12 or 40 instead gets the _List positions and a single fpfile key naming
     * template_detail.pdf. Callers must read fpfileN or fpfile to suit the branch taken.
     */
    public static Map<String, String> getQzMap(int len) {
        Map<String, String> qzMap = new HashMap<>(16);
        if (len <= mxMaxLen) {
            // len <= mxMaxLen 时使用发票模板
            qzMap.put("twmleft", TWMLEFT);
            qzMap.put("twmright", TWMRIGHT);
            qzMap.put("qzleft", QZLEFT);
            qzMap.put("qztop", QZTOP);
            qzMap.put("qzright", QZRIGHT);
            qzMap.put("qzbottom", QZBOTTOM);
            qzMap.put("qzpageindex", QZPAGEINDEX);
            // 发票模板
            qzMap.put("fpfile3", pdfMbUrl3);
            qzMap.put("fpfile4", pdfMbUrl4);
            qzMap.put("fpfile5", pdfMbUrl5);
            qzMap.put("fpfile15", pdfMbUrl15);
            qzMap.put("fpfile0", pdfMbUrl0);
            qzMap.put("fpfile100", pdfMbUrl100);
        } else if (len <= detailPageSize) {
            // len 在 (mxMaxLen, detailPageSize] 时
            qzMap.put("twmleft", TWMLEFT_List);
            qzMap.put("twmright", TWMRIGHT_List);
            qzMap.put("qzleft", QZLEFT_List);
            qzMap.put("qztop", QZTOP_List);
            qzMap.put("qzright", QZRIGHT_List);
            qzMap.put("qzbottom", QZBOTTOM_List);
            qzMap.put("qzpageindex", QZPAGEINDEX_List);
            qzMap.put("fpfile", pdfMbUrl_List1);
        } else {
            // len > detailPageSize 时
            qzMap.put("twmleft", TWMLEFT_List);
            qzMap.put("twmright", TWMRIGHT_List);
            qzMap.put("qzleft", QZLEFT_List);
            qzMap.put("qztop", QZTOP_List);
            qzMap.put("qzright", QZRIGHT_List);
            qzMap.put("qzbottom", QZBOTTOM_List);
            qzMap.put("qzpageindex", QZPAGEINDEX_List);
            qzMap.put("fpfile", pdfMbUrl_List2);
        }
        return qzMap;
    }
}
