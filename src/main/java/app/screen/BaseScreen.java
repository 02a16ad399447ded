/*
 * Carries a server-described screen from inflation to removal and turns its fields' taps into
 * requests and navigation. Many fields are aliases: attach, bindActivity, setScreen and
 * bindRequest assign one controller, activity, model or request to several names at once, and the
 * view-map names share the one fieldViews map. Lifecycle hooks are called in fixed orders from
 * bindScreen, onWillAppear, onRemoved and sendEvent, and many defaults only forward to another
 * hook. A url action's request comes from a chain of overridable builders ending in
 * buildRequestData, and ApiRequestTask brings the answer back on the main thread.
 */
package app.screen;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiError;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScreenContentView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Set;

import app.action.ResponseAction;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.TdLog;
import app.event.AppEvent;
import app.event.EventSource;
import app.screens.ScreenActions;
import app.viewcontroller.FormValidator;
import app.viewcontroller.NavigationActionHandler;
import app.viewcontroller.RequestParamsBuilder;
import app.viewcontroller.ViewControllerDataProvider;
import events.ScreenEvent;
import fieldlayout.ScreenFieldRenderer;
import res.IdRes;
import screen.CloseScreenConnector;
import screen.ScreenActionConnector;
import state.DefaultStateHandlers;
import state.StateHandler;
import state.StateHandlers;
import state.StateHandlersProvider;
import util.ViewImportanceKt;

/**
 * The base of every server-driven screen: it holds the screen model, the views of its fields, the
 * request and response of the flow it belongs to, and the geometry NavigationController reads
 * while animating the nav bar. NavigationController inflates the layout picked by resolveLayoutId,
 * then calls attach(nav, view) and bindScreen(screen); the fields are drawn by ScreenFieldRenderer.
 * Field actions go through performAction: "screen" pushes the screen it names, "modal_screen"
 * presents it in a modal, "url" posts to the server and hands the answer to ResponseAction.
 */
public class BaseScreen implements ScreenActions, ViewControllerDataProvider {

  /** Extra bottom padding, in padding units, that screens add under their first field. */
  public static float extraPadding = 1f;

  /************************************************************************************************
   * Model
   ************************************************************************************************/
  public Screen screenData;
  // Other names the subclasses use for the same screen model; bindScreen keeps them together.
  public Screen screen;
  public Screen screenModel;
  public Screen config;
  public Screen currentScreen;

  /** Views of the screen's fields by field name, in the order they were added. */
  public LinkedHashMap<String, View> fieldViews = new LinkedHashMap<>();
  // The same map under the names the subclasses and the renderer use.
  public final LinkedHashMap<String, View> views = fieldViews;
  public final LinkedHashMap<String, View> viewsByName = fieldViews;
  public final LinkedHashMap<String, View> viewsByKey = fieldViews;
  public final LinkedHashMap<String, View> fieldMap = fieldViews;
  public final LinkedHashMap<String, View> fields = fieldViews;

  /** The request of the flow: copied from the screen below on push, sent with every url action. */
  public ApiRequest request = new ApiRequest();
  /** The request being built for the running url action (createRequestData). */
  public ApiRequest requestData = new ApiRequest();
  /** The same request under the name the video visit reads and extends it by. */
  public ApiRequest requestParams = requestData;
  /** The flow's request under the name the provider list and visit form read (set on appearing). */
  public ApiRequest urlRequest;
  /**
   * The last answer handed to this screen, set by handleResponse and onRefreshComplete.
   * showModalForAction and screenForAction pass it on to the screens they open, and bindScreen
   * gives it to onInit.
   */
  public ApiResponse response;
  /**
   * The payload of response, stored by the same two methods; onRefreshComplete leaves it unchanged
   * when the answer is null.
   */
  public JSONObject responsePayload;
  /** Values handed to the screen by the one that opened it ("url_request_data" is forwarded). */
  public HashMap<String, Object> extras = new HashMap<>();

  /************************************************************************************************
   * Host and navigation
   ************************************************************************************************/
  public MainActivity activity;
  /**
   * bindActivity assigns this and the other host names together, so they hold one activity; of
   * them, getMainAct returns this one.
   */
  public MainActivity mainActivity;
  public MainActivity host;
  public MainActivity context;
  /** The host under the name the error paths use: it shows the screen's errors. */
  public MainActivity errorView;
  /** The host under the name the video and location screens use. */
  public MainActivity hostActivity;
  /**
   * attach gives all four navigator names the same controller; the methods of this class read
   * navigation.
   */
  public NavigationController navigation;
  public NavigationController navigator;
  public NavigationController navigationController;
  public NavigationController screenManager;
  /** The object that opened this screen and wants its result (JsonCallback, DataCallback, ...). */
  public Object delegate;
  public Object modalDelegate;

  /************************************************************************************************
   * Views
   ************************************************************************************************/
  public ScreenLayout rootLayout;
  /**
   * The view passed to attach. rootLayout is the same view when it is a ScreenLayout and null
   * otherwise, which also leaves the background color and getScreenView without a view.
   */
  public View rootView;
  public LinearLayout contentLayout;
  /** The container the screen's fields are drawn into (the fields container unless set). */
  public ViewGroup container;
  /** Runs the screen's delayed work on the main thread. */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /** The container the rows of a list screen go into: the fields container. */
  public LinearLayout listContainer;
  // the same container as a view a screen can draw over (ScreenContentView of the layouts)
  public ScreenContentView contentView;
  // the same container where a menu screen lists its buttons
  public LinearLayout menuContainer;
  /** The title text of the screen's layout (titleView), when the layout has one. */
  public TextView titleView;
  public LinearLayout footerLayout;
  /** The view whose bottom edge bounds a drop-down list: the footer, else the whole screen. */
  public View bottomAnchor;
  public ScreenRefreshLayout refreshLayout;
  public ScreenScrollView scrollView;
  public ScreenBackgroundImageView backgroundImageView;
  public View overlayLayout;
  public Rect hitRect = new Rect();
  public int savedScrollX;
  public int savedScrollY;
  public int screenWidth;

  /**
   * White until bindScreen runs with an activity; a null or empty model color keeps white without
   * parsing, and any other value goes through ColorUtils.
   */
  public int backgroundColor = Color.WHITE;
  /**
   * Taken from the model's barColor by bindScreen, and left black when no activity is bound.
   */
  public int buttonColor = Color.BLACK;
  public int backgroundVersion;
  /** 0 draws the bar in the screen's bar color; any other style leaves it transparent. */
  public int navBarStyle;

  /************************************************************************************************
   * Nav-bar geometry, set by NavigationController.applyScreenConfig and read while animating
   ************************************************************************************************/
  public int backOffset;
  public int closeOffset;
  public int rightOffset;
  public int menuOffset;
  public int barLeftMargin;
  public int barRightMargin;
  public float barWidthFraction = 1f;
  public float spacerWeight;
  public float logoFraction;
  public float topOffset;

  /**
   * Made in attach, or on demand by addField with whatever activity is bound then; loadFields
   * draws nothing while it is null.
   */
  private ScreenFieldRenderer renderer;
  /**
   * Set by onWillAppear, onPushed and onVisible, and cleared by onWillDisappear, onCoveredByPush
   * and onRemoved. onRemoved reads it to decide whether onLeave still has to run, and isOnScreen
   * combines it with the top of the stack.
   */
  private boolean visible;

  public BaseScreen() {
  }

  /************************************************************************************************
   * Attaching and binding
   ************************************************************************************************/

