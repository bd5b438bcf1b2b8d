/*
 * Turns raw PDF bytes into invoice JSON by passing them to PdfExtractUtil.extractJSON.
 */
package kd.imc.rim.file.pdfanalysis;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.file.pdfanalysis.utils.PdfExtractUtil;

/**
 * @Description pdf工具类
 */
public class PdfUtil {

    public static JSONObject getInvoiceJSON(byte[] fileBytes) {
        return PdfExtractUtil.extractJSON(fileBytes);
    }

}
