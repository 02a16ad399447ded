// Stand-in for PubNub's service: the two HTTP endpoints of it that the PubNub SDK calls here, served
// by the stand-in server (the websocket_auth of a message room names it as the SDK's origin, over
// plain http). Publish (GET publish/<pub_key>/<sub_key>/0/<channel>/0/<JSON message>) keeps the
// message under a new timetoken (ten-millionths of a second since 1970) and answers
// [1,"Sent","<timetoken>"]. Subscribe (GET v2/subscribe/<sub_key>/<channels>/0?tt=<timetoken>) is a
// long poll: tt=0 answers at once with the newest timetoken; another waits until a message newer
// than it is published on one of the channels, or WAIT_MILLIS pass, and answers with those messages
// and the timetoken to ask from next. The stand-in's own code publishes with publish() directly.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PubNubRelay {

    private static final long WAIT_MILLIS = 20_000;

    private final List<Map<String, Object>> published = new ArrayList<>();
    private long lastTimetoken = System.currentTimeMillis() * 10_000;

    /** Answers the SDK's publish or subscribe request. */
    Map<String, Object> answer(StubServer.Request request) {
        String[] parts = request.path.split("/", 7);
        if (parts[0].equals("publish") && parts.length == 7) {
            String timetoken = publish(parts[2], parts[4], Json.parse(parts[6]), request.text("uuid"));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put(Account.RAW, ("[1,\"Sent\",\"" + timetoken + "\"]").getBytes(StandardCharsets.UTF_8));
            body.put(Account.RAW_TYPE, "application/json");
            return body;
        }
        String since = request.text("tt");
        return subscribe(Arrays.asList(parts[3].split(",")), since.isEmpty() ? 0 : Long.parseLong(since));
    }

    /** Keeps the message for the channel's subscribers and returns its timetoken. */
    synchronized String publish(String subscribeKey, String channel, Object payload, String publisher) {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken + 1);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("a", "1");
        message.put("f", 0);
        message.put("i", publisher);
        message.put("k", subscribeKey);
        message.put("c", channel);
        message.put("d", payload);
        message.put("p", Map.of("t", String.valueOf(lastTimetoken), "r", 1));
        published.add(message);
        notifyAll();
        return String.valueOf(lastTimetoken);
    }

    private synchronized Map<String, Object> subscribe(List<String> channels, long since) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        List<Object> found = new ArrayList<>();
        while (since != 0) {
            for (Map<String, Object> message : published) {
                if (timetoken(message) > since && channels.contains(message.get("c"))) {
                    found.add(message);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (!found.isEmpty() || left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("t", Map.of("t", String.valueOf(Math.max(since, lastTimetoken)), "r", 1));
        body.put("m", found);
        return body;
    }

    @SuppressWarnings("unchecked")
    private static long timetoken(Map<String, Object> message) {
        return Long.parseLong((String) ((Map<String, Object>) message.get("p")).get("t"));
    }
}
