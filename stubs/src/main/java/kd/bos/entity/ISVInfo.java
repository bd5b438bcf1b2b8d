// 苍穹平台(Cosmic)的替身：开发商（标识、名称）。
package kd.bos.entity;

public class ISVInfo {
    private final String id;
    private final String name;

    public ISVInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
