// 苍穹平台(Cosmic)的替身：坐标轴的类型（类目轴、数值轴）。
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
