// A stand-in for the QuickBlox SDK's session base: session requests need the SDK to be set up
// first, which this stand-in records on first use.
package auth;

public class BaseAuth {
    private static boolean initialized;

    public static synchronized void ensureInitialized() {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
