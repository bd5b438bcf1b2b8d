/*
 * Deprecated holder whose method returns a new, empty map for any invoice type.
 */
package kd.imc.rim.formplugin.deduction;

import com.google.common.collect.Maps;

import java.util.Map;

@Deprecated
public class ReadyDeductInvoiceModel {

    @Deprecated
    public static Map<String, String> getInvoiceModel(Long invoiceType) {
        Map<String, String> map = Maps.newHashMap();

        return map;
    }
}
