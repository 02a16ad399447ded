/*
 * Holds the listener interface for a watched request's outcome; the class itself cannot be
 * instantiated.
 */
package app.state;

/**
 * Watches the state of a running request and reports its outcome: whether it succeeded and the
 * status code it ended with.
 */
public final class StateMonitor {

  private StateMonitor() {
  }

  /** Told the outcome of a watched request. */
  public interface StateListener {
    /**
     * The success flag and the status code arrive together in one call.
     */
    void onStateChanged(boolean success, int statusCode);
  }
}
