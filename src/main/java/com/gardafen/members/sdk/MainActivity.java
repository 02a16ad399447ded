/*
 * Owns start-up and the app-wide state that other code reaches through static fields and through
 * the many aliases of the root NavigationController. onCreate fills GardafenSdk's shared statics
 * and builds the view tree, and showSplashScreen starts the download chain. storeScreens records
 * the first initial screen, which showMainScreen later shows unless a warning alert holds it back
 * until proceed. Alongside, it runs the session timers: every user interaction restarts two
 * alarms, and their broadcasts come back to sessionTimerReceiver, which warns the member or signs
 * them out.
 */
package com.gardafen.members.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Pair;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;

import java.util.HashMap;

import app.attachment.BackgroundDownloader;
import app.attachment.DeepLinkRouter;
import app.tasks.AsyncExecutor;
import app.attachment.LocationPermissionHelper;
import app.attachment.TdLog;
import app.attachment.TranslationLoader;
import app.biometrics.Biometrics;
import com.gardafen.members.sdk.data.ScreenDialog;
import com.gardafen.members.sdk.data.UserData;
import app.screen.BaseScreen;
import app.screen.NavigationController;
import app.screens.BlockingViewController;
import app.screens.MenuScreen;
import res.BiometricsHelper;

/**
 * The launcher activity. Start-up: fills GardafenSdk's statics, creates the ApiClient and the
 * BackgroundDownloader, shows the BlockingViewController while the settings, the initial screens
 * and the logged-in screens download, and then shows the first screen in the root
 * NavigationController.
 */
public class MainActivity extends MainActivity2 implements DeepLinkRouter.DeepLinkController {

    public static MainActivity instance;
    public static MainActivity current;
    /**
     * SessionTimerWorker reads this to decide whether a live activity will handle the session
     * timer broadcasts itself.
     */
    public static MainActivity activeInstance;
    public static MainActivity controller;
    // true between onResume and onPause
    public static boolean isInForeground;
    public static boolean touchIdSupported;
    public static boolean animationsEnabled = true;

    /** A task posted to the main thread. */
    public abstract static class MainThreadTask implements Runnable {
    }

    /** Told when the root navigation is reset (a new root screen); value is the stack depth left. */
    public interface OnResetListener {
        void onReset(int value);
    }

    /** The member's location for the screens: permission, location settings and the device location. */
    public final LocationHelper locationHelper = new LocationHelper(this);

    // the root navigator; the other names are the same object
    public NavigationController navigationController;
    public NavigationController navigator;
    public NavigationController navigation;
    public NavigationController screenController;
    public NavigationController rootController;
    public NavigationController rootNavigation;
    public NavigationController rootNavigationController;
    // the root navigator as the app state: reload(animated, backToRoot, screenName) loads a screen again
    public NavigationController appState;
    public NavigationController screenManager;

    public SideMenu sideMenu;
    public FrameLayout contentContainer;
    /** A screen's "screenDefault" dialog over the screens (BaseScreen.sendEvent shows it where its options say). */
    public dialog.DialogOverlay dialogOverlay;
    public View loadingOverlay;
    public ImageView brandLogo;
    public Bitmap cachedBackground;
    public int cachedBackgroundVersion = -1;

    public boolean navigationPending;
    public boolean blockedByWarning;
    public boolean contextMenuOpen;
    public boolean skipSessionCheck;
    /** The message center's unread count (set by the message center, read by the messages button). */
    public com.gardafen.members.sdk.views.UnreadBadgeView unreadBadge;
    // the same unread count under the name the nav-bar buttons read it by
    public com.gardafen.members.sdk.views.UnreadBadgeView messageInbox;
    // whether leaving the app locks the session; cleared when the member is sent to another app on purpose
    public boolean lockOnLeave = true;

    // what the device offers for biometric login (both names are the same object)
    public Biometrics biometrics;
    public Biometrics biometricHelper;

    // true while the app holds a location permission (updated on resume and permission results)
    public boolean locationEnabled;
    // runs once the screen has settled (accessibility focus of a new screen)
    public Runnable pendingFocusAction;

