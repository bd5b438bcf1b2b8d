/*
 * Plain mutable holder for one colour's red, green and blue components; the setters do no range
 * check, so values outside 0 to 255 are stored as given.
 */
package kd.imc.rim.file.model;

/**
 * 颜色值(RGB)，各分量默认0
 */
public class RgbBean {

    private int red;
    private int green;
    private int blue;

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }
}
