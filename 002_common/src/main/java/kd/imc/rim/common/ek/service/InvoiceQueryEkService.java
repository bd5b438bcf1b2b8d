package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;

/**
 * 发票查询服务
 */
public interface InvoiceQueryEkService {

    /**
     * 处理查询列表配置
     *
     * @param queryType 查询类型
     * @param invoiceType 发票类型
     * @param listConfig 列表配置
     * @return 列表配置
     */
    default ListConfig getListConfig(String queryType, String invoiceType, ListConfig listConfig) {
        // The default returns the given config unchanged, so an implementation overrides this only
        // when it needs to alter the list layout.
        return listConfig;
    }

    /**
     * 格式化表达式
     *
     * @param queryType 查询类型
     * @param invoiceType 发票类型
     * @param mainObject 发票信息
     * @param detailObject 明细信息
     * @param columnConfig 列表配置
     * @return 查询表达式
     */
    default String formatExp(String queryType, String invoiceType, DynamicObject mainObject, DynamicObject detailObject, ColumnConfig columnConfig) {
        // The default yields null, so implementations may return null and callers must allow for
        // no expression.
        return null;
    }

    /**
     *
     * @param customParams 自定义参数
     * @return 查询条件
     */
    default List<QFilter> createFilters(Map<String, Object> customParams) {return null;}

    /**
     * 可结合列表配置此处设置界面相关字段
     * @param invoice 发票数据
     * @param result 转换结果
     */
    default void convert(Map<String, Object> invoice, JSONObject result) {

    }
}
