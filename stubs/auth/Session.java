// A stand-in for the QuickBlox SDK's session: the result type of the session requests that
// PerformerFactory prepares. No QuickBlox service is available, so none is ever created.
package auth;

public class Session {
}
