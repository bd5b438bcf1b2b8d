/*
 * Lists the input invoice types, each pairing a numeric type id with a display name and a model
 * class, and translates between that id and two short string code schemes. getInvoiceTypeByAwsType
 * turns a short code into an id and getAwsType turns an id back into that code;
 * getInvoiceType(String) chains the first with an id lookup to reach a constant.
 * getInvoiceTypeByRuiqiType reads a second code scheme and uses two marker flags to split some of
 * its codes. Static predicates and id arrays group the types for deduction, VAT, paper or
 * electronic form, checking and item loading. getEntity and getItemClazzByCode then pick the
 * entity name and the item class for each id.
 */
package kd.imc.rim.common.constant;

import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.model.type.AirInvoice;
import kd.imc.rim.common.invoice.model.type.CustomInvoice;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.FinancialInvoice;
import kd.imc.rim.common.invoice.model.type.GeneralInvoice;
import kd.imc.rim.common.invoice.model.type.MotorInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.model.type.OverSeaInvoice;
import kd.imc.rim.common.invoice.model.type.QuotaInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TaxProofInvoice;
import kd.imc.rim.common.invoice.model.type.TaxiInvoice;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.invoice.model.type.TrainInvoice;
import kd.imc.rim.common.invoice.model.type.TrainRefundInvoice;
import kd.imc.rim.common.invoice.model.type.TransportInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarInvoice;
import kd.imc.rim.common.invoice.model.type.items.AirItems;
import kd.imc.rim.common.invoice.model.type.items.CustomItems;
import kd.imc.rim.common.invoice.model.type.items.ElectricItems;
import kd.imc.rim.common.invoice.model.type.items.FinancialItems;
import kd.imc.rim.common.invoice.model.type.items.OrdinaryItems;
import kd.imc.rim.common.invoice.model.type.items.SpecialItems;
import kd.imc.rim.common.invoice.model.type.items.TollItems;

/**
 * 进项发票类型
 */
public enum InputInvoiceTypeEnum {
    /**
     * ALL_INVOICE has id 0 and a null class. Since 0L is also what getInvoiceTypeByAwsType returns
     * for an empty or unmatched code, such codes resolve to ALL_INVOICE rather than to null.
     * Several types share one model class: both electric types use ElectricInvoice, GENERAL_PAPER,
     * GENERAL_ELECTRON and ROAD_BRIDGE use GeneralInvoice, and TRANSPORT_INVOICE and BOAT_INVOICE
     * use TransportInvoice.
     */
    ALL_INVOICE(0L, "全部", null), ORDINARY_ELECTRON(961634333825754112L, "电子普通发票", OrdinaryInvoice.class),
    SPECIAL_ELECTRON(961639304377984000L, "电子专用发票", SpecialInvoice.class),
    ELECTRIC_ORDINARY(1376129501813207040L, "全电普票", ElectricInvoice.class),
    ELECTRIC_SPECIAL(1376129725579325440L, "全电专票", ElectricInvoice.class),
    ORDINARY_PAPER(961639799666521088L, "纸质普通发票", OrdinaryInvoice.class),
    SPECIAL_PAPER(961640097369875456L, "纸质专用发票", SpecialInvoice.class),
    ORDINARY_ROLL(961640365939504128L, "普通纸质卷票", OrdinaryInvoice.class),
    TOLL_ELECTRON(961642468384760832L, "通行费电子发票", TollInvoice.class),
    GENERAL_PAPER(961640584051745792L, "通用机打纸质发票", GeneralInvoice.class),
    GENERAL_ELECTRON(1064297140039193600L, "通用机打电子发票", GeneralInvoice.class),
    MOTOR_INVOICE(961641829533496320L, "机动车销售发票", MotorInvoice.class),
    USEDCAR_INVOICE(961641980209718272L, "二手车销售发票", UsedCarInvoice.class),
    TRAIN_INVOICE(961640926684439552L, "火车/高铁票", TrainInvoice.class),
    AIR_INVOICE(961641064953820160L, "飞机行程单", AirInvoice.class),
    TRANSPORT_INVOICE(961642651029877760L, "公路汽车票", TransportInvoice.class),
    BOAT_INVOICE(961642939052733440L, "轮船票", TransportInvoice.class),
    TAXI_INVOICE(961640786812744704L, "出租车票", TaxiInvoice.class),
    QUOTA_INVOICE(961642274356212736L, "定额发票", QuotaInvoice.class),
    ROAD_BRIDGE(961642798694589440L, "过路桥费发票", GeneralInvoice.class),
    TAX_PROOF(1153677132925255680L, "完税证明", TaxProofInvoice.class),
    HGJKS(961643098478273536L, "海关缴款书", CustomInvoice.class),
    TRAIN_REFUND(1289853151331127296L, "火车票退票凭证", TrainRefundInvoice.class),
    FINANCIAL_INVOICE(1289853364628262912L, "财政电子票据", FinancialInvoice.class),
    OVERSEA_INVOICE(1508663424216008704L, "海外发票", OverSeaInvoice.class),
    OTHER_INVOICE(961641254855173120L, "其他票", OtherInvoice.class);

