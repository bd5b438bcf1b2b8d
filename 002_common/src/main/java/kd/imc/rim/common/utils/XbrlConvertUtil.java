/*
 * Holds tag names for several XBRL invoice documents and a converter entry point. toInvoiceJson
 * parses XBRL XML into a map through XmlUtil2 and checks whether it is an electronic VAT document.
 * It returns no JSON object.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.util.StringUtils;
import kd.imc.rim.file.utils.XmlUtil2;

import org.dom4j.DocumentException;

public class XbrlConvertUtil {
    private static final String RAI = "rai:ElectronicInvoiceRailwayETicketNumber";
    private static final String ATR = "atr:ElectronicInvoiceAirTransportReceiptNumber";
    private static final String BKER = "bker:IdentifyingCode";
    private static final String NTREV = "ntrev:HEADER";
    private static final String BKRS = "bkrs:IdentificationCodeOfIssuer";
    private static final String ELE_VAT = "TypeOfInvoice";
    private static final String OTHER = "other";

    /**
     * xbrl内容转json对象
     * @param xbrlXml       xbrl(xml格式)
     */
    public static JSONObject toInvoiceJson(String xbrlXml) throws DocumentException {

        // Empty or null input returns null without parsing; a parse failure comes out as a
        // DocumentException.
        JSONObject resultInvoice = null;
        if(StringUtils.isEmpty(xbrlXml)){
            return resultInvoice;
        }
        Map<String, Object> xbrlMap = XmlUtil2.xmlToMap(xbrlXml, false);

        // A map with the TypeOfInvoice key counts as the electronic VAT case, and its code and
        // number are read from CodeOfInvoice and NumberOfInvoice.
        boolean isEleVat = xbrlMap.containsKey(ELE_VAT);
        if(isEleVat){
            String invoiceCode = (String)xbrlMap.get("CodeOfInvoice");
            String invoiceNumber = (String)xbrlMap.get("NumberOfInvoice");
        }
        System.out.println(1);

        return null;
    }

}
