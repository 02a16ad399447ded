/*
 * Holds one immutable Config in a static AtomicReference, so a replacement made on any thread is
 * seen by the next reader. The override is worked out again on every getBaseUrlOverride call: the
 * Config's own value comes first, then the system property, and otherwise null.
 */
package com.gardafen.members.sdk;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Run-time environment settings of the SDK. The base-URL override points the program at another
 * server (for example a server on this machine): it is set with {@code config.set(new Config(url))}
 * or with the system property {@value #BASE_URL_OVERRIDE_PROPERTY}; when neither is set, ApiClient
 * keeps its configured base URL.
 */
public final class SdkEnvironment {

    /** System property read when no override was set on the config. */
    public static final String BASE_URL_OVERRIDE_PROPERTY = "gardafen.baseUrlOverride";

    /**
     * Starts with no value of its own, so the system property decides until another Config is set.
     */
    public static final AtomicReference<Config> config = new AtomicReference<>(new Config(null));

    private SdkEnvironment() {
    }

    public static final class Config {
        private final String baseUrlOverride;

        public Config(String baseUrlOverride) {
            this.baseUrlOverride = baseUrlOverride;
        }

        /**
         * The URL that replaces ApiClient's base URL, or null to keep it.
         */
        public String getBaseUrlOverride() {
            // An empty string counts as unset, so with new Config("") the property still applies.
            if (baseUrlOverride != null && !baseUrlOverride.isEmpty()) {
                return baseUrlOverride;
            }
            String property = System.getProperty(BASE_URL_OVERRIDE_PROPERTY);
            return (property != null && !property.isEmpty()) ? property : null;
        }
    }
}
