/*
 * Parses a '#rrggbb' colour into an RgbBean for text fill and path colours.
 */
package kd.imc.rim.file.utils.pdf;

import java.util.regex.Pattern;

import kd.imc.rim.file.model.RgbBean;

public class RgbUtils {

    public static RgbBean hexToRGB(String hex) {
        RgbBean color = new RgbBean();
        // Anything but '#' plus exactly six hex digits, including null, returns the bean unset.
        if (hex == null || !Pattern.matches("^#[0-9a-f[A-F]]{6}", hex)) {
            return color;
        }
        String redStr = hex.substring(1, 3);
        String greenStr = hex.substring(3, 5);
        String blueStr = hex.substring(5);
        color.setRed(Integer.valueOf(redStr, 16));
        color.setGreen(Integer.valueOf(greenStr, 16));
        color.setBlue(Integer.valueOf(blueStr, 16));
        return color;
    }

}
