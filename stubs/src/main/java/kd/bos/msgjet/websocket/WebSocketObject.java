// 苍穹平台(Cosmic)的替身：一个 websocket 连接。
package kd.bos.msgjet.websocket;

public class WebSocketObject {
}
