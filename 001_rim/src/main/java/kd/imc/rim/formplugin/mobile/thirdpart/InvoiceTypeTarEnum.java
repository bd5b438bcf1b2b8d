/*
 * Pairs each invoice type code, from "1" to "21" with gaps, with a key of the form "ty_" plus the
 * code, and offers lookups in both directions: by code over the other constants and by key back to
 * a code.
 */
package kd.imc.rim.formplugin.mobile.thirdpart;

import java.util.ArrayList;
import java.util.List;

public enum InvoiceTypeTarEnum {

    PTDZFP("1", "ty_1"),//普通电子发票
    DZFPZP("2","ty_2"),//电子发票（增值税专用发票）
    PTZZFP("3","ty_3"),//普通纸质发票
    ZYZZFP("4","ty_4"),//纸质发票（增值税专用发票）
    PTZZJP("5","ty_5"),//普通机打卷票
    TYJD("7","ty_7"),//通用机打发票
    DSP("8","ty_8"),
    HCP("9","ty_9"),//火车票
    FJP("10","ty_10"),//飞机票
    QT("11","ty_11"),//其他
    JDC("12","ty_12"),//机动车发票
    ESC("13","ty_13"),//二手车发票
    DEFP("14","ty_14"),
    TXF("15","ty_15"),//通行费票
    KYFP("16","ty_16"),//客运汽车发票
    GLGQF("17","ty_17"),//公路过路费发票
    WSZM("19","ty_19"),//完税证明
    LCP("20","ty_20"),
    HGJKS("21","ty_21"),//货物进口税
    ;

    /**
     * 编码
     */
    private String code;

    /**
     * 中文描述
     */
    private String msg;

    /**
     * Returns the keys of every constant whose code differs from the given one. Example: "9"
     * yields all keys except ty_9; an unknown code or null yields all nineteen.
     */
    public static List<String> getNameByCode(String code) {
        List<String> list = new ArrayList<>();
        for (InvoiceTypeTarEnum c : InvoiceTypeTarEnum.values()) {
            if (!c.getCode().equals(code)) {
                list.add(c.msg);
            }
        }
        return list;
    }

    /**
     * Returns the code of the first constant whose key equals msg, or null when none matches.
     */
    public static String getCodeByMsg(String msg) {
        for (InvoiceTypeTarEnum c : InvoiceTypeTarEnum.values()) {
            if (c.getMsg().equals(msg)) {
                return c.code;
            }
        }
        return null;
    }


    private InvoiceTypeTarEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
