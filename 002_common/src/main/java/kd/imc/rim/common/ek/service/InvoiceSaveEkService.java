package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;

/**
 * 发票保存服务
 */
public interface InvoiceSaveEkService {

    /**
     * 保存之前判断
     * @param mainObject 发票主信息
     * @param detailObject 发票明细信息
     * @param param 参数
     */
    default void beforeSave(DynamicObject mainObject, DynamicObject detailObject, JSONObject param){}

    /**
     * 保存后处理
     */
    default void afterSave(InvoiceSaveResult saveResult) {
    }

    /**
     * 保存费用后
     */
    default void afterSaveExpense(Map<String, Object> expenseInfo, List<String> addSerialList, List<String> delSerialList) {
    }

    /**
     * 删除费用后
     */
    default void afterDelExpense(Map<String, Object> expenseInfo, List<String> delSerialList) {
    }
}
