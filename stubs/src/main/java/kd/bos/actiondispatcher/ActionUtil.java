// 苍穹平台(Cosmic)的替身：HTTP 动作的工具：把 JSON 写进响应。
package kd.bos.actiondispatcher;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public final class ActionUtil {

    private ActionUtil() {
    }

    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json);
        response.getWriter().flush();
    }
}
