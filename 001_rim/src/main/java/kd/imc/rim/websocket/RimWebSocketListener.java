/*
 * Receives websocket connect, message and close events and writes each one to the log at error
 * level, without replying to the client or keeping any state between calls.
 */
package kd.imc.rim.websocket;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;

public class RimWebSocketListener implements WebSocketListener {


    private static final Log log = LogFactory.getLog(RimWebSocketListener.class);

    @Override
    public String getType() {
        return "RimWebSocketListener";
    }

    @Override
    public void onConnect(WebSocketObject webSocketObject) {
        log.error("RimWebSocketListener onConnect");
    }

    @Override
    public void onMessage(WebSocketObject webSocketObject, String msg) {
        // The message text is appended as it arrives, and a null msg becomes the text "null"
        // through string concatenation.
        log.error("RimWebSocketListener onMessage "+msg);
    }

    @Override
    public void onClose(WebSocketObject webSocketObject) {
        log.error("RimWebSocketListener onClose");
    }
}
