// 苍穹平台(Cosmic)的替身：开发商（标识、名称；名称没有谁读）。
package kd.bos.entity;

public class ISVInfo {
    private final String id;

    public ISVInfo(String id, String name) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
