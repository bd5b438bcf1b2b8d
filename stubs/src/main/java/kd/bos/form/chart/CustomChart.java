// 苍穹平台(Cosmic)的替身：自定义图表控件。
package kd.bos.form.chart;

public class CustomChart extends Chart {
}