    /**
     * Type id that every lookup below compares with equals, so callers pass a boxed Long; a null
     * argument matches no constant.
     */
    private Long code;
    private String name;
    /**
     * Raw Class of the invoice model; it is null only for ALL_INVOICE.
     */
    private Class entityClazz;


    InputInvoiceTypeEnum(Long code, String name, Class entityClazz) {
        this.code = code;
        this.name = name;
        this.entityClazz = entityClazz;
    }

    /**
     * 根据发票类型获取枚举信息
     */
    public static InputInvoiceTypeEnum getInvoiceType(String awsType) {
        // getInvoiceTypeByAwsType never returns null, and unknown codes give 0L, which matches
        // ALL_INVOICE, so this overload always yields a constant. Example: "4" gives
        // SPECIAL_PAPER's id, and the lookup returns SPECIAL_PAPER.
        Long invoiceType = getInvoiceTypeByAwsType(awsType);
        return getInvoiceType(invoiceType);
    }

    /**
     * 根据发票类型获取枚举信息
     *
     * @param code code
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        // Linear scan over values() that returns the first constant whose id equals the argument.
        // The constant's own code is the receiver of equals, so a null argument just finds nothing
        // and the method returns null.
        for (InputInvoiceTypeEnum invoiceType : InputInvoiceTypeEnum.values()) {
            if (invoiceType.getCode().equals(code)) {
                return invoiceType;
            }
        }
        return null;
    }

    /**
     * Builds a new eleven-element array on each call. It holds the nine needItems types plus
     * MOTOR_INVOICE and USEDCAR_INVOICE.
     */
    public static InputInvoiceTypeEnum[] getDetialType() {
        return new InputInvoiceTypeEnum[] {ORDINARY_ELECTRON, SPECIAL_ELECTRON,
            ELECTRIC_ORDINARY,ELECTRIC_SPECIAL,
            ORDINARY_PAPER, SPECIAL_PAPER,
            ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE, USEDCAR_INVOICE, HGJKS};
    }

