// 苍穹平台(Cosmic)的替身：图表系列的类型。
package kd.bos.form.chart;

public enum ChartType {
    bar, line, pie
}
