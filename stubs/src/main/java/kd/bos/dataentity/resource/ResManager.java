// 苍穹平台(Cosmic)的替身：多语言资源，只有一种语言，取回的就是给出的默认文本。
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /**
     * Ignores resourceId and systemType, which the platform uses to find a translation.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
