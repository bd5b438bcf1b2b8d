/*
 * Static facade for file bytes: each method forwards the raw bytes to OfdReadUtil, OfdSignUtil or
 * OfdConvertUtil with some arguments fixed, so callers pick a method rather than a set of
 * parameters. The conversion methods differ only in zoom scale (1.0f unless given), image type,
 * the true flag on the list methods, and the last argument, which is -1 everywhere except
 * convertToImageByPageNo.
 */
package kd.imc.rim.file.utils.ofd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class OfdUtil {
	
	public static Map<String, Object> getInvoiceMap(byte[] originalFileBytes) {
		return OfdReadUtil.extractData(originalFileBytes);
	}

	/**
	 * Serializing the map to a JSON string and parsing it back gives a fastjson JSONObject whose
	 * nested maps and lists are also rebuilt as JSONObject and JSONArray, instead of a view over
	 * the original map.
	 */
	public static JSONObject getInvoiceJSON(byte[] originalFileBytes) {
		Map<String, Object> invoiceMap = getInvoiceMap(originalFileBytes);
		return JSONObject.parseObject(JSON.toJSONString(invoiceMap));
	}

	/**
	 * Differs from verifySignTax only in the boolean handed to OfdSignUtil.verifySign: false here,
	 * true there.
	 */
	public static boolean verifySign(byte[] originalFileBytes) {
		return OfdSignUtil.verifySign(originalFileBytes, false);
	}
	
	public static boolean verifySignTax(byte[] originalFileBytes) {
        return OfdSignUtil.verifySign(originalFileBytes,true);
    }

	public static byte[] convertToSvg(byte[] originalFileBytes) {
		return OfdConvertUtil.convertToSvg(originalFileBytes);
	}

	/**
	 * Fixes zoom at 1.0f and image type at 1, and passes -1 in the slot that
	 * convertToImageByPageNo fills with a page number.
	 */
	public static byte[] convertToPng(byte[] originalFileBytes) {
		return OfdConvertUtil.convertToImage(originalFileBytes,1.0f,1,-1);
	}

    public static byte[] convertToImage(byte[] originalFileBytes,int imageType) {
        return OfdConvertUtil.convertToImage(originalFileBytes,1.0f,imageType,-1);
    }

	/**
	 * Passes true in the same position where SVGConversionUtil.convertSvgBytes2MulImage takes its
	 * flag for choosing Base64 strings over byte arrays, and the list is typed Object to hold
	 * either kind.
	 */
	public static List<Object> convertToMulPngStr(byte[] originalFileBytes) {
		return OfdConvertUtil.convertToMultImage(originalFileBytes,1.0f,true,1,-1);
	}
	
	public static List<Object> convertToHDMulImageStr(byte[] originalFileBytes,float zoomScale, int imageType) {
        return OfdConvertUtil.convertToMultImage(originalFileBytes, zoomScale, true, imageType, -1);
    }
	
    public static List<Object> convertToMulImageStr(byte[] originalFileBytes, int imageType) {
        return OfdConvertUtil.convertToMultImage(originalFileBytes, 1.0f, true, imageType, -1);
    }

	
	/**
	 * Passes pageNumber where the other list methods pass -1, then keeps only the first entry. It
	 * returns null when the list is null or empty, and the cast throws ClassCastException if that
	 * entry is not a String.
	 */
	public static String convertToImageByPageNo(byte[] originalFileBytes,float zoomScale, int imageType, int pageNumber) {
        List<Object> list = OfdConvertUtil.convertToMultImage(originalFileBytes, zoomScale, true, imageType, pageNumber);
        String rsStr = null;
        if(list!=null&&!list.isEmpty()){
        	rsStr =(String) list.get(0);
        }
        return rsStr;
    }

	/**
	 * multipleNum takes the zoomScale position, so 2.0f asks for twice the scale that
	 * convertToMulPngStr uses.
	 */
	public static List<Object> convertToHDMulPngStr(byte[] originalFileBytes,float multipleNum) {
		return OfdConvertUtil.convertToMultImage(originalFileBytes,multipleNum,true,1,-1);
	}

	public static byte[] convertToPdf(byte[] originalFileBytes) {
		return OfdConvertUtil.convertToPdf(originalFileBytes);
	}

	public static byte[] convertToPdfNew(byte[] originalFileBytes) {
		return OfdConvertUtil.convertToPdfNew(originalFileBytes);
	}

	/**
	 * Same call as convertToPng except that multipleNum replaces the fixed 1.0f scale.
	 */
	public static byte[] convertToHDPng(byte[] originalFileBytes,float multipleNum) {
		return OfdConvertUtil.convertToImage(originalFileBytes,multipleNum,1,-1);
	}

    public static byte[] convertToHDImage(byte[] originalFileBytes,float multipleNum,int imageType) {
        return OfdConvertUtil.convertToImage(originalFileBytes,multipleNum,imageType,-1);
    }


}
