// 苍穹平台(Cosmic)的替身：推送消息（websocket）给订阅了某个键的页面。替身记下发出的消息，按键可取回。
package kd.bos.msgjet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MsgSendFactory {
    private static final MsgSender SENDER = new MsgSender();

    public static MsgSender getSender() {
        return SENDER;
    }

    public static class MsgSender {
        private final Map<String, List<String>> sent = new LinkedHashMap<>();

        public synchronized void send(String key, String message) {
            sent.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
        }

        /** 替身自有：发给某个键的消息。 */
        public synchronized List<String> sent(String key) {
            return new ArrayList<>(sent.getOrDefault(key, new ArrayList<>()));
        }

        /** 替身自有：发出的全部消息，按键。 */
        public synchronized Map<String, List<String>> all() {
            return new LinkedHashMap<>(sent);
        }

        /** 替身自有：新的一次运行。 */
        public synchronized void clear() {
            sent.clear();
        }
    }
}
