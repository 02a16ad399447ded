/*
 * Runs a video visit screen. On entry it resolves the consult id and video auth details, requests
 * the video permissions, then builds a VideoRoom in the video container, starts waiting-room
 * status polling and wires the room's exit, upload and help controls. A local broadcast receiver
 * turns polling results into status text and ends the consult when the status becomes Completed or
 * Cancelled. Ending goes through endConsult, which disconnects the room and then either finishes a
 * video-only activity or clears the call flags on GardafenSdk and the activity. Location updates
 * for the consult are posted to a configured URL on a background thread.
 */
package app.screens;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenDialog;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.CarouselFieldView;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaFieldView;

import app.video.StatsReporter;
import app.video.VideoAuthDetails;
import app.video.VideoLogger;
import app.video.VideoRoom;

import app.attachment.AppUtils;
import app.attachment.EventCategory;
import app.attachment.FormFieldView;
import app.attachment.PermissionResultListener;
import app.attachment.PermissionsList;
import app.attachment.StateListener;
import app.attachment.TdLog;
import app.attachment.ColorUtils;
import app.attachment.ActionParser;

import app.event.AppEvent;
import app.event.EventSource;

import app.screen.BaseScreen;

import app.thread.ThreadHelper;

import app.util.LocationUtils;

import res.AnimRes;
import res.IdRes;

