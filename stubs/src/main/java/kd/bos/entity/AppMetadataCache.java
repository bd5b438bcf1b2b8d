// 苍穹平台(Cosmic)的替身：应用元数据。替身没有应用注册表，应用的 id 即其编码；应用的菜单取自存储（bos_menu）。
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import standin.Store;

public class AppMetadataCache {

    /** 应用的菜单：存储中 bos_menu 里 appId 为该应用的记录（formId、name、shortcutIcon、params、paramType）。 */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        for (DynamicObject r : Store.records("bos_menu")) {
            if (appId.equals(r.getString("appId"))) {
                AppMenuInfo m = new AppMenuInfo();
                m.setId(r.getString("id"));
                m.setFormId(r.getString("formId"));
                m.setName(new LocaleString(r.getString("name")));
                m.setShortcutIcon(r.getString("shortcutIcon"));
                m.setParams(r.getString("params"));
                m.setParamType(r.getString("paramType"));
                menus.add(m);
            }
        }
        return menus;
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
