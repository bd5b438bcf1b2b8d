// 苍穹平台(Cosmic)的替身：饼图系列（中心、半径）。
package kd.bos.form.chart;

import java.util.Arrays;

public class PieSeries extends Series {

    PieSeries(String name) {
        super(name, ChartType.pie);
    }

    public void setCenter(String x, String y) {
        setPropValue("center", Arrays.asList(x, y));
    }

    public void setRadius(String radius) {
        setPropValue("radius", radius);
    }

    public void setRadius(String inner, String outer) {
        setPropValue("radius", Arrays.asList(inner, outer));
    }
}
