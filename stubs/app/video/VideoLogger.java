// A stand-in for the video service's logger: the app supplies it to receive the service's log
// lines.
package app.video;

public interface VideoLogger {
    enum LogLevel {
        INFO,
        ERR
    }

    void log(LogLevel level, String msg);
}
