/*
 * Maps the headers and title of a Holytax-format Excel export to internal field names through
 * HolytaxResolverConstant tables. It also names the type and item fields, builds the key that
 * joins invoice rows to item rows, and recomputes totals for ordinary roll invoices. Header
 * mapping needs the type found from the title cell, so titleCell2Type must run first.
 */
package kd.imc.rim.common.invoice.download.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;

/**
 * excel业务上差异的处理
 */
public class HolytaxInputOutputInvoiceResolver implements InputOutputInvoiceResolver {

    private static final Log LOGGER = LogFactory.getLog(HolytaxInputOutputInvoiceResolver.class);


    @Override
    public String invoiceCell2Name(String invoiceCellName, String type) {
        Map<String, String> resolver = HolytaxResolverConstant.getInvoiceResolver(type);
        // An unknown type throws KDException with code 2001, which aborts the whole Excel parse.
        if (resolver == null) {
            LOGGER.info("invoiceCell2Name {} {}", invoiceCellName, type);
            throw new KDException(new ErrorCode("2001", "发票类型有误"));
        }
        invoiceCellName = trim(invoiceCellName);
        // Headers not in the table pass through trimmed, so the unmapped text itself becomes the
        // field name.
        return resolver.getOrDefault(invoiceCellName, invoiceCellName);
    }

    @Override
    public String itemCell2Name(String itemcellName, String type) {
        Map<String, String> resolver = HolytaxResolverConstant.getInvoiceResolverItem(type);
        if (resolver == null) {
            LOGGER.info("itemCell2Name {} {}", itemcellName, type);
            throw new KDException(new ErrorCode("2001", "发票类型有误"));
        }
        itemcellName = trim(itemcellName);
        return resolver.getOrDefault(itemcellName, itemcellName);
    }

    @Override
    public String itemField() {
        return "mxs";
    }

    @Override
    public String typeField() {
        return "fplx";
    }

    @Override
    public String titleCell2Type(String titleCellName) {
        // The title is trimmed before lookup; an unmatched title yields an empty type and throws.
        String type = HolytaxResolverConstant.getInvoiceTypeByName(trim(titleCellName));
        if (StringUtils.isEmpty(type)) {
            LOGGER.info("titleCell2Type {} ", titleCellName);
            throw new KDException(new ErrorCode("2001", "不支持的发票类型"));
        }
        return type;
    }

    private String trim(String str) {
        return StringUtils.trimToEmpty(str);
    }

    @Override
    public String getSheetRowKey(Map rMap) {
        // A missing field is concatenated as the text "null", and jkshm follows fphm with no
        // separator; e.g. fpdm "011", fphm "123", no jkshm gives "011-123null".
        return "" + rMap.get("fpdm") + "-" + rMap.get("fphm") + rMap.get("jkshm");
    }

    /**
     * 计算、处理
     * @param invoiceMap 发票map，发票号码-发票信息结构
     */
    @Override
    public void lastDeal(Map<String, JSONObject> invoiceMap) {
        for (JSONObject invoice : invoiceMap.values()) {
            // 这里目前只处理普票普卷，按明细金额汇总
            if (StringUtils.equals(HolytaxInvoiceTypeEnum.ORDINARY_ROLL.getCode(), invoice.getString("fplx"))) {
                BigDecimal jshj = new BigDecimal("0.00");
                JSONArray items = invoice.getJSONArray("mxs");
                if (!CollectionUtils.isEmpty(items)) {
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        jshj = jshj.add(item.getBigDecimal("je"));
                    }
                }
                invoice.put("jshj", jshj);
                invoice.put("hjje", jshj);
            }
        }
    }
}
