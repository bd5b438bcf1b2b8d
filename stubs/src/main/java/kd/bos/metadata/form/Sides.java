// 苍穹平台(Cosmic)的替身：边框、内外边距共用的四边取值（上、右、下、左）。
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class Sides {
    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("t", top);
    }

    public void setRight(String right) {
        sides.put("r", right);
    }

    public void setBottom(String bottom) {
        sides.put("b", bottom);
    }

    public void setLeft(String left) {
        sides.put("l", left);
    }

    Map<String, Object> toMap() {
        return new LinkedHashMap<>(sides);
    }
}
