/*
 * Holds the field names of the report's dimension checkboxes, ordered maps from result column keys
 * to their captions for the unit price, general summary and tax summary layouts, and getPageId,
 * which reads the page id held by a report data plugin through reflection.
 */
package kd.imc.rim.formplugin.report.rptinput.constant;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.report.ReportProgressRecorder;
import kd.bos.orm.util.ReflectionUtils;
import kd.imc.rim.formplugin.report.rptinput.RptInputListPlugin;

/**
 * The "_check" constants match the names the form plugin picks out with endsWith("_check");
 * UNITPRICE_CHECK is the one that plugin keeps apart from all the others.
 */
public class RptInputConstant {


    /**
     * Errors from getPageId are logged through this logger, which is named after
     * RptInputListPlugin.
     */
    private static Log LOGGER = LogFactory.getLog(RptInputListPlugin.class);

    /**
     * 单价
     */
    public static final String UNITPRICE_CHECK = "unitprice_check";
    /**
     * 销售方
     */
    public static final String SALER_CHECK = "saler_check";
    /**
     * 购买方
     */
    public static final String BUYER_CHECK = "buyer_check";
    /**
     * 开票日期
     */
    public static final String INVOICEDATE_CHECK = "invoicedate_check";
    /**
     * 发票类型
     */
    public static final String INVOICETYPE_CHECK = "invoicetype_check";
    /**
     * 适用税率
     */
    public static final String TAX_CHECK = "tax_check";
    /**
     * 认证状态
     */
    public static final String STATUS_CHECK = "status_check";
    /**
     * 供应商
     */
    public static final String BILL_CHECK = "bill_check";
    /**
     * 备注
     */
    public static final String REMARK_CHECK = "remark_check";
    /**
     * 原始发票
     */
    public static final String ORIGINAL_CHECK = "original_check";
    /**
     * 按税务机关计算
     */
    public static final String AUTH_CHECK = "auth_check";

    /**
     * 单价维度的列
     */
    public static LinkedHashMap<String, String> unitPriceColumnsMap = Maps.newLinkedHashMap();
    static {
        // LinkedHashMap iterates in insertion order, so these seven entries come out in the order
        // put here, goods name first and tax rate last; the values are the column captions.
        unitPriceColumnsMap.put("items.goods_name", "商品名称");
        unitPriceColumnsMap.put("items.spec_model", "规格型号");
        unitPriceColumnsMap.put("saler_name", "销方名称");
        unitPriceColumnsMap.put("buyer_name", "购方名称");

        unitPriceColumnsMap.put("items.unit_price", "单价(不含税)");
        unitPriceColumnsMap.put("items.unit", "单位");
        unitPriceColumnsMap.put("items.tax_rate", "税率(%)");
    }

    /**
     * 常规汇总列
     */
    public static LinkedHashMap<String, String> normalColumnsMap = Maps.newLinkedHashMap();
    static {
        // Five amount columns for the general summary, likewise kept in insertion order.
        normalColumnsMap.put("total_amount", "金额合计(含税)");
        normalColumnsMap.put("invoice_amount", "不含税金额");
        normalColumnsMap.put("total_tax_amount", "票面税额");
        normalColumnsMap.put("entry_amount", "入账税额");
        normalColumnsMap.put("effective_tax_amount", "抵扣税额");
    }

    /**
     * 税额汇总列
     */
    public static LinkedHashMap<String, String> taxNormalColumnsMap = Maps.newLinkedHashMap();
    static {
        // The tax variant keeps only the pre-tax amount and the face tax amount from the general
        // set, with the same captions.
        taxNormalColumnsMap.put("invoice_amount", "不含税金额");
        taxNormalColumnsMap.put("total_tax_amount", "票面税额");
    }

    /**
     * 获取pageId
     */
    public static String getPageId(Object obj){

        try {
            // obj must be an AbstractReportListDataPlugin or a subclass instance; the recorder is
            // read from that class's private field, and the page id from the recorder's private
            // pageId field.
            Field field = AbstractReportListDataPlugin.class.getDeclaredField("progerssRecorder");
            ReflectionUtils.makeAccessible(field);
            ReportProgressRecorder reportProgressRecorder = (ReportProgressRecorder) field.get(obj);
            Field fieldPage = ReportProgressRecorder.class.getDeclaredField("pageId");
            ReflectionUtils.makeAccessible(fieldPage);
            return (String) fieldPage.get(reportProgressRecorder);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            // Any of these reflection failures is logged and rethrown as a KDException with code
            // "0001", so callers never get a null page id from these cases.
            LOGGER.error("获取pageId失败", e);
            throw new KDException(e, new ErrorCode("0001", "获取pageId失败"));
        }
    }
    
}
