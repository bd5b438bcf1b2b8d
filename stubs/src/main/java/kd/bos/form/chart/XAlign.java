// 苍穹平台(Cosmic)的替身：水平对齐。
package kd.bos.form.chart;

public enum XAlign {
    right
}
