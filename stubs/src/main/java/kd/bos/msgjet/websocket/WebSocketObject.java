// 苍穹平台(Cosmic)的替身：一个 websocket 连接（会话、用户）。
package kd.bos.msgjet.websocket;

public class WebSocketObject {
    private final String sessionId;
    private final String userId;

    public WebSocketObject(String sessionId, String userId) {
        this.sessionId = sessionId;
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }
}
