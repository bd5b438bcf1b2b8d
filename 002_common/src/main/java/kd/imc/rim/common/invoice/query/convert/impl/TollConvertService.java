/*
 * Extends the special VAT conversion: after the superclass builds the result lines, each line also
 * gets the plate number and the passage start and end dates from the stored line at the same
 * position.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @description: 通行费电子发票转换类：同增值税专用发票，明细另有车牌号与通行日期起止
 */
public class TollConvertService extends SpecialConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        List<Map<String, String>> items = (List<Map<String, String>>) result.get("items");
        // Pairs stored and result lines by index and stops at the shorter list. For example, 3
        // stored lines and 2 result lines update only the first two. A null stored list adds
        // nothing.
        for (int i = 0; list != null && i < list.size() && i < items.size(); i++) {
            Map<String, Object> map = list.get(i);
            items.get(i).put("vehPlate", DynamicObjectUtil.fieldToString(map.get("veh_plate")));
            items.get(i).put("startDate", DynamicObjectUtil.fieldToString(map.get("start_date")));
            items.get(i).put("endDate", DynamicObjectUtil.fieldToString(map.get("end_date")));
        }
    }
}
