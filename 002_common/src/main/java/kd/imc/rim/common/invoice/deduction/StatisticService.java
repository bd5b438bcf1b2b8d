/*
 * Keeps per-invoice-type deduction statistics as a map from the type code string to a JSON counter
 * object. initStatisticMap seeds one zeroed counter for each deduction type in enum order, leaving
 * out ELECTRIC_SPECIAL. getStatictMapData then adds one item at a time to the deduct or undeduct
 * count and amounts of its type.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class StatisticService {

    /**
     * 统计结果各个字段初始化
     *
     * @return
     */
    public static Map<String, JSONObject> initStatisticMap() {
        // LinkedHashMap keeps the types in the order getDeductionTypes returns them, so anything
        // built from the map follows that order.
        Map<String, JSONObject> statisticMap = new LinkedHashMap<>(8);
        Long[] types = InputInvoiceTypeEnum.getDeductionTypes();
        for (Long invoiceType : types) {
            // ELECTRIC_SPECIAL gets no key of its own because getStatictMapData counts it under
            // SPECIAL_ELECTRON.
            if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                statisticMap.put(invoiceType + "", getStatistJson());
            }

        }
        return statisticMap;
    }

    public static JSONObject getStatistJson() {
        JSONObject itemMap = new JSONObject();
        itemMap.put("deduct_num", 0);
        itemMap.put("deduct_invoice_amount", BigDecimal.ZERO);
        itemMap.put("deduct_effective_amount", BigDecimal.ZERO);
        itemMap.put("undeduct_num", 0);
        itemMap.put("undeduct_invoice_amount", BigDecimal.ZERO);
        itemMap.put("undeduct_effective_amount", BigDecimal.ZERO);
        return itemMap;
    }

    public static void getStatictMapData(Map<String, JSONObject> statisticMap, JSONObject item, Long invoiceType) {
        // ELECTRIC_SPECIAL 归入 SPECIAL_ELECTRON 统计
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            invoiceType = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
        }
        // The key uses the same string form of the code as initStatisticMap, after any remapping
        // above.
        JSONObject itemMap = statisticMap.getOrDefault(invoiceType + "", getStatistJson());

        // 抵扣用途，"1" 计入抵扣，其余计入不抵扣
        String deductionPurpose = item.getString("deductionPurpose");

        if ("1".equals(deductionPurpose)) {
            // Each counter is read, increased and written back into the same object. For example,
            // deduct_num 2 plus an item with invoiceAmount 100 and effectiveTaxAmount 13 gives 3,
            // and 100 and 13 are added to the deduct sums.
            itemMap.put("deduct_num", itemMap.getInteger("deduct_num") + 1);
            itemMap.put("deduct_invoice_amount", itemMap.getBigDecimal("deduct_invoice_amount").add(BigDecimalUtil.transDecimal(item.get("invoiceAmount"))));
            itemMap.put("deduct_effective_amount", itemMap.getBigDecimal("deduct_effective_amount").add(BigDecimalUtil.transDecimal(item.get("effectiveTaxAmount"))));
        } else {
            itemMap.put("undeduct_num", itemMap.getInteger("undeduct_num") + 1);
            itemMap.put("undeduct_invoice_amount", itemMap.getBigDecimal("undeduct_invoice_amount").add(BigDecimalUtil.transDecimal(item.get("invoiceAmount"))));
            itemMap.put("undeduct_effective_amount", itemMap.getBigDecimal("undeduct_effective_amount").add(BigDecimalUtil.transDecimal(item.get("effectiveTaxAmount"))));
        }
    }
}
