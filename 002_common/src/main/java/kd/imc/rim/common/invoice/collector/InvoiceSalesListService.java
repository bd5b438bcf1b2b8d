/*
 * Controls the sales-list view for an invoice on a form or on one card-entry row. initSaleslist
 * reads the serial number from the form parameters, checks rim_invoice.salelist_sum, loads the
 * invoice with its items from its type table and copies the header and item fields into the model.
 * The clickChange overloads switch visibility between the image panel and the list panel. The
 * service keeps no state between calls, so the single shared instance can be used from any form.
 */
package kd.imc.rim.common.invoice.collector;

import static kd.imc.rim.common.constant.InvoiceSalesListConstant.*;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 销货清单：带清单的发票（rim_invoice.salelist_sum 大于 0）在发票图片与清单之间切换，清单显示票面与全部明细
 */
public class InvoiceSalesListService {

    /**
     * Shared instance; the service has no fields that change, so one instance serves every form.
     */
    private static final InvoiceSalesListService INSTANCE = new InvoiceSalesListService();

    /** 清单票面字段与发票字段 */
    private static final String[][] HEAD_FIELDS = {{LIST_INVOICECODE, "invoice_code"}, {LIST_INVOICENO, "invoice_no"},
        {LIST_INVOICEDATE, "invoice_date"}, {LIST_CHECKCODE, "check_code"}, {LIST_MECHINENO, "machine_no"},
        {LIST_BUYERNAME, "buyer_name"}, {LIST_BUYERTAXNO, "buyer_tax_no"}, {LIST_BUYERADDRESSPHONE, "buyer_address_phone"},
        {LIST_BUYERACCOUNT, "buyer_account"}, {LIST_SALERNAME, "saler_name"}, {LIST_SALERTAXNO, "saler_tax_no"},
        {LIST_SALERADDRESSPHONE, "saler_address_phone"}, {LIST_SALERACCOUNT, "saler_account"},
        {LIST_TOTALTAXAMOUNT, "total_tax_amount"}, {LIST_TOTALAMOUNT, "total_amount"}, {LIST_TOTAL_AMOUNT_M, "total_amount"},
        {LIST_INVOICEAMOUNT, "invoice_amount"}, {LIST_REMARK, "remark"}, {LIST_SERIAL_NO, "serial_no"}};

    /** 清单明细字段与发票明细字段 */
    private static final String[][] ITEM_FIELDS = {{LIST_GOODS_NAME, "goods_name"}, {LIST_SPEC_MODEL, "spec_model"},
        {LIST_UNIT, "unit"}, {LIST_NUM, "num"}, {LIST_UNIT_PRICE, "unit_price"}, {LIST_DETAIL_AMOUNT, "detail_amount"},
        {LIST_TAX_RATE, "tax_rate"}, {LIST_TAX_AMOUNT, "tax_amount"}, {LIST_VEH_PLATE, "veh_plate"},
        {LIST_START_DATE, "start_date"}, {LIST_END_DATE, "end_date"}};

    public static InvoiceSalesListService getInstance() {
        return INSTANCE;
    }

    /**
     * 打开的发票（参数 invoice 的 serialNo，没有 invoice 时为参数 serialNo）的清单
     */
    public void initSaleslist(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        Object invoice = params == null ? null : params.get("invoice");
        // The invoice parameter is JSON text whose serialNo takes priority over a plain serialNo
        // parameter; with no parameters the serial is null and the list controls are hidden.
        Object serialNo = invoice != null ? JSONObject.parseObject(invoice.toString()).get("serialNo")
                : params == null ? null : params.get("serialNo");
        initSaleslist(serialNo == null ? null : serialNo.toString(), view);
    }

