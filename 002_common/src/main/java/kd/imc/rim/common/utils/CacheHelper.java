/*
 * In-process string cache held in one static map, with an expiry deadline per entry that is
 * checked only when the entry is read. Counters are stored as decimal text under ordinary keys, so
 * get can also read them.
 */
package kd.imc.rim.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存：键值文本，可设过期秒数，计数器可加减。
 */
public class CacheHelper {

    /** 未指定过期时间时的默认秒数 */
    private static final int DEFAULT_TIMEOUT = 3600;

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private static class Entry {
        private final String value;
        private final long expireAt;

        Entry(String value, int timeoutSeconds) {
            this.value = value;
            // The timeout becomes an absolute deadline; zero seconds makes the entry expire within
            // a millisecond.
            this.expireAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
        }

        boolean expired() {
            return System.currentTimeMillis() > expireAt;
        }
    }

    public static String get(String key) {
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expired()) {
            // The two-argument remove drops only this stale entry, so a fresh value written
            // meanwhile is kept.
            CACHE.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public static void put(String key, String value) {
        put(key, value, DEFAULT_TIMEOUT);
    }

    public static void put(String key, String value, int timeoutSeconds) {
        // Storing null deletes the key instead.
        if (value == null) {
            CACHE.remove(key);
            return;
        }
        CACHE.put(key, new Entry(value, timeoutSeconds));
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    /**
     * 计数加一，返回加后的值；过期时间从本次起算
     */
    public static long inc(String key, int timeoutSeconds) {
        return add(key, 1, timeoutSeconds);
    }

    /**
     * 计数减一，返回减后的值
     */
    public static long decr(String key, int timeoutSeconds) {
        return add(key, -1, timeoutSeconds);
    }

    private static synchronized long add(String key, long delta, int timeoutSeconds) {
        String old = get(key);
        // A missing or expired key counts from zero, so the first inc returns 1. Text that is not
        // a whole number makes parseLong throw. Each call rewrites the entry, which restarts its
        // timeout.
        long value = (old == null ? 0L : Long.parseLong(old)) + delta;
        put(key, String.valueOf(value), timeoutSeconds);
        return value;
    }
}