  /**
   * Takes the inflated screen layout: finds its parts and remembers the navigator and activity.
   */
  public void attach(NavigationController nav, View view) {
    navigation = navigator = navigationController = screenManager = nav;
    // The controller's activity comes first; MainActivity.instance is the fallback and can itself
    // be null, which leaves every host name null.
    MainActivity act = nav.getActivity() != null ? nav.getActivity() : MainActivity.instance;
    bindActivity(act);

    rootView = view;
    rootLayout = view instanceof ScreenLayout ? (ScreenLayout) view : null;
    scrollView = view.findViewById(IdRes.scrollView);
    contentLayout = view.findViewById(IdRes.fieldsContainer);
    if (contentLayout == null && view instanceof ViewGroup) {
      // A section of another screen (ConsultHeaderScreen) gets its fields container in the given view.
      contentLayout = new ScreenContentView(view.getContext());
      contentLayout.setOrientation(LinearLayout.VERTICAL);
      ((ViewGroup) view).addView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // The list and menu names share the fields container; contentView is set only when that
    // container is a ScreenContentView, as one created just above is.
    listContainer = menuContainer = contentLayout;
    contentView = contentLayout instanceof ScreenContentView ? (ScreenContentView) contentLayout : null;
    // Each scroll reports a position from 0 to 100, computed by scrollPercent, to
    // onScrollProgress.
    if (scrollView != null)
      scrollView.addScrollListener(() -> onScrollProgress(scrollPercent()));
    // loadFields draws into contentLayout, not into this field, so replacing container does not
    // move the screen's own fields.
    container = contentLayout;
    View title = view.findViewById(IdRes.titleView);
    titleView = title instanceof TextView ? (TextView) title : null;
    footerLayout = view.findViewById(IdRes.footer);
    bottomAnchor = footerLayout != null ? footerLayout : view;
    refreshLayout = view.findViewById(IdRes.refreshLayout);
    backgroundImageView = view.findViewById(IdRes.screenBackground);
    if (refreshLayout != null) {
      refreshLayout.setScrollView(scrollView);
      refreshLayout.setOnRefreshListener(this::onPullToRefresh);
      // Pull to refresh is enabled only when a model carrying TDScreenOptionPullToRefresh is
      // already set as attach runs; bindScreen later leaves this setting as it is.
      refreshLayout.setRefreshEnabled(screenData != null && screenData.params.contains("TDScreenOptionPullToRefresh"));
    }
    // Made with the activity bound a few lines up, so bindActivity has to come first; onCreate
    // follows once every part of the layout has been looked up.
    renderer = new ScreenFieldRenderer(activity, this);
    onCreate();

    // Runs only when the model was set before the layout arrived; when bindScreen comes after
    // attach, onScreenAttached is not called from here.
    if (screenData != null)
      onScreenAttached(screenData);
  }

  /** The screen's layout has been attached; it is not drawn yet. */
  public void onCreate() {
  }

  public void attachActivity(MainActivity act) {
    bindActivity(act);
  }

  public void bindActivity(MainActivity act) {
    // The chain assignment is what keeps the six host names equal; assigning one of them directly
    // leaves the others on the old activity.
    activity = mainActivity = host = context = errorView = hostActivity = act;
  }

  /**
   * Shows the screen model: colors and background, then the fields and footer fields.
   */
  public void bindScreen(Screen s) {
    // The model goes under every name before any hook runs; a null model clears all those names
    // and stops here, so nothing is drawn or tracked.
    setScreen(s);
    if (s == null)
      return;

    // prepareScreen runs before onSetScreen draws the fields (through onScreenLoad, onLoadFields
    // and loadFields). Model changes made in prepareScreen are therefore what gets drawn, and the
    // colors are applied only after the fields exist.
    prepareScreen(s);
    onSetScreen(s);

    if (activity != null) {
      backgroundColor = s.backgroundColor == null || s.backgroundColor.isEmpty()
                        ? Color.WHITE : ColorUtils.parseColor(activity, s.backgroundColor);
      buttonColor = ColorUtils.parseColor(activity, s.barColor);
    }
    // The color is applied only when the inflated view is a ScreenLayout.
    if (rootLayout != null)
      rootLayout.setBackgroundColor(backgroundColor);

    // Only the top screen sets the bar title here; a screen bound below the top gets it from
    // onWillAppear when it appears.
    if (s.title != null && navigation != null && navigation.getTopScreen() == this)
      setTitle(s.title);

    // The remaining hooks run strictly in this order: buildViews, bindViews, applyFonts,
    // onScreenLoaded (markers, then max percent), onScreenBuilt, onViewReady, onScreenDataLoaded,
    // onInit when an answer was handed over, the load tracking, and runAfterLoad.
    buildViews(s);
    bindViews(s);
    applyFonts();
    onScreenLoaded(s);
    onScreenBuilt(s);
    onViewReady(s);
    onScreenDataLoaded(s);
    if (response != null)
      onInit(response);
    GardafenSdk.trackScreen(s, common.ScreenKey.LOAD, this);
    runAfterLoad();
  }

  /**
   * Draws the screen again from an updated model (the server sent a new version of it): the model
   * is replaced and its fields drawn anew.
   */
  public void reloadScreen(Screen s) {
    // Unlike bindScreen, no colors, title, build hooks or tracking run here, and loadFields is
    // called directly, bypassing the onSetScreen chain a subclass may have overridden.
    setScreen(s);
    if (s == null)
      return;
    loadFields(s);
    onScreenReset();
  }

  /** The model under the name the autocomplete fields read it by. */
  public Screen content;

  /** Stores the model under every name the subclasses read it by. */
  public void setScreen(Screen s) {
    // content is assigned in the same chain, so the autocomplete fields read the same model as the
    // rest.
    screenData = screen = screenModel = config = currentScreen = content = s;
  }

  /** Moves the focus from [view] to the next field of the form; false when none takes it. */
  public boolean focusNextField(FormFieldView view) {
    // Nothing moves without a fields container or a view; otherwise FocusNavigator decides.
    return contentLayout != null && view != null && app.attachment.FocusNavigator.moveFocus(contentLayout, view, true);
  }

  /** Draws the screen's fields into contentLayout and its footer fields into footerLayout. */
  protected void loadFields(Screen s) {
    // Before attach has found the container and made the renderer, this returns without drawing
    // and without telling the caller.
    if (contentLayout == null || renderer == null)
      return;

    // The name map and both containers are emptied first, so a second call (reloadScreen) replaces
    // every earlier view instead of adding to them.
    fieldViews.clear();
    contentLayout.removeAllViews();
    if (footerLayout != null)
      footerLayout.removeAllViews();

    if (s.fields != null) {
      for (FormField field : s.fields)
        if (!field.params.contains("TDFieldOptionIgnore")) // fields marked so get no view
          addField(contentLayout, null, field);
    }
    if (s.footerFields != null && footerLayout != null) {
      for (FormField field : s.footerFields) {
        if (field.params.contains("TDFieldOptionIgnore"))
          continue;
        // The flag is set on the model's own field object before drawing and is not cleared here,
        // so it stays on that field afterwards.
        field.isFooter = true;
        addField(footerLayout, null, field);
      }
    }
    if (renderer != null)
      renderer.rearrangeSection();

    // The list given to the hooks also holds fields marked TDFieldOptionIgnore, which got no view;
    // footer fields are in it only when a footer exists, as in the drawing above.
    ArrayList<FormField> added = new ArrayList<>();
    if (s.fields != null)
      added.addAll(s.fields);
    if (s.footerFields != null && footerLayout != null)
      added.addAll(s.footerFields);
    onFieldsAdded(added);
    applyFieldDefaults(added);
  }

  /** Draws one field into root, at index or appended when index is null. */
  public boolean addField(ViewGroup root, Integer index, FormField field) {
    // Lets fields be drawn before attach has made the renderer, using the activity bound at that
    // moment.
    if (renderer == null)
      renderer = new ScreenFieldRenderer(activity, this);
    // Every field drawn, including a dialog's fields added through addFormField, is pointed at the
    // current model before drawing.
    field.screen = screenData;
    return renderer.addField(root, index, field);
  }

  public boolean addFieldView(ViewGroup root, Integer index, FormField field) {
    return addField(root, index, field);
  }

  /** Draws a field of a dialog shown over the screen into the dialog's container. */
  public boolean addFormField(ViewGroup root, int index, FormField field) {
    return addField(root, index, field);
  }

  /** Called with the fields just drawn into the screen. */
  public void onFieldsAdded(List<FormField> added) {
  }

  /** Gives the fields just drawn their starting values; the base leaves the server's values. */
  public void applyFieldDefaults(List<FormField> fields) {
  }

  /** A search or text field of the screen lost its active state. */
  public void onFieldDeactivated() {
  }

  /** The date picker dialog of one of the screen's fields was closed: that field is left. */
  public void onPickerDismissed() {
    // Closing a date picker counts as leaving its field.
    onFieldDeactivated();
  }

  /** The zone id the screen schedules in (see ScheduleCalculator.getTimeZone). */
  public String getTimeZone() {
    // Returns the ID of the zone ScheduleCalculator picks for this screen.
    return app.attachment.ScheduleCalculator.getTimeZone(this).getID();
  }

  /** Called by the renderer once a field's view exists, before its action is wired. */
  public void onFieldViewCreated(FormField field) {
  }

  /************************************************************************************************
   * Hooks for subclasses
   ************************************************************************************************/
  public void onScreenAttached(Screen s) {
  }

  /** The model is set: its fields are drawn (onScreenLoad); subclasses change them before super. */
  public void onSetScreen(Screen s) {
    // The default chain onSetScreen, onScreenLoad, onLoadFields, loadFields lets a subclass step
    // in at any level; an override there that skips super leaves the fields undrawn.
    onScreenLoad(s);
  }

  /** Draws the fields (loadFields); subclasses change them before super and find their views after. */
  public void onLoadFields(Screen s) {
    loadFields(s);
  }

  /** Draws the fields (onLoadFields); subclasses change the model before super and find the views after. */
  public void onScreenLoad(Screen s) {
    onLoadFields(s);
  }

  public void onScreenLoaded(Screen s) {
    // The markers are found before the max percent, both after the fields were drawn.
    findMarkers();
    findMaxPercent();
  }

  /** Before anything of the model is shown (the title, for example, may still change). */
  public void prepareScreen(Screen s) {
  }

  /** The field views exist: subclasses look up the views they work with. */
  public void buildViews(Screen s) {
  }

  public void bindViews(Screen s) {
  }

  /** Sets the fonts of the views the subclass made itself. */
  public void applyFonts() {
  }

  public void onScreenBuilt(Screen s) {
  }

  public void onViewReady(Screen s) {
  }

  public void onScreenDataLoaded(Screen s) {
  }

  /** The screen was opened with the answer of a request (response). */
  public void onInit(ApiResponse result) {
  }

  /** The screen was drawn again from an updated model. */
  public void onScreenReset() {
  }

  /** Runs after the fields of the screen are drawn. */
  public void runAfterLoad() {
  }

  /** Runs the block once the fields of the screen are drawn (at once when they are). */
  public void runAfterLoad(Runnable block) {
    // A null block is ignored. A laid-out container runs the block now, a container still awaiting
    // layout posts it to its queue, and without a container it runs now.
    if (block == null)
      return;
    if (contentLayout != null && contentLayout.isLaidOut())
      block.run();
    else if (contentLayout != null)
      contentLayout.post(block);
    else
      block.run();
  }

  public void onPause() {
    onScreenPause();
  }

  public void onScreenPause() {
  }

  public void onScreenResume() {
  }

  /** The screen left the stack for good (onRemoved). */
  public void onScreenExit() {
  }

  /** The screen's views are going away (onDestroy). */
  public void onScreenDestroy() {
  }

  /** Location hooks: the member granted location access, or a new device location arrived. */
  public void onLocationPermissionGranted() {
  }

  public void onLocationChanged(android.location.Location location) {
    onLocationReceived(location);
  }

  /** The same new device location under the name the search screens listen by. */
  public void onLocationReceived(android.location.Location location) {
  }

  /** The member refused location access. */
  public void onLocationPermissionDenied() {
  }

  /** The activity (or the modal over this screen) resumed while this screen is on top. */
  public void onResume() {
    // All three resume hooks run in this order on every resume, including the one
    // onReturnFromModal triggers.
    onResumeScreen();
    onScreenResumed();
    onScreenResume();
  }

  public void onResumeScreen() {
  }

  public void onScreenResumed() {
  }

  /** A refresh of the screen when the app comes back; not every resume (LocationAlertsFragment turns its alerts off on it). */
  public void onResumeRefresh() {
  }

  public void onStop() {
  }

  public void onDestroy() {
    onScreenDestroy();
  }

  /** Lays the fields out again after views were added, removed or changed. */
  public void refreshViews() {
    // The renderer rearranges its section first, then the container asks for a new layout pass;
    // without a model or renderer only the layout request happens.
    onLayoutRefresh();
    if (contentLayout != null)
      contentLayout.requestLayout();
  }

  public void onLayoutRefresh() {
    if (renderer != null && screenData != null)
      renderer.rearrangeSection();
  }

  /** Called when the pull-to-refresh gesture fires; the default reloads the screen from the server. */
  public void onPullToRefresh() {
    // A screen with its own action reloads by running it through performAction; without one the
    // spinner is stopped at once, since no answer will come to stop it.
    if (screenData != null && screenData.action != null)
      performAction(screenData.action, null);
    else if (refreshLayout != null)
      refreshLayout.setRefreshing(false);
  }

  public void onWillAppear() {
    visible = true;
    // Filled only the first time the screen appears, from the request it has then; a request set
    // later does not reach urlRequest.
    if (urlRequest == null)
      urlRequest = request;
    if (screenData != null && screenData.title != null && navigation != null)
      setTitle(screenData.title);
    if (screenData != null && navigation != null && navigation.getTopScreen() == this)
      navigation.applyScreenConfig(this); // its bar: back, menu and close as its options and progress say
    GardafenSdk.trackScreen(screenData, common.ScreenKey.APPEAR, this);
  }

  public void onWillDisappear() {
    visible = false;
    // The keyboard is hidden before the tracking and before onLeave runs.
    if (activity != null)
      activity.hideKeyboard();
    GardafenSdk.trackScreen(screenData, common.ScreenKey.DISAPPEAR, this);
    onLeave();
  }

  /** The screen is leaving the top of the stack. */
  public void onLeave() {
  }

  /** The push that brought this screen to the top has finished. */
  public void onPushed() {
    visible = true;
    onShown();
  }

  /** The screen is shown on top after its push. */
  public void onShown() {
  }

  /** A push covered this screen. */
  public void onCoveredByPush() {
    visible = false;
  }

  /** The screen left the stack. */
  public void onRemoved() {
    if (visible) // a pop leaves the top here; a back swipe left it already through onWillDisappear
      onLeave();
    // Exit, stop and destroy then run in this fixed order, with destroy going on to
    // onScreenDestroy.
    visible = false;
    onScreenExit();
    onStop();
    onDestroy();
  }

  /** A modal over this screen was dismissed. */
  public void onReturnFromModal() {
    // A dismissed modal counts as a resume of the screen under it, so onResumeScreen,
    // onScreenResumed and onScreenResume all run again.
    onResume();
  }

  public void onVisible() {
    visible = true;
  }

  /** A back swipe was abandoned and this screen stays on top. */
  public void onRevertCompleted() {
  }

  /** Progress (0-100) of a push that shows this screen. */
  public void onPushProgress(float progress) {
  }

  /** Progress (100-0) of a pop or back swipe that removes this screen. */
  public void onPopProgress(float progress) {
  }

  public boolean isOnScreen() {
    // Being marked visible is not enough: the controller must also report this screen as its top.
    return visible && navigation != null && navigation.getTopScreen() == this;
  }

  /************************************************************************************************
   * Navigation questions
   ************************************************************************************************/
  public boolean canGoBack() {
    // Back is allowed when no model is set; only the TDScreenOptionDisableBack option turns it
    // off.
    return screenData == null || !screenData.params.contains("TDScreenOptionDisableBack");
  }

  public boolean showsMenuButton() {
    return screenData != null && screenData.params.contains("TDScreenOptionShowMenu");
  }

  public boolean hidesProgressBar() {
    return screenData != null && screenData.params.contains("TDScreenOptionHideProgressBar");
  }

  /** Asks before the last screen of a modal is dismissed; the default proceeds at once. */
  public void confirmDismiss(Runnable onConfirmed) {
    if (onConfirmed != null)
      onConfirmed.run();
  }

  /** Asks before the close button closes the modal; the default proceeds at once. */
  public void confirmClose(Runnable onConfirmed) {
    if (onConfirmed != null)
      onConfirmed.run();
  }

  /** A screen without a logged-in member sends no member id. */
  public boolean isAnonymous() {
    return screenData != null && screenData.params.contains("TDScreenOptionAnonymous");
  }

  /** Whether the fields are valid, so an action that needs validation may proceed. */
  public boolean isReady() {
    return isReady(null);
  }

  /** Whether the fields are valid for the action of the given field (null: the screen's action). */
  public boolean isReady(FormField field) {
    // The checks run left to right and stop at the first false, so with invalid fields
    // validateDates and validatePhotos are never called.
    return validateField(field) && validateDates() && validatePhotos(field);
  }

  /** Validates the fields before the action of the given field runs. */
  public boolean validateField(FormField field) {
    // The base ignores which field acted and checks every field of the screen through
    // validateFields.
    return validateFields();
  }

  /** Validates the dates entered on the screen; the fields' own checks already cover one date. */
  public boolean validateDates() {
    return true;
  }

  /** Validates the photos the action of the given field sends; the base sends none of its own. */
  public boolean validatePhotos(FormField field) {
    return true;
  }

  public boolean validateFields() {
    // Without a model every check passes; otherwise FormValidator must find no invalid field, so a
    // single invalid field makes the screen not ready.
    return screenData == null || new FormValidator(this).getInvalidFields().isEmpty();
  }

  /************************************************************************************************
   * Views for the transitions
   ************************************************************************************************/
  public ScreenLayout getScreenView() {
    return rootLayout;
  }

  public ScreenRefreshLayout getScrollContainer() {
    return refreshLayout;
  }

  /** Scrolls the screen's scroll view back to a saved position (savedScrollX/savedScrollY). */
  public void restoreScroll(int x, int y) {
    if (scrollView != null)
      scrollView.scrollTo(x, y);
  }

  /** The views animated one by one in a transition: every visible child of content and footer. */
  public ArrayList<View> getAnimatedViews() {
    ArrayList<View> list = new ArrayList<>();
    addVisibleChildren(contentLayout, list);
    addVisibleChildren(footerLayout, list);
    return list;
  }

  /** The animated views of the entering screen, or null while it is not laid out yet. */
  public ArrayList<View> getExitingViews() {
    // A width of 0 means the layout was never measured, so callers get null rather than an empty
    // list and can tell the two apart.
    if (rootLayout == null || rootLayout.getWidth() == 0)
      return null;
    return getAnimatedViews();
  }

  public ArrayList<View> getEnteringViews() {
    return getAnimatedViews();
  }

  /**
   * Only direct children are taken, in child order, and INVISIBLE or GONE ones are left out; a
   * null container adds nothing.
   */
  private static void addVisibleChildren(ViewGroup parent, ArrayList<View> into) {
    if (parent == null)
      return;
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      if (child.getVisibility() == View.VISIBLE)
        into.add(child);
    }
  }

