// A stand-in for the QuickBlox SDK's session base: session requests set the SDK up first; with no
// QuickBlox service there is nothing to set up.
package auth;

public class BaseAuth {
    public static void ensureInitialized() {
    }
}