    /**
     * 有清单时显示切换按钮并填好清单（先显示发票图片），没有时隐藏按钮与清单
     */
    public void initSaleslist(String serialNo, IFormView view) {
        // 没有清单时不必读出发票与明细
        DynamicObject invoice = hasSalesList(serialNo) ? loadInvoice(serialNo) : null;
        boolean hasList = invoice != null;
        // Starts in image mode: the image panel is shown, the list panel and the show-image button
        // are hidden, and the list button is shown only when a list exists.
        view.setVisible(hasList, LIST_BTN_FLEX);
        view.setVisible(false, SALESLIST_FLEX);
        view.setVisible(true, INVOICE_FLEX_SHOW);
        view.setVisible(hasList, SHOW_SALESLIST);
        view.setVisible(false, SHOW_IMAGE);
        if (!hasList) {
            return;
        }
        IDataModel model = view.getModel();
        // The type comes from rim_invoice, because loadInvoice copies it onto the loaded record.
        model.setValue(LIST_INVOICETYPE, DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
        for (String[] field : HEAD_FIELDS) {
            model.setValue(field[0], invoice.get(field[1]));
        }
        // Existing rows are cleared first, so opening the list again does not duplicate items.
        model.deleteEntryData(LIST_ENTRYENTITY);
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            int row = model.createNewEntryRow(LIST_ENTRYENTITY);
            for (String[] field : ITEM_FIELDS) {
                model.setValue(field[0], item.get(field[1]), row);
            }
        }
    }

    /**
     * 卡片分录的一行：有清单时显示“查看清单”，先显示发票图片
     */
    public void initShow(String serialNo, int row, IFormView view, CardEntry cardEntry) {
        // Each call runs one salelist_sum query, so filling many card rows costs one query per
        // row.
        cardEntry.setChildVisible(hasSalesList(serialNo), row, SHOW_SALESLIST);
        cardEntry.setChildVisible(false, row, SHOW_IMAGE);
    }

    /**
     * 切换发票图片（show_image）与清单（show_saleslist）
     */
    public static void clickChange(String key, IFormView view) {
        // The show-list key shows the list panel and the show-image button; any other key restores
        // the image view.
        boolean showList = SHOW_SALESLIST.equals(key);
        view.setVisible(showList, SALESLIST_FLEX, SHOW_IMAGE);
        view.setVisible(!showList, INVOICE_FLEX_SHOW, SHOW_SALESLIST);
    }

    /**
     * 卡片分录第 index 行的切换
     */
    public static void clickChange(String key, int index, CardEntry cardEntry, IFormView view) {
        // Switches the buttons on card row index and the form-level panels together, so the row
        // buttons and the visible panel stay matched.
        boolean showList = SHOW_SALESLIST.equals(key);
        cardEntry.setChildVisible(showList, index, SHOW_IMAGE);
        cardEntry.setChildVisible(!showList, index, SHOW_SALESLIST);
        view.setVisible(showList, SALESLIST_FLEX);
        view.setVisible(!showList, INVOICE_FLEX_SHOW);
    }

    private static boolean hasSalesList(String serialNo) {
        if (serialNo == null || serialNo.isEmpty()) {
            return false;
        }
        DynamicObject main = QueryServiceHelper.queryOne("rim_invoice", "salelist_sum",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // A missing invoice or a salelist_sum of zero or less means there is no list.
        return main != null && main.getInt("salelist_sum") > 0;
    }

    /** 发票在其类型表中的记录（含明细，带上主表的发票类型）；没有时为 null */
    private static DynamicObject loadInvoice(String serialNo) {
        if (serialNo == null || serialNo.isEmpty()) {
            return null;
        }
        DynamicObject main = QueryServiceHelper.queryOne("rim_invoice", "invoice_type",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (main == null) {
            return null;
        }
        // The invoice type picks the entity that holds the full record with items; if that entity
        // has no record for the serial number, the result is null.
        String entity = InputInvoiceTypeEnum.getEntity(main.getLong("invoice_type"));
        DynamicObject[] objs = InvoiceQueryService.loadBySerialNo(entity, null, new String[]{serialNo});
        if (objs.length == 0) {
            return null;
        }
        // The rim_invoice type is written onto the loaded record so that callers read one
        // consistent type field.
        objs[0].set("invoice_type", main.get("invoice_type"));
        return objs[0];
    }
}
