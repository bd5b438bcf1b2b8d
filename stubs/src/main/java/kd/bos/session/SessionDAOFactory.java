// 苍穹平台(Cosmic)的替身：按会话号取会话。
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAOFactory {
    private static final Map<String, SessionDAO> SESSIONS = new ConcurrentHashMap<>();

    public static SessionDAO getSessionDAO(String sessionId) {
        return SESSIONS.computeIfAbsent(sessionId, k -> new SessionDAO());
    }
}