import app.localization.ExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final  class VideoVisitScreen2 extends VideoVisitScreen {

    /**
     * Null until permissions are granted in onScreenEnter, and it stays null after an early error
     * or a denial. This is why the lifecycle methods check it before use.
     */
    private VideoRoom videoRoom;
    /**
     * First child screen of this screen. Its fields become the overlay in showVideoLayout, and its
     * bar color tints the room.
     */
    private Screen childScreen;
    /**
     * The field named "exitButton" from the most recently shown exit dialog. onFieldAction
     * compares against it by identity to treat a click on it as leaving the visit.
     */
    private FormField exitButton;
    /**
     * The "consultStateText" view from the overlay. The status receiver writes into it and skips
     * text updates while it is null.
     */
    private TextView statusText;
    private Screen imageUploadScreen;
    private Screen helpScreen;
    private CarouselFieldView scrollView;
    private LinearLayout fieldsContainer;
    /**
     * Name of the screen pushed over the call that made the call bar visible. updateCallBar uses
     * it so that dismissing a different screen does not hide the bar.
     */
    private String activeScreenName;
    /**
     * Raw color string from the child screen, reused as the color of the fallback exit dialog's
     * confirm button. It keeps the "purple" default when the child screen gives none.
     */
    private String barColor = "purple";
    /**
     * When this is a CtaFieldView it also supplies the spinner center for the room, and its
     * spinner is hidden once the connection callbacks fire.
     */
    public StateListener loadingIndicator;

    /**
     * Set true on entry and cleared by resetVideoCall, exitVideoRoom and onVideoReady.
     */
    public boolean inCall = false;

    /**
     * Returns the app to its non-call state after a connection error, missing data or a permission
     * denial. It hides the spinner, shows the call bar, clears global registration and the active
     * video screen, re-enables tracking and accessibility, and in video-only mode finishes the
     * activity. With error true it first shows a localized error message.
     */
    private void resetVideoCall(boolean error) {
        if (error) {
            mainActivity.showError(GardafenSdk.analytics.localize("Error connecting to video call. Please try again later."));
        }
        if(loadingIndicator != null) {
            loadingIndicator.hideLoading();
        }
        setCallBarVisible(true);
        GardafenSdk.isRegistered = false;
        mainActivity.onVideoCallEnded();
        context.activeVideoScreen = null;
        inCall = false;
        GardafenSdk.isTrackingEnabled = true;
        restoreAccessibility();
        if (AppUtils.isVideoOnlyMode() && AppUtils.isVideoOnlyActivity(mainActivity)) {
            mainActivity.finish();
        }
    }

    /**
     * Asks for a precise fix only when a consult id and a send URL exist. logLocationError is the
     * failure callback, and this screen is passed as the receiver of updates handled in
     * onLocationChanged.
     */
    private void requestPreciseLocation() {
        if(canSendLocation()){
            mainActivity.locationHelper.requestPreciseLocation(
                    this::logLocationError , this);
        } 
    }
    /**
     * Runs onGranted at once when every video permission is already held. Otherwise, unless
     * another request is in flight, it installs a result listener, marks a request as pending and
     * asks the system with request code 56789. While another request is pending, neither runnable
     * runs.
     */
    private void runWithPermissions(final Runnable onGranted, final Runnable onDenied) {
        if (AppUtils.hasPermissions(mainActivity, PermissionsList.VIDEO_PERMISSIONS)) {
            onGranted.run();
        } else if (!mainActivity.isRequestingPermissions()) {
            mainActivity.setPermissionResultListener(new PermissionResultListener() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // The pending flag is cleared for any request code, so a later call can ask
                    // again.
                    mainActivity.permissionRequestPending = false;
                    if (requestCode == 56789) {
                        // For example, results {GRANTED, DENIED} leave granted false and run
                        // onDenied.
                        boolean granted = grantResults.length > 0;
                        // Any single denial counts as a denial. An empty grantResults array, as
                        // from a cancelled request, counts as a denial too.
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                            }
                        }

                        if (granted) {
                            onGranted.run();
                        } else {
                            onDenied.run();
                            if (!AppUtils.isVideoOnlyMode()) {
                                mainActivity.showError(GardafenSdk.analytics.localize("Required permission denied"));
                            }
                        }
                    }
                }
            });
            // Marked before the request is issued; the listener above clears it when the result
            // arrives.
            mainActivity.permissionRequestPending = true;


            // The code passed here must stay equal to the one checked in the listener, or the
            // result is ignored and neither runnable runs.
            mainActivity.requestPermissions((String[]) PermissionsList.VIDEO_PERMISSIONS.toArray(new String[0]), 56789);
        }
    }

    /**
     * Copies the "status_polling_config" screen value into PreferencesStore for the polling
     * service and returns whether polling should run. A missing or non-object config stores the
     * defaults 20, 40, 120 and 3 and enables polling. An object with "enable": false returns false
     * and leaves the stored values untouched. Otherwise each key falls back to its own default, so
     * {"interval_foreground": 10} stores 10, 40, 120 and 3.
     */
    private boolean loadPollingConfig() {
        Object consultPollingConfig = AppUtils.getScreenValue(screen, "status_polling_config");
        final PreferencesStore preferencesStore = PreferencesStore.Companion.getInstance();
        if (!(consultPollingConfig instanceof JSONObject)) {
            preferencesStore.setForegroundPollingInterval(20);
            preferencesStore.setBackgroundPollingInterval(40);
            preferencesStore.setMaxPollingTime(120);
            preferencesStore.setFailureCoefficient(3F);
            return true;
        }

        JSONObject jConfig = (JSONObject) consultPollingConfig;
        TdLog.info(this, "WaitingRoomPolling config: " + jConfig);
        boolean enable = jConfig.optBoolean("enable", true);
        if (!enable) {
            return false;
        }

        int intervalForeground = jConfig.optInt("interval_foreground", 20);
        int intervalBackground = jConfig.optInt("interval_background", 40);
        int maxPollingTime = jConfig.optInt("max_polling_time", 120);
        float failureCoefficient = (float) jConfig.optDouble("failure_coefficient", 3.0);

        preferencesStore.setForegroundPollingInterval(intervalForeground);
        preferencesStore.setBackgroundPollingInterval(intervalBackground);
        preferencesStore.setMaxPollingTime(maxPollingTime);
        preferencesStore.setFailureCoefficient(failureCoefficient);

        return true;

    }


    /**
     * Handles polling results broadcast locally under "consult_status_intent" and ignores results
     * for any other consult.
     */
    private BroadcastReceiver consultStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            Bundle extras = intent.getExtras();
            String statusTextString = extras.getString("status_text");
            // getInt yields 0 when the extra is missing, so such a broadcast only matches a
            // consult id of 0.
            int receivedConsultId = extras.getInt("consultation_id");
            String consultStatus = extras.getString("consult_status");

            if (receivedConsultId != consultId) {
                return;
            }

            // The stored consult status is updated only when status text comes with it and the
            // status view exists.
            if (statusTextString != null && statusText != null) {
                statusText.setText(statusTextString);
                statusText.setContentDescription(statusTextString);
                PreferencesStore.Companion.getInstance().setConsultStatus(consultStatus);
            }

            // The comparison ignores case, so "completed" also ends the consult. Passing null
            // means no extra step runs before the exit.
            if (consultStatus != null && (consultStatus.equalsIgnoreCase("Completed") || consultStatus.equalsIgnoreCase("Cancelled"))) {
                endConsult(null);
            }
        }
    };



    /**
     * Returns null when the value is absent or not a string, which canSendLocation treats as
     * location sending being off.
     */
    private String getSendLocationUrl() {
        Object url = AppUtils.getScreenValue(screen, "send_location_url");
        return (url instanceof String) ? (String) url : null;
    }


    /**
     * Runs after the room has disconnected. In video-only mode the activity is finished with no
     * transition animation and the runnable is not run. Otherwise the runnable runs first, and
     * then the global call state is cleared.
     */
    private void exitVideoRoom(final Runnable runnable) {
        if (AppUtils.isVideoOnlyMode() && AppUtils.isVideoOnlyActivity(mainActivity)) {
            mainActivity.finish();
            mainActivity.overridePendingTransition(AnimRes.no_animation, AnimRes.no_animation);
        } else {
            if (runnable != null) {
                runnable.run();
            }
            context.activeVideoScreen = null;
            GardafenSdk.isRegistered = false;
            mainActivity.onVideoCallEnded();
            inCall = false;
            GardafenSdk.isTrackingEnabled = true;
        }
    }

    /**
     * Pushes the image upload screen over the call and carries over "member_id" when this screen's
     * params have it. It shows the call bar and records the screen name so that its dismissal
     * hides the bar again, then tells the room it is no longer in the foreground.
     */
    private void onUploadImageClicked(final View view) {
        BaseScreen wrappedScreen = Screen.loadScreenByName(context, imageUploadScreen.name);
        if (requestParams.values.containsKey("member_id")) {
            wrappedScreen.requestParams.values.put("member_id", requestParams.values.get("member_id"));
        }

        activeScreenName = imageUploadScreen.name;
        setCallBarVisible(true);
        mainActivity.navigationController.getCurrentFragment().screenStack.pushScreen(wrappedScreen, null);
        videoRoom.setInForeground(false);

    }

    /**
     * Works like the upload path, but builds the help screen through the screen factory from the
     * already loaded Screen instead of loading it by name.
     */
    private void onHelpClicked(final View view) {
        BaseScreen wrappedScreen = mainActivity.screenFactory.createScreen(helpScreen.osController);
        wrappedScreen.screen = helpScreen;
        activeScreenName = helpScreen.name;
        setCallBarVisible(true);
        mainActivity.navigationController.getCurrentFragment().screenStack.pushScreen(wrappedScreen, null);
        videoRoom.setInForeground(false);
    }

    /**
     * Showing the bar sets the content container's top margin to the bar's layout height so
     * content sits below it. Hiding sets the margin to 0 and forgets activeScreenName. Nothing
     * happens when there is no current bar view.
     */
    private void updateCallBar(boolean visible, String screenDestination) {
        if (GardafenSdk.currentView == null) {
            return;
        }

        if (visible) {
            GardafenSdk.currentView.setVisibility(View.VISIBLE);
            int topMargin = GardafenSdk.currentView.getLayoutParams().height;
            ((ViewGroup.MarginLayoutParams) mainActivity.contentContainer.getLayoutParams()).topMargin = topMargin;
        } else {
            // if we are opening a screen different from the one that hid the App bar
            // and if this method is called then we won't hide app bar
            if (screenDestination != null && activeScreenName != null && !screenDestination.equals(activeScreenName)) {
                // For example, with activeScreenName "ImageUploadInfo", dismissing toward
                // "ConsultationHelpModal" returns here and the bar stays. A null destination
                // always hides it.
                return;
            }

            GardafenSdk.currentView.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) mainActivity.contentContainer.getLayoutParams()).topMargin = 0;
            activeScreenName = null;
        }
    }

    private void onExitClicked(final View view) {
        showExitDialog();
    }

    /**
     * Passing a null destination makes a hide request unconditional.
     */
    private void setCallBarVisible(boolean visible) {
        updateCallBar(visible, null);
    }

    /**
     * Resets the navigation container to normal focus order and automatic accessibility
     * importance. It is called whenever the call resets or ends.
     */
    private void restoreAccessibility() {
        if (mainActivity.navigationController != null) {
            mainActivity.navigationController.getContainerView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            mainActivity.navigationController.getContainerView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    /**
     * Runs each action in the screen's "exit_actions" array in order. Entries the parser cannot
     * turn into an action are skipped, and a missing or non-array value does nothing. Both callers
     * run it before endConsult.
     */
    private void runExitActions() {
        Object exitActions = AppUtils.getScreenValue(screen, "exit_actions");
        if (exitActions instanceof JSONArray) {
            JSONArray jActions = (JSONArray) exitActions;
            for (int i = 0; i < jActions.length(); ++i) {
                FieldAction action = ActionParser.parseAction(jActions.optJSONObject(i));
                if (action == null) {
                    continue;
                }
                TdLog.info(this, "Video room exit action: " + action);
                performAction(action, null, true);
            }
        }
    }
    /**
     * Builds the overlay from the child screen's fields in a white container that is set as the
     * room's overlay, then fades it in after its first layout. Fields whose params contain
     * "TDFieldOptionIgnore" are not added.
     */
    private void showVideoLayout() {
        if (loadingIndicator != null) {
            loadingIndicator.hideLoading();
        }

        // Converts the 20 dp margins below to pixels; for example, a density of 2.0 gives 40 px.
        final float density = mainActivity.getResources().getDisplayMetrics().density;

        if (childScreen == null) {
            return;
        }

        fieldsContainer = new LinearLayout(context);
        fieldsContainer.setOrientation(LinearLayout.VERTICAL);
        fieldsContainer.setBackgroundColor(Color.WHITE);
        // Starts fully transparent so the layout listener below can fade it in.
        fieldsContainer.setAlpha(0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fieldsContainer.setLayoutParams(params);
        videoRoom.setOverlayView(fieldsContainer);

        for (FormField field : childScreen.fields) {
            if(!field.params.contains("TDFieldOptionIgnore")){
                addFieldView(fieldsContainer, null, field);
                // Only fields whose view has margin layout params get custom margins or wiring;
                // the rest stay as they were added.
                if (field.view == null || !(field.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                    continue;
                }
                final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) field.view.getLayoutParams();

                if (field.name.equals("gardafenLogo")) {
                    marginLayoutParams.topMargin = Math.round(20f * density);
                } else if (field.name.equals("consultStateText") && field.view instanceof TextView) {
                    statusText = (TextView) field.view;
                    statusText.setGravity(Gravity.CENTER);
                    statusText.setText(GardafenSdk.analytics.localize("Loading your visit status..."));
                    statusText.setContentDescription(GardafenSdk.analytics.localize("Loading your visit status..."));

                    if(videoRoom != null) {
                        // Forward and down focus move from the status text to the room's right
                        // control. Left and up point at the status text itself, so focus does not
                        // leave it in those directions.
                        int videoRightControlId = videoRoom.getRightControlId();
                        statusText.setNextFocusForwardId(videoRightControlId);
                        statusText.setNextFocusDownId(videoRightControlId);
                    }
                    statusText.setNextFocusLeftId(statusText.getId());
                    statusText.setNextFocusUpId(statusText.getId());

                    // The focus event is sent 800 ms later on the main handler, after the overlay
                    // has already been handed to the room.
                    mainActivity.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            statusText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 800);

                    marginLayoutParams.topMargin = Math.round(20f * density);
                    marginLayoutParams.bottomMargin = 0;
                }  else if (field.view instanceof CarouselFieldView) {
                    scrollView = (CarouselFieldView) field.view;
                    scrollView.setOnScrollListener(new CarouselFieldView.OnScrollListener() {
                        @Override
                        public void onScroll() {
                            // Scrolling the carousel brings the room's controls back when they are
                            // collapsed.
                            if (!videoRoom.isControlsExpanded()) {
                                videoRoom.showControls();
                            }
                        }
                    });
                }
            }
        }

        // The listener removes itself after its first call, so the 750 ms fade from alpha 0 to 1
        // runs only once.
        fieldsContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(750);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        fieldsContainer.setAlpha((float) valueAnimator.getAnimatedValue());
                    }
                });
                animator.start();
                fieldsContainer.removeOnLayoutChangeListener(this);
            }
        });
    }

    private void startWaitingRoomPolling() {
        // Polling runs only when loadPollingConfig allows it. The consult id and start time are
        // saved before the service starts, and the receiver registered below is unregistered in
        // onScreenDestroy.
        final boolean isPollingEnabled = loadPollingConfig();

        if (!isPollingEnabled) {
            return;
        }

        final PreferencesStore prefs = PreferencesStore.Companion.getInstance();
        prefs.setConsultationId(consultId);
        final Intent intent = new Intent(mainActivity, WaitingRoomPollingService.class);
        prefs.setPollingStartTime(System.currentTimeMillis());
        mainActivity.startService(intent);

        // BroadcastReceiver to update status text an close video room when consult is completed or cancelled
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(consultStatusReceiver,
                new IntentFilter("consult_status_intent"));
    }

    /**
     * Uses the loading button's spinner center for the room and turns tracking off only when the
     * indicator is a CtaFieldView. Tracking is turned back on in onVideoReady or on reset. The
     * upload and help buttons are wired only if the tracker finds the screens "ImageUploadInfo"
     * and "ConsultationHelpModal".
     */
    private void bindVideoControls() {
        if (loadingIndicator instanceof CtaFieldView) {
            VideoRoom.setSpinnerCenter(((CtaFieldView) loadingIndicator).getSpinnerCenterLocation());
            GardafenSdk.isTrackingEnabled = false;
        }

        setCallBarVisible(false);
        GardafenSdk.isRegistered = true;

        videoRoom.setOnExitClickListener(view1 -> onExitClicked(view1));

        imageUploadScreen = GardafenSdk.tracker.findScreen("ImageUploadInfo");
        if (imageUploadScreen != null) {
            videoRoom.setOnUploadImageClickListener(v -> onUploadImageClicked(v));
        }

        helpScreen = GardafenSdk.tracker.findScreen("ConsultationHelpModal");
        if (helpScreen != null) {
            videoRoom.setOnHelpClickListener(v -> onHelpClicked(v));
        }
    }

    /**
     * Location is sent only when there is a screen, a consult id other than -1 and a string send
     * URL.
     */
    private boolean canSendLocation(){
        return screen != null && consultId != -1 && getSendLocationUrl() != null;
    }

    /**
     * A screen dialog named "exitDialog" takes precedence. Otherwise a generic alert is built with
     * a localized question, a confirm button in barColor that runs the exit actions and ends the
     * consult, and the platform "no" text as the other button.
     */
    private void showExitDialog() {

        for (ScreenDialog dialog : screen.dialogs) {
            if (dialog.getName().equals("exitDialog")) {
                showDialog(dialog);
                return;
            }
        }

        final List<FormField> buttons = new ArrayList<>();
        FormField exitButton = new FormField();
        exitButton.title = mainActivity.getString(android.R.string.yes);
        exitButton.color = barColor;
        exitButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                mainActivity.dismissAlert(true);
                // The visit is flagged as being left before the exit actions run and the room
                // disconnects.
                mainActivity.setLeavingVisit(true);
                runExitActions();
                endConsult(null);
            }
        };

        buttons.add(exitButton);

        final String message = GardafenSdk.analytics.localize("Are you sure you want to leave this Video visit?");
        final String rightButtonText = mainActivity.getString(android.R.string.no);
        mainActivity.showAlertDialog(null, null, message, rightButtonText, buttons, false, null);
    }

    /**
     * Remembers the dialog's "exitButton" field so onFieldAction can recognize a click on it.
     */
    private void showDialog(final ScreenDialog dialog) {
        // Find Exit button
        for (final FormField field : dialog.getFields()) {
            if (field.name.equals("exitButton")) {
                exitButton = field;
                break;
            }
        }

        // Unless the video room is connected, the exit button only dismisses the dialog.
        if (exitButton != null && (videoRoom == null || !videoRoom.isConnected())) {
            // The field's action is rewritten in place on that dialog's field object, so the value
            // also holds when the dialog is shown again.
            exitButton.action.value = "dismiss";
        }

        mainActivity.showScreenDialog(this, dialog);
    }

    @Override
    public void onScreenEnter(final AppEvent enterAction, final HashMap<EventSource, Object> identifiers) {
        super.onScreenEnter(enterAction, identifiers);
        inCall = true;

        final FrameLayout container = mainActivity.findViewById(IdRes.video_container);

        consultId = getConsultId();
        TdLog.info(this, "consultId: " + consultId);

        if (consultId == -1) {
            TdLog.error(this, "Error: consultId not found ");
            endCallWithError();
            return;
        }
        if(AppUtils.isVideoOnlyMode()) {
            // In video-only mode the consult id is narrowed to int and used as the active tab.
            GardafenSdk.activeTab = (int) consultId;
        }
        final JSONObject authDetailsJson = loadVideoAuthDetails(consultId);
        if (authDetailsJson == null) {
            TdLog.error(this, "Error: videoAuthDetails not found ");
            endCallWithError();
            return;
        }

        final VideoAuthDetails videoAuthDetails = VideoAuthDetails.fromJson(authDetailsJson);
        if (videoAuthDetails == null) {
            TdLog.error(this, "Error: videoAuthDetails missing info");
            endCallWithError();
            return;
        }

        runWithPermissions(
                new Runnable() {
                    @Override
                    public void run() {

                        // The child screen's bar color overrides the default tint. The raw string
                        // is also stored in the barColor field for the fallback exit dialog.
                        int barColor = ColorUtils.getDefaultColor(context);

                        if (screen.childScreens.size() > 0) {
                            childScreen = screen.childScreens.get(0);

                            if (!childScreen.barColor.isEmpty()) {
                                barColor = ColorUtils.parseColor(context, childScreen.barColor);

                                VideoVisitScreen2.this.barColor = childScreen.barColor;
                            }
                        }

                        // Stats carrying "conference_statistic" go to the conference stats
                        // endpoint, and anything else goes to the video log endpoint. Nothing is
                        // sent when there is no API client.
                        final StatsReporter.StatsCallback statsCallback = stats -> {
                            if (GardafenSdk.apiClient != null) {
                                if (stats.containsKey("conference_statistic")) {
                                    GardafenSdk.apiClient.makeApiCall(ApiClient.HttpMethod.POST, "/api/v2/conference_stats", stats, false);
                                } else {
                                    GardafenSdk.apiClient.makeApiCall(ApiClient.HttpMethod.POST, "/video/log", stats, false);
                                }
                            }
                        };

                        // INFO and ERR messages also go to TdLog, while every level is logged to
                        // analytics.
                        final VideoLogger videoLogger = new VideoLogger() {
                            @Override
                            public void log(final LogLevel level, final String msg) {
                                if (level == LogLevel.INFO) {
                                    TdLog.info(this, msg);
                                } else if (level == LogLevel.ERR) {
                                    TdLog.error(this, msg);
                                }
                                GardafenSdk.analytics.log(EventCategory.UI, msg);
                            }
                        };

                        // Adapts the SDK localizer to the room's ExecutionContext, forwarding the
                        // format arguments.
                        final ExecutionContext executionContext = (str, args) -> localize(str, args);

                        final Runnable onErrorConnecting = () -> {
                            onConnectError();
                        };

                        final Runnable onHideLoading = () -> {
                            hideLoadingIndicator();
                        };

                        final Runnable onReady = () -> {
                            onVideoReady();
                        };

                        videoRoom = new VideoRoom.Builder(context)
                                .setContainer(container)
                                .setAuthDetails(videoAuthDetails)
                                .setBarColor(barColor)
                                .setStatsCallback(statsCallback)
                                .setLogger(videoLogger)
                                .setLocalizer(executionContext)
                                .setOnError(onErrorConnecting)
                                .setConnectionCallbacks(onHideLoading, onReady)
                                .setConsultId(consultId)
                                .build();

                        // Once the room exists, polling starts first, then the controls are wired
                        // and the activity is told about the room. The waiting room timestamp is
                        // reset to -1 before location is requested.
                        startWaitingRoomPolling();
                        bindVideoControls();
                        mainActivity.onVideoRoomCreated();
                        PreferencesStore.Companion.getInstance().setWaitingRoomTimestamp(-1L);
                        // request the precise location for this consult
                        requestPreciseLocation();
                    }

                    private  String localize(String input, Object[] args) {
                        return GardafenSdk.analytics.localize(input , args);
                    }

                    private void onConnectError() {
                        resetVideoCall(true);
                    }
                    private void onVideoReady() {
                        // The overlay appears 500 ms after the room is ready, while the activity's
                        // loading overlay is hidden right away.
                        mainActivity.getMainHandler().postDelayed(this::showLayout, 500);
                        mainActivity.loadingOverlay.setVisibility(View.GONE);
                        inCall = false;
                        GardafenSdk.isTrackingEnabled = true;
                    }
                    private void hideLoadingIndicator() {
                        if (loadingIndicator instanceof CtaFieldView) {
                            loadingIndicator.hideLoading();
                        }
                    }

                    private void showLayout() {
                        showVideoLayout();
                    }

                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (loadingIndicator != null) {
                            loadingIndicator.hideLoading();
                        }
                        resetVideoCall(false);
                    }
                }
        );
    }

    private void endCallWithError() {
        resetVideoCall(true);
    }

    @Override
    public void onScreenExit() {
        super.onScreenExit();
        GardafenSdk.isRegistered = false;
        mainActivity.onVideoCallEnded();
    }

    @Override
    public void onFieldAction(final FieldAction fieldAction, final FormField field) {
        if (exitButton != null && exitButton == field) {
            runExitActions();
            endConsult(null);
        }

        super.onFieldAction(fieldAction, field);
    }

    /**
     * Restores accessibility, turns tracking off and shows the bar at once. The exit step waits
     * for the room's disconnect callback. When videoRoom is null, only these first three steps
     * run.
     */
    public void endConsult(Runnable runnable) {
        restoreAccessibility();
        GardafenSdk.isTrackingEnabled = false;
        setCallBarVisible(true);

        if (null != videoRoom ) {
            videoRoom.disconnect(() -> exitVideoRoom(runnable));
        }
    }

    @Override
    public void onScreenPause() {
        super.onScreenPause();
        if (null != videoRoom ) {
            videoRoom.pause();
        }
    }

    /**
     * Permissions are checked again on every resume, and the consult ends if they were revoked. If
     * a request is already pending, neither branch runs.
     */
    @Override
    public void onScreenResume() {
        super.onScreenResume();
        runWithPermissions(
                new Runnable() {
                    @Override
                    public void run() {
                        if (null != videoRoom ) {
                            videoRoom.resume();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        endConsult(null);
                    }
                }
        );
    }

    /**
     * A back press with hidden controls only reveals them. With controls visible, or with no room,
     * it asks whether to leave the visit.
     */
    public void onBackPressed() {
        if (videoRoom != null && !videoRoom.areControlsVisible()) {
            videoRoom.showControls();
        } else {
            showExitDialog();
        }
    }

    /**
     * The room returns to the foreground only when no screens are presented over it. The bar is
     * then hidden unless the dismissed screen differs from the one that showed it.
     */
    public void onScreenDismissed(final String screenDestination) {
        if (!mainActivity.navigationController.getCurrentFragment().screenStack.hasPresentedScreens()) {
            if(videoRoom != null){
                videoRoom.setInForeground(true);
            }

        }

        updateCallBar(false, screenDestination);


    }

    @Override
    public void onScreenDestroy() {
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(consultStatusReceiver);
        if (fieldsContainer != null) {
            for (int i = 0; i < fieldsContainer.getChildCount(); i++) {
                View child = fieldsContainer.getChildAt(i);
                if (child instanceof FormFieldView) {
                    ((FormFieldView) child).refresh();
                }
            }
        }
    }

    private void logLocationError() {
        TdLog.debug(this, "Unable to get user precise location");
    }

    /**
     * Posts the whole requestParams values map, which by then holds the location and "consult_id"
     * added in onLocationChanged.
     */
    private void sendLocation(String sendLocationUrl) {
        GardafenSdk.apiClient.makeApiCall(ApiClient.HttpMethod.POST, sendLocationUrl, requestParams.values, false);
    }

    /**
     * Once permission is granted, location updates are requested again with this screen as the
     * receiver and null for the other arguments.
     */
    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        TdLog.info(this, "Location permission granted");
        //re-request precise location
        mainActivity.locationHelper.requestLocationUpdates(this, null, null, null);
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // location updated, send it for this consult
        if(!canSendLocation()){
            return;
        }
        // The location and consult id are written into the shared requestParams map, so they stay
        // there after this send.
        LocationUtils.putLocation(requestParams, location);
        requestParams.values.put("consult_id", consultId);
        final String sendLocationUrl = getSendLocationUrl();
        if (sendLocationUrl == null) {
            return;
        }
        // The network call runs on a separate named thread, off the thread that delivered the
        // location.
        ThreadHelper.INSTANCE.newThread(
                () -> sendLocation(sendLocationUrl), "Location send thread"
        ).start();
    }


}
