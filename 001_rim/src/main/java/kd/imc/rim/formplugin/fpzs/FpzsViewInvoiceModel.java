/*
 * Holds the lookup tables that map keys of an invoice's data (the map keys) to field keys on the
 * viewing form (the map values), one table per invoice kind. getInvoiceModel picks a table from an
 * invoice type code, and falls back to the general table for any code it does not list.
 * encryptField decides whether a field's value is shown masked. getAllPaperField merges the field
 * keys of every table, including the cover and attachment tables, which getInvoiceModel never
 * returns. The tables are static and shared, and getInvoiceModel returns the shared instance
 * itself.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public class FpzsViewInvoiceModel {

    /**
     * 判断字段是否需要加密显示
     * 
     * @param field
     *            字段标识
     * @param editFlag
     *            是否可编辑
     * @return 是否加密
     */
    public static final Boolean encryptField(String field, Boolean editFlag) {
        // A null field, or an edit flag of true, is never masked. editFlag must not be null,
        // because it is unboxed in this test.
        if (field == null || editFlag) {
            return Boolean.FALSE;
        }
        // Only "customerIdentityNum" is masked. Of the tables here, only INVOICE_MODEL_10 (air
        // itineraries) holds that key.
        switch (field) {
            case "customerIdentityNum":
                return Boolean.TRUE;
            default:
                return Boolean.FALSE;
        }
    }

    /**
     * 获取界面需要更新的字段
     * 
     * @param invoiceType
     *            发票类型
     * @return 字段映射
     */

    public static Map<String, String> getInvoiceModel(Long invoiceType) {
        // The branches are checked top to bottom and the first match wins. A null invoiceType
        // matches no code, so it reaches the final else and gets INVOICE_MODEL_1.
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_8;
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_9;
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_10;
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_11;
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_14;
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_16;
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_17;
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_19;
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_21;
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_24;
            // 金融
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_25;
            // 专普
        } else if ((InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType))
            || (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType))
            || (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType))
            || (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType))
            || (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                || (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType))
                || (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType))
                || (InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType))
                || (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)))) {
            return INVOICE_MODEL_1;
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_26;
        } else {
            return INVOICE_MODEL_1;
        }
    }

    /**
     * Each table is an anonymous HashMap subclass filled in an instance initializer, which is why
     * each one declares its own serialVersionUID. The constructor argument is only an initial
     * capacity, not a limit on entries.
     */
    protected static final Map<String, String> INVOICE_MODEL_1 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 3323762406280900872L;
        {
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("salerName", "saler_name");
            put("salerTaxNo", "saler_tax_no");
        }
    };
    /**
     * 出租车发票
     */
    protected static final Map<String, String> INVOICE_MODEL_8 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 1850177227872971952L;
        {
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("timeGetOn", "time_get_on");
            put("timeGetOff", "time_get_off");
            put("place", "place");
            put("mileage", "mileage");
        }
    };

    /**
     * 火车票
     */
    protected static final Map<String, String> INVOICE_MODEL_9 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 1338241235210859179L;
        {
            put("passengerName", "passenger_name");
            put("trainNum", "train_num");
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("stationGetOn", "station_get_on");
            put("stationGetOff", "station_get_off");
            put("seat", "seat_grade");
            put("printingSequenceNo", "sequence_no");
        }
    };

    /**
     * 航空运输电子客票行程单
     */
    protected static final Map<String, String> INVOICE_MODEL_10 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -5352220456298106257L;
        {
            put("passengerName", "passenger_name");
            put("totalAmount", "total_amount");
            put("invoiceAmount", "invoice_amount");
            put("airportConstructionFee", "airconstructionfee");
            put("fuelSurcharge", "fuel_surcharge");
            put("insurancePremium", "insurance_premium");
            put("otherTotalTaxAmount", "other_amount");
            put("invoiceDate", "invoice_date");
            put("placeOfDeparture", "station_get_on");
            put("destination", "station_get_off");
            put("customerIdentityNum", "customer_id_no");
        }
    };

    /**
     * 其他发票
     */
    protected static final Map<String, String> INVOICE_MODEL_11 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 1095867995315236969L;
        {
            put("totalAmount", "total_amount");
        }
    };

    /**
     * 定额发票
     */
    protected static final Map<String, String> INVOICE_MODEL_14 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -7434490717969420029L;
        {
            put("totalAmount", "total_amount");
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("place", "place");
        }
    };

    /**
     * 客运汽车、船票
     */
    protected static final Map<String, String> INVOICE_MODEL_16 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 4224128343214243853L;
        {
            put("totalAmount", "total_amount");
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("invoiceDate", "invoice_date");
            put("stationGetOn", "station_get_on");
            put("stationGetOff", "station_get_off");
        }
    };

    /**
     * 过路过桥费发票
     */
    protected static final Map<String, String> INVOICE_MODEL_17 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -2012334430055776332L;
        {
            put("totalAmount", "total_amount");
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("invoiceDate", "invoice_date");
            put("time", "time");
            put("place", "place");
            put("entrance", "entrance");
            put("exit", "exit");
        }
    };

    /**
     * 完税凭证
     */
    protected static final Map<String, String> INVOICE_MODEL_19 = new HashMap<String, String>(11) {

        // The tax-paid proof table has no invoice code or number. Instead it carries the proof
        // number, the buyer's tax number and the tax authority name.
        private static final long serialVersionUID = -5748436506823863743L;
        {
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("taxPaidProofNo", "taxpaidproof_no");
            put("buyerTaxNo", "buyer_tax_no");
            put("taxAuthorityName", "tax_authority_name");
        }
    };

    /**
     * 海关缴款书
     */
    protected static final Map<String, String> INVOICE_MODEL_21 = new HashMap<String, String>(4) {
        private static final long serialVersionUID = -2012334430055776388L;

        {
            put("totalTaxAmount", "total_tax_amount");
            put("totalAmount", "total_amount");
            put("customDeclarationNo", "custom_declaration_no");
            put("invoiceDate", "invoice_date");
            put("deptName", "dept_name");
            put("secondDeptName", "second_dept_name");
        }
    };

    /**
     * 火车退票
     */
    protected static final Map<String, String> INVOICE_MODEL_24 = new HashMap<String, String>(2) {
        // The train refund table fills only total_amount and number.
        private static final long serialVersionUID = -2012334430055776389L;

        {
            put("totalAmount", "total_amount");
            put("number", "number");
        }
    };

    /**
     * 金融发票
     */
    protected static final Map<String, String> INVOICE_MODEL_25 = new HashMap<String, String>(2) {
        // The financial table carries invoicing party and payer party codes and names, on top of
        // code, number, amount and date.
        private static final long serialVersionUID = -2012334430055776390L;

        {
            put("totalAmount", "total_amount");
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("invoiceDate", "invoice_date");
            put("invoicingPartyCode", "invoicing_party_code");
            put("invoicingPartyName", "invoicing_party_name");
            put("payerPartyCode", "payer_party_code");
            put("payerPartyName", "payer_party_name");
        }
    };

    protected static final Map<String, String> INVOICE_MODEL_26 = new HashMap<String, String>(11) {

        private static final long serialVersionUID = 3323709806280900872L;
        {
            put("invoiceNo", "invoice_no");
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("salerName", "saler_name");
            put("salerTaxNo", "saler_tax_no");
        }
    };
    /**
     * The cover table is not returned by getInvoiceModel. In this class it is used only to add
     * cover_no and create_time to getAllPaperField.
     */
    protected static final Map<String, String> INVOICE_MODEL_COVER = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -2012334430055789633L;
        {
            put("coverNo", "cover_no");
            put("createTime", "create_time");
        }
    };
    /**
     * The attachment table is also not returned by getInvoiceModel. Its create_time value repeats
     * the cover table's, so it appears once in the merged set.
     */
    protected static final Map<String, String> INVOICE_MODEL_ATTACH = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -7134337564353213192L;
        {
            put("attachName", "attach_name");
            put("createTime", "create_time");
            put("remark", "remark");
        }
    };


    /**
     * 获取纸质发票所有可能的字段
     * 
     * @return 字段集合
     */
    public static final Set<String> getAllPaperField() {
        // A new set is built on each call, so callers may change it without touching the shared
        // tables. Only the map values (form field keys) are merged, never the data keys. Shared
        // fields such as total_amount, found in every invoice table, appear once.
        Set<String> set = new HashSet<>();
        set.addAll(INVOICE_MODEL_1.values());
        set.addAll(INVOICE_MODEL_8.values());
        set.addAll(INVOICE_MODEL_9.values());
        set.addAll(INVOICE_MODEL_10.values());
        set.addAll(INVOICE_MODEL_11.values());
        set.addAll(INVOICE_MODEL_14.values());
        set.addAll(INVOICE_MODEL_17.values());
        set.addAll(INVOICE_MODEL_16.values());
        set.addAll(INVOICE_MODEL_19.values());
        set.addAll(INVOICE_MODEL_21.values());
        set.addAll(INVOICE_MODEL_24.values());
        set.addAll(INVOICE_MODEL_25.values());
        set.addAll(INVOICE_MODEL_26.values());
        set.addAll(INVOICE_MODEL_ATTACH.values());
        set.addAll(INVOICE_MODEL_COVER.values());
        return set;
    }

}