  /** Alpha of the dark overlay drawn over this screen while another covers it. */
  public float getOverlayAlpha() {
    // The alpha is 0.3 unless the model carries TDScreenOptionNoOverlay; with no model it is also
    // 0.3.
    return screenData != null && screenData.params.contains("TDScreenOptionNoOverlay") ? 0f : 0.3f;
  }

  /************************************************************************************************
   * Values and requests
   ************************************************************************************************/

  /** The current value of every field that has one, by field name. */
  public HashMap getFieldValues() {
    // Only views that are app.attachment.FormFieldView are read, and null values are left out, so
    // a field without a value sends no key at all rather than a null.
    HashMap<String, Object> values = new HashMap<>();
    for (Map.Entry<String, View> entry : fieldViews.entrySet()) {
      if (entry.getValue() instanceof app.attachment.FormFieldView) {
        Object value = ((app.attachment.FormFieldView) entry.getValue()).getFieldValue();
        if (value != null)
          values.put(entry.getKey(), value);
      }
    }
    return values;
  }

  /** A copy of this screen's request for the next screen of the flow. */
  public ApiRequest copyRequest() {
    // With no request a new empty one is handed on, so the next screen gets a request object
    // either way.
    return request != null ? request.copy() : new ApiRequest();
  }

  /**
   * The request sent by a url action: the flow's request plus the screen's field values, with what
   * the screen adds (its overrides of getRequestData, buildParams, buildRequest, buildRequestData
   * and of the fill hooks).
   */
  public ApiRequest createRequestData() {
    // Each builder in the chain only forwards to the next, ending at buildRequestData, so an
    // override at one level replaces all those below it unless it calls super.
    return getRequestData();
  }

