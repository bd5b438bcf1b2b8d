// 苍穹平台(Cosmic)的替身：折线系列。
package kd.bos.form.chart;

public class LineSeries extends Series {

    LineSeries(String name) {
        super(name, ChartType.line);
    }

    public void setYAxisIndex(int index) {
        setPropValue("yAxisIndex", index);
    }
}
