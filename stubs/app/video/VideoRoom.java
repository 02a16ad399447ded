// A stand-in for the video service's room. No video service is available, so no media flows: the
// room puts its own view (the overlay the app gives it plus a bar with the exit, upload and help
// controls) into the container and joins through the program's own join pipeline
// (PatientJoinConnector: the handshake with the join token of the auth details, then polling with
// the waiting token until the server says "session_is_ready"). Then it shows the call's views and
// controls (VideoCallController) and reports itself connected and ready on the main thread. On
// disconnect it stops the pipeline, reports the call's statistics and tears its views down.
package app.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.connector.ConnectorFactory;
import app.connector.JoinProcessFactory;
import app.event.ConnectorEvent;
import app.localization.ExecutionContext;
import app.model.PatientJoinData;
import app.task.TaskHost;
import app.videocall.VideoCallController;
import connector.Connector;
import connector.ConnectorHandler;
import java.util.HashMap;
import kotlin.Unit;
import kotlinx.coroutines.Dispatchers;
import model.CommClientConfig;
import org.json.JSONObject;
import session.SessionPayload;

public final class VideoRoom {
    private static float[] spinnerCenter;

    private final Context context;
    private final FrameLayout container;
    private final VideoAuthDetails authDetails;
    private final int barColor;
    private final StatsReporter.StatsCallback statsCallback;
    private final VideoLogger logger;
    private final ExecutionContext localizer;
    private final Runnable onError;
    private final Runnable onHideLoading;
    private final Runnable onReady;
    private final long consultId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout roomView;
    private LinearLayout controls;
    private Button exitButton;
    private Button uploadButton;
    private Button helpButton;
    private View overlayView;
    private boolean connected;
    private boolean closed;
    private boolean paused;
    private TaskHost connector;
    private VideoCallController call;
    private long connectedAt;

    private final logging.Logger joinLog = new logging.Logger() {
        @Override
        public void debug(String message) {
            log(VideoLogger.LogLevel.INFO, message);
        }

        @Override
        public void info(String message) {
            log(VideoLogger.LogLevel.INFO, message);
        }

        @Override
        public void error(String message) {
            log(VideoLogger.LogLevel.ERR, message);
        }
    };

    private VideoRoom(Builder builder) {
        context = builder.context;
        container = builder.container;
        authDetails = builder.authDetails;
        barColor = builder.barColor;
        statsCallback = builder.statsCallback;
        logger = builder.logger;
        localizer = builder.localizer;
        onError = builder.onError;
        onHideLoading = builder.onHideLoading;
        onReady = builder.onReady;
        consultId = builder.consultId;
    }

    /** Where the loading spinner stood on screen (x, y), for the room's own loading animation. */
    public static void setSpinnerCenter(float[] center) {
        spinnerCenter = center;
    }

    private String text(String key) {
        return localizer != null ? localizer.getString(key) : key;
    }

    private void log(VideoLogger.LogLevel level, String msg) {
        if (logger != null) {
            logger.log(level, msg);
        }
    }