  public ApiRequest getRequestData() {
    return buildParams();
  }

  public ApiRequest buildParams() {
    return buildRequest();
  }

  public ApiRequest buildRequest() {
    return collectFormData();
  }

  /** The request with the screen's field values (buildRequestData), under the name the search screens use. */
  public ApiRequest collectFormData() {
    return buildRequestData();
  }

  /** The flow's request, the field values, then the screen's own parameters (the fill hooks). */
  public ApiRequest buildRequestData() {
    // Later puts win on equal keys: field values overwrite the flow's values, hidden params
    // overwrite both, and the hooks after them may change anything. E.g. a field "zip" of "1" and
    // a hidden "zip" of "2" send "2".
    ApiRequest data = getOrCreateRequest();
    data.values.putAll(getFieldValues());
    data.values.putAll(hiddenParams);
    fillRequest(data);
    onPrepareRequest(data);
    addFilterOptionsToRequest(data);
    addKinsaDataToRequest(data);
    return data;
  }

  /** Adds the screen's own parameters to an outgoing request. */
  public void fillRequest(ApiRequest request) {
  }

  public void onPrepareRequest(ApiRequest request) {
  }

  public void addFilterOptionsToRequest(ApiRequest request) {
  }

  public void addKinsaDataToRequest(ApiRequest request) {
  }

  /** The flow's request with the screen, session and device parameters. */
  public ApiRequest getOrCreateRequest() {
    // The same builder first picks the request and then fills it, so both steps see this screen;
    // the result is where every url action's request starts.
    RequestParamsBuilder builder = new RequestParamsBuilder(this);
    ApiRequest newRequest = builder.getOrCreateRequest();
    builder.applyRequestParams(newRequest);
    return newRequest;
  }

  /** Remembers the request a builder prepared for this screen. */
  public void bindRequest(ApiRequest newRequest) {
    // Both names change together, so code holding either one reads the newly built request.
    requestData = requestParams = newRequest;
  }

  /************************************************************************************************
   * Actions
   ************************************************************************************************/
  @Override
  public void onFieldAction(FieldAction action, FormField field) {
    onItemSelected(action, field);
  }

  /** A field (a row, a menu button ...) was tapped; the base runs its action. */
  public void onItemSelected(FieldAction action, FormField field) {
    performAction(action, field);
  }

  /**
   * Goes through onFieldAction and onItemSelected, so overrides of either also see actions run
   * this way.
   */
  public void executeAction(FieldAction action, FormField field) {
    onFieldAction(action, field);
  }

  /**
   * Runs a field action: "screen" pushes the named screen, "modal_screen" presents it in a modal,
   * "url" sends the request (with a HUD unless TDActionNavNoHud), "dismiss" closes the modal,
   * "ixsafenAuth" starts the ID capture (IxsafenAuth), "call" dials (CallClickListener),
   * "oauth" a partner's sign-in (OAuthWebView: the tokens come in its redirect's fragment), "gardafenAppStore" the app's
   * store page. Any other type goes to handleAction. The action's "actionTracking" is tracked as it starts.
   */
  public void performAction(FieldAction action, FormField field) {
    // An action without a type is dropped before any logging or tracking.
    if (action == null || action.type == null)
      return;

    TdLog.info(this, " performAction type: " + action.type + " value: " + action.value);
    GardafenSdk.trackAction(action, app.attachment.CalendarEventStatus.INITIATED, this);

    // Types are compared exactly, so "URL" or "Screen" fall through to handleAction.
    switch (action.type) {
      case "screen":
        // The connector gets a fresh request builder and navigation handler for this screen and is
        // started at once; nothing here waits for it.
        new ScreenActionConnector(action, this, new RequestParamsBuilder(this),
                                  new NavigationActionHandler(this)).start();
        break;
      case "modal_screen":
        showModalForAction(action);
        break;
      case "url":
      case "document": // a file to download (a document row): its answer is opened (ApiRequestTask)
        submitField(action, field);
        break;
      case "dismiss":
        new CloseScreenConnector(this).start();
        break;
      case "ixsafenAuth":
        activity.ixsafenAuth = new app.ixsafen.IxsafenAuth(activity, action);
        break;
      case "agreement":
        app.screens.AgreementScreen.show(this, action);
        break;
      case "gardafenAppStore": // the app's page in the store (rate the app)
        // Opens the store page for this app's own package.
        AppUtils.openStorePage(activity, activity.getPackageName());
        break;
      case "call": // dials the number of the action's value, asking for CALL_PHONE first
        new CallClickListener(this, action.value, action).onClick(field);
        break;
      case "oauth": // a partner's sign-in page, filled out of sight with the typed username and password
        // The sign-in page gets the screen's request params with the action's data put over them,
        // so on equal keys the action's data wins.
        Map<String, Object> oauthParams = new HashMap<>(createRequestData().params);
        oauthParams.putAll(app.attachment.JsonUtil.toMap(action.data));
        // retry: the partner's tokens are stored (a new access token), and the sign-in goes on from
        // them as the biometric sign-in does from its stored token, without the typed password (the
        // partner's); or its page failed, and the sign-in button sends the typed password
        String token = GardafenSdk.apiClient.accessToken;
        new app.attachment.OAuthWebView(activity, action.value, new JSONObject(oauthParams), rootLayout, true,
                                        (retry, success) -> {
                                          // Nothing happens unless the page asks for a retry and
                                          // the screen has a view named nextButton; in every other
                                          // case the outcome is dropped.
                                          if (!retry || fieldViews.get("nextButton") == null)
                                            return;
                                          // Objects.equals treats two nulls as equal, so a token
                                          // that was null both before and after counts as
                                          // unchanged and the password stays.
                                          if (!java.util.Objects.equals(token, GardafenSdk.apiClient.accessToken))
                                            ((FormFieldView) fieldViews.get("password")).setFieldValue("");
                                          // The click runs whatever action the next button has, as
                                          // if the member had tapped it.
                                          fieldViews.get("nextButton").performClick();
                                        });
        break;
      default:
        // Every other type goes to handleAction and its hooks.
        handleAction(action, field);
        break;
    }
  }

