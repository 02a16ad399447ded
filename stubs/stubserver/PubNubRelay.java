// Stand-in for PubNub's service, served by the stand-in server (the websocket_auth of a message room
// names it as the SDK's origin, over plain http). The program only subscribes, so only the SDK's
// subscribe is answered: GET v2/subscribe/<sub_key>/<channels>/0?tt=<timetoken> is a long poll; tt=0
// answers at once with the newest timetoken; another waits until a message newer than it is
// published on one of the channels, or WAIT_MILLIS pass, and answers with those messages and the
// timetoken to ask from next. The server's own code publishes with publish(), which keeps the message
// under a new timetoken (ten-millionths of a second since 1970, as PubNub counts).
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PubNubRelay {

    /**
     * Holds a poll 20 seconds at most before an empty answer, far shorter than the several minutes
     * PubNub's own subscribe is held.
     */
    private static final long WAIT_MILLIS = 20_000;

    private final List<Map<String, Object>> published = new ArrayList<>();
    private long lastTimetoken = System.currentTimeMillis() * 10_000;

    /** Answers the SDK's subscribe request. */
    Map<String, Object> subscribe(StubServer.Request request) {
        String since = request.text("tt");
        // The subscribe key in the path is never checked here, while PubNub refuses an unknown
        // one.
        return subscribe(Arrays.asList(request.path.split("/")[3].split(",")), since.isEmpty() ? 0 : Long.parseLong(since));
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
        // The region is always 1 here, while PubNub gives the region of the server that answered.
        body.put("t", Map.of("t", String.valueOf(Math.max(since, lastTimetoken)), "r", 1));
        body.put("m", found);
        return body;
    }

    @SuppressWarnings("unchecked")
    private static long timetoken(Map<String, Object> message) {
        return Long.parseLong((String) ((Map<String, Object>) message.get("p")).get("t"));
    }
}
