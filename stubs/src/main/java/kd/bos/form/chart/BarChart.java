// 苍穹平台(Cosmic)的替身：柱状图控件。
package kd.bos.form.chart;

public class BarChart extends Chart {
}
