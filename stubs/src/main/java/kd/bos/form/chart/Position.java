// 苍穹平台(Cosmic)的替身：方位（边距、标签位置）。
package kd.bos.form.chart;

public enum Position {
    left, right, top
}
