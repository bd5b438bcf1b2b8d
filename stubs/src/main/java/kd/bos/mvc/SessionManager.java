// 苍穹平台(Cosmic)的替身：当前会话中打开的页面。
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** 页面已关闭或不存在时为 null。 */
    public IFormView getView(String pageId) {
        FormView view = FormView.find(pageId);
        return view == null || view.isClosed() ? null : view;
    }
}