    /**
     * Checks the same six ids that getDeductionTypes returns, so a change to one should be made to
     * the other as well. It returns false for null or for any other id.
     */
    public static Boolean canDeduction(Long code) {
        return SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code)
                || MOTOR_INVOICE.code.equals(code) || TOLL_ELECTRON.code.equals(code) || HGJKS.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code);
    }

    /**
     * @return 可抵扣进项税额的发票类型
     */
    public static Long[] getDeductionTypes() {
        return new Long[] { SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), MOTOR_INVOICE.getCode(),
                TOLL_ELECTRON.getCode(), HGJKS.getCode(), ELECTRIC_SPECIAL.code};
    }

    /**
     * @return 可抵扣增值税的发票类型
     */
    public static Long[] getVatDeductionTypes() {
        // Same as getDeductionTypes but without HGJKS, giving five ids.
        return new Long[] { SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), MOTOR_INVOICE.getCode(),
            TOLL_ELECTRON.getCode(), ELECTRIC_SPECIAL.code};
    }

    /**
     * Accepts exactly the five ids that getTransportTypes returns. Only the electronic ordinary
     * invoice counts here; the paper and roll ordinary types do not.
     */
    public static Boolean canTransportDeduction(Long code) {
        return ORDINARY_ELECTRON.code.equals(code) || TRAIN_INVOICE.code.equals(code)
                || AIR_INVOICE.code.equals(code) || TRANSPORT_INVOICE.code.equals(code)
                || BOAT_INVOICE.code.equals(code);
    }

    public static Long[] getTransportTypes() {
        return new Long[] {ORDINARY_ELECTRON.getCode(),TRAIN_INVOICE.getCode(),
                AIR_INVOICE.getCode(),TRANSPORT_INVOICE.getCode(),BOAT_INVOICE.getCode()};
    }

    /**
     * Nine ids: the paper and electronic special types, the paper, electronic and roll ordinary
     * types, the motor and toll types, and both electric types; HGJKS and USEDCAR_INVOICE are not
     * included.
     */
    public static Long[] getVatTypes() {
        return new Long[] { SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), ORDINARY_ELECTRON.getCode(),
                ORDINARY_PAPER.getCode(), ORDINARY_ROLL.getCode(), MOTOR_INVOICE.getCode(),
                TOLL_ELECTRON.getCode(), ELECTRIC_SPECIAL.code,ELECTRIC_ORDINARY.code};
    }

    /**
     * Seven ids, and it returns a primitive boolean, unlike the Boolean of the other predicates.
     * Every id not listed here, apart from OVERSEA_INVOICE and ALL_INVOICE, appears in
     * getPaperTypes.
     */
    public static boolean isElectricInvoice(Long code){
        return  ORDINARY_ELECTRON.code.equals(code) ||
                SPECIAL_ELECTRON.code.equals(code) ||
                TOLL_ELECTRON.code.equals(code) ||
                GENERAL_ELECTRON.code.equals(code) ||
                FINANCIAL_INVOICE.code.equals(code) ||
                ELECTRIC_ORDINARY.code.equals(code) ||
                ELECTRIC_SPECIAL.code.equals(code);
    }

    /**
     * Seventeen ids. OVERSEA_INVOICE and ALL_INVOICE are in neither this list nor
     * isElectricInvoice, so the two lists together do not cover every constant.
     */
    public static Long[] getPaperTypes() {
        return new Long[] { ORDINARY_PAPER.code, SPECIAL_PAPER.code, ORDINARY_ROLL.code,
                GENERAL_PAPER.code,MOTOR_INVOICE.code,TRAIN_INVOICE.code,AIR_INVOICE.code,
                TRANSPORT_INVOICE.code,TAXI_INVOICE.code,QUOTA_INVOICE.code,ROAD_BRIDGE.code,
                OTHER_INVOICE.code,TAX_PROOF.code,HGJKS.code,BOAT_INVOICE.code,TRAIN_REFUND.code,
                USEDCAR_INVOICE.code};
    }


    /**
     * 勾选/认证 校验归档发票
     */
    public static Boolean needCheck(Long code) {
        // Ten ids. Compared with canDeduction it adds the ordinary types and USEDCAR_INVOICE but
        // leaves out HGJKS.
        return SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code)
                || MOTOR_INVOICE.code.equals(code) || TOLL_ELECTRON.code.equals(code)
                || USEDCAR_INVOICE.code.equals(code) || ORDINARY_ELECTRON.code.equals(code)
                || ORDINARY_PAPER.code.equals(code) || ORDINARY_ROLL.code.equals(code)
                || ELECTRIC_SPECIAL.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code);
    }

    /**
     * 需要拉明细
     */
    public static Boolean needItems(Long code) {
        // Nine ids, and getItemClazzByCode gives a non-null item class for each of them.
        // AIR_INVOICE and FINANCIAL_INVOICE also have item classes but are not listed here.
        return SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code)
                || TOLL_ELECTRON.code.equals(code) || HGJKS.code.equals(code) || ORDINARY_ELECTRON.code.equals(code)
                || ORDINARY_PAPER.code.equals(code) || ORDINARY_ROLL.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code)
                || ELECTRIC_ORDINARY.code.equals(code);
    }

    public static Boolean canGeneratePdf(Long code) {
        // Five ids: the paper and electronic ordinary and special types plus the toll type; the
        // roll type and both electric types give false.
        return ORDINARY_PAPER.getCode().equals(code) || ORDINARY_ELECTRON.getCode().equals(code) || TOLL_ELECTRON.getCode().equals(code) || SPECIAL_PAPER.getCode().equals(code) || SPECIAL_ELECTRON.getCode().equals(code);
    }

    /**
     * The ids are distinct, so branch order does not change the result; each id reaches exactly
     * one name. ALL_INVOICE's 0 maps to "rim_invoice", and null or unknown ids fall through to "".
     * Types that share a model class also share an entity, for example BOAT_INVOICE gives
     * "rim_inv_transport".
     */
    public static String getEntity(Long code) {
        if (ORDINARY_ELECTRON.code.equals(code) || ORDINARY_PAPER.code.equals(code)
                || ORDINARY_ROLL.code.equals(code)) {
            return "rim_inv_ordinary";
        } else if (SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code)) {
            return "rim_inv_special";
        } else if (ELECTRIC_ORDINARY.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code)) {
            return "rim_inv_electric";
        } else if (AIR_INVOICE.code.equals(code)) {
            return "rim_inv_air";
        } else if (TOLL_ELECTRON.code.equals(code)) {
            return "rim_inv_toll";
        } else if (MOTOR_INVOICE.code.equals(code)) {
            return "rim_inv_motor";
        } else if (USEDCAR_INVOICE.code.equals(code)) {
            return "rim_inv_usedcar";
        } else if (GENERAL_PAPER.code.equals(code) || GENERAL_ELECTRON.code.equals(code)
                || ROAD_BRIDGE.code.equals(code)) {
            return "rim_inv_general";
        } else if (TRAIN_INVOICE.code.equals(code)) {
            return "rim_inv_train";
        } else if (TRANSPORT_INVOICE.code.equals(code) || BOAT_INVOICE.code.equals(code)) {
            return "rim_inv_transport";
        } else if (TAXI_INVOICE.code.equals(code)) {
            return "rim_inv_taxi";
        } else if (QUOTA_INVOICE.code.equals(code)) {
            return "rim_inv_quota";
        } else if (OTHER_INVOICE.code.equals(code)) {
            return "rim_inv_other";
        } else if (TAX_PROOF.code.equals(code)) {
            return "rim_inv_tax_proof";
        } else if (ALL_INVOICE.code.equals(code)) {
            return "rim_invoice";
        } else if (HGJKS.code.equals(code)) {
            return "rim_inv_custom";
        } else if (TRAIN_REFUND.code.equals(code)) {
            return "rim_inv_train_refund";
        } else if (FINANCIAL_INVOICE.code.equals(code)) {
            return "rim_inv_financial";
        } else if(OVERSEA_INVOICE.code.equals(code)){
            return "rim_inv_oversea";
        }
        return "";
    }

    /**
     * Accepts any object whose toString parses as a long, such as a Long or a numeric String; text
     * that does not parse makes Long.parseLong throw NumberFormatException. Null or an id with no
     * branch returns "". Each code returned here is mapped back to the same id by
     * getInvoiceTypeByAwsType, for example SPECIAL_PAPER gives "4" and "4" gives SPECIAL_PAPER's
     * id. ALL_INVOICE gives "", which maps back to 0L.
     */
    public static String getAwsType(Object invoiceType) {
        if (invoiceType == null) {
            return "";
        }
        Long type = Long.parseLong(invoiceType.toString());
        if (OTHER_INVOICE.code.equals(type)) {
            return "11";
        } else if (MOTOR_INVOICE.code.equals(type)) {
            return "12";
        } else if (GENERAL_ELECTRON.code.equals(type)) {
            return "23";
        } else if (USEDCAR_INVOICE.code.equals(type)) {
            return "13";
        } else if (QUOTA_INVOICE.code.equals(type)) {
            return "14";
        } else if (TOLL_ELECTRON.code.equals(type)) {
            return "15";
        } else if (TRANSPORT_INVOICE.code.equals(type)) {
            return "16";
        } else if (ROAD_BRIDGE.code.equals(type)) {
            return "17";
        } else if (ORDINARY_ELECTRON.code.equals(type)) {
            return "1";
        } else if (SPECIAL_ELECTRON.code.equals(type)) {
            return "2";
        } else if (ORDINARY_PAPER.code.equals(type)) {
            return "3";
        } else if (SPECIAL_PAPER.code.equals(type)) {
            return "4";
        } else if (ORDINARY_ROLL.code.equals(type)) {
            return "5";
        } else if (GENERAL_PAPER.code.equals(type)) {
            return "7";
        } else if (TAXI_INVOICE.code.equals(type)) {
            return "8";
        } else if (TRAIN_INVOICE.code.equals(type)) {
            return "9";
        } else if (BOAT_INVOICE.code.equals(type)) {
            return "20";
        } else if (AIR_INVOICE.code.equals(type)) {
            return "10";
        } else if (TAX_PROOF.code.equals(type)) {
            return "19";
        } else if (HGJKS.code.equals(type)) {
            return "21";
        } else if (TRAIN_REFUND.code.equals(type)) {
            return "24";
        } else if (FINANCIAL_INVOICE.code.equals(type)) {
            return "25";
        } else if (ELECTRIC_ORDINARY.code.equals(type)) {
            return "26";
        } else if (ELECTRIC_SPECIAL.code.equals(type)) {
            return "27";
        } else if (OVERSEA_INVOICE.code.equals(type)) {
            return "30";
        }
        return "";
    }

    public static Long getInvoiceTypeByAwsType(String awsType) {
        // The empty check runs before the switch, and an empty code yields the same 0L as an
        // unmatched one.
        if (StringUtils.isEmpty(awsType)) {
            return 0L;
        }

        switch (awsType) {
            case "11":
                return OTHER_INVOICE.code;
            case "12":
                return MOTOR_INVOICE.code;
            case "23":
                return GENERAL_ELECTRON.code;
            case "13":
                return USEDCAR_INVOICE.code;
            case "14":
                return QUOTA_INVOICE.code;
            case "15":
                return TOLL_ELECTRON.code;
            case "16":
                return TRANSPORT_INVOICE.code;
            case "17":
                return ROAD_BRIDGE.code;
            case "1":
                return ORDINARY_ELECTRON.code;
            case "2":
                return SPECIAL_ELECTRON.code;
            case "3":
                return ORDINARY_PAPER.code;
            case "4":
                return SPECIAL_PAPER.code;
            case "5":
                return ORDINARY_ROLL.code;
            case "7":
                return GENERAL_PAPER.code;
            case "8":
                return TAXI_INVOICE.code;
            case "9":
                return TRAIN_INVOICE.code;
            case "20":
                return BOAT_INVOICE.code;
            case "10":
                return AIR_INVOICE.code;
            case "19":
                return TAX_PROOF.code;
            case "21":
                return HGJKS.code;
            case "24":
                return TRAIN_REFUND.code;
            case "25":
                return FINANCIAL_INVOICE.code;
            case "26":
                return ELECTRIC_ORDINARY.code;
            case "27":
                return ELECTRIC_SPECIAL.code;
            case "30":
                return OVERSEA_INVOICE.code;
            default:
                // A numeric string that is not one of the short codes is tried as a full type id,
                // so passing an id's digits returns that id unchanged. A number too large for a
                // long makes Long.parseLong throw, and a string that is neither a short code nor
                // an existing id reaches 0L.
                if (StringUtils.isNumeric(awsType)) {
                    InputInvoiceTypeEnum e = getInvoiceType(Long.parseLong(awsType));
                    if (e != null) {
                        return e.getCode();
                    }
                }
        }
        return 0L;
    }

    /**
     * Both marks are compared with "1".equals, so a null mark picks the paper branch for "10100"
     * and "10400" and the ordinary branch for "10102". Example: "10102" with transitMark "1" gives
     * TOLL_ELECTRON, and with any other value gives ORDINARY_ELECTRON. Unlike the short-code
     * mapping, any non-empty unknown code gives OTHER_INVOICE instead of 0L. No code here leads to
     * the electric, customs, financial or oversea types.
     */
    public static Long getInvoiceTypeByRuiqiType(String ruiqiType,String electronicMark,String transitMark) {
        if (StringUtils.isEmpty(ruiqiType)) {
            return 0L;
        }
        switch (ruiqiType) {
            case "10100":
                if ("1".equals(electronicMark)) {
                    return SPECIAL_ELECTRON.code;
                }else{
                    return SPECIAL_PAPER.code;
                }
            case "10101":
                return ORDINARY_PAPER.code;
            case "10102":
                if ("1".equals(transitMark)) {
                    return TOLL_ELECTRON.code;
                }else{
                    return ORDINARY_ELECTRON.code;
                }
            case "10103":
                return ORDINARY_ROLL.code;
            case "10203":
                return TRAIN_REFUND.code;
            case "10104":
                return MOTOR_INVOICE.code;
            case "10105":
                return USEDCAR_INVOICE.code;
            case "10505a":
                return BOAT_INVOICE.code;
            case "10200":
                return QUOTA_INVOICE.code;
            case "10400":
                if ("1".equals(electronicMark)) {
                    return GENERAL_ELECTRON.code;
                }else{
                    return GENERAL_PAPER.code;
                }
            case "10500":
                return TAXI_INVOICE.code;
            case "10503":
                return TRAIN_INVOICE.code;
            case "10505":
                return TRANSPORT_INVOICE.code;
            case "10506":
                return AIR_INVOICE.code;
            case "10507":
                return ROAD_BRIDGE.code;
            case "10900":
                return OTHER_INVOICE.code;
            case "10902":
                return TAX_PROOF.code;
            default:
                return OTHER_INVOICE.code;
        }
    }

    public Long getCode() {
        return code;
    }

    public String getName() { return name; }

    public Class getClazz() {
        return entityClazz;
    }

    /**
     * Uses the same scan as getInvoiceType but returns the class. A null result can mean either
     * that no id matched or that the id is 0 for ALL_INVOICE.
     */
    public static Class getClazzByCode(Long code) {
        Class name = null;
        for (InputInvoiceTypeEnum entity : InputInvoiceTypeEnum.values()) {
            if (entity.getCode().equals(code)) {
                name = entity.getClazz();
                break;
            }
        }
        return name;
    }

    /**
     * Only eleven ids map to an item class; every other type, such as MOTOR_INVOICE or
     * TRAIN_INVOICE, returns null.
     */
    public static Class getItemClazzByCode(Long code) {
        Class itemClazz = null;
        if (ORDINARY_ELECTRON.getCode().equals(code) || ORDINARY_PAPER.getCode().equals(code)
                || ORDINARY_ROLL.getCode().equals(code)) {
            itemClazz = OrdinaryItems.class;
        } else if (SPECIAL_ELECTRON.getCode().equals(code) || SPECIAL_PAPER.getCode().equals(code)) {
            itemClazz = SpecialItems.class;
        } else if (ELECTRIC_ORDINARY.getCode().equals(code) || ELECTRIC_SPECIAL.getCode().equals(code)) {
            itemClazz = ElectricItems.class;
        }else if (TOLL_ELECTRON.getCode().equals(code)) {
            itemClazz = TollItems.class;
        } else if (AIR_INVOICE.getCode().equals(code)) {
            itemClazz = AirItems.class;
        } else if (HGJKS.getCode().equals(code)) {
            itemClazz = CustomItems.class;
        } else if (FINANCIAL_INVOICE.getCode().equals(code)) {
            itemClazz = FinancialItems.class;
        }
        return itemClazz;
    }
}