  /**
   * Runs a field action; with skipValidation a url action is sent without checking the field
   * first (actions the screen runs on its own, such as the video visit's exit actions).
   */
  public void performAction(FieldAction action, FormField field, boolean skipValidation) {
    // Only url actions skip the check; a "document" action still goes through submitField and may
    // be validated.
    if (skipValidation && action != null && "url".equals(action.type)) {
      sendUrlAction(action, field);
      return;
    }
    performAction(action, field);
  }

  /**
   * Sends the request of a field's url action (with a HUD unless TDActionNavNoHud), after checking
   * the fields when the action needs validation. Screens that check more override it.
   */
  public void submitField(FieldAction action, FormField field) {
    // When validation is needed and isReady fails, nothing is sent and nothing is reported from
    // here.
    if (action.needsValidation && !isReady(field))
      return;
    sendUrlAction(action, field);
  }

  /**
   * Sends a url action with the screen's request and the action's own data (a page to fetch, the
   * applicant of an identity check), with a HUD unless TDActionNavNoHud.
   */
  private void sendUrlAction(FieldAction action, FormField field) {
    boolean showHud = !action.preNavigation.contains("TDActionNavNoHud");
    // The request is rebuilt through createRequestData on every send and bound under both request
    // names before the action's data is added to it.
    bindRequest(createRequestData());
    requestData.addData(action.data);
    new HudRequestTask(this, action, showHud, field).run();
  }

  /** Runs the action of a field without checking the fields first. */
  public void submitWithoutValidation(FormField field) {
    // A null field does nothing; the field's own action runs with the check skipped, which changes
    // anything only for url actions.
    if (field != null)
      performAction(field.action, field, true);
  }

  /** Actions of types the base does not know; subclasses handle their own. */
  public void handleAction(FieldAction action, FormField field) {
    // Four hooks hear of the action, the last two only when it has a value. E.g. type "x" with
    // value "enableAlerts" reaches handleAction("x"), then onAction, then onActionSelected (which
    // calls onEnableAlerts), then onCustomAction.
    handleAction(action.type);
    onAction(action, field);
    if (action.value != null) {
      onActionSelected(action.value);
      onCustomAction(action.value);
    }
  }

  /**
   * An action type of the screen's own, e.g. "toggleLoginActivate"; "showBiometricPrompt" asks for
   * the device's biometrics. The others go to onAction.
   */
  public void handleAction(String action) {
    // Any other string goes on to onAction(String), which does nothing in the base.
    if ("showBiometricPrompt".equals(action))
      authenticate();
    else
      onAction(action);
  }

  public void onAction(String action) {
  }

  /** A named action of the screen's own (its value), e.g. "gotoPhoneSettings". */
  public void onActionSelected(String action) {
    // Only "enableAlerts" is recognized here; handleAction also passes every value to
    // onCustomAction afterwards.
    if ("enableAlerts".equals(action))
      onEnableAlerts();
  }

  public void onCustomAction(String name) {
  }

  /** The member asked to turn on location alerts. */
  public void onEnableAlerts() {
  }

  /** Goes on from this screen: runs the screen's action, or goes back when it has none. */
  public void proceed() {
    // As in onPullToRefresh, the screen's own action runs when there is one; otherwise the
    // controller goes one step back.
    if (screenData != null && screenData.action != null)
      performAction(screenData.action, null);
    else if (navigation != null)
      navigation.goBack();
  }

  /** The picker of photos and files of a screen that attaches them (made by that screen). */
  public app.attachment.AttachmentPicker attachmentPicker;

  /** The result this screen hands back to the screen that opened it (RESULT_CANCELED until set). */
  public int resultCode = android.app.Activity.RESULT_CANCELED;

  public void setResult(int resultCode) {
    this.resultCode = resultCode;
  }

  /** Hook for screens whose text field should show a Done key; nothing here. */
  public void setImeDoneAction() {
  }

  /** The member went back from this screen. */
  public void onBack() {
    if (navigation != null)
      navigation.navigateBack();
  }

