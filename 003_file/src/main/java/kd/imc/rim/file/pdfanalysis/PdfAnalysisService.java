/*
 * Reads a loaded PDF into invoice JSON with PDFAnalysisUtil.readReceiptPdfByAllDP. Only when the
 * result's "type" is "2" does it clean and check the nested "invoice" object. It strips the yen
 * sign from three amount fields, then requires that invoiceNo and invoiceDate are not blank, and
 * returns an empty object if either is. Results of any other type are returned as parsed.
 */
package kd.imc.rim.file.pdfanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.StringJoiner;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.pdfanalysis.utils.analysis.PDFAnalysisUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfAnalysisService {

    private static Log logger = LogFactory.getLog(PdfAnalysisService.class);

    public static final String IS_NOT_ELECTRIC = "1";
    public static final String IS_ELECTRIC = "2";

    /**
     * The document is not closed here, so the caller keeps ownership of it.
     */
    public static JSONObject analysis(PDDocument document) {
        JSONObject invoiceData = PDFAnalysisUtil.readReceiptPdfByAllDP(document);
        if (IS_ELECTRIC.equals(invoiceData.getString("type"))) {
            JSONObject invoice = invoiceData.getJSONObject("invoice");
            String totalAmount = invoice.getString("totalAmount");
            String invoiceAmount = invoice.getString("invoiceAmount");
            String totalTaxAmount = invoice.getString("totalTaxAmount");
            if (totalAmount != null) {
                // The put edits the nested object in place, so the cleaned value shows up in the
                // returned invoiceData, e.g. "¥123.40" becomes "123.40".
                invoice.put("totalAmount", totalAmount.replaceAll("¥", ""));
            }
            if (invoiceAmount != null) {
                invoice.put("invoiceAmount", invoiceAmount.replaceAll("¥", ""));
            }
            if (totalTaxAmount != null) {
                invoice.put("totalTaxAmount", totalTaxAmount.replaceAll("¥", ""));
            }
            String result = verifyInvoiceData(invoice);
            // Any missing field discards the whole result, so callers get an empty object rather
            // than partial data.
            if (!(result.length() == 0)) {
                logger.info("全电发票校验失败{},{}", result, invoice);
                return new JSONObject();
            }
        }
        return invoiceData;
    }

    /**
     * Returns the names of blank fields joined by "|", e.g. "invoiceNo|invoiceDate", or an empty
     * string when both are present or the input is null.
     */
    private static String verifyInvoiceData(JSONObject invoiceData) {
        // 存储抽取失败的字段
        StringJoiner result = new StringJoiner("|");

        if (invoiceData != null) {
            // 发票号码
            if (!StringUtils.isNotBlank(invoiceData.getString("invoiceNo"))) {
                result.add("invoiceNo");
            }

            // 开票日期
            if (!StringUtils.isNotBlank(invoiceData.getString("invoiceDate"))) {
                result.add("invoiceDate");
            }
        }
        return result.toString();
    }

}
