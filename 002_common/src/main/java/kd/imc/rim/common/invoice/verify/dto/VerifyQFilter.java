/*
 * Serializable holder for one query condition in compliance checks: a property, a comparison
 * operator, a value, optional brackets, an and/or link and a display name. setCompareType turns a
 * numeric code string into one of the operator constants. All other members are plain accessors.
 */
package kd.imc.rim.common.invoice.verify.dto;

import java.io.Serializable;

/**
 * 合规性校验用的QFILTER
 *
 */
public class VerifyQFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 属性名称
     */
    private String property;
    /**
     * 比较符
     */
    private String cp;
    /**
     * 值
     */
    private Object value;
    /**
     * 左括号
     */
    private String leftBracket;
    /**
     * 右括号
     */
    private String rightBracket;
    /**
     * and,or
     */
    private String logic;

    /**
     * 过滤条件名称
     */
    private String filterName;

    public VerifyQFilter() {
        super();
    }

    /**
     * Leaves the brackets, the logic link and the filter name null; set them with their setters
     * when needed.
     */
    public VerifyQFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Operator text stored in cp. setCompareType yields only "=", "!=", "in" and "not in"; the
     * "in2" variants are set only through setCp.
     */
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String in2 = "in2";
    public static final String not_in = "not in";
    public static final String not_in2 = "not in2";

    /**
     * 设置比较符
     *
     */
    public void setCompareType(String cp) {
        // 相等
        if ("67".equals(cp)) {
            // Maps the code strings "67", "83", "17" and "34" to "=", "!=", "in" and "not in". Any
            // other code, including null, leaves the current cp unchanged.
            this.cp = equals;
        }
        // 不相等
        else if ("83".equals(cp)) {
            this.cp = not_equals;
        }
        // 在
        else if ("17".equals(cp)) {
            this.cp = in;
        }
        // 不在
        else if ("34".equals(cp)) {
            // This literal is the same text as not_in.
            this.cp = "not in";
        }
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }
}
