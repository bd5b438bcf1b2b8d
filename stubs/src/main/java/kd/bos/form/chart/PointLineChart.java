// 苍穹平台(Cosmic)的替身：折线图控件。
package kd.bos.form.chart;

public class PointLineChart extends Chart {
}
