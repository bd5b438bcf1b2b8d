package kd.imc.rim.common.invoice.download.excel;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Translates spreadsheet titles and rows into keyed invoice data. The header and item lookups are
 * split because the same title can map to different keys at each level.
 */
public interface InputOutputInvoiceResolver {

    String itemField();

    String typeField();

    /**
     * 标头读取，获取每一列的标题对应的名称
     *
     * @param title 标题
     * @return name
     */
    String titleCell2Type(String title);

    /**
     * 发票字段取值操作
     *
     * @param packetType 发票类型
     * @param cellName   列标题
     * @return 需要填写到集合中的Key
     */
    String invoiceCell2Name(String packetType, String cellName);

    /**
     * 项字段取值操作
     *
     * @param packetType 发票类型
     * @param cellName   列标题
     * @return 需要填写到集合中的Key
     */
    String itemCell2Name(String packetType, String cellName);

    /**
     * 根据行数据获取标头或项表格标识key
     *
     * @param rowMap 行数据map
     * @return 标头或项表格标识key
     */
    String getSheetRowKey(Map rowMap);

    void lastDeal(Map<String, JSONObject> resultMap);
}
