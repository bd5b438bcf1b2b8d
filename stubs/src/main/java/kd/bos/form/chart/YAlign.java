// 苍穹平台(Cosmic)的替身：垂直对齐。
package kd.bos.form.chart;

public enum YAlign {
    center, bottom
}
