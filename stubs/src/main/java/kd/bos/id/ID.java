// 苍穹平台(Cosmic)的替身：长整型主键生成器（毫秒时间左移 10 位加序号，单调递增，可反推生成时间）。
package kd.bos.id;

import java.util.Date;

public class ID {
    private static long last;

    public static synchronized long genLongId() {
        long next = System.currentTimeMillis() << 10;
        last = next > last ? next : last + 1;
        return last;
    }

    public static Date getCreateTime(long id) {
        return new Date(id >> 10);
    }
}
