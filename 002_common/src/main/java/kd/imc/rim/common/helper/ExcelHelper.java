/*
 * Serves Excel import screens in two ways. One method streams a template bundled on the classpath
 * into the platform's temporary file cache and opens the returned URL in the calling form's view.
 * The other turns a single Apache POI cell of any type into a trimmed string.
 */
package kd.imc.rim.common.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

import kd.bos.cache.CacheFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

public class ExcelHelper {

    private static Log LOGGER = LogFactory.getLog(ExcelHelper.class);
    /**
     * 下载模板
     */
    public static void downloadTemplate(AbstractFormPlugin formPlugin, String templateDir, String templateName) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The resource is looked up under templateDir joined to templateName with the platform
        // path separator; an IOException is only logged, so the view simply opens nothing.
        try (InputStream inStream = classLoader.getResourceAsStream(templateDir + File.separator + templateName)) {
            // 保存到临时文件缓存，返回该文件的访问URL地址
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(templateName,
                    inStream, 5000);
            formPlugin.getView().openUrl(url);
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }

    /**
     * 获取excel单元格数据
     */
    public static String getStringValueFromCell(Cell cell) {
        if (null == cell) {
            return "";
        }
        // Date-formatted numeric cells come out as year-month-day text with dashes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        CellType cellType = cell.getCellType();
        switch (cellType) {
            case NUMERIC:
                //如果是日期类型
                if (DateUtil.isCellDateFormatted(cell)) {
                    return sdf.format(cell.getDateCellValue());
                } else {
                    // The double goes through its decimal string so trailing zeros and scientific
                    // notation disappear: 12.0 gives "12", and 1.0E7 gives "10000000".
                    String cellValue = new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
                    return cellValue.trim();
                }
            case STRING:
                return cell.getStringCellValue().trim();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue()).trim();
            case FORMULA:
                try {
                    // 取出公式裏对应的值
                    FormulaEvaluator formulaEvaluator = cell.getSheet().getWorkbook().getCreationHelper()
                            .createFormulaEvaluator();
                    // Evaluating caches the formula's result in the cell; reading it as a string
                    // throws IllegalStateException when that cached result is numeric, which the
                    // catch turns into plain decimal text.
                    formulaEvaluator.evaluateFormulaCell(cell);
                    return cell.getStringCellValue().trim();

                } catch (IllegalStateException e) {
                    return new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
                }
            // A blank cell reads as an empty string here.
            default:
                return cell.getStringCellValue().trim();
        }
    }



}