    private void open() {
        if (container == null || authDetails == null) {
            log(VideoLogger.LogLevel.ERR, "video room for consult " + consultId + " has no container or auth details");
            if (onError != null) {
                handler.post(onError);
            }
            return;
        }
        roomView = new FrameLayout(context);
        roomView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.END);
        controls.setBackgroundColor(barColor);
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        helpButton = addControl(text("Help"));
        uploadButton = addControl(text("Upload image"));
        exitButton = addControl(text("Exit"));
        helpButton.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
        roomView.addView(controls, controlParams);
        container.addView(roomView);
        join();
    }

    /** Starts the program's join pipeline; the room connects once the provider is there. */
    private void join() {
        JSONObject auth = authDetails.getJson();
        CommClientConfig config = new CommClientConfig(1000, 1000, auth.optString("handshake_url"));
        ConnectorFactory factory = new ConnectorFactory(type -> {
            throw new UnsupportedOperationException("no media service for " + type);
        }, new JoinProcessFactory(joinLog, Dispatchers.getIO(), config), joinLog, Dispatchers.getIO());
        PatientJoinData data = new PatientJoinData(auth.optString("token"), 60_000L, 120_000L, 60_000L,
                () -> {
                    handler.post(this::failed);
                    return Unit.INSTANCE;
                }, () -> Unit.INSTANCE);
        connector = factory.createPatientJoinConnector(data, status -> { }, new ConnectorHandler() {
            @Override
            public void onConnectorStarted(Connector connector) {
                // called when the pipeline stops: aborted by disconnect, or failed
                handler.post(() -> failed());
            }

            @Override
            public void onConnectorFinished(ConnectorEvent event) {
            }
        });
        connector.setCallback(() -> handler.post(this::connected));
        connector.getResult();
    }

    private void failed() {
        if (closed || connected) {
            return;
        }
        log(VideoLogger.LogLevel.ERR, "video room for consult " + consultId + " could not join");
        if (onError != null) {
            onError.run();
        }
    }

    private void connected() {
        if (closed) {
            return;
        }
        connected = true;
        connectedAt = System.currentTimeMillis();
        call = new VideoCallController.Builder(context)
                .setContainer(roomView)
                .setSessionPayload(new SessionPayload(new SessionPayload.Session("none"), new JSONObject()))
                .setVideoSource(localizer)
                .setLogger(joinLog)
                .setParticipantName("member")
                .build();
        call.setHangupCallback(() -> {
            exitButton.performClick();
            return Unit.INSTANCE;
        });
        log(VideoLogger.LogLevel.INFO, "video room connected for consult " + consultId);
        report("log", "connected");
        if (onHideLoading != null) {
            onHideLoading.run();
        }
        if (onReady != null) {
            onReady.run();
        }
    }

    /** Hands one statistics payload to the app, off the main thread as the service's reporter does. */
    private void report(String key, Object value) {
        if (statsCallback == null) {
            return;
        }
        HashMap<String, Object> stats = new HashMap<>();
        stats.put("consult_id", consultId);
        stats.put(key, value);
        new Thread(() -> statsCallback.onStats(stats), "video-stats").start();
    }

    private Button addControl(String label) {
        Button button = new Button(context);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setContentDescription(label);
        controls.addView(button);
        return button;
    }

    /** Puts the app's view over the room, under the controls. */
    public void setOverlayView(View view) {
        if (roomView == null) {
            return;
        }
        if (overlayView != null) {
            roomView.removeView(overlayView);
        }
        overlayView = view;
        roomView.addView(view, 0);
    }

    public void setOnExitClickListener(View.OnClickListener listener) {
        if (exitButton != null) {
            exitButton.setOnClickListener(listener);
        }
    }

    public void setOnUploadImageClickListener(View.OnClickListener listener) {
        if (uploadButton != null) {
            uploadButton.setOnClickListener(listener);
            uploadButton.setVisibility(View.VISIBLE);
        }
    }

    public void setOnHelpClickListener(View.OnClickListener listener) {
        if (helpButton != null) {
            helpButton.setOnClickListener(listener);
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    /** The id of the right-hand control (exit), or View.NO_ID before the room has a view. */
    public int getRightControlId() {
        return exitButton != null ? exitButton.getId() : View.NO_ID;
    }

    public boolean isControlsExpanded() {
        return areControlsVisible();
    }

    public boolean areControlsVisible() {
        return controls != null && controls.getVisibility() == View.VISIBLE;
    }

    public void showControls() {
        if (controls != null) {
            controls.setVisibility(View.VISIBLE);
        }
    }

    /** A room in the background (another screen pushed over the call) is hidden. */
    public void setInForeground(boolean inForeground) {
        if (roomView != null) {
            roomView.setVisibility(inForeground ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** Removes the room's view and runs the callback once the room is closed. */
    public void disconnect(Runnable callback) {
        if (closed) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        closed = true;
        if (connector != null) {
            connector.start();
        }
        if (call != null) {
            HashMap<String, Object> stat = new HashMap<>();
            stat.put("duration_seconds", (System.currentTimeMillis() - connectedAt) / 1000);
            stat.put("participants", call.getVideoRoomAdapter().getSubscribers() == null ? 0 : call.getVideoRoomAdapter().getSubscribers().size());
            report("conference_statistic", new JSONObject(stat));
            call.disconnect(null);
        }
        connected = false;
        if (roomView != null && container != null) {
            container.removeView(roomView);
        }
        roomView = null;
        controls = null;
        log(VideoLogger.LogLevel.INFO, "video room disconnected for consult " + consultId);
        if (callback != null) {
            callback.run();
        }
    }

    public static final class Builder {
        private final Context context;
        private FrameLayout container;
        private VideoAuthDetails authDetails;
        private int barColor;
        private StatsReporter.StatsCallback statsCallback;
        private VideoLogger logger;
        private ExecutionContext localizer;
        private Runnable onError;
        private Runnable onHideLoading;
        private Runnable onReady;
        private long consultId = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContainer(FrameLayout container) {
            this.container = container;
            return this;
        }

        public Builder setAuthDetails(VideoAuthDetails authDetails) {
            this.authDetails = authDetails;
            return this;
        }

        public Builder setBarColor(int barColor) {
            this.barColor = barColor;
            return this;
        }

        public Builder setStatsCallback(StatsReporter.StatsCallback statsCallback) {
            this.statsCallback = statsCallback;
            return this;
        }

        public Builder setLogger(VideoLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder setLocalizer(ExecutionContext localizer) {
            this.localizer = localizer;
            return this;
        }

        public Builder setOnError(Runnable onError) {
            this.onError = onError;
            return this;
        }

        public Builder setConnectionCallbacks(Runnable onHideLoading, Runnable onReady) {
            this.onHideLoading = onHideLoading;
            this.onReady = onReady;
            return this;
        }

        public Builder setConsultId(long consultId) {
            this.consultId = consultId;
            return this;
        }

        public VideoRoom build() {
            VideoRoom room = new VideoRoom(this);
            room.open();
            return room;
        }
    }
}