    // edits of the current screen are dropped when leaving it
    public boolean discardChanges;
    // the member confirmed leaving the video visit / the chat
    public boolean leavingVisit;
    public boolean exitConfirmed;
    public boolean backNavigationAllowed = true;

    /**
     * Only one listener is held; setOnResetListener replaces the previous one.
     */
    private OnResetListener onResetListener;
    // the main screen waits while a warning blocks the start
    private boolean mainScreenPending;

    // name of the first screen of the downloaded initial screens
    private String firstScreenName;

    // the rooted-device check (device attestation); its warning is one of the initial screens
    private app.security.attest.NotificationHelper rootCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on, every static handle points at the newest activity; onDestroy later clears
        // only current and activeInstance, so instance and controller keep pointing here.
        instance = current = activeInstance = controller = this;

        GardafenSdk.appContext = getApplicationContext();
        // Helpers that are already set are reused, not recreated; activityHelper always ends up as
        // the same object as analytics.
        if (GardafenSdk.analytics == null) {
            GardafenSdk.analytics = new SdkHelperBase();
        }
        GardafenSdk.activityHelper = GardafenSdk.analytics;
        if (GardafenSdk.tracker == null) {
            GardafenSdk.tracker = new BiometricsHelper();
        }

        // A stored, non-empty server overrides ApiClient's base URL before the ApiClient instance
        // is fetched below; null or empty keeps the default.
        String server = PreferencesStore.Companion.getInstance().getServer();
        if (server != null && !server.isEmpty()) {
            ApiClient.baseUrl = server;
        }
        // Only the first activity fills currentScreen; later activities keep the value already
        // there.
        if (GardafenSdk.currentScreen == null) {
            GardafenSdk.currentScreen = getString(res.AppStrings.API_REQUEST_TOKEN);
        }
        GardafenSdk.apiClient = ApiClient.getInstance(this, GardafenSdk.currentScreen);
        GardafenSdk.currentUser = GardafenSdk.tracker.loadUserSession();
        if (GardafenSdk.userData == null) {
            GardafenSdk.userData = new UserData();
        }
        biometrics = biometricHelper = new Biometrics(this);
        touchIdSupported = biometrics.isSupported();
        // Checked here, on resume and on every permission result, so it follows permissions that
        // were changed in the system settings while the app was away.
        locationEnabled = LocationPermissionHelper.hasLocationPermission(this);
        if (GardafenSdk.activeFragment == null) {
            GardafenSdk.activeFragment = new BackgroundDownloader((SdkApplication) getApplication());
        }
        screenFactory = new ScreenFactory(this);
        rootCheck = new app.security.attest.NotificationHelper(this);
        unreadBadge = messageInbox = new com.gardafen.members.sdk.views.UnreadBadgeView(this);

        // Children of the FrameLayout draw in the order they are added: content, then the video
        // container, then the side-menu panel, then the dialog overlay on top; showLoading later
        // adds the loading overlay and brings it to the front.
        FrameLayout root = new FrameLayout(this);
        rootLayout = root;
        contentContainer = new FrameLayout(this);
        root.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout videoContainer = new FrameLayout(this); // where the video visit's room shows
        videoContainer.setId(res.IdRes.video_container);
        root.addView(videoContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout menuPanel = new FrameLayout(this);
        root.addView(menuPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sideMenu = new SideMenu(menuPanel);
        // Inflated with root as parent only for its layout parameters (attachToRoot false), then
        // added explicitly on the next line.
        ViewGroup dialogRoot = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_overlay, root, false);
        root.addView(dialogRoot);
        dialogOverlay = new dialog.DialogOverlay(dialogRoot, contentContainer);
        setContentView(root);

        // The launching intent's link is kept before the splash starts the downloads;
        // refreshSideMenu routes it later.
        keepDeepLink(getIntent());
        showSplashScreen();
        androidx.localbroadcastmanager.content.LocalBroadcastManager timers =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        // Both actions share one receiver, which tells them apart by action; it is unregistered in
        // onDestroy.
        timers.registerReceiver(sessionTimerReceiver, new android.content.IntentFilter("warning_timer_intent"));
        timers.registerReceiver(sessionTimerReceiver, new android.content.IntentFilter("logout_timer_intent"));
    }

