/*
 * Thin static wrappers over OkHttp: build turns a Request.Builder into a Request, and newCall
 * makes an unexecuted Call from the given client.
 */
package network;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The single place where the API client builds requests and turns them into calls. */
public final class NetworkCalls {
    private NetworkCalls() {
    }

    public static Request build(Request.Builder builder) {
        return builder.build();
    }

    public static Call newCall(OkHttpClient client, Request request) {
        return client.newCall(request);
    }
}