  /**
   * Asks the member to confirm with the device's biometrics (Android 9 and later); the outcome goes
   * to onAuthResult: success with the kind of authentication, or failure with the error code.
   */
  public void authenticate() {
    // Without an activity or below API 28 (P), failure with code 0 is reported at once and no
    // prompt is shown.
    if (activity == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
      onAuthResult(false, 0);
      return;
    }
    // The title names the available kind of biometrics, or uses an empty name when the activity
    // has no biometrics helper.
    String method = activity.biometrics != null ? activity.biometrics.getAvailability().getDisplayName() : "";
    android.hardware.biometrics.BiometricPrompt prompt = new android.hardware.biometrics.BiometricPrompt.Builder(activity)
        .setTitle(GardafenSdk.analytics.localize("Use %s", method))
        .setNegativeButton(GardafenSdk.analytics.localize("Cancel"), activity.getMainExecutor(),
                           (dialog, which) -> onAuthResult(false, android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED))
        .build();
    // A new CancellationSignal is made for each prompt and not kept; every callback runs on the
    // activity's main executor.
    prompt.authenticate(new android.os.CancellationSignal(), activity.getMainExecutor(),
                        new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
        // getAuthenticationType exists only from API 30 (R); before that, a success is reported as
        // the biometric type.
        int type = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
            ? result.getAuthenticationType()
            : android.hardware.biometrics.BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC;
        onAuthResult(true, type);
      }

      @Override
      public void onAuthenticationError(int errorCode, CharSequence errString) {
        onAuthResult(false, errorCode);
      }
    });
  }

  /** The outcome of authenticate; the base passes it on to onBiometricResult. */
  public void onAuthResult(boolean success, int authType) {
    // The int is boxed for onBiometricResult; on success it carries the authentication type, on
    // failure the error code.
    onBiometricResult(success, authType);
  }

  /** The outcome of a biometric confirmation (an error code on failure); nothing more here. */
  public void onBiometricResult(boolean success, Integer code) {
  }

  /** The data of the last app event sent to the screen. */
  public HashMap<EventSource, Object> eventData;

  /** Whether the member may leave the screen now; a screen with unsaved changes may ask first. */
  public boolean canNavigateAway() {
    return true;
  }

  /**
   * Finishes a submit: the answer's payload goes to the screen's delegate when it takes JSON
   * results (the list that opened the form), the form goes back to the screen under it (as the
   * medication and allergy forms go back to their list), then the callback runs.
   */
  public void submitWithCallback(ApiResponse response, Callback callback) {
    // The delegate read is the model's, not this screen's delegate field. A null response skips
    // the JSON result, but the screen still closes and the callback still runs.
    Object target = screenData != null ? screenData.delegate : null;
    if (target instanceof app.attachment.JsonCallback && response != null)
      ((app.attachment.JsonCallback) target).onJsonResult(response.payload);
    // The callback runs only after finishScreen has been called for this screen.
    finishScreen();
    if (callback != null)
      callback.execute();
  }

  /**
   * Parameters the screen sends with its requests without showing them (kept apart from the
   * request, which the push of the screen replaces with the flow's).
   */
  public void addHiddenParams(HashMap<String, String> params) {
    // buildRequestData merges these after the field values on every send; adding a key again
    // replaces its earlier value.
    hiddenParams.putAll(params);
  }

  private final HashMap<String, String> hiddenParams = new HashMap<>();

  /** Closes this screen: the modal it is shown in, else it leaves the top of its stack. */
  public void finishScreen() {
    // Without a controller nothing closes.
    if (navigation == null)
      return;
    // A screen alone in a modal's stack closes the whole modal; otherwise it is popped only when
    // it is on top, so a screen below the top stays where it is.
    if (navigation.getParentController() != null && navigation.getStackSize() <= 1)
      navigation.getParentController().dismissModal();
    else if (navigation.getTopScreen() == this)
      navigation.popTopScreen();
  }

  /** The screen is done for good: the field values the navigation kept for it are dropped. */
  public void finishScreen(Screen s) {
    // Only the saved values kept under the model's name are dropped; unlike the overload above,
    // nothing is closed.
    if (navigation != null && s != null && s.name != null)
      navigation.savedFieldValues.remove(s.name);
  }

  /** An app event reached the screen. */
  public void onEvent(AppEvent event, HashMap<EventSource, Object> data) {
  }

  /** The device turned; screens that size their views by hand size them again. */
  public void onOrientationChanged(int oldOrientation, int newOrientation) {
  }

  /** Lays the screen out again after its views changed size. */
  public void updateLayout() {
    // Requests layout on the whole inflated view, whereas refreshViews covers only the fields
    // container.
    if (rootView != null)
      rootView.requestLayout();
  }

  /** Shows the screen's dialog; for an error, the generic error message. */
  public void showDialog(boolean isError, Integer phoneNumber) {
    // Only errors show anything here: the activity's generic request error.
    if (isError && activity != null)
      activity.showRequestError();
  }

  /** The dialog shown over the screen was dismissed. */
  public void onDialogDismissed() {
  }

  /** The section screens of a screen made of child screens, in order. */
  public ArrayList<BaseScreen> childControllers = new ArrayList<>();
  /** State the sections of one composite screen share; the composite hands its own to each. */
  public HashMap<String, Object> sharedState = new HashMap<>();
  /** Run by a section when the shared state changed; handed down like sharedState. */
  public Callback sharedCallback;

  /** Hook: sets the padding around the screen's content; nothing here. */
  public void applyContentPadding() {
  }

  /** The screen's model (its Screen). */
  public Screen getScreenConfig() {
    return screenData;
  }

  /** Hooks for screens that mark progress along their content: called once the fields are loaded. */
  public void findMarkers() {
  }

  public void findMaxPercent() {
  }

  /** The content was scrolled; percentage is how far down it is, 0 to 100. */
  public void onScrollProgress(float percentage) {
  }

  private float scrollPercent() {
    // Without a scroll view or any content, the position reads as 0.
    if (scrollView == null || scrollView.getChildCount() == 0)
      return 0f;
    // range is how far the content can scroll, and content no taller than the view counts as 100.
    // E.g. content of 3000 px in a 1000 px view gives a range of 2000, and scrollY 500 gives 25.
    int range = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
    return range <= 0 ? 100f : Math.min(100f, 100f * scrollView.getScrollY() / range);
  }

  /** Loads the screen again, as a pull to refresh does. */
  public void refresh() {
    onPullToRefresh();
  }

  /** Hook: the screen was hidden. */
  public void onHidden() {
  }

  /** Hook: the modal the screen is in was dismissed. */
  public void onDismissed() {
  }

  /** Hook: the member's session was reset; a screen drops what it keeps for the session. */
  public void onSessionReset() {
  }

  /** How long the logo must be held to open the server choice. */
  private static final long LOGO_HOLD_MILLIS = 5000;
  /**
   * 0 means no hold is being timed; it is set on each ACTION_DOWN and cleared on up or cancel.
   */
  private long logoTouchDownAt;

  /**
   * The hidden gesture on the logo (where the screen enables it): holding the logo for five
   * seconds opens the server choice ("SwitchServer", SwitchServerViewController) in a modal.
   */
  public void handleTouch(android.view.MotionEvent event) {
    switch (event.getActionMasked()) {
      case android.view.MotionEvent.ACTION_DOWN:
        // Event times come from the uptime clock in milliseconds, so the down and up times
        // subtract directly.
        logoTouchDownAt = event.getEventTime();
        break;
      case android.view.MotionEvent.ACTION_UP:
        // E.g. down at 10000 and up at 15000 is a hold of exactly 5000 ms and opens the choice,
        // while up at 14999 does not. With no down seen the start is 0, which never counts.
        boolean held = logoTouchDownAt > 0 && event.getEventTime() - logoTouchDownAt >= LOGO_HOLD_MILLIS;
        logoTouchDownAt = 0;
        if (held)
          openServerChoice();
        break;
      case android.view.MotionEvent.ACTION_CANCEL:
        // A cancelled gesture does not open the choice, however long it was held.
        logoTouchDownAt = 0;
        break;
      default:
        break;
    }
  }

  public void handleLogoTouch(android.view.MotionEvent event) {
    handleTouch(event);
  }

  private void openServerChoice() {
    if (activity == null)
      return;
    // Loaded by name; when no such screen is found, the hold only logs.
    BaseScreen serverChoice = Screen.loadScreenByName(activity, "SwitchServer");
    if (serverChoice == null) {
      TdLog.error(this, " no server choice screen");
      return;
    }
    // Without a controller of its own, the screen opens the modal from the activity's root
    // navigation.
    NavigationController nav = navigation != null ? navigation : activity.rootNavigation;
    nav.showModalScreen(serverChoice, null);
  }

  /** The member's session stopped while this screen exists. */
  public void onSessionStopped() {
  }

  /** The device configuration (orientation, size) changed while the screen is shown. */
  public void onConfigChanged() {
  }

  /** Runs an action a screen makes itself (a profile modal, a next screen); other types are the screen's own. */
  public void onAction(FieldAction action, FormField field) {
    // Only the three navigation types run; since performAction never sends those to handleAction,
    // this cannot loop back into itself.
    if (action != null && ("screen".equals(action.type) || "modal_screen".equals(action.type) || "url".equals(action.type)))
      performAction(action, field);
  }

  private void showModalForAction(FieldAction action) {
    // Before the modal is shown it gets a copy of the flow's request, this screen as delegate on
    // itself and on its model, and this screen's last answer.
    BaseScreen modal = screenForAction(action);
    if (modal == null) {
      TdLog.error(this, " no screen found for modal identifier: " + action.value);
      return;
    }
    modal.request = copyRequest();
    modal.delegate = this;
    if (modal.screenData != null) modal.screenData.modalDelegate = this;
    NavigationController nav = navigation != null ? navigation : activity.rootNavigation;
    nav.showModalScreen(modal, response);
  }

  /**
   * The screen a "screen" or "modal_screen" action names, loaded with the flow's request; any
   * other action (a "url" request) is answered to this screen.
   */
  public BaseScreen screenForAction(FieldAction action) {
    // An action without a value gives null before the type is looked at; a non-screen action with
    // a value gives this screen.
    if (action == null || action.value == null)
      return null;
    if (!"screen".equals(action.type) && !"modal_screen".equals(action.type))
      return this;
    // The new screen starts from a request built for this screen by getOrCreateRequest, not from a
    // copy of request, plus the last answer and the action's data.
    return Screen.loadScreenByIdentifier(activity, action.value, getOrCreateRequest(), response, action.data);
  }

  /** Opens a link from a field's text. */
  public void openLink(String url) {
    if (url == null || activity == null)
      return;
    // Web, phone and mail links go to the system, and anything else is taken as a screen
    // identifier. E.g. "tel:123" opens the dialer, and "Profile" pushes the screen with that
    // identifier.
    if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel:") || url.startsWith("mailto:"))
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    else
      performAction(new FieldAction("screen", url), null);
  }

  /**
   * Starts an outside activity for a field's action (a phone call, for example); when no app can
   * take the intent the member is told.
   */
  public void launchIntent(Intent intent, FieldAction action) {
    if (activity == null || intent == null)
      return;
    // On failure the pending-external flag is cleared, the failure is logged and a localized error
    // is shown; nothing is rethrown.
    try {
      activity.startActivity(intent);
    } catch (android.content.ActivityNotFoundException e) {
      activity.pendingExternalAction = false;
      TdLog.error(this, " no activity for " + intent + " (action " + (action != null ? action.value : null) + ")");
      activity.showError(GardafenSdk.analytics.getLocalizedString("Error"));
    }
  }

  public void sendAction(FieldAction action, Object params) {
    // Map params become the action's data only when it has none, and the action object itself
    // keeps them; when it already has data, the params are not used.
    if (params instanceof Map && action.data == null)
      action.data = new JSONObject((Map) params);
    // The action runs with no field, so a url action that needs validation checks the whole
    // screen.
    performAction(action, null);
  }

  /************************************************************************************************
   * Events
   ************************************************************************************************/

  /** Hands an app event (push, pop, modal closed, refresh ...) to the screen. */
  public void sendEvent(AppEvent event, HashMap<EventSource, Object> data) {
    // eventData is stored first so every hook can read it. The hooks then run in this fixed order,
    // with onStart first and only for PUSH_SCREEN, and the default dialog check last.
    eventData = data;
    if (event == AppEvent.PUSH_SCREEN)
      onStart(event, data);
    onAppEvent(event, data);
    onEvent(event, data);
    handleEvent(event, data);
    onEnter(event, data);
    onScreenEnter(event, data);
    onResultReceived(event, data);
    onActivityChanged(event, data);
    onActivityTypeChanged(event, data);
    handleActivity(event, data);
    onComplete(event, data);
    onBindState(event, data);
    if (activity != null && activity.dialogOverlay != null && screenData != null)
      activity.dialogOverlay.showDefaultDialog(this, event); // the screen's "screenDefault" dialog, if its options show it now
  }

  /** Hands an app event to the screen, like sendEvent. */
  public void dispatchEvent(AppEvent event, HashMap<EventSource, Object> data) {
    sendEvent(event, data);
  }

  /** The screen was pushed and starts (the PUSH_SCREEN event). */
  public void onStart(AppEvent event, HashMap<EventSource, Object> data) {
  }

  // The same app event under the names the subclasses listen by.
  public void handleEvent(AppEvent event, HashMap<EventSource, Object> data) {
  }

  public void onEnter(AppEvent event, HashMap<EventSource, Object> data) {
  }

  public void onScreenEnter(AppEvent event, HashMap<EventSource, Object> data) {
  }

  public void onResultReceived(AppEvent event, HashMap<EventSource, Object> data) {
  }

  public void onActivityChanged(AppEvent event, HashMap<EventSource, Object> data) {
  }

  public void onActivityTypeChanged(AppEvent event, HashMap<EventSource, Object> data) {
  }

  public void handleActivity(AppEvent event, HashMap<EventSource, Object> data) {
  }

  public void onComplete(AppEvent event, HashMap<EventSource, Object> data) {
  }

  public void onBindState(AppEvent event, HashMap<EventSource, Object> data) {
  }

  /** The screen states a field's action event sets (an entry of its actionEventStates), sent as its click event. */
  @Override
  public void updateStates(org.json.JSONArray states) {
    // Resolves to the ScreenEvent overload below, which only logs and tracks, with the states
    // array sent as its text.
    sendEvent(ScreenEvent.ON_CLICK_EVENT, states);
  }

  /** A screen event (a click with its tracking payload) from one of the fields. */
  public void sendEvent(ScreenEvent event, Object payload) {
    TdLog.info(this, " screen event " + event + " on " + getScreenId());
    // Without analytics the event is only logged.
    if (GardafenSdk.analytics != null)
      GardafenSdk.analytics.trackEvent(event.name(), getScreenId(), payload != null ? payload.toString() : null);
  }

  public void onAppEvent(AppEvent event, HashMap<EventSource, Object> data) {
  }

  /************************************************************************************************
   * States
   ************************************************************************************************/
  private StateHandlers stateHandlers;

  /**
   * The outcome of a watched request (StateMonitor): the screen's state handlers put its views into
   * the matching state.
   */
  public void handleStateChange(boolean success, int statusCode) {
    // The handlers are made on the first outcome and reused afterwards, so createStateHandlers is
    // asked only once per screen.
    if (stateHandlers == null)
      stateHandlers = createStateHandlers();
    stateHandlers.handle(success, statusCode);
  }

  /** The handlers of the screen's states; the base covers the root view and the field views. */
  public StateHandlers createStateHandlers() {
    return new DefaultStateHandlers(() -> {
      // Built anew whenever the supplier is called, so views added later are covered; the linked
      // set keeps the root first and holds a view listed twice only once.
      Set<View> all = new LinkedHashSet<>();
      if (rootView != null)
        all.add(rootView);
      for (View view : fieldViews.values()) {
        if (view != null)
          all.add(view);
      }
      return all;
    }, createDefaultStateHandlersProvider());
  }

  /**
   * A failed request hides the views from accessibility (the screen is blocked until it recovers);
   * a successful one gives them back the importance they had.
   */
  public StateHandlersProvider createDefaultStateHandlersProvider() {
    // Chosen per outcome: success restores the importance tag, and any failure, whatever its
    // status code, hides the views.
    return (success, statusCode) -> success
        ? (StateHandler) ViewImportanceKt::restoreImportanceTag
        : (StateHandler) ViewImportanceKt::setImportantNo;
  }

  /************************************************************************************************
   * Responses
   ************************************************************************************************/

  /**
   * The shared handling of a url action's answer: updated screens replace the ones on the stack,
   * and the actions it carries run on the top screen.
   */
  public static void handleResponse(ApiResponse response) {
    // Works on the process-wide activity rather than on any one screen, and does nothing without
    // it, its root navigation or an answer.
    MainActivity activity = MainActivity.instance;
    if (activity == null || response == null || activity.rootNavigation == null)
      return;
    // A sign-in's answer (login, sign-up) holds the login keys: they are stored, the session begins.
    if (response.json != null && (response.json.has("jwt_token") || response.json.has("authentication_token")) && GardafenSdk.apiClient != null) {
      // Either key is enough, and the API client must exist; the login data goes in before any
      // session object changes.
      GardafenSdk.apiClient.saveLoginData(response.json);
      // The stored session is read before it is cleared, only to carry its biometric setting over
      // to a new session of the same member.
      com.gardafen.members.sdk.data.UserSession stored = GardafenSdk.tracker.loadUserSession();
      // The new session takes member_id, username and data from the answer; optString gives "" for
      // a missing id or name.
      GardafenSdk.currentUser = new com.gardafen.members.sdk.data.UserSession(response.json.optString("member_id"),
          response.json.optString("username"), response.json.optJSONObject("data"));
      // the new session replaces the stored one; the same member keeps the biometric setting
      GardafenSdk.currentUser.biometricsEnabled = stored != null && stored.biometricsEnabled
          && GardafenSdk.currentUser.memberID.equals(stored.memberID);
      // The old session is cleared only after the comparison; then the new one is saved in its
      // place and the session timers start again.
      GardafenSdk.tracker.clearSession();
      GardafenSdk.currentUser.save();
      activity.restartSessionTimers();
    }
    // A sign-out's answer: the session ends here as it did at the server (as the logout timer ends it).
    if (response.json != null && response.json.optBoolean("signed_out"))
      com.gardafen.members.sdk.data.UserSession.logOutBackgroundTasks();
    // The answer's screens replace the stored screens of the same name before anything opens.
    if (response.screens != null && GardafenSdk.tracker != null) {
      // Saved before any screen is updated or opened below, so screens loaded by name get the new
      // versions.
      for (Screen screen : response.screens)
        GardafenSdk.tracker.saveScreen(screen);
    }

    NavigationController nav = activity.rootNavigation;
    // With a modal open the answer goes to the top of the modal's own stack; otherwise it goes to
    // the top of the root stack.
    BaseScreen top = nav.hasModal() && nav.modalScreen.navigation != null
                     ? nav.modalScreen.navigation.getTopScreen() : nav.getTopScreen();
    if (top == null)
      return;

    // Both onResponse overloads run; the second gets no handler here, so in the base it does
    // nothing.
    top.response = response;
    top.responsePayload = response.payload;
    top.onResponse(response);
    top.onResponse(response, null);

    // Screen updates are applied before the actions run, with the top screen found above as the
    // screen they are for.
    if (response.screens != null && !response.screens.isEmpty())
      nav.applyScreenUpdates(response.screens, top, null, AppEvent.REFRESH_STACK);

    // Every action runs on that same top screen, in order, without a field.
    if (response.actions != null) {
      for (FieldAction action : response.actions)
        top.performAction(action, null);
    }
  }

  public void onResponse(ApiResponse response) {
  }

  public void onResponse(ApiResponse response, ResponseHandler handler) {
    if (handler != null)
      handler.onHandled(response);
  }

  /** The answer of the screen's url action: beforeSubmit, onSuccess, onApiSuccess, then onSubmitted. */
  public void onApiResponse(ApiResponse response) {
    beforeSubmit(response);
    onSuccess(response);
    onApiSuccess(response);
    onSubmitted(response);
  }

  /** The url action succeeded and its answer was handled. */
  public void onApiSuccess(ApiResponse response) {
  }

  /** Before the answer of a submit is handled. */
  public void beforeSubmit(ApiResponse response) {
  }

  /** Handles the answer: its screens, actions and errors (ResponseAction). */
  public void onSuccess(ApiResponse response) {
    new ResponseAction(response, this).perform();
  }

  /** After the answer of a submit was handled: it is the answer to the screen's save. */
  public void onSubmitted(ApiResponse response) {
    // A RestResponse is passed on as it is; any other answer is wrapped in a new RestResponse
    // built from its JSON.
    if (response != null)
      onSaveRequest(response instanceof com.gardafen.members.sdk.api.RestResponse
                    ? (com.gardafen.members.sdk.api.RestResponse) response
                    : new com.gardafen.members.sdk.api.RestResponse(activity, response.json));
  }

  /** The server saved what the screen submitted (the answer of its url action). */
  public void onSaveRequest(com.gardafen.members.sdk.api.RestResponse response) {
  }

  /**
   * The base routes every API error to onRequestError.
   */
  public void onApiError(ApiError error) {
    onRequestError(error);
  }

  /** The url action failed: the error is shown. */
  public void onRequestError(ApiError error) {
    // Silent without an activity or an error; otherwise the error's message is shown.
    if (activity != null && error != null)
      activity.showError(error.message);
  }

  /** The answer of a refresh of the screen: its screens replace the ones on the stack. */
  public void onRefresh(ApiResponse response) {
    // A plain refresh has no follow-up action.
    onRefreshComplete(response, null);
  }

  /**
   * Applies a refresh's answer (updated screens replace the ones on the stack) and then runs the
   * action, once the updated screens are laid out.
   */
  public void onRefreshComplete(ApiResponse response, final app.screens.RefreshAction action) {
    // The spinner stops first, whatever the answer; response is replaced even by null, but the
    // payload only when an answer came.
    if (refreshLayout != null)
      refreshLayout.setRefreshing(false);
    this.response = response;
    if (response != null)
      responsePayload = response.payload;
    NavigationController nav = navigation != null ? navigation : (activity != null ? activity.rootNavigation : null);
    // The action waits for the updated screens only when there are some and there is a controller;
    // otherwise it runs at once, and without an action nothing more happens.
    if (response != null && response.screens != null && !response.screens.isEmpty() && nav != null) {
      nav.applyScreenUpdates(response.screens, this, action == null ? null : new RefreshCallback() {
        @Override
        public void execute() {
          action.execute();
        }
      }, AppEvent.REFRESH_STACK);
    } else if (action != null) {
      action.execute();
    }
  }

  /** A response that failed: its first error (or its "error" text) is shown. */
  public void handleErrorResponse(ApiResponse response) {
    if (response == null)
      return;
    // The first listed error wins, and without errors the JSON "error" text is used; when neither
    // exists, showError gets null and shows nothing.
    showError(response.hasErrors() ? response.errors.get(0)
        : (response.json != null ? response.json.optString("error", null) : null));
  }

  /** Shows the first error of a response (ResponseAction). */
  public void showError(Object error) {
    if (activity == null || error == null)
      return;
    // An ApiError shows its message; anything else shows its toString, so a String shows as
    // itself.
    activity.showError(error instanceof ApiError ? ((ApiError) error).message : error.toString());
  }

  /**
   * Sends a url action's request off the main thread and hands the answer back on it: success to
   * onApiResponse (and from there to ResponseAction), failure to onApiError.
   */
  public class ApiRequestTask extends AsyncTask<String, Void, Pair<Boolean, ?>> {
    final FormField formField;
    final ApiClient.HttpMethod method;
    final HashMap<String, Object> params;

    /**
     * As an inner class, the task reads the enclosing screen's requestData when it is made and
     * reports back to that screen's hooks.
     */
    public ApiRequestTask(FormField formField, ApiClient.HttpMethod method) {
      this.formField = formField;
      this.method = method;
      // The values are copied when the task is made, so later changes to requestData do not reach
      // this request; for a POST, the body entries then overwrite equal keys.
      this.params = new HashMap<>(requestData.values);
      // the body's values go with a POST only (ApiRequest.body)
      if (method == ApiClient.HttpMethod.POST)
        this.params.putAll(requestData.body);
    }

    private String url;

    @Override
    protected Pair<Boolean, ?> doInBackground(String... urls) {
      // Only the first URL is used; it is kept for onPostExecute.
      url = urls[0];
      // Runs on a background thread; the pair's first value says whether the call worked, and
      // onPostExecute tells the kinds of second value apart.
      return GardafenSdk.apiClient.makeApiCall(method, urls[0], params, false);
    }

    @Override
    protected void onPostExecute(Pair<Boolean, ?> result) {
      // The button's loading state ends on every outcome, before the result is examined.
      if (formField != null && formField.view instanceof com.gardafen.members.sdk.views.CtaFieldView)
        ((com.gardafen.members.sdk.views.CtaFieldView) formField.view).hideLoading();

      // There are four outcomes: a JSON answer, a downloaded file, an ApiError, or anything else
      // (a null result included), which is reported as a generic error with code 0.
      if (result != null && Boolean.TRUE.equals(result.first) && result.second instanceof JSONObject) {
        ApiResponse answer = new ApiResponse(activity, (JSONObject) result.second);
        if (answer.url == null)
          answer.url = url; // the url it answers (ProviderDetailScreen tells an edit from a removal by it)
        onApiResponse(answer);
      } else if (result != null && Boolean.TRUE.equals(result.first) && result.second instanceof com.gardafen.members.sdk.api.DownloadResult) {
        // a downloaded file (ApiClient saved it to the cache): shown by an app that views its type
        com.gardafen.members.sdk.api.DownloadResult file = (com.gardafen.members.sdk.api.DownloadResult) result.second;
        // Downloads skip onApiResponse, so no ResponseAction runs for them.
        AppUtils.openFile(activity, file.file, file.contentType, null);
      } else if (result != null && result.second instanceof ApiError) {
        onApiError((ApiError) result.second);
      } else {
        // The message is the localized "Error" text, with code 0.
        onApiError(new ApiError(0, GardafenSdk.analytics.getLocalizedString("Error")));
      }
    }
  }

  /** Told when a response has been handled. */
  public interface ResponseHandler {
    void onHandled(ApiResponse response);
  }

  /** Runs once a submit has been answered. */
  public interface Callback {
    void execute();
  }

  /** Runs once updated screens are laid out (NavigationController.applyScreenUpdates). */
  public interface RefreshCallback {
    void execute();
  }

  /************************************************************************************************
   * ScreenActions and ViewControllerDataProvider
   ************************************************************************************************/
  @Override
  public String getScreenId() {
    // Returns "" when there is no model, so callers such as the event log get a string.
    return screenData != null ? screenData.identifier : "";
  }

  @Override
  public void setTitle(String title) {
    // The bar gets the model's barColor, or null for it when no model is set.
    if (navigation != null)
      navigation.setTitle(title, screenData != null ? screenData.barColor : null);
  }

  /** The color the screen highlights text with (the app's highlight color). */
  public int getHighlightColor() {
    return androidx.core.content.ContextCompat.getColor(activity, res.ColorRes.highlightColor);
  }

  @Override
  public Screen getScreenData() {
    return screenData;
  }

  @Override
  public Object getProperties() {
    // The model's data map, or null without a model.
    return screenData != null ? screenData.data : null;
  }

  @Override
  public boolean onKeyEvent(FormFieldView view, KeyEvent event) {
    return false;
  }

  @Override
  public void onViewDetached(FormFieldView view) {
  }

  @Override
  public void onFieldValueChanged(String newValue, FormField field) {
    // onFieldChanged receives only the field; newValue is not passed on.
    onFieldChanged(field);
  }

  /** The value of a field changed. */
  public void onFieldChanged(FormField field) {
  }

  /** A field of the screen changed its value by itself (e.g. filled from the device location). */
  public void onFieldChanged(Screen s) {
  }

  @Override
  public MainActivity2 getSession() {
    // The host activity serves as the session object too.
    return activity;
  }

  @Override
  public MainActivity getActivity() {
    return activity;
  }

  /** The host activity (the name the field views use). */
  public MainActivity getMainAct() {
    return mainActivity;
  }

  @Override
  public BaseScreen getNavigationState() {
    // The screen itself serves as its navigation state.
    return this;
  }

  @Override
  public HashMap<String, Object> getScreenParams() {
    // The extras the opener filled.
    return extras;
  }

  @Override
  public NavigationController getNavigator() {
    return navigation;
  }

  @Override
  public LinkedHashMap<String, View> getFieldViews() {
    return fieldViews;
  }

  @Override
  public ApiRequest getRequest() {
    return request;
  }

  @Override
  public void setRequest(ApiRequest request) {
    // Replaces the flow's request only; urlRequest keeps what it took when the screen first
    // appeared.
    this.request = request;
  }

  @Override
  public ApiResponse getApiResponse() {
    return response;
  }
}