    /** The session's inactivity limit; the warning comes one minute before it (SessionNotifications). */
    public static final long SESSION_TIMEOUT_MS = 15 * 60 * 1000, SESSION_WARNING_MS = SESSION_TIMEOUT_MS - 60 * 1000;

    /** The session timers (WarningAlarmReceiver, LogoutAlarmReceiver) tell the live activity: warn, or sign out. */
    private final android.content.BroadcastReceiver sessionTimerReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            // Timer broadcasts that arrive after the member signed out are ignored.
            if (GardafenSdk.currentUser == null) return;
            if ("warning_timer_intent".equals(intent.getAction())) {
                // The warning only shows a message; the session goes on until the sign-out alarm
                // fires or the next interaction restarts both timers.
                showError(app.service.SessionNotifications.buildSessionEndingMessage(MainActivity.this));
            } else {
                // Any open alert is closed first; then the session ends and the app returns to the
                // first downloaded screen.
                dismissAlertDialog();
                com.gardafen.members.sdk.data.UserSession.logOutBackgroundTasks();
                showMainScreen();
            }
        }
    };

    /** While a member is signed in, each interaction starts the warning and sign-out alarms over. */
    public void restartSessionTimers() {
        // Without a signed-in member, nothing is scheduled.
        if (GardafenSdk.currentUser == null) return;
        android.app.AlarmManager alarms = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
        // elapsedRealtime also counts time spent asleep, and ELAPSED_REALTIME_WAKEUP wakes the
        // device, so the limit keeps running while the screen is off.
        long now = android.os.SystemClock.elapsedRealtime();
        // Setting an alarm with an equal PendingIntent replaces the earlier alarm, so every
        // interaction pushes both deadlines forward instead of adding more alarms.
        alarms.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, now + SESSION_WARNING_MS,
                sessionAlarm(com.gardafen.members.base.utils.timers.WarningAlarmReceiver.class));
        alarms.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, now + SESSION_TIMEOUT_MS,
                sessionAlarm(com.gardafen.members.base.utils.timers.LogoutAlarmReceiver.class));
    }

    private android.app.PendingIntent sessionAlarm(Class<?> receiver) {
        // Request code 0 with an explicit intent per receiver class gives each receiver one stable
        // PendingIntent, which is what lets set() replace its pending alarm.
        return android.app.PendingIntent.getBroadcast(this, 0, new android.content.Intent(this, receiver),
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The ID verification under way: the capture flow's result (request 663436) goes to its listener. */
    public app.ixsafen.IxsafenAuth ixsafenAuth;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 663436 is handed on, and only while a verification and its capture object
        // exist; the superclass sees every result first.
        if (requestCode == 663436 && ixsafenAuth != null && ixsafenAuth.getIxsafen() != null) {
            ixsafenAuth.getIxsafen().handleActivityResult(resultCode, data, ixsafenAuth.getIxsaFenResultListener());
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press anywhere in the activity restarts the 14- and 15-minute alarms.
        restartSessionTimers();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // A link that arrives while the activity is alive is kept and routed at once; a launch
        // link waits for refreshSideMenu.
        keepDeepLink(intent);
        DeepLinkRouter.routeDeepLink(this, null);
    }

    /** A link that opened the app: its query parameters are kept as the pending deep link. */
    private void keepDeepLink(android.content.Intent intent) {
        android.net.Uri uri = intent != null ? intent.getData() : null;
        // Opaque URIs such as mailto: have no query that can be read, and getQueryParameterNames
        // throws for them.
        if (uri == null || uri.isOpaque()) return;
        JSONObject params = new JSONObject();
        try {
            // A parameter repeated in the query keeps its first value, as getQueryParameter
            // returns, e.g. ?a=1&a=2 stores a as "1".
            for (String name : uri.getQueryParameterNames()) params.put(name, uri.getQueryParameter(name));
        } catch (JSONException e) {
            return;
        }
        // A link without a query still sets a pending link, with an empty object, {}.
        DeepLinkRouter.setPendingDeepLink(params.toString());
    }

    @Override
    public boolean isNavigationBusy() {
        // Without a root navigator, navigation counts as busy.
        return navigationController == null || navigationController.isTransitioning();
    }

    @Override
    public boolean isSuppressed() {
        return blockedByWarning;
    }

    /** The screen the app shows first: the root of the navigation. */
    @Override
    public String getLaunchScreen() {
        // Empty when there is no navigator or its stack is empty; otherwise the name of the bottom
        // screen.
        return navigationController == null || navigationController.screenStack.isEmpty()
                ? "" : navigationController.screenStack.get(0).screenData.name;
    }

    /** Runs the link's action (action_type, with mobile_url as its value) from the top screen. */
    @Override
    public void navigateTo(String actionType, JSONObject params, boolean deepLink) {
        FieldAction action = new FieldAction();
        action.type = actionType;
        // Only mobile_url is read from the link's parameters; a missing one gives an empty value.
        action.value = params.optString("mobile_url");
        // Needs a root navigator with a top screen, since the action is performed from that
        // screen.
        navigationController.getTopScreen().performAction(action, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // Resuming makes the statics point at this activity again.
        current = activeInstance = this;
        locationEnabled = LocationPermissionHelper.hasLocationPermission(this);
        runPendingFocusAction();
        // the top screen (or the modal) hears of it: data that came while away shows (KinsaDataScreen)
        if (rootNavigation != null) rootNavigation.notifyScreenResumed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Updated before the superclass handles the result, so code it calls reads the new
        // permission state.
        locationEnabled = LocationPermissionHelper.hasLocationPermission(this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With this false, SessionTimerWorker posts its notice instead of relying on the screen
        // being visible.
        isInForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionTimerReceiver);
        // The rooted-device check, started once the initial screens were stored, stops with the
        // activity.
        rootCheck.stop();
        // Cleared only while still pointing here, so a newer activity that has already taken over
        // stays registered.
        if (activeInstance == this) activeInstance = null;
        if (current == this) current = null;
    }

    private void setRootNavigation(NavigationController nav) {
        // Every alias holds the same navigator, so code using any of the names sees the
        // replacement at once.
        navigationController = navigator = navigation = screenController = rootController =
                rootNavigation = rootNavigationController = screenManager = appState = nav;
    }

    /** A new root navigator in the content container, replacing the previous one. */
    private NavigationController newRootNavigation() {
        if (navigationController != null) {
            // The old navigator is disposed of and its views removed before the new one takes the
            // container.
            navigationController.dispose();
        }
        contentContainer.removeAllViews();
        NavigationController nav = new NavigationController(this, contentContainer);
        setRootNavigation(nav);
        // The menu screen goes with the old navigation, so refreshSideMenu builds it again for the
        // new one.
        sideMenu.menuScreen = null;
        ((ViewGroup) sideMenu.getView()).removeAllViews();
        if (onResetListener != null) {
            // The listener always hears 0, since the stack is empty right after the reset.
            onResetListener.onReset(0);
        }
        return nav;
    }

    /**
     * The start-up screen (BlockingViewController with a status message, a spinner and a retry
     * button) shown until the screens have downloaded; starts the download.
     */
    public void showSplashScreen() {
        NavigationController nav = newRootNavigation();
        BaseScreen splash = screenFactory.create("BlockingViewController");
        splash.screenData = startupScreen();
        nav.addScreenView(splash);
        splash.bindScreen(splash.screenData);
        nav.setupScreenBar(splash); // its top margin below the bar, as a pushed screen's
        startDownloads();
    }

    /**
     * Built locally, so the splash can show before any screen has downloaded.
     */
    private Screen startupScreen() {
        try {
            JSONArray fields = new JSONArray()
                    .put(new JSONObject().put("name", "spinner").put("type", "spinner"))
                    .put(new JSONObject().put("name", "statusMessage").put("type", "text"))
                    .put(new JSONObject().put("name", "retryButton").put("type", "callToActionButton")
                            .put("color", "#2E7D32").put("textColor", "#FFFFFF"));
            return new Screen(new JSONObject()
                    .put("name", "Startup")
                    .put("osController", "BlockingViewController")
                    .put("fields", fields));
        } catch (JSONException e) {
            // put throws only for values JSON cannot hold, which these constant strings are not,
            // so the checked exception becomes an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Settings, then the initial screens, then the logged-in screens; the downloader reports READY
     * once the initial screens are stored, and BlockingViewController then calls showMainScreen.
     * The rooted-device check starts once the initial screens (its warning among them) are stored,
     * so that its warning can hold the first screen back.
     */
    private void startDownloads() {
        final BackgroundDownloader downloader = GardafenSdk.activeFragment;
        // Each step starts inside the previous step's callback, so the order is fixed: settings,
        // then the initial screens, then the logged-in screens; the splash's retry calls this
        // again from the start.
        downloader.downloadSettings(settings ->
                downloader.downloadInitialScreens(this, response -> {
                    storeScreens(response, true);
                    rootCheck.start(getString(res.AppStrings.SAFETY_NET_API_KEY));
                    downloader.downloadLoggedInScreens(loggedIn -> storeScreens(loggedIn, false));
                }));
    }

    private void storeScreens(ApiResponse response, boolean initial) {
        // A failed download, with a null response or no screens, stores nothing and leaves
        // firstScreenName unchanged.
        if (response == null || response.screens == null) return;
        for (Screen screen : response.screens) {
            Screen stored = GardafenSdk.tracker.findScreen(screen.name);
            if (stored != null && stored.dbData != null) { // the data the program stored with it (the remembered username) stays
                screen.dbData = stored.dbData;
                screen.restore();
            }
            GardafenSdk.tracker.saveScreen(screen);
            // Only the first screen of the first initial download is remembered, e.g. initial
            // screens [Login, Home] set Login; later downloads, retries included, keep it until
            // clearScreens resets it.
            if (initial && firstScreenName == null) {
                firstScreenName = screen.name;
            }
        }
        TdLog.info(this, "stored " + response.screens.size() + " screens, first: " + firstScreenName);
    }

    /** Called at start-up's end: the first downloaded screen in a new root navigator. */
    public void showMainScreen() {
        // While a warning blocks the start, the call is only remembered, and proceed replays it.
        if (blockedByWarning) {
            mainScreenPending = true;
            return;
        }
        mainScreenPending = false;
        BaseScreen first = firstScreenName != null ? Screen.loadScreenByName(this, firstScreenName) : null;
        // With no initial screen stored, or one that cannot be loaded, nothing changes and the
        // current root screen stays.
        if (first == null) {
            TdLog.error(this, "no first screen to show");
            return;
        }
        NavigationController nav = newRootNavigation();
        nav.addScreenView(first);
        first.onVisible(); // shown at once, with no push (LoginScreen binds its biometric button only on screen)
        first.bindScreen(first.screenData);
        nav.setupScreenBar(first);
    }

    /** The retry of the start-up screen: downloads again. */
    public void onRestartComplete() {
        startDownloads();
    }

    /** Removes every stored screen and the stored sign-in (the server changed). */
    public void clearScreens() {
        // Reset as well, so the next initial download picks the new server's first screen.
        firstScreenName = null;
        GardafenSdk.tracker.clearScreens();
        GardafenSdk.tracker.clearAll();
        GardafenSdk.tracker.clearSession();
        GardafenSdk.currentUser = null;
    }

    /**
     * Shows the menu screen in the side menu: once signed in, the stored "Menu" screen is drawn into
     * the menu panel; then a pending deep link is routed.
     */
    public void refreshSideMenu() {
        // Built at most once per navigator and only while signed in; a loaded screen that is not a
        // MenuScreen is not drawn.
        BaseScreen menu = sideMenu.menuScreen == null && GardafenSdk.currentUser != null
                ? Screen.loadScreenByName(this, "Menu") : null;
        if (menu instanceof MenuScreen) {
            ViewGroup panel = (ViewGroup) sideMenu.getView();
            View view = getLayoutInflater().inflate(res.LayoutRes.screen, panel, false);
            panel.addView(view);
            menu.attach(navigationController, view);
            menu.bindScreen(menu.screenData);
            sideMenu.menuScreen = (MenuScreen) menu;
        }
        // The pending deep link is routed on every refresh, whether or not the menu was built.
        DeepLinkRouter.routeDeepLink(this, null);
        if (sideMenu.menuScreen != null) {
            // No menu item stays highlighted after a refresh.
            sideMenu.menuScreen.setActiveItem(null);
        }
    }

    /** A text's context (links) menu opened or closed. */
    public void onContextMenuStateChanged() {
        if (navigationController != null) {
            // Form fields are disabled while a context menu is open and enabled again once it
            // closes.
            navigationController.setFormFieldsEnabled(!contextMenuOpen);
        }
    }

    /**
     * Shows a screen's message as a blocking alert (the rooted-device warning): its title, header
     * and message, one button per field; over the given screen, or over everything for null.
     */
    public void showScreen(BaseScreen over, String title, String header, String message, String cancelText,
                           java.util.ArrayList<FormField> buttons, boolean cancelable, Runnable onDismiss,
                           boolean animated) {
        // The flag makes isSuppressed and isBlocked true and defers showMainScreen until proceed
        // clears it.
        blockedByWarning = true;
        showAlert(title, header, message, cancelText, buttons, cancelable, onDismiss);
    }

    /** The loading overlay as screens drive it: update(finished, animated, message). */
    public final Loader loader = new Loader();

    /** The member's session: actions sent in its name, the refresh of its tokens. */
    public final SessionManager sessionManager = new SessionManager(this);

    public class Loader {
        /** Once the screen finished loading the overlay goes away; before that it shows. */
        public void update(boolean finished, boolean animated, String message) {
            if (finished) {
                hideLoading();
            } else if (loadingOverlay != null) {
                // Before showLoading has built the overlay, an unfinished load shows nothing.
                loadingOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Hides the loading overlay. */
    public void hideLoading() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    public boolean isOverlayShown() {
        // False until showLoading first builds the overlay.
        return loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Starts following the on-demand consult just requested (OnDemandConsultActionFragment): its id
     * and the start time are stored, then WaitingRoomPollingService polls the consult's status and
     * broadcasts it. An id that is not a number starts nothing.
     */
    public void startConsult(String consultId) {
        // AppUtils.parseInt gives -1 for text that is not a number, so a consult id of -1 itself
        // is refused in the same way.
        int id = app.attachment.AppUtils.parseInt(consultId);
        if (id == -1) {
            TdLog.error(this, "startConsult: no consult id in " + consultId);
            return;
        }
        PreferencesStore prefs = PreferencesStore.Companion.getInstance();
        // The id and start time are stored before the service starts, so they are in place when it
        // begins polling.
        prefs.setConsultationId(id);
        prefs.setPollingStartTime(System.currentTimeMillis());
        startService(new android.content.Intent(this, com.gardafen.members.sdk.utils.WaitingRoomPollingService.class));
    }

    /** The video visit ended: it no longer holds the activity. */
    public void onVideoCallEnded() {
        activeVideoScreen = null;
        // The counterpart of onVideoRoomCreated, which set isRegistered to true.
        GardafenSdk.isRegistered = false;
    }

    /** The activity's content, which shows and hides the loading overlay. */
    public MainActivity getContentView() {
        return this;
    }

    public void hideOverlay() {
        hideLoading();
    }

    public void hideProgress() {
        hideLoading();
    }

    /** True while a warning blocks the app or the loading overlay covers it. */
    public boolean isBlocked() {
        return blockedByWarning || isOverlayShown();
    }

    /** The build number of the installed app (its version code), shown on the settings screen. */
    public String getBuildId() {
        try {
            android.content.pm.PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The full long version code as text, e.g. "1234"; empty when the package cannot be
            // found.
            return String.valueOf(info.getLongVersionCode());
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The version name of the installed app. */
    public String getVersionName(android.content.Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing versionName gives an empty string, never null.
            return info.versionName != null ? info.versionName : "";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The last request failed: the generic error message. */
    public void showRequestError() {
        showError(TranslationLoader.getErrorMessage());
    }

    /** The listener is told each time the root navigation is reset. */
    public void setOnResetListener(OnResetListener listener) {
        onResetListener = listener;
    }

    /**
     * Goes on after a warning that blocked the start (the rooted-device warning): closes the alert
     * and shows the main screen if start-up finished meanwhile.
     */
    public void proceed(boolean animated) {
        // The alert closes first, and the flag is cleared before showMainScreen, which would
        // otherwise defer again.
        dismissAlert(animated);
        blockedByWarning = false;
        if (mainScreenPending) {
            showMainScreen();
        }
    }

    public void setDiscardChanges(boolean discard) {
        discardChanges = discard;
    }

    public void refreshMenu() {
        refreshSideMenu();
    }

    /** The links menu of a text label or checkbox option opened. */
    public void onLinksMenuShown() {
        linksMenuShown = true;
        contextMenuOpen = true;
        onContextMenuStateChanged();
    }

    /** Before an action moves to another screen: the keyboard and any open dialog are closed. */
    public void prepare() {
        prepareForModal();
    }

    public void prepareForAction() {
        prepareForModal();
    }

    /** The screen's scroll settled: the pending accessibility focus runs now. */
    public void onScrollSettled() {
        runPendingFocusAction();
    }

    private void runPendingFocusAction() {
        // Taken and cleared before posting, so it runs at most once even when both resume and a
        // settled scroll call this.
        Runnable action = pendingFocusAction;
        pendingFocusAction = null;
        if (action != null) {
            // Posted to the handler, so it runs later on the main thread and not inside this call.
            handler.post(action);
        }
    }

    /** A video visit's room exists: the activity is held by the visit until onVideoCallEnded. */
    public void onVideoRoomCreated() {
        GardafenSdk.isRegistered = true;
    }

    public void setLeavingVisit(boolean leaving) {
        leavingVisit = leaving;
    }

    public void setExitConfirmed(boolean confirmed) {
        exitConfirmed = confirmed;
    }

    /** Back closes the side menu, else goes back one level (the open modal first); on the first screen it leaves. */
    @Override
    public void onBackPressed() {
        // While back navigation is off, the key does nothing at all.
        if (!backNavigationAllowed)
            return;
        // Checked in order: an open side menu, a video visit with no modal, then a modal or
        // history; only when none applies does the default behaviour finish the activity.
        if (sideMenu != null && sideMenu.isOpen())
            sideMenu.close(null);
        else if (activeVideoScreen != null && rootNavigation != null && !rootNavigation.hasModal())
            activeVideoScreen.onBackPressed(); // in a call: the hidden controls first, then the exit dialog
        else if (rootNavigation != null && (rootNavigation.hasModal() || rootNavigation.hasHistory()))
            rootNavigation.navigateBack();
        else
            super.onBackPressed();
    }

    public void setBackNavigationAllowed(boolean allowed) {
        backNavigationAllowed = allowed;
    }

    /** A system prompt (permission, location or Bluetooth settings) is open for a screen's request. */
    public void setRequestingServices(boolean requesting) {
        // Both setters write the same flag, so the later call wins, e.g. closing a prompt with
        // false also clears an outside app's true.
        externalActivityOpen = requesting;
    }

    /** An outside app (maps, phone, mail) is being opened for the member. */
    public void setOpeningExternalApp(boolean opening) {
        externalActivityOpen = opening;
    }

    /** Loads the image at [path] into [view] (an image view); [listener] hears the result. */
    public void loadImage(String path, View view, imageloading.ImageLoadListener listener, boolean isSecure) {
        // A view that is not an ImageView reports an error to the listener and loads nothing.
        if (!(view instanceof ImageView)) {
            if (listener != null)
                listener.onError();
            return;
        }
        images.ImageLoader.load(this, path, (ImageView) view, listener, isSecure);
    }

    /**
     * A screen's dialog as an alert: its title and message from the dialog data, one button per
     * field.
     */
    public void showScreenDialog(BaseScreen screen, ScreenDialog dialog) {
        // optString with a null fallback keeps a missing title or message null; these alerts are
        // always cancelable.
        String title = dialog.getData() != null ? dialog.getData().optString("title", null) : null;
        String message = dialog.getData() != null ? dialog.getData().optString("message", null) : null;
        showAlert(title, null, message, null, new java.util.ArrayList<>(dialog.getFields()), true, null);
    }

    /**
     * The HUD of a "url" action: the loading overlay with the title and message covers the app
     * while the action's request (the given values, POST or GET as the action says) runs for the
     * screen the action leads to; the answer goes to that screen.
     */
    public void showHud(final BaseScreen screen, String title, String message, HashMap<String, Object> values,
                        FieldAction action, FormField formField) {
        showLoading(title, message);
        // The values are merged into the screen's request, skipped when they are that very map
        // already.
        if (values != null && screen.requestData.values != values) {
            screen.requestData.values.putAll(values);
        }
        // Only an exact "GET" selects GET; null, "get" or anything else sends POST.
        ApiClient.HttpMethod method = (action.method != null && action.method.equals("GET"))
                ? ApiClient.HttpMethod.GET : ApiClient.HttpMethod.POST;
        // Runs through the screen's own ApiRequestTask with action.value as its only argument; the
        // override only adds hiding the overlay before the screen handles the answer.
        AsyncExecutor.execute(screen.new ApiRequestTask(formField, method) {
            @Override
            protected void onPostExecute(Pair<Boolean, ?> result) {
                // Hidden before super.onPostExecute, so a screen that shows the overlay again
                // while handling the answer keeps it shown.
                hideLoading();
                super.onPostExecute(result);
            }
        }, new String[]{action.value});
    }

    /** Shows the loading overlay (a spinner with an optional title and message) over the app. */
    public void showLoading(String title, String message) {
        // The overlay is built once and then reused; later calls only change its texts and show
        // it.
        if (loadingOverlay == null) {
            LinearLayout overlay = new LinearLayout(this);
            overlay.setOrientation(LinearLayout.VERTICAL);
            overlay.setGravity(Gravity.CENTER);
            // 0x99000000 is black at alpha 0x99, 153 of 255, about 60 percent opaque.
            overlay.setBackgroundColor(0x99000000);
            // Being clickable, the overlay catches touches, so they do not reach the screens
            // below.
            overlay.setClickable(true);
            overlay.addView(new ProgressBar(this));
            TextView titleView = new TextView(this);
            // setOverlayText finds the two text views again by these tags.
            titleView.setTag("title");
            titleView.setTextColor(0xFFFFFFFF);
            titleView.setGravity(Gravity.CENTER);
            overlay.addView(titleView);
            TextView messageView = new TextView(this);
            messageView.setTag("message");
            messageView.setTextColor(0xFFFFFFFF);
            messageView.setGravity(Gravity.CENTER);
            overlay.addView(messageView);
            rootLayout.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingOverlay = overlay;
        }
        setOverlayText("title", title);
        setOverlayText("message", message);
        loadingOverlay.setVisibility(View.VISIBLE);
        // Brought to the front, since views added to rootLayout after it would otherwise draw over
        // it.
        loadingOverlay.bringToFront();
    }

    private void setOverlayText(String tag, String text) {
        TextView view = loadingOverlay.findViewWithTag(tag);
        if (view != null) {
            view.setText(text);
            // A null or empty text hides its view, e.g. showLoading(null, "Saving") shows the
            // spinner and the message only.
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
