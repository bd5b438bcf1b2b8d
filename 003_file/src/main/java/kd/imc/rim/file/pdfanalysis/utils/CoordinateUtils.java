/*
 * Builds per-layout lookups of field coordinate boxes from four coordinate enums, under outer keys
 * 1 to 4. Each inner map goes from an enum constant's name to a CoordinateBean holding the field
 * key plus the last and first x and y positions. fileKeyMap renames four constant names to
 * camelCase keys, and every other constant keeps its own name as the field key. Fresh maps are
 * built on each call, so nothing is shared between callers.
 */
package kd.imc.rim.file.pdfanalysis.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.imc.rim.file.pdfanalysis.model.CoordinateBean;
import kd.imc.rim.file.pdfanalysis.utils.analysis.Coordinate;
import kd.imc.rim.file.pdfanalysis.utils.analysis.CoordinateA;
import kd.imc.rim.file.pdfanalysis.utils.analysis.CoordinateB;
import kd.imc.rim.file.pdfanalysis.utils.analysis.CoordinateC;

/**
 * @Description 表格坐标
 */
public class CoordinateUtils {

    /**
     * 对手动配置好的文件标识进行映射，例如发票数据中为：SALERNAME，映射后为 salerName
     */
    private static final Map<String, String> fileKeyMap = new LinkedHashMap<String, String>(11) {
        /** serialVersionUID */
        private static final long serialVersionUID = -2012333430055776732L;

        {
            // 购买方名称
            this.put("BUYERNAME", "buyerName");
            // 销售方名称
            this.put("SALERNAME", "salerName");
            // 购买方纳税人识别号
            this.put("GMFSH", "buyerTaxNo");
            // 销售方纳税人识别号
            this.put("SSFSH", "salerTaxNo");
        }
    };

    /**
     * The outer LinkedHashMap keeps keys in insertion order 1, 2, 3, 4, while inner HashMaps have
     * no defined order.
     */
    public static Map<Integer, Map<String, CoordinateBean>> getCoordinateMap() {
        Map<Integer, Map<String, CoordinateBean>> map = new LinkedHashMap<>();

        Map<String, CoordinateBean> beanMap = new HashMap<>(16);

        for (Coordinate invoiceType : Coordinate.values()) {
            // For example, constant SALERNAME gets field key "salerName", while an unmapped
            // constant uses its own name. The inner map key stays the raw constant name either
            // way.
            String fieldKey = fileKeyMap.getOrDefault(invoiceType.name(), invoiceType.name());
            // Positions are passed as last x, last y, then x, y, and the same order is used for
            // all four layouts.
            beanMap.put(invoiceType.name(), new CoordinateBean(fieldKey, invoiceType.getPosLastX(), invoiceType.getPosLastY(),
                    invoiceType.getPosX(), invoiceType.getPosY()));
        }
        // Key 1 holds Coordinate, 2 CoordinateA, 3 CoordinateB and 4 CoordinateC.
        map.put(1, beanMap);

        // A new map is needed for each layout, because reusing the old one would mix entries
        // across the outer keys.
        beanMap = new HashMap<>(16);
        for (CoordinateA invoiceType : CoordinateA.values()) {
            String fieldKey = fileKeyMap.getOrDefault(invoiceType.name(), invoiceType.name());
            beanMap.put(invoiceType.name(), new CoordinateBean(fieldKey, invoiceType.getPosLastX(), invoiceType.getPosLastY(),
                    invoiceType.getPosX(), invoiceType.getPosY()));
        }
        map.put(2, beanMap);

        beanMap = new HashMap<>(16);
        for (CoordinateB invoiceType : CoordinateB.values()) {
            String fieldKey = fileKeyMap.getOrDefault(invoiceType.name(), invoiceType.name());
            beanMap.put(invoiceType.name(), new CoordinateBean(fieldKey, invoiceType.getPosLastX(), invoiceType.getPosLastY(),
                    invoiceType.getPosX(), invoiceType.getPosY()));
        }
        map.put(3, beanMap);

        beanMap = new HashMap<>(16);
        for (CoordinateC invoiceType : CoordinateC.values()) {
            String fieldKey = fileKeyMap.getOrDefault(invoiceType.name(), invoiceType.name());
            beanMap.put(invoiceType.name(), new CoordinateBean(fieldKey, invoiceType.getPosLastX(), invoiceType.getPosLastY(),
                    invoiceType.getPosX(), invoiceType.getPosY()));
        }
        map.put(4, beanMap);

        return map;
    }
}
