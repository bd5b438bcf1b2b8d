// 苍穹平台(Cosmic)的替身：直方图（柱形与折线）控件。
package kd.bos.form.chart;

public class HistogramChart extends Chart {
}
