/*
 * Static network settings read through getters. Both timeouts start at 30000 and the proxy starts
 * null, and the class has no setters.
 */
package core;

import java.net.Proxy;

public final class NetworkConfig {
    private static int connectTimeout = 30000;
    private static int readTimeout = 30000;
    private static Proxy proxy;

    public static int getConnectTimeout() {
        return connectTimeout;
    }

    public static Proxy getProxy() {
        return proxy;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }
}
