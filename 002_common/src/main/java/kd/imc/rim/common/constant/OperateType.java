/*
 * Lists the delete and cancel buttons of the H5 attachment screen, each with a control key and a
 * label. getStringValues returns a new list of the keys in declaration order: delete, then cancel.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * H5附件操作界面的操作按钮，编码即按钮控件标识
 */
public enum OperateType {

    DELETE("delete", "删除"),
    CANCEL("cancel", "取消");

    private String code;
    private String name;

    OperateType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static List<String> getStringValues() {
        // Sized to the number of constants, and a new list is built on each call, so changes to it
        // do not affect other callers.
        List<String> codes = new ArrayList<>(values().length);
        for (OperateType operateType : values()) {
            codes.add(operateType.getCode());
        }
        return codes;
    }
}
