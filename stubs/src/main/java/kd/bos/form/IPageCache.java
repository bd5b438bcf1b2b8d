// 苍穹平台(Cosmic)的替身：页面缓存（按页面的键值文本）。
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
