/*
 * Links each invoice type code to the key of the entry entity that holds that type, together with
 * the type's display name. getDeductEntityEnum resolves a type code, and getCodeByName goes back
 * from an entry key to the code.
 */
package kd.imc.rim.common.constant;

/**
 * 票种与分录ID关系Enum类，key为票种，value为分录ID
 */
public enum DeductEntityEnum {

    SPECIAL_ELECTRON("2", "entryentity2", "增值税电子专用发票"),
    SPECIAL_PAPER("4", "entryentity4", "增值税专用纸质发票"),
    MOTOR_INVOICE("12", "entryentity12", "机动车发票"),
    TOLL_ELECTRON("15", "entryentity15", "电子通行费发票"),
    ORDINARY_ELECTRON("1", "entryentity1", "增值税电子发票"),
    TRAIN_INVOICE("9", "entryentity9", "火车票"),
    AIR_INVOICE("10", "entryentity10", "飞机票"),
    TRANSPORT_INVOICE("16", "entryentity16", "客运票"),
    BOAT_INVOICE("20", "entryentity20", "轮船票"),
    CUSTOM_INVOICE("21", "entryentity21", "海关缴款书"),
    ELECTRIC_INVOICE("27", "entryentity27", "全电专票");


    private String code;

    /**
     * Holds the entry entity key, for example entryentity2, not a display name.
     */
    private String name;
    private String invoiceTypeName;

    DeductEntityEnum(String code, String name, String invoiceTypeName) {
        this.code = code;
        this.name = name;
        this.invoiceTypeName = invoiceTypeName;
    }

    /**
     * Unknown or null codes fall back to ORDINARY_ELECTRON, so such invoices land in entryentity1
     * rather than failing; for example, code 3 returns ORDINARY_ELECTRON.
     */
    public static DeductEntityEnum getDeductEntityEnum(String code) {
        for (DeductEntityEnum entityEnum : values()) {
            if (entityEnum.getCode().equals(code)) {
                return entityEnum;
            }
        }
        // 默认为增值税电子发票
        return ORDINARY_ELECTRON;
    }

    /**
     * Compares against the entry key held in name, not invoiceTypeName, and returns an empty
     * string when nothing matches; for example, entryentity27 gives 27.
     */
    public static String getCodeByName(String name) {
        for (DeductEntityEnum entityEnum : values()) {
            if (entityEnum.getName().equals(name)) {
                return entityEnum.getCode();
            }
        }
        return "";
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getInvoiceTypeName() {
        return invoiceTypeName;
    }
}
