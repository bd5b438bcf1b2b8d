// 苍穹平台(Cosmic)的替身：websocket 的监听（连上、消息、断开），按类型登记。
package kd.bos.msgjet.websocket;

public interface WebSocketListener {

    String getType();

    void onConnect(WebSocketObject webSocketObject);

    void onMessage(WebSocketObject webSocketObject, String msg);

    void onClose(WebSocketObject webSocketObject);
}
