// 苍穹平台(Cosmic)的替身：柱形系列。
package kd.bos.form.chart;

public class BarSeries extends Series {

    BarSeries(String name) {
        super(name, ChartType.bar);
    }

    public void setBarWidth(String width) {
        setPropValue("barWidth", width);
    }

    public void setColor(String color) {
        setPropValue("color", color);
    }

    public void setStack(String stack) {
        setPropValue("stack", stack);
    }
}
