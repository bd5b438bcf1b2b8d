// 苍穹平台(Cosmic)的替身：饼图控件。
package kd.bos.form.chart;

public class PieChart extends Chart {

    public PieSeries createPieSeries(String name) {
        return add(new PieSeries(name));
    }

    public PieSeries createSeries(String name) {
        return createPieSeries(name);
    }
}
