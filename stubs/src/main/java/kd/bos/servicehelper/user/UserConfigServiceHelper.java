// 苍穹平台(Cosmic)的替身：用户的个性化设置。这里不保存个性化设置（表格列宽等只在前端有意义），清除时无事可做。
package kd.bos.servicehelper.user;

public final class UserConfigServiceHelper {

    private UserConfigServiceHelper() {
    }

    public static void clearSetting(long userId, String key) {
    }
}
